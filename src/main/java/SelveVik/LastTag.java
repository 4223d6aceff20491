/*
 * Handler for the last tag in any of its four prefixed spellings. Construction checks where the
 * element sits, and accept visits the element's children in order between start and end
 * notifications on the context.
 */
package SelveVik;

import java.util.Enumeration;

public class LastTag implements Visitable {
   /**
    * NAMES gives the tag name resolved from the element, and that name appears in every error
    * message below.
    */
   static final PrefixedNames NAMES = new PrefixedNames("last", "rsb:last", "api:last", "arc:last");
   private String tagName = null;
   private XmlElement element;

   public LastTag(XmlElement element) throws ContextualException {
      this.element = element;
      this.tagName = NAMES.resolveForRequest(element);
      SqlClauseParserFactory.createParser(this.element.getParent());
      // The parent's handler must be an RsbCall or ForEachTag, and the element must carry no
      // attributes; a null attribute collection counts as none.
      if (!(this.element.getParent().handler instanceof RsbCall) && !(this.element.getParent().handler instanceof ForEachTag)) {
         throw new ContextualException(this.getTagName(), this.getTagName() + " can only be within " + PrefixedNames.withPrefix(this.getTagName(), "call") + " or " + PrefixedNames.withPrefix(this.getTagName(), "enum") + ".", this.element);
      } else if (element.attributes != null && element.attributes.size() != 0) {
         throw new ContextualException(this.getTagName(), this.getTagName() + " should not have any attributes.", this.element);
      }
   }

   @Override
   public void accept(Context context) throws CodedException2 {
      context.setLocation(this.element.location);
      context.notifyStart(this);

      try {
         Enumeration children = this.element.getChildren().elements();

         while(children.hasMoreElements()) {
            Visitable tag;
            // Children without a handler are skipped; every other handler is cast to Visitable and
            // visited with the same context.
            if ((tag = (Visitable)((XmlElement)children.nextElement()).handler) != null) {
               tag.accept(context);
            }
         }
      } catch (CodedException2 e) {
         // Errors are reported to the context before being rethrown, and notifyEnd runs in every
         // case, including after an error.
         context.notifyError(this, e);
         throw e;
      } finally {
         context.notifyEnd(this);
      }

   }

   public String getTagName() {
      return this.tagName;
   }
}
