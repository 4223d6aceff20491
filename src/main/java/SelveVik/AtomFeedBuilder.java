/*
 * Turns one feed item, or a feed's channel fields when feedOnly is set, from an Attribute of
 * prefixed keys into RSS or Atom XML text. toXml clears the body buffer, runs writeBody, then
 * wraps the body in an item or entry start tag that carries the collected namespace declarations.
 * writeBody walks every key of rssFields. In Atom mode it first copies and maps rss:* keys into
 * atomFields and writes Atom elements. In RSS mode it writes rss:* keys through writeRssElement,
 * and any other prefix becomes a namespaced element plus a row in an HTML summary table. The
 * public flags choose the output shape, and the *Written flags record what was emitted so
 * writeBody can choose its description, updated and content fallbacks.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AtomFeedBuilder {
   /**
    * Atom-side keys such as "atom:title" or "atom:link@rel". convertRssToAtom builds a new
    * Attribute here, so it holds data only after writeBody runs in Atom mode.
    */
   private Attribute atomFields = null;
   private Attribute rssFields = null;
   /**
    * Opens an HTML table. writeProperties appends one row per extension value, and writeBody
    * appends the closing tag only on the RSS summary path. In Atom mode with no extension data,
    * writeBody replaces the whole string with a short generator note.
    */
   private String summaryHtml = "<table><tr><th>Name</th><th>Value</th></tr>";
   /**
    * Maps a prefix to a declaration string already in force outside the item. When the registry
    * returns exactly that declaration, the prefix is not redeclared on the wrapper element.
    */
   private Hashtable knownNamespaces = null;
   /**
    * Set when content, subtitle or an RSS description has been written. It suppresses the
    * generated summary description and the Atom xhtml content fallback.
    */
   public boolean contentWritten = false;
   /**
    * Set when an Atom id or RSS guid has been written.
    */
   public boolean idWritten = false;
   public boolean titleWritten = false;
   /**
    * Set by the Atom updated element. When it is still false at the end of Atom output, writeBody
    * adds an updated element with the current ISO timestamp.
    */
   public boolean updatedWritten = false;
   /**
    * Controls whether the summary table becomes an RSS description when no content was written.
    */
   public boolean useSummary = true;
   public boolean addDefaultId = true;
   /**
    * Maps a prefix to the full xmlns attribute text placed on the item/entry tag by toXml. Because
    * it is keyed by prefix, repeated keys with the same prefix leave a single declaration.
    */
   private Hashtable namespaceDecls = new Hashtable();
   /**
    * Chooses Atom entry output over RSS item output, in both writeBody and toXml.
    */
   public boolean isAtom = false;
   /**
    * Channel-level mode. No wrapper element is written, description maps to subtitle instead of
    * content, and Atom id and content are not written.
    */
   public boolean feedOnly = false;
   /**
    * declarePrefix returns the declaration text for a prefix and URI, or null. A null result makes
    * writeBody generate an anonymous namespace.
    */
   private XmlNamespaceDeclaration nsRegistry = new XmlNamespaceDeclaration();
   /**
    * Output buffer filled by every write* method. toXml replaces it before each build.
    */
   private StringBuffer body = new StringBuffer();
   /**
    * Wraps extension values in a content/m:properties block, binds every extension prefix to one
    * fixed data-services namespace, and suppresses the Atom content fallback.
    */
   public boolean dataServices = false;
   /**
    * Only read together with dataServices. It adds the m prefix and the default Atom namespace to
    * the wrapper tag.
    */
   public boolean metadataNamespace = false;

   /**
    * Keeps the caller's field set as rssFields and starts with an empty atomFields, which
    * writeBody refills in Atom mode.
    */
   AtomFeedBuilder(Hashtable knownNamespaces, boolean feedOnly, Attribute fields) {
      this.knownNamespaces = knownNamespaces;
      this.feedOnly = feedOnly;
      rssFields = fields;
      atomFields = new Attribute();
   }

   /**
    * Copies existing atom:* keys first, then fills only the Atom slots still empty from rss:*
    * keys, so an explicit atom value wins over its RSS counterpart. The mapping is title to title,
    * description to content (subtitle when feedOnly), guid to id, pubdate to updated, and link to
    * alternate links plus enclosure links. Exceptions thrown for one key are caught so the
    * remaining keys are still mapped.
    */
   private void convertRssToAtom() {
      // The pattern selects keys already in Atom form. They are copied value lists and all, before
      // any RSS mapping runs.
      Vector atomOnlyFields = rssFields.listKeys("atom:*", false);
      atomFields = new Attribute();

      for (int i = 0; i < atomOnlyFields.size(); i++) {
         String key = (String)atomOnlyFields.elementAt(i);
         atomFields.putValues(key, rssFields.getValues(key, false));
      }

      Vector listRssKeys = rssFields.listKeys("rss:*", false);
      for (int i = 0; i < listRssKeys.size(); i++) {
         try {
            String key = (String)listRssKeys.elementAt(i);
            Vector values = rssFields.getValues(key, false);
            // Drops the "rss:" prefix, e.g. "rss:pubdate" becomes "pubdate", so the comparisons
            // below use bare names.
            String key2 = key.substring("rss:".length());
            if (key2.equals("title")) {
               if (atomFields.getValues("atom:title", false) == null)
                  atomFields.putValues("atom:title", values);
            }
            else if (key2.equals("description")) {
               // A feed-level description becomes subtitle because content is written only for
               // entries (see writeAtomElement).
               if (!feedOnly) {
                  if (atomFields.getValues("atom:content", false) == null)
                     atomFields.putValues("atom:content", values);
               }
               else {
                  if (atomFields.getValues("atom:subtitle", false) == null)
                     atomFields.putValues("atom:subtitle", values);
               }
            }
            else if (key2.equals("guid")) {
               if (atomFields.getValues("atom:id", false) == null)
                  atomFields.putValues("atom:id", values);
            }
            else if (key2.equals("pubdate")) {
               if (atomFields.getValues("atom:updated", false) == null)
                  atomFields.putValues("atom:updated", values);
            }
            else if (key2.equals("link")) {
               // Every RSS link becomes an href with a matching "alternate" rel, added in pairs so
               // href and rel stay index-aligned for writeLinks. Enclosure links are appended only
               // inside this branch.
               if (atomFields.getValues("atom:link@href", false) == null) {
                  for (int j = 0; j < values.size(); j++) {
                     String data = (String)values.elementAt(j);
                     atomFields.addValue("atom:link@href", data);
                     atomFields.addValue("atom:link@rel", "alternate");
                  }

                  // add enclosures
                  Vector enclosures = rssFields.getValues("rss:enclosure@url", false);
                  if (enclosures != null) {
                     for (int j = 0; j < enclosures.size(); j++) {
                        String data = (String)enclosures.elementAt(j);
                        atomFields.addValue("atom:link@href", data);
                        atomFields.addValue("atom:link@rel", "enclosure");
                        // getValueAt and the "#n" key use 1-based positions, so the first
                        // enclosure reads and stores position 1.
                        String len = rssFields.getValueAt("rss:enclosure@length", j + 1);
                        atomFields.putValue("atom:link@length#" + (j + 1), len);
                     }
                  }
               }
            }

         }
         catch (Exception ex) {
         }
      }
   }

   /**
    * Appends one summary row per value of the key, with the value XML-escaped. These rows later
    * appear as the RSS description or inside the Atom xhtml content.
    */
   private void writeProperties(String key) {
      Vector values = rssFields.getValues(key, false);
      for (int i = 0; i < values.size(); i++) {
         String data = (String)values.elementAt(i);
         summaryHtml += "<tr><td>" + key + "</td><td>" + FeedUtils.escapeXml(data) + "</td></tr>";
      }
   }

   /**
    * Writes one element per value. term, scheme and label are parallel vectors read by position,
    * and a missing term becomes "undefined". For example, values [a, b] with terms [t1] give
    * term="t1" for a and term="undefined" for b.
    */
   private void writeCategories(String element) {
      String atomKey = "atom:" + element;
      Vector values = atomFields.getValues(atomKey, false);
      Vector getTerms = atomFields.getValues(atomKey + "@term", false);
      Vector getScheme = atomFields.getValues(atomKey + "@scheme", false);
      Vector getLabel = atomFields.getValues(atomKey + "@label", false);

      for (int i = 0; i < values.size(); i++) {
         String term = "undefined";
         String data = FeedUtils.escapeXml((String)values.elementAt(i));
         if (getTerms != null && getTerms.size() > i && getTerms.elementAt(i) != null)
            term = (String)getTerms.elementAt(i);

         body.append("<" + element + (" term=\"" + FeedUtils.escapeXml(term) + "\" "));
         // add scheme attribute, if available
         if (getScheme != null && getScheme.size() > i && getScheme.elementAt(i) != null)
            body.append((" scheme=\"" + FeedUtils.escapeXml((String)getScheme.elementAt(i)) + "\" "));

         // add label attribute, if available
         if (getLabel != null && getLabel.size() > i && getLabel.elementAt(i) != null)
            body.append((" label=\"" + FeedUtils.escapeXml((String)getLabel.elementAt(i)) + "\" "));

         body.append(">");
         body.append(data);
         body.append("</" + element + ">");
      }
   }

   /**
    * Dispatches on the key name after "atom:". Keys with no values are ignored. id and updated use
    * only the first value, while authors, contributors, categories and links go to writers that
    * loop over every value. Attribute keys such as "link@rel" match no branch here, because their
    * owning writer reads them.
    */
   private void writeAtomElement(String type) throws CodedException2 {
      Vector values = atomFields.getValues("atom:" + type, false);
      if (values == null)
         return;
      String data = (String)values.elementAt(0);
      if (type.equals("content") && !feedOnly) {
         writeTextElement("content");
         contentWritten = true;
      }
      else if (type.equals("subtitle") && feedOnly) {
         writeTextElement("subtitle");
         contentWritten = true;
      }
      else if (type.equals("id") && !feedOnly) {
         if (!data.startsWith("http://"))
            data = "http://www.feedhub.example/" + data;
         writeElement("id", data, null, null);
         idWritten = true;
      }
      else if (type.equals("author_name")) {
         writeAuthors("author");
      }
      else if (type.equals("title")) {
         writeTextElement("title");
         titleWritten = true;
      }
      else if (type.equals("category")) {
         writeCategories("category");
      }
      else if (type.equals("contributor_name")) {
         writeAuthors("contributor");
      }
      else if (type.equals("link@href")) { // multiple links are allowed
         writeLinks("link");
      }
      else if (type.equals("updated")) {
         writeElement("updated", data, null, null);
         updatedWritten = true;
      }
   }

   /**
    * The href vector sets the number of link elements. rel, type, hreflang, title and length are
    * added only where a non-null value exists at the same index, and each link is self-closing.
    */
   private void writeLinks(String type) {
      String atomKey = "atom:" + type;
      Vector getLink = atomFields.getValues(atomKey + "@href", false);
      Vector getRel = atomFields.getValues(atomKey + "@rel", false);
      Vector getType = atomFields.getValues(atomKey + "@type", false);
      Vector getLang = atomFields.getValues(atomKey + "@hreflang", false);
      Vector getTitle = atomFields.getValues(atomKey + "@title", false);
      Vector getLength = atomFields.getValues(atomKey + "@length", false);
      for (int i = 0; i < getLink.size(); i++) {
         body.append("<" + type + (" href=\"" + FeedUtils.escapeXml((String)getLink.elementAt(i)) + "\" "));

         if (getRel != null && getRel.size() > i && getRel.elementAt(i) != null)
            body.append((" rel=\"" + FeedUtils.escapeXml((String)getRel.elementAt(i)) + "\" "));
         if (getType != null && getType.size() > i && getType.elementAt(i) != null)
            body.append((" type=\"" + FeedUtils.escapeXml((String)getType.elementAt(i)) + "\" "));
         if (getLang != null && getLang.size() > i && getLang.elementAt(i) != null)
            body.append((" hreflang=\"" + FeedUtils.escapeXml((String)getLang.elementAt(i)) + "\" "));
         if (getTitle != null && getTitle.size() > i && getTitle.elementAt(i) != null)
            body.append((" title=\"" + FeedUtils.escapeXml((String)getTitle.elementAt(i)) + "\" "));
         if (getLength != null && getLength.size() > i && getLength.elementAt(i) != null)
            body.append((" length=\"" + FeedUtils.escapeXml((String)getLength.elementAt(i)) + "\" "));
         body.append("/>");
      }
   }

   /**
    * One element per name value, with uri and email children added only where those vectors hold a
    * non-null value at the same index.
    */
   private void writeAuthors(String type) {
      String atomKey = "atom:" + type;
      Vector values = atomFields.getValues(atomKey + "_name", false);
      Vector getUri = atomFields.getValues(atomKey + "_uri", false);
      Vector getEmail = atomFields.getValues(atomKey + "_email", false);
      for (int i = 0; i < values.size(); i++) {
         body.append("<" + type + ">");
         body.append("<name>" + FeedUtils.escapeXml((String)values.elementAt(i)) + "</name>");
         if (getUri != null && getUri.size() > i && getUri.elementAt(i) != null)
            body.append("<uri>" + FeedUtils.escapeXml((String)getUri.elementAt(i)) + "</uri>");
         if (getEmail != null && getEmail.size() > i && getEmail.elementAt(i) != null)
            body.append("<email>" + FeedUtils.escapeXml((String)getEmail.elementAt(i)) + "</email>");
         body.append("</" + type + ">");
      }
   }

   private void writeTextElement(String type) throws CodedException2 {
      String element = "atom:" + type;
      String data = atomFields.getValue(element, false);
      String textType = atomFields.getValue(element + "@type", false);

      if (textType == null) {
         textType = "html";
      }

      if (!textType.equals("xhtml")) {
         data = FeedUtils.escapeXml(data);
      }

      body.append("<" + type + " type=\"" + FeedUtils.escapeXml(textType) + "\">");
      body.append(data);
      body.append("</" + type + ">");
   }

   /**
    * Builds the item body in three passes: Atom elements, then every non-atom key, then fallbacks
    * chosen from the flags and atLeastSomeData.
    */
   private void writeBody() throws CodedException2 {
      // The key list comes from rssFields before conversion, so atom:* keys reappear in this loop
      // and are skipped below.
      Vector listFields = rssFields.listKeys((String)null, false);

      // Atom elements are written first so the flags they set are known when the fallbacks below
      // are decided.
      if (isAtom) {
         convertRssToAtom();

         Vector listAtomFields = atomFields.listKeys((String)null, false);

         for (int i = 0; i < listAtomFields.size(); i++) {
            String key = (String)listAtomFields.get(i);
            String type = key.substring("atom:".length());
            writeAtomElement(type);
         }
      }
      // Becomes true as soon as any key with a prefix other than rss or atom is processed. It
      // gates the RSS summary description and decides whether Atom content shows the table or the
      // generator note.
      boolean atLeastSomeData = false;
      if (listFields != null) {
         if (dataServices) {
            body.append("<content type=\"application/xml\">\n");
            body.append("\t\t<m:properties>\n");
         }

         for (int i = 0; i < listFields.size(); i++) {
            String key = (String)listFields.elementAt(i);

            Vector values = null;
            String prefix = null;

            // Splits at the first colon. "geo:lat" gives prefix geo and name lat, while "price"
            // has no colon and is treated as prefix "x" with name price.
            int index = key.indexOf(':');
            String localName;
            if (index != -1) {
               prefix = key.substring(0, index);
               localName = key.substring(index + 1);
            }
            else {
               prefix = "x";
               localName = key;
            }

            if (prefix != null) {
               // In Atom mode rss:* keys were already mapped by convertRssToAtom, so they are
               // written only in RSS mode. atom:* keys skip this whole branch.
               if (prefix.equals("rss")) {
                  if (!isAtom)
                     writeRssElement(localName);
               }
               else if (!prefix.equals("atom")) {
                  atLeastSomeData = true;

                  // check if namespace has been added yet
                  String namespaceDecl = "";
                  // In data-services mode every extension prefix is bound to the same fixed
                  // namespace. Otherwise the prefix gets the namespace that rssFields records for
                  // it.
                  if (dataServices) {
                     namespaceDecl = nsRegistry.declarePrefix(prefix, "http://schemas.microsoft.com/ado/2007/08/dataservices");
                  }
                  else {
                     namespaceDecl = nsRegistry.declarePrefix(prefix, rssFields.getNamespace(prefix));
                  }
                  writeProperties(key);
                  // The declaration goes on the wrapper unless knownNamespaces holds the identical
                  // text for this prefix. When the registry returned null, a generated anonymous
                  // namespace is used instead.
                  if (knownNamespaces == null || knownNamespaces.get(prefix) == null ||
                      !((String)knownNamespaces.get(prefix)).equals(namespaceDecl)) {
                     if (namespaceDecl != null)
                        namespaceDecls.put(prefix, namespaceDecl);
                     else
                        namespaceDecls.put(prefix, "xmlns:" + prefix + "=\"" + "http://www.feedhub.example/ns?Ops/v2/anonymous/" +
                                           "\"");
                  }

                  // Attribute keys such as "geo:point@lat" add summary rows but are not written as
                  // elements.
                  if (key.indexOf('@') == -1) { // skip foo@bar values
                     values = rssFields.getValues(key, false);
                     for (int j = 0; j < values.size(); j++) {
                        String data = (String)values.elementAt(j);
                        writeElement(prefix + ":" + localName, data, null, null);
                     }
                  }
               }
            }

         }

         if (dataServices) {
            body.append("\t\t</m:properties>\n");
            body.append("</content>\n");
         }
      }
         
      // RSS items that have extension data but no description get the closed summary table as an
      // escaped description.
      if (!contentWritten) {
         if (!feedOnly && atLeastSomeData) {
            if (useSummary) {
               summaryHtml += "</table>";
               if (!isAtom)
                  writeElement("description", summaryHtml, true, null, null);
            }
         }
      }

      if (!idWritten) {
         if (addDefaultId && atLeastSomeData) {
            if (!isAtom) {
            }
            else {
            }
         }
      }

      // Atom trailers: an updated element is added when none was written, and the content fallback
      // is skipped when content was written, in data-services mode (which already wrote content)
      // or for feed-level output.
      if (isAtom) {
         if (!atLeastSomeData) {
            // With no extension data the empty table is not shown, and the content fallback
            // carries a generator note instead.
            summaryHtml = "ATOM Feed generated by <i>FeedHub - " + "http://www.feedhub.example" + "</i>";
         }

         if (!idWritten && addDefaultId) {
         }

         if (!updatedWritten)
            writeElement("updated", FeedUtils.getIsoTimestamp(), null, null);

         if (!(contentWritten || dataServices || feedOnly)) {
            body.append("<content type='xhtml'>");
            body.append("<div xmlns=\"" + "http://www.w3.org/1999/xhtml" + "\">" + summaryHtml + "</div>");
            body.append("</content>");
         }
      }
   }

   /**
    * Receives the lower-case local name after "rss:" and writes the element under its RSS
    * spelling, e.g. "managingeditor" becomes managingEditor. Single-value elements use only the
    * first value. Channel names are handled when feedOnly is set and item names otherwise. Keys
    * unmatched in either mode fall through to the category and image handling at the end.
    */
   private void writeRssElement(String key) throws CodedException2 {
      Vector values = rssFields.getValues("rss:" + key, false);
      String data = (String)values.elementAt(0);
      boolean matched = true;
      if (feedOnly) {
         if (key.equals("title") || key.equals("link") || key.equals("generator") || key.equals("language") ||
             key.equals("copyright") || key.equals("ttl"))
            writeElement(key, data, null, null);
         else if (key.equals("description")) {
            // A "_cdata_description" key switches the description to raw CDATA; without it the
            // text is escaped.
            writeElement("description", data, rssFields.getValues("_cdata_description", true) == null, null, null);
         }
         else if (key.equals("managingeditor")) {
            writeElement("managingEditor", data, null, null);
         }
         else if (key.equals("webmaster")) {
            writeElement("webMaster", data, null, null);
         }
         else if (key.equals("pubdate")) {
            writeElement("pubDate", data, null, null);
         }
         else if (key.equals("lastbuilddate")) {
            writeElement("lastBuildDate", data, null, null);
         }
         else if (key.equals("textinput")) {
            writeElement("textInput", data, null, null);
         }
         else if (key.equals("skiphours")) {
            writeElement("skipHours", data, null, null);
         }
         else if (key.equals("skipdays")) {
            writeElement("skipDays", data, null, null);
         }
         else if (key.equals("docs")) {
            // The stored value is ignored, and docs always points to a fixed specification
            // address.
            writeElement("docs", "http://blogs.law.harvard.edu/tech/rss", null, null);
         }
         else if (key.equals("cloud@port")) {
            String[] attrNames = new String[]{"domain", "port", "path", "registerProcedure", "protocol"};

            String[] attrValues =
               new String[]{rssFields.getValue("rss:cloud@domain", false), rssFields.getValue("rss:cloud@port", false),
                            rssFields.getValue("rss:cloud@path", false), rssFields.getValue("rss:cloud@registerprocedure", false),
                            rssFields.getValue("rss:cloud@protocol", false)};
            writeElement("cloud", "", attrNames, attrValues);
         }
         else {
            matched = false; // no match
         }
      }
      else {
         if (key.equals("link") || key.equals("comments") || key.equals("author"))
            writeElement(key, data, null, null);
         else if (key.equals("title")) {
            writeElement(key, data, null, null);
            titleWritten = true;
         }
         else if (key.equals("description")) {
            writeElement("description", data, rssFields.getValues("_cdata_description", true) == null, null, null);
            contentWritten = true;
         }
         else if (key.equals("source")) {
            String[] attrNames = new String[]{"url"};
            String[] attrValues = new String[]{rssFields.getValue("rss:source@url", false)};
            // A source element without a url attribute is not written.
            if (attrValues[0] != null)
               writeElement(key, data, attrNames, attrValues);
         }
         else if (key.equals("enclosure@url")) {
            String[] attrNames = new String[]{"length", "type", "url"};
            String[] attrValues = new String[3];
            Vector len = rssFields.getValues("rss:enclosure@length", false);
            Vector type = rssFields.getValues("rss:enclosure@type", false);
            Vector url = rssFields.getValues("rss:enclosure@url", false);
            // One self-closing enclosure element is written per url value, with length, type and
            // url matched by index.
            for (int i = 0; i < values.size(); i++) {
               attrValues[0] = len != null && len.size() > i ? (String)len.elementAt(i) : null;
               attrValues[1] = type != null && type.size() > i ? (String)type.elementAt(i) : null;
               attrValues[2] = url != null && url.size() > i ? (String)url.elementAt(i) : null;
               writeElement("enclosure", "", attrNames, attrValues);
            }
         }
         else if (key.equals("guid")) {
            String[] attrNames = new String[]{"isPermaLink"};
            String[] attrValues = new String[]{rssFields.getValue("rss:guid@ispermalink", false)};
            // isPermaLink defaults to "false" when the input has no value for it.
            if (attrValues[0] == null)
               attrValues[0] = "false";
            writeElement(key, data, attrNames, attrValues);
            idWritten = true;
         }
         else if (key.equals("pubdate")) {
            writeElement("pubDate", data, null, null);
         }
         else
            matched = false; // no match
      }
      // Category and image handling applies in both channel and item mode.
      if (!matched) {
         if (key.equals("category")) {
            String[] attrNames = new String[]{"domain"};
            String[] attrValues = new String[1];
            Vector domainAttr = rssFields.getValues("rss:category@domain", false);
            // Writes one category per value, with the domain matched by index and omitted when
            // absent.
            for (int i = 0; i < values.size(); i++) {
               String val = (String)values.elementAt(i);
               attrValues[0] = domainAttr != null && domainAttr.size() > i ? (String)domainAttr.elementAt(i) : null;
               writeElement("category", val, attrNames, attrValues);
            }
         }
         else if (key.startsWith("image@url")) {
            String[] attrNames = new String[]{"url", "title", "link", "width", "height", "description"};

            Vector getTitle = rssFields.getValues("rss:image_title", false);
            Vector getLink = rssFields.getValues("rss:image_link", false);
            Vector getWidth = rssFields.getValues("rss:image_width", false);
            Vector getHeight = rssFields.getValues("rss:image_height", false);
            Vector getDescription = rssFields.getValues("rss:image_description", false);

            for (int i = 0; i < values.size(); i++) {
               String url = (String)values.elementAt(i);
               String title = getTitle != null && getTitle.size() > i ? (String)getTitle.elementAt(i) : null;
               String link = getLink != null && getLink.size() > i ? (String)getLink.elementAt(i) : null;
               String width = getWidth != null && getWidth.size() > i ? (String)getWidth.elementAt(i) : null;
               String height = getHeight != null && getHeight.size() > i ? (String)getHeight.elementAt(i) : null;
               String description = getDescription != null && getDescription.size() > i ? (String)getDescription.elementAt(i) : null;
               body.append("<image>");
               writeElement("url", url, null, null);
               if (title != null)
                  writeElement("title", title, null, null);
               if (link != null)
                  writeElement("link", link, null, null);
               if (width != null)
                  writeElement("width", width, null, null);
               if (height != null)
                  writeElement("height", height, null, null);
               if (description != null)
                  writeElement("description", description, null, null);
               body.append("</image>");
            }
         }
      }
   }

   /**
    * With encode set, the text is escaped; otherwise it is wrapped in a CDATA section with
    * newlines. Attributes with empty values are omitted and empty text gives a self-closing tag.
    * For example, ("guid", "abc", ["isPermaLink"], ["false"]) appends <guid
    * isPermaLink="false">abc</guid> followed by a newline.
    */
   private void writeElement(String localName, String localValue, boolean encode, String[] attrNames, String[] attrValues) {
      if (encode)
         localValue = FeedUtils.escapeXml(localValue);

      String xml = "<" + localName;
      if (attrNames != null) {
         for (int i = 0; i < attrNames.length; i++) {
            if (FeedUtils.isNonEmpty(attrValues[i]))
               xml += " " + attrNames[i] + "=\"" + FeedUtils.escapeXml(attrValues[i]) + "\"";
         }
      }

      if (localValue.equals("")) {
         xml += "/>";
      }
      else {
         xml += ">";
         if (encode)
            xml += localValue;
         else
            xml += "<![CDATA[\n" + localValue + "\n]]>\n";
         xml += "</" + localName + ">\n";
      }

      body.append(xml);
   }

   /**
    * Escaping form used by most callers.
    */
   private void writeElement(String localName, String localValue, String[] attrNames, String[] attrValues) {
      writeElement(localName, localValue, true, attrNames, attrValues);
   }

   /**
    * Replaces the body buffer and fills it through writeBody. Then, unless feedOnly is set, it
    * wraps the body in an entry or item element. feedOnly returns the bare body for the caller to
    * place inside its own channel or feed element.
    */
   public String toXml() throws CodedException2 {
      body = new StringBuffer();

      StringBuffer sb = new StringBuffer();

      writeBody();

      if (!feedOnly) {
         if (isAtom)
            sb.append("<entry");
         else
            sb.append("<item");

         // Declarations are written in the Hashtable's enumeration order, which is not defined, so
         // attribute order can differ between runs.
         Enumeration e = namespaceDecls.keys();
         while (e.hasMoreElements()) {
            String key = (String)e.nextElement();
            String val = (String)namespaceDecls.get(key);
            sb.append(" " + val);
         }
         if (dataServices && metadataNamespace) {
            sb.append(" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"");
            sb.append(" xmlns=\"http://www.w3.org/2005/Atom\"");
         }
         sb.append(">\n");
      }
      sb.append(body);
      if (!feedOnly) {
         if (isAtom)
            sb.append("</entry>");
         else
            sb.append("</item>");
      }
      return sb.toString();
   }
}
