/*
 * An RSS channel element that stores its fields as path-keyed values such as "title" or
 * "image/url". Construction resets the element to its default generator and docs values, marks it
 * started, then sets the title and description. The image and text-input getters read nested
 * paths. The two write methods append the matching XML blocks to a buffer when the required fields
 * are set. clone copies the children into a new channel.
 */
package SelveVik;

public class RssChannel extends RssElement {
   public RssChannel() {
      this("", "");
   }

   public RssChannel(String title, String description) {
      super("channel", "");
      // reset runs first, so the generator and docs defaults are in place before the given title
      // and description are stored.
      this.reset();
      this.started = true;
      this.setTitle(title);
      this.findAttribute(description);
   }

   @Override
   public void reset() {
      super.reset();
      this.setGenerator("IPWorks Version 8.0 RSS Component");
      this.setDocs("http://backend.userland.com/rss2");
   }

   public String getGenerator() throws ProviderException {
      return this.getValue("generator");
   }

   public String getImageDescription() throws ProviderException {
      return this.getValue("image/description");
   }

   public String getImageHeight() throws ProviderException {
      return this.getValue("image/height");
   }

   public String getImageLink() throws ProviderException {
      return this.getValue("image/link");
   }

   public String getImageTitle() throws ProviderException {
      return this.getValue("image/title");
   }

   public String getImageUrl() throws ProviderException {
      return this.getValue("image/url");
   }

   public String getImageWidth() throws ProviderException {
      return this.getValue("image/width");
   }

   public String getTextInputDescription() throws ProviderException {
      return this.getValue("textInput/description");
   }

   public String getTextInputLink() throws ProviderException {
      return this.getValue("textInput/link");
   }

   public String getTextInputName() throws ProviderException {
      return this.getValue("textInput/name");
   }

   public String getTextInputTitle() throws ProviderException {
      return this.getValue("textInput/title");
   }

   /**
    * Stores the value under the "description" key; the two-argument constructor uses it for the
    * channel description.
    */
   public void findAttribute(String description) throws ProviderException {
      this.setValue("description", description);
   }

   public void setDocs(String docs) throws ProviderException {
      this.setValue("docs", docs);
   }

   public void setGenerator(String generator) throws ProviderException {
      this.setValue("generator", generator);
   }

   public void setTitle(String title) throws ProviderException {
      this.setValue("title", title);
   }

   public void writeImageXml(StringBuffer buffer) {
      // The image block is written only when title, url and link are all non-empty. Description,
      // height and width are each added only when non-empty, and every line ends with CRLF.
      if (this.getImageTitle().length() != 0 && this.getImageUrl().length() != 0 && this.getImageLink().length() != 0) {
         buffer.append("<image>\r\n<title>" + this.getImageTitle() + "</title>\r\n");
         buffer.append("<url>" + this.getImageUrl() + "</url>\r\n");
         buffer.append("<link>" + this.getImageLink() + "</link>\r\n");
         if (this.getImageDescription().length() > 0) {
            buffer.append("<description>" + this.getImageDescription() + "</description>\r\n");
         }

         if (this.getImageHeight().length() > 0) {
            buffer.append("<height>" + this.getImageHeight() + "</height>\r\n");
         }

         if (this.getImageWidth().length() > 0) {
            buffer.append("<width>" + this.getImageWidth() + "</width>\r\n");
         }

         buffer.append("</image>\r\n");
      }
   }

   public void writeTextInputXml(StringBuffer buffer) {
      // The text-input block needs description, link, name and title all to be non-empty;
      // otherwise nothing is appended.
      if (this.getTextInputDescription().length() != 0 && this.getTextInputLink().length() != 0 && this.getTextInputName().length() != 0 && this.getTextInputTitle().length() != 0) {
         buffer.append("<textinput>\r\n<description>" + this.getTextInputDescription() + "</description>\r\n");
         buffer.append("<link>" + this.getTextInputLink() + "</link>\r\n");
         buffer.append("<name>" + this.getTextInputName() + "</name>\r\n");
         buffer.append("<title>" + this.getTextInputTitle() + "</title>\r\n</textinput>\r\n");
      }
   }

   @Override
   public Object clone() {
      // The copy starts from the default constructor, so it gets an empty title and description
      // plus the reset defaults before it receives the children.
      RssChannel copy = new RssChannel();

      for(int i = 0; i < this.size(); ++i) {
         // Cloneable children are cloned as RssElement; other children are shared between the
         // original and the copy.
         if (this.elementAt(i) instanceof Cloneable) {
            copy.add(((RssElement)this.elementAt(i)).clone());
         } else {
            copy.add(this.elementAt(i));
         }
      }

      return copy;
   }
}
