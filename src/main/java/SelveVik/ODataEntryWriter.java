/*
 * Renders query result rows as OData Atom XML, either as a feed of entries or, when FormatAsEntry
 * is set, as one standalone entry. prepare must run first: it reads the request parameters (title,
 * link, select, expand_select, key, top), then builds the field mappings and key names that the
 * later steps consult. For each row, visit writes the feed header once and then appends an entry
 * built by buildEntryXml. That method uses buildKeyPredicate for ids and links, writes expanded
 * relationships inline, and emits properties through writeProperty and formatValue. flush and
 * writeErrorBody set the HTTP status code once before output.
 */
package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ODataEntryWriter extends AbstractOdataWriter {
   /**
    * Set after the first entry in entry mode; a second entry then raises an error, because a
    * key-based query must match exactly one row.
    */
   private boolean singleEntryWritten = false;
   /**
    * Guards the feed header so that visit writes it only on the first row.
    */
   private boolean feedSafeMode = false;
   /**
    * Request parameters; prepare falls back to the root item when a subclass has not set this
    * beforehand.
    */
   protected Attribute queryParams = null;
   private String responseXml = "";
   /**
    * Prefix of every id and of xml:base; prepare cuts it to end with "/" when it contains ".rsc".
    */
   protected String baseUrl = "";
   /**
    * From odata:title; used as the entity set name in ids, hrefs, link titles and category terms.
    */
   protected String feedTitle2 = "";
   /**
    * Set by the FormatAsEntry option or after an error body; switches output from a feed to a
    * single root entry.
    */
   protected boolean formatAsEntry = false;
   /**
    * From data:httpmethod; decides which success status applyStatusCode sets.
    */
   private String httpMethod = null;
   /**
    * Keys are lowercased display names; values are the fields as requested in odata:select.
    */
   protected Hashtable selectFields = new Hashtable();
   /**
    * Maps a relationship name to the list of its requested entries from odata:expand_select.
    */
   protected Hashtable expandFields = new Hashtable();
   /**
    * Reused for every entry; buildEntryXml clears it at the start.
    */
   private StringBuffer entryBuffer = new StringBuffer();
   private StringBuffer namespaceAttributes = new StringBuffer();
   /**
    * Holds the current entry's key segment, such as "(5)" or "(A=1,B='x')", rebuilt for each
    * entry.
    */
   protected StringBuffer keyPredicate = new StringBuffer();
   /**
    * Comma-joined raw key values of the current entry, used as the entry title.
    */
   String keyValues = "";
   /**
    * Keyed by lowercased field name; holds the display name and data type.
    */
   protected Hashtable fieldMappings = new Hashtable();
   private Vector<String> keyNames = new Vector();
   /**
    * Entries buffered since the last page flush in feed mode.
    */
   protected int pageEntryCount = 0;
   /**
    * Total entries written so far; also the fallback key value when a row has no key value.
    */
   protected int entryCount = 0;
   /**
    * From odata:top; -1 when absent or unparsable, and 0 suppresses all entries.
    */
   protected int topLimit = -1;
   /**
    * Ensures the status code is set only once, whether by flush or by writeErrorBody.
    */
   protected boolean statusApplied = false;
   /**
    * True when every column of a row is written, instead of only the mapped fields.
    */
   protected boolean selectAll = false;

   /**
    * Runs before any row is visited and fills the mappings, key names and namespace attributes
    * that the writing methods depend on; the superclass prepare runs first.
    */
   @Override
   public void prepare(Context table) throws CodedException2 {
      super.prepare(table);
      if (TextUtils.containsText("FormatAsEntry", table.options)) {
         this.formatAsEntry = true;
      }

      if (this.queryParams == null) {
         this.queryParams = table.getRootItem();
      }

      this.httpMethod = this.queryParams.getValue("data:httpmethod");
      // The operation comes from the top of the options stack when one is active; otherwise it is
      // looked up among the option properties by the _opname parameter.
      if (table.options.stack.size() > 0) {
         OperationRef root = (OperationRef)table.options.stack.peek();
         if (null != root) {
            this.currentOperation = root.getScript();
         }
      } else {
         String opName = this.queryParams.findValue("_opname", false);
         if (null != opName) {
            this.currentOperation = (Operation)table.options.properties.get(opName);
         }
      }

      // baseUrl and the title stay empty unless odata:title is given.
      if (null != this.queryParams && null != this.queryParams.getValue("odata:title")) {
         this.feedTitle2 = this.queryParams.getValue("odata:title");
         this.baseUrl = this.queryParams.getValue("odata:link");
         if (this.baseUrl == null) {
            this.baseUrl = "";
         }

         // Cuts the link just after ".rsc" and adds "/", so "a/b.rsc/Orders" becomes "a/b.rsc/".
         int rscIndex = this.baseUrl.indexOf(".rsc");
         if (rscIndex > -1) {
            this.baseUrl = this.baseUrl.substring(0, rscIndex + 4) + "/";
         }

         // A user name taken from the current thread context is appended as a path segment, giving
         // for example "a/b.rsc/@u/".
         String username = AccessRestriction.extractAtUser(ThreadContext.current());
         if (!StringUtil.isEmpty(username)) {
            this.baseUrl = this.baseUrl + "@" + username + "/";
         }
      }

      // In entry mode the entry element is the document root, so it must carry the namespace
      // declarations and xml:base that the feed element would otherwise hold.
      if (this.formatAsEntry && null != this.namespaceAttributes) {
         this.namespaceAttributes.append(" xmlns:d=").append('"').append(this.getDataNamespace()).append('"');
         this.namespaceAttributes.append(" xmlns=").append('"').append("http://www.w3.org/2005/Atom").append('"');
         this.namespaceAttributes.append(" xmlns:m=").append('"').append(this.getMetadataNamespace()).append('"');
         this.namespaceAttributes.append(" xmlns:info=").append('"').append("http://ops.example/ns/v2/").append('"');
         this.namespaceAttributes.append(" xml:base=").append('"').append(TextUtils.escapeXml(this.baseUrl)).append('"');
      }

      String selects = this.queryParams.findValue("odata:select", true);
      if (!TextUtils.isEmpty(selects)) {
         // Mappings are filled later in this method, so getFieldName returns "" here unless
         // fieldMappings already held entries; the requested field itself is then used.
         String[] fieldArray = StringUtil.splitCsv(selects, true);

         for(int i = 0; i < fieldArray.length; ++i) {
            String tagName = this.getFieldName(fieldArray[i].toLowerCase());
            if (TextUtils.isEmpty(tagName)) {
               tagName = fieldArray[i];
            }

            this.selectFields.put(tagName.toLowerCase(), fieldArray[i]);
         }
      }

      // Each entry is grouped under the prefix before its first character 58. An entry without
      // that character makes indexOf return -1, and substring then throws
      // StringIndexOutOfBoundsException.
      String expandSelects = this.queryParams.findValue("odata:expand_select", true);
      if (!TextUtils.isEmpty(expandSelects)) {
         String[] fieldArray = StringUtil.splitCsv(expandSelects, true);

         for(int i = 0; i < fieldArray.length; ++i) {
            String tableName = fieldArray[i].substring(0, fieldArray[i].indexOf(58));
            if (!this.expandFields.containsKey(tableName)) {
               this.expandFields.put(tableName, new Vector());
            }

            ((Vector)this.expandFields.get(tableName)).add(fieldArray[i]);
         }
      }

      // With no select list and an operation that hasWildcardEntity accepts, every column of each
      // row is written; otherwise only the fields from the operation's attributes are written.
      this.selectAll = this.selectFields.size() <= 0 && hasWildcardEntity(this.currentOperation);
      // Key names come from the operation's key attributes; without an operation, or in select-all
      // mode, they come from the odata:key values, read by 1-based index.
      if (null != this.currentOperation && !this.selectAll) {
         for(int i = 0; i < this.currentOperation.attributes.size(); ++i) {
            FieldDef field = (FieldDef)this.currentOperation.attributes.get(i);
            String tagName = field.name;
            String displayName = field.alias;
            if (StringUtil.isEmpty(displayName)) {
               displayName = tagName;
            }

            String type = field.dataType;
            this.fieldMappings.put(tagName.toLowerCase(), new ODataEntryWriter.FieldMapping(displayName, type));
            if (field.isKey) {
               this.keyNames.add(tagName);
            }
         }
      } else if (this.queryParams.getCount("odata:key") > 0) {
         int keys = this.queryParams.getCount("odata:key");

         for(int i = 1; i <= keys; ++i) {
            this.keyNames.add(this.queryParams.getValueAt("odata:key", i));
         }
      }

      // A prefixed key name keeps only what follows its first character 58, so that it matches the
      // row's column name.
      for(int i = 0; i < this.keyNames.size(); ++i) {
         String current = this.keyNames.get(i);
         if (current != null && current.indexOf(58) > -1) {
            this.keyNames.setElementAt(current.substring(current.indexOf(58) + 1), i);
         }
      }

      this.topLimit = StringUtil.parseInt(this.queryParams.getValue("odata:top"), -1);
   }

   /**
    * Called once per row. In feed mode the first call writes the feed header, and the row is then
    * written unless top is 0, in which case the feed stays empty.
    */
   @Override
   public void visit(Context table, Attribute item) throws CodedException2 {
      if (!this.feedSafeMode && !this.formatAsEntry) {
         this.writeFeedSafely(table, item);
      }

      boolean doWrite = true;
      if (this.topLimit == 0) {
         doWrite = false;
      }

      if (doWrite) {
         this.writeEntry(table, item);
      }

   }

   /**
    * Builds the key segment and the comma-joined key values for one row. Keys of a mapped
    * non-string type appear bare, while string or unmapped keys are quoted, and names are shown
    * only when there are several keys. Example: key Id of type int with value 5 gives "(5)"; keys
    * A (int, 1) and B (string, x) give "(A=1,B='x')"; no key names with entryCount 3 give "(3)".
    */
   protected void buildKeyPredicate(Attribute item) throws CodedException2 {
      this.keyPredicate.setLength(0);
      this.keyPredicate.append("(");
      this.keyValues = "";
      int keys = 0;

      // Counting the non-null names decides whether names are written before the values.
      for(int i = 0; i < this.keyNames.size(); ++i) {
         if (this.keyNames.get(i) != null) {
            ++keys;
         }
      }

      if (keys > 0) {
         for(int i = 0; i < this.keyNames.size(); ++i) {
            String keyName = this.keyNames.get(i);
            if (keyName != null) {
               String val = item.getValue(keyName);
               // A missing key value falls back to the running entry count, so single-key ids
               // still differ between rows.
               if (val == null) {
                  val = "" + this.entryCount;
               }

               if (!TextUtils.isEmpty(this.keyValues)) {
                  this.keyValues = this.keyValues + ",";
                  this.keyPredicate.append(",");
               }

               this.keyValues = this.keyValues + val;
               // getFieldType returns "" for unmapped keys, which sends them down the quoted
               // branch.
               String tagName = this.getFieldType(keyName.toLowerCase());
               if (keys > 1) {
                  this.keyPredicate.append(TextUtils.escapeXml(keyName)).append("=");
               }

               if (!TextUtils.isEmpty(tagName) && !tagName.toLowerCase().equals("string")) {
                  this.keyPredicate.append(TextUtils.escapeXml(val));
               } else {
                  this.keyPredicate.append("'" + TextUtils.escapeXml(val) + "'");
               }
            }
         }
      } else {
         this.keyValues = "" + this.entryCount;
         this.keyPredicate.append(this.keyValues);
      }

      this.keyPredicate.append(")");
   }

   protected String edmType(String fieldName) {
      return this.edmType(fieldName, (String)null);
   }

   /**
    * Maps a field's data type, or the given override, to the EDM type name for the OData version:
    * versions below 4 use the edm* constants, and 4 and above use the *TypeName ones. Matching
    * ignores case; null, "string" and unknown types yield the string type. In version 4, "date"
    * maps to the date type, while below 4 it shares the date-time mapping with "datetime".
    */
   protected String edmType(String fieldName, String fieldTypeOverride) {
      String fieldType = fieldTypeOverride != null ? fieldTypeOverride : this.getFieldType(fieldName);
      String typeName = this.odataVersion < (double)4.0F ? edmStringType : stringTypeName;
      if (fieldType != null && !fieldType.toLowerCase().equals("string")) {
         String normalized = fieldType.toLowerCase();
         if (this.odataVersion >= (double)4.0F && normalized.equals("date")) {
            typeName = dateTypeName;
         } else if (normalized.equals("datetime") || normalized.equals("date")) {
            typeName = this.odataVersion < (double)4.0F ? edmDateTimeType : dateTimeOffsetTypeName;
         } else if (!normalized.equals("int") && !normalized.equals("integer")) {
            if (!normalized.equals("bool") && !normalized.equals("boolean")) {
               if (normalized.equals("double")) {
                  typeName = this.odataVersion < (double)4.0F ? edmDoubleType : doubleTypeName;
               } else if (normalized.equals("decimal")) {
                  typeName = this.odataVersion < (double)4.0F ? edmDecimalType : decimalTypeName;
               } else if (!normalized.equals("binary") && !normalized.equals("base64binary") && !normalized.equals("hexbinary")) {
                  if (normalized.equals("guid")) {
                     typeName = this.odataVersion < (double)4.0F ? edmGuidType : guidTypeName;
                  } else {
                     typeName = this.odataVersion < (double)4.0F ? edmStringType : stringTypeName;
                  }
               } else {
                  typeName = this.odataVersion < (double)4.0F ? edmBinaryType : binaryTypeName;
               }
            } else {
               typeName = this.odataVersion < (double)4.0F ? edmBooleanType : booleanTypeName;
            }
         } else {
            typeName = this.odataVersion < (double)4.0F ? edmInt32Type : int32TypeName;
         }
      } else {
         typeName = this.odataVersion < (double)4.0F ? edmStringType : stringTypeName;
      }

      return typeName;
   }

   /**
    * Applies the status code before the first write, so it is in place when output begins; later
    * flushes, including the page flushes in writeEntry, skip it.
    */
   @Override
   protected void flush(Context table) throws CodedException2 {
      if (!this.statusApplied) {
         this.applyStatus(table);
         this.statusApplied = true;
      }

      super.flush(table);
   }

   protected void applyStatus(Context table) throws CodedException2 {
      this.applyStatusCode(table, false);
   }

   /**
    * Sets the _response status code unless connection flag 0 is set. On error it sets 400 only if
    * the session has no status of 400 or more yet. For put, patch or merge with _httpheaders
    * present under OData 4, it sets 200 when the buffer holds a body and 204 when the buffer is
    * empty. A delete with _httpheaders gives 204, and other methods leave the status unchanged.
    */
   protected void applyStatusCode(Context table, boolean hasError) throws CodedException2 {
      if (!ConnectionConfig.isFlagSet(0)) {
         SessionContext session;
         if (hasError) {
            session = ThreadContext.current();
            if (null == session || session.getEvaluator().getStatusCode() < 400) {
               table.getItem("_response").setValue("statuscode", "400");
            }
         } else if (StringUtil.equalsIgnoreCaseDefault(this.httpMethod, "put") || StringUtil.equalsIgnoreCaseDefault(this.httpMethod, "patch") || StringUtil.equalsIgnoreCaseDefault(this.httpMethod, "merge")) {
            if (null != table.getItem("_httpheaders") && this.odataVersion == (double)4.0F) {
               if (null != this.buffer && this.buffer.length() > 0) {
                  table.getItem("_response").setValue("statuscode", "200");
               } else {
                  table.getItem("_response").setValue("statuscode", "204");
               }
            }
         } else if (StringUtil.equalsIgnoreCaseDefault(this.httpMethod, "delete") && null != table.getItem("_httpheaders")) {
            table.getItem("_response").setValue("statuscode", "204");
         }
      }

   }

   @Override
   protected void writeErrorBody(Context table, CodedException2 ex) throws CodedException2 {
      // Failures while setting the status are ignored, so the error body is still written.
      try {
         if (!this.statusApplied) {
            this.applyStatusCode(table, true);
            this.statusApplied = true;
         }
      } catch (Exception ignored) {
      }

      super.writeErrorBody(table, ex);
      // Switching to entry mode afterwards stops visit from starting a feed header after the
      // error.
      this.formatAsEntry = true;
   }

   /**
    * Writes the XML declaration, the opening feed element with its namespaces and xml:base, then
    * the title, id, updated, optional operation info, self link and optional count. The feed
    * element is left open for the entries.
    */
   protected void writeFeedHeader(Context table, Attribute item) throws CodedException2 {
      this.buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      this.buffer.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" ");
      this.buffer.append("xml:base=\"" + TextUtils.escapeXml(this.baseUrl) + "\" ");
      this.buffer.append("xmlns:m=\"" + this.getMetadataNamespace() + "\" ");
      this.buffer.append("xmlns:info=\"http://ops.example/ns/v2/\" ");
      this.buffer.append("xmlns:d=").append('"').append(this.getDataNamespace()).append('"');
      this.buffer.append(">\n");
      this.buffer.append(indentUnit + "<title type=\"text\">");
      this.buffer.append(TextUtils.escapeXml(this.feedTitle2));
      this.buffer.append("</title>\n");
      this.buffer.append(indentUnit + "<id>" + TextUtils.escapeXml(this.baseUrl) + TextUtils.escapeXml(this.feedTitle2) + "/</id>\n");
      this.buffer.append(indentUnit + "<updated>");
      // A supplied atom:updated replaces the current ISO timestamp.
      if (this.queryParams.findValue("atom:updated", true) == null) {
         this.buffer.append(TextUtils.getIsoTimestamp());
      } else {
         this.buffer.append(TextUtils.escapeXml(this.queryParams.findValue("atom:updated", true)));
      }

      this.buffer.append("</updated>\n");
      // Operation info is added only when an operation is known and odata:atomdisablersbinfo does
      // not parse as true.
      if (!StringUtil.parseBoolean(this.queryParams.findValue("odata:atomdisablersbinfo", true), false) && null != this.currentOperation) {
         this.buffer.append(indentUnit).append(this.currentOperation.toInfoXml()).append("\n");
      }

      this.buffer.append(indentUnit + "<link rel=\"self\" title=\"" + TextUtils.escapeXml(this.feedTitle2) + "\" href=\"" + TextUtils.escapeXml(this.feedTitle2) + "\" />\n");
      // The count value comes from odata:return_count, escaped, or "0" when absent. Below version
      // 4 it is written only for inlinecount=allpages. In version 4 it is written when odata:count
      // is strictly true, or when return_count is non-empty in the lookup made with false as the
      // second argument.
      String countElement = "";
      String countAttribute = this.queryParams.findValue("odata:return_count", true);
      if (countAttribute != null) {
         countAttribute = TextUtils.escapeXml(countAttribute);
      }
      if (this.odataVersion < (double)4.0F) {
         if (StringUtil.equalsIgnoreCaseDefault(this.queryParams.findValue("odata:inlinecount", true), "allpages")) {
            countElement = "<m:count>" + (countAttribute == null ? "0" : countAttribute) + "</m:count>";
         }
      } else if (StringUtil.parseBooleanStrict(this.queryParams.findValue("odata:count", true), false) || !StringUtil.isEmpty(this.queryParams.findValue("odata:return_count", false))) {
         countElement = "<m:count>" + (countAttribute == null ? "0" : countAttribute) + "</m:count>";
      }

      if (!StringUtil.isEmpty(countElement)) {
         this.buffer.append(indentUnit + countElement);
      }

   }

   /**
    * Counts the row, then either writes it as the sole document in entry mode or appends it to the
    * feed.
    */
   protected void writeEntry(Context table, Attribute item) throws CodedException2 {
      ++this.entryCount;
      if (this.formatAsEntry) {
         // A key-based query that matches a second row fails with strictErrorStatus set, rather
         // than producing two root elements.
         if (this.singleEntryWritten) {
            this.strictErrorStatus = true;
            throw new CodedException2("rsb:dataservices", "Multiple entries found for key-based query.");
         }

         // Entry-mode output is a whole document, so the declaration precedes the entry.
         this.responseXml = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";
         this.responseXml = this.responseXml + this.buildEntryXml(table, item);
         this.buffer.append(this.responseXml);
         this.singleEntryWritten = true;
      } else {
         this.buffer.append(this.buildEntryXml(table, item));
         ++this.pageEntryCount;
         // flush the feed buffer every 150 entries
         if (this.pageEntryCount > 150) {
            // The counter must exceed 150, so a page flush happens on the 151st entry buffered
            // since the last reset; the first flush also sets the status code.
            this.flush(table);
            this.pageEntryCount = 0;
         }
      }

   }

   /**
    * An empty or unmapped name yields a mapping with an empty name and type, rather than null.
    */
   protected FieldMapping getFieldMapping(String fieldName) {
      if (!TextUtils.isEmpty(fieldName) && this.fieldMappings.containsKey(fieldName)) {
         return (FieldMapping)this.fieldMappings.get(fieldName);
      } else {
         FieldMapping defMapping = new FieldMapping("", "");
         return defMapping;
      }
   }

   /**
    * Returns the display name for a lowercased field name, or "" when it is unmapped; callers
    * treat "" as a signal to use the raw name.
    */
   protected String getFieldName(String field) {
      if (!TextUtils.isEmpty(field) && this.fieldMappings.containsKey(field)) {
         FieldMapping current = (FieldMapping)this.fieldMappings.get(field);
         return current.name;
      } else {
         return "";
      }
   }

   /**
    * Returns the mapped data type or "", which edmType and buildKeyPredicate treat as a string.
    */
   protected String getFieldType(String fieldName) {
      if (!TextUtils.isEmpty(fieldName) && this.fieldMappings.containsKey(fieldName)) {
         FieldMapping current = (FieldMapping)this.fieldMappings.get(fieldName);
         return current.type;
      } else {
         return "";
      }
   }

   /**
    * The flag is set before writing, so a failing header is not retried; the error goes through
    * writeError instead of propagating.
    */
   private void writeFeedSafely(Context table, Attribute item) throws CodedException2 {
      this.feedSafeMode = true;

      try {
         this.writeFeedHeader(table, item);
      } catch (CodedException2 ex) {
         this.writeError(table, ex);
      }

   }

   /**
    * Builds one entry into the reused entryBuffer. The key predicate is built first because the
    * id, the edit link and every relationship link use it. Each relationship on the row becomes a
    * link holding an inline feed of expanded entries, and the row's fields become m:properties.
    */
   private String buildEntryXml(Context table, Attribute item) throws CodedException2 {
      this.entryBuffer.setLength(0);
      this.buildKeyPredicate(item);
      if (this.formatAsEntry) {
         this.entryBuffer.append(indentUnit + "<entry");
         this.entryBuffer.append(this.namespaceAttributes.toString());
         this.entryBuffer.append(">\n");
      } else {
         this.entryBuffer.append(indentUnit + "<entry>\n");
      }

      this.entryBuffer.append(indent2 + "<title>").append(StringUtil.escapeXml(this.keyValues)).append("</title>\n");
      this.entryBuffer.append(indent2 + "<id>").append(TextUtils.escapeXml(this.baseUrl) + TextUtils.escapeXml(this.feedTitle2) + this.keyPredicate.toString()).append("</id>\n");
      // The category element is written only when a container name is set.
      if (null != this.containerName && this.containerName.length() > 0) {
         this.entryBuffer.append(indent2 + "<category term=\"" + this.containerName + "." + TextUtils.escapeXml(this.feedTitle2) + "\" scheme=\"").append(this.getSchemeNamespace()).append("\"/>\n");
      }

      // The edit link appears only when at least one key column has a non-empty value in this row;
      // the loop stops at the first such key.
      boolean hasKey = false;

      int i;
      for(i = 0; i < this.keyNames.size() && !hasKey; ++i) {
         hasKey = !TextUtils.isEmpty(this.keyNames.get(i)) && !TextUtils.isEmpty(item.getValue(this.keyNames.get(i)));
      }

      if (hasKey) {
         this.entryBuffer.append(indent2 + "<link rel=\"edit\" title=\"").append(TextUtils.escapeXml(this.feedTitle2)).append("\" href=\"").append(TextUtils.escapeXml(this.feedTitle2)).append(this.keyPredicate.toString()).append("\"/>\n");
      }

      Attribute rootItem = table.getRootItem();

      // Relationship names, tables and types are parallel 1-based lists on the row.
      for(i = 1; i <= item.getCount("relationship:name"); ++i) {
         String relationName = item.getValueAt("relationship:name", i);
         String lowerRelationName = StringUtil.toLowerCaseInvariant(relationName);
         String relationTable = item.getValueAt("relationship:table", i);
         String relationType = item.getValueAt("relationship:type", i);
         this.entryBuffer.append(indent2 + "<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/").append(relationName).append("\" type=\"application/atom+xml;type=feed\" ");
         this.entryBuffer.append("title=\"").append(relationName).append("\" href=\"").append(TextUtils.escapeXml(this.feedTitle2)).append(this.keyPredicate.toString()).append("/").append(relationName).append("\">\n");
         // A null list means no expand_select entries exist for this relation, so all of its
         // fields are written.
         Vector expandFieldsNames = (Vector)this.expandFields.get(lowerRelationName);
         // inlineBody holds the inline feed header and entries holds the expanded entries; they
         // are combined only once it is known whether any property had a value.
         StringBuffer inlineBody = new StringBuffer();
         StringBuffer entries = new StringBuffer();
         Boolean noEntries = true;
         inlineBody.append(indent3).append("<inline>\n");
         inlineBody.append(indent4).append("<feed>\n");
         inlineBody.append(indent5).append("<id>").append(TextUtils.escapeXml(this.baseUrl) + TextUtils.escapeXml(this.feedTitle2) + this.keyPredicate.toString()).append("/" + relationName).append("</id>\n");
         inlineBody.append(indent5).append("<title>").append(relationName).append("</title>\n");
         inlineBody.append(indent5).append("<updated>");
         if (this.queryParams.findValue("atom:updated", true) == null) {
            inlineBody.append(TextUtils.getIsoTimestamp());
         } else {
            inlineBody.append(TextUtils.escapeXml(this.queryParams.findValue("atom:updated", true)));
         }

         inlineBody.append("</updated>\n");
         inlineBody.append(indent5).append("<link rel=\"self\" ");
         inlineBody.append("title=\"").append(relationName).append("\" href=\"").append(TextUtils.escapeXml(this.feedTitle2)).append(this.keyPredicate.toString()).append("/").append(relationTable).append("\"/>\n");
         // The expanded fields are root item names of the form "relation:field", and their values
         // are the element names.
         Vector relatedTables = rootItem.getNames(lowerRelationName + ":*");
         int relationCount;
         if (relatedTables.size() > 0) {
            // The row states how many related entries it carries; relationship type 1 is forced to
            // exactly one entry.
            relationCount = StringUtil.parseInt(item.getValue(lowerRelationName + "_count"), 0);
            if (StringUtil.toInt(relationType) == 1) {
               relationCount = 1;
            }

            for(int r = 0; r < relationCount; ++r) {
               // Related key values and key types are read by 1-based index r+1, while the field
               // values below use the 0-based suffix "_r".
               String relationKeyValue = item.getValueAt(lowerRelationName + "_key", r + 1);
               String relationKeyPredicate = "";
               // A non-empty key gives a segment such as "(7)", or "('x')" when its key type is
               // string; an empty key leaves the segment empty.
               if (!StringUtil.isEmpty(relationKeyValue)) {
                  String quoteIfString = TextUtils.escapeXml(relationKeyValue);
                  if (StringUtil.equalsIgnoreCase(item.getValueAt(lowerRelationName + "_key_type", r + 1), "string")) {
                     quoteIfString = "'" + quoteIfString + "'";
                  }

                  relationKeyPredicate = "(" + quoteIfString + ")";
               }

               entries.append(indent5).append("<entry>\n");
               entries.append(indent5 + indentUnit).append("<id>").append(TextUtils.escapeXml(this.baseUrl) + TextUtils.escapeXml(relationName) + relationKeyPredicate).append("</id>\n");
               entries.append(indent5 + indentUnit).append("<title type=\"text\">").append(relationKeyValue == null ? null : TextUtils.escapeXml(relationKeyValue)).append("</title>\n");
               entries.append(indent5 + indentUnit).append("<updated>");
               if (this.queryParams.findValue("atom:updated", true) == null) {
                  entries.append(TextUtils.getIsoTimestamp());
               } else {
                  entries.append(TextUtils.escapeXml(this.queryParams.findValue("atom:updated", true)));
               }

               entries.append("</updated>\n");
               entries.append(indent5 + indentUnit).append("<link rel=\"edit\" title=\"").append(relationName).append("\" href=\"").append(relationTable + relationKeyPredicate).append("\"/>\n");
               entries.append(indent5 + indentUnit + "<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/").append(TextUtils.escapeXml(this.feedTitle2)).append("\" type=\"application/atom+xml;type=entry\" ");
               entries.append("title=\"").append(TextUtils.escapeXml(this.feedTitle2)).append("\" href=\"").append(relationTable + relationKeyPredicate).append("/").append(TextUtils.escapeXml(this.feedTitle2)).append("\"/>\n");

               // Adds a link for every other relationship of the parent row, skipping this one by
               // case-insensitive name.
               int n;
               for(n = 1; n <= item.getCount("relationship:name"); ++n) {
                  String relationName2 = item.getValueAt("relationship:name", n);
                  String relationTable2 = item.getValueAt("relationship:table", n);
                  if (!StringUtil.equalsIgnoreCase(relationName2, lowerRelationName)) {
                     entries.append(indent5 + indentUnit + "<link rel=\"http://schemas.microsoft.com/ado/2007/08/dataservices/related/").append(relationTable2).append("\" type=\"application/atom+xml;type=entry\" ");
                     entries.append("title=\"").append(TextUtils.escapeXml(this.feedTitle2)).append("\" href=\"").append(relationTable + relationKeyPredicate).append("/").append(relationTable2).append("\"/>\n");
                  }
               }

               if (null != this.containerName && this.containerName.length() > 0) {
                  entries.append(indent5 + indentUnit).append("<category term=\"" + this.containerName + "." + relationName + "\" scheme=\"").append(this.getSchemeNamespace()).append("\"/>\n");
               }

               entries.append(indent5 + indentUnit).append("<content type=\"application/xml\">\n");
               entries.append(indent5 + indent2).append("<m:properties>\n");

               String val;
               for(n = 0; n < relatedTables.size(); ++n) {
                  String fieldName = relatedTables.get(n).toString();
                  if ((null == expandFieldsNames || expandFieldsNames.contains(fieldName)) && fieldName.startsWith(lowerRelationName + ":")) {
                     String tagName = rootItem.getValue(fieldName);
                     // The value for related entry r is stored on the row as "relation:field_r",
                     // for example "orders:total_0" for the first entry.
                     val = item.getValue(fieldName + "_" + r);
                     String shortField = fieldName.substring(lowerRelationName.length() + 1);
                     // The type comes from the root item value "relation_field_type", for example
                     // "orders_total_type", and falls back to fieldMappings when that value is
                     // null.
                     String fieldType = this.edmType(shortField, rootItem.getValue(lowerRelationName + "_" + shortField + "_type"));
                     entries.append(indent5 + indent3).append("<d:").append(tagName);
                     if (!TextUtils.isEmpty(fieldType)) {
                        // An empty value of a non-string type is written as null rather than as an
                        // empty value.
                        if ("".equals(val) && !fieldType.equals(this.odataVersion < (double)4.0F ? edmStringType : stringTypeName)) {
                           val = null;
                        }

                        entries.append(" m:type=").append('"').append(fieldType).append('"');
                        if (val == null) {
                           entries.append(" m:null=\"true\"");
                        } else {
                           val = formatValue(val, fieldType, this.odataVersion, this.getDateTimeFormat());
                        }
                     }

                     if (val == null) {
                        entries.append("/>\n");
                     } else {
                        // One non-null property anywhere in the relation is enough to keep all of
                        // its expanded entries.
                        if (noEntries) {
                           noEntries = false;
                        }

                        entries.append(">").append(TextUtils.escapeXml(val)).append("</d:").append(tagName).append(">\n");
                     }
                  }
               }

               entries.append(indent5 + indent2).append("</m:properties>\n");
               entries.append(indent5 + indentUnit).append("</content>\n");
               entries.append(indent5).append("</entry>\n");
            }
         }

         entries.append(indent4).append("</feed>\n");
         entries.append(indent3).append("</inline>\n");
         // When no property had a value, the expanded entries are dropped: type 1 relations get an
         // empty inline element, and others get an inline feed with only its header.
         if (noEntries) {
            if (StringUtil.toInt(relationType) == 1) {
               this.entryBuffer.append(indent3).append("<inline/>\n");
            } else {
               this.entryBuffer.append(inlineBody).append("</feed>\n");
               this.entryBuffer.append(indent3).append("</inline>\n");
            }
         } else {
            this.entryBuffer.append(inlineBody).append(entries);
         }

         this.entryBuffer.append(indent2).append("</link>\n");
      }

      this.entryBuffer.append(indent2).append("<content type=\"application/xml\">\n");
      this.entryBuffer.append(indent3).append("<m:properties>\n");
      Object fields;
      // In select-all mode the row's own column names are written; otherwise the mapped field
      // names are written, in Hashtable enumeration order.
      if (this.selectAll) {
         fields = item.getNames((String)null).elements();
      } else {
         fields = this.fieldMappings.keys();
      }

      while(((Enumeration)fields).hasMoreElements()) {
         String tagName = (String)((Enumeration)fields).nextElement();
         // With a select list, a field is kept when the list contains "*" or the field's
         // lowercased display name; a skipped field also skips the newline.
         if (this.selectFields.size() > 0) {
            String lcField = this.getFieldName(tagName).toLowerCase();
            if (this.selectFields.containsKey("*")) {
               this.writeProperty(item, tagName);
            } else {
               if (!this.selectFields.containsKey(lcField)) {
                  continue;
               }

               this.writeProperty(item, tagName);
            }
         } else {
            this.writeProperty(item, tagName);
         }

         this.entryBuffer.append("\n");
      }

      this.entryBuffer.append(indent3).append("</m:properties>\n");
      this.entryBuffer.append(indent2).append("</content>\n");
      this.entryBuffer.append(indentUnit).append("</entry>\n");
      return this.entryBuffer.toString();
   }

   /**
    * Looks the value up by field name, then by display name. The m:type comes from edmType, and in
    * mapped mode the element takes the display name. Nulls, and empty values of non-string types,
    * become self-closing elements with m:null="true"; other values are formatted by formatValue
    * and escaped.
    */
   private void writeProperty(Attribute item, String tagName) throws CodedException2 {
      String val = item.getValue(tagName);
      if (null == val) {
         val = item.getValue(this.getFieldName(tagName));
      }

      String fieldType = this.edmType(tagName);
      if (!this.selectAll) {
         tagName = this.getFieldName(tagName);
      }

      this.entryBuffer.append(indent4).append("<d:").append(tagName);
      if (!TextUtils.isEmpty(fieldType)) {
         if ("".equals(val) && !fieldType.equals(this.odataVersion < (double)4.0F ? edmStringType : stringTypeName)) {
            val = null;
         }

         this.entryBuffer.append(" m:type=").append('"').append(fieldType).append('"');
         if (val == null) {
            this.entryBuffer.append(" m:null=\"true\"");
         } else {
            val = formatValue(val, fieldType, this.odataVersion, this.getDateTimeFormat());
         }
      }

      if (val == null) {
         this.entryBuffer.append("/>");
      } else {
         this.entryBuffer.append(">").append(TextUtils.escapeXml(val)).append("</d:").append(tagName).append(">");
      }

   }

   /**
    * Parses date-time and date values with DateTime.parse and reformats them with formatString, or
    * with yyyy-MM-dd for the date type. Booleans become "true" only when strictly parsed as true,
    * and "false" otherwise. Other types pass through unchanged; fieldType must not be null,
    * because equals is called on it.
    */
   public static String formatValue(String val, String fieldType, double odataVersion, String formatString) throws CodedException2 {
      if (!fieldType.equals(odataVersion < (double)4.0F ? edmDateTimeType : dateTimeOffsetTypeName) && !fieldType.equals(dateTypeName)) {
         if (fieldType.equals(odataVersion < (double)4.0F ? edmBooleanType : booleanTypeName)) {
            val = StringUtil.parseBooleanStrict(val, false) ? "true" : "false";
         }
      } else {
         String format = fieldType.equals(dateTypeName) ? "yyyy-MM-dd" : formatString;
         DateTime dt = DateTime.parse(val);
         val = dt.format(format);
      }

      return val;
   }

   /**
    * Pairs a field's display name with its data type; both are empty in the default mapping.
    */
   public class FieldMapping {
      public String name;
      public String type;

      public FieldMapping(String name, String type) {
         this.name = name;
         this.type = type;
      }
   }
}
