package SelveVik;

/**
 * One attribute OID and value pair as read from or written to ASN.1.
 */
class AttributeTypeAndValue {
   /**
    * The tag value for this attribute.
    */
   private int tagType = 0;
   /**
    * The object identifier string.
    */
   public String oid = "";
   /**
    * The attribute value.
    */
   public String value = "";
   // The raw encoded attribute value as read by the parser.
   public byte[] encodedValue = null;

   /**
    * Reads the attribute type and value from the parser.
    */
   public void readFrom(AsnParser parser) {
      // Start the elements.
      parser.beginSequence();
      {
         // Read the AttributeType next which is an object identifier object.
         this.oid = parser.readOid();
         // Parse the AttributeValue, it will be one of several types.
         // Start by getting the value.
         parser.beginRawData();
         {
            // Get the tag.
            this.tagType = parser.getTag();
            // Read the value according to its tag.
            switch (this.tagType) {
               // The tag numbers follow the ASN.1 universal tags: 22 IA5, 19 Printable, 12 UTF8,
               // 30 BMP, 20 Teletex, 4 OCTET STRING.
               case 22:
                  this.value = parser.readIa5String();
                  break;
               case 19:
                  this.value = parser.readAsciiString();
                  break;
               case 12:
                  this.value = parser.readUtf8String();
                  break;
               case 30:
                  this.value = parser.readBmpString();
                  break;
               case 20:
                  this.value = parser.readVisibleString();
                  break;
               case 4:
                  this.value = parser.readAsciiString();
                  break;
               default:
            	  // Unknown tags are read as ASCII, so readFrom does not fail on them. writeTo,
            	  // however, throws for such tags.
            	  this.value = parser.readAsciiString();
            }
         }
         this.encodedValue = parser.endRawData();
         // The stored value is in quoted form. writeTo removes the quotes again before encoding.
         this.value = quoteValue(this.value);
      }
      // We are done.
      parser.endSequence();
   }

   public void writeTo(DerWriter writer) {
	   // Determine what the tag value is.
       if (this.tagType == 0) {
          // Zero means the tag was never read, so it is derived from the OID and value.
          this.tagType = computeTagType(this.oid, this.value);
       }
       // Clean up the value, removing surrounding quotation marks, if they exist.
       String value = unquoteValue(this.value);
       // Write the sequence.
       writer.beginSequence();
       // Write the object identifier.
       writer.writeOid(lookupAttributeAlias(this.oid));
       // Next write the attribute value, depending on its type.
       if (tagType == 12) {
          writer.writeUtf8String(value);
       } else if (tagType == 19) {
          writer.writePrintableString(value);
       } else if (tagType == 4) {
          writer.writeOctetStringValue(value);
       } else if (tagType == 22) {
          writer.writeIa5String(value);
       } else if (tagType == 20) {
          writer.writeTeletexString(value);
       } else if (tagType == 30) {
          writer.writeBmpString(value);
       } else {
          // Only the six tags above can be written. Any other tag read earlier fails here.
          throw new ProviderException(445, "CAsnAttributeTypeAndValue: unsupported tag value '" + tagType + "'");
       }
       // End the sequence.
	   writer.endSequence();
   }


   /**
    * Tests for equality. The comparison is done by performing a tag and OID match, and a string
    * match of the attribute values. 
    */
   public boolean equals(Object o) {
      if (! (o instanceof AttributeTypeAndValue)) {
         return false;
      }
      if (this == o) {
         return true;
      }
      AttributeTypeAndValue x = (AttributeTypeAndValue)o;
      // Tag and OID match?
      if (this.tagType != x.tagType|| !this.oid.equals(x.oid) ) {
         return false;
      }
      //Exact value match
      if (!this.value.equals(x.value)) {
         return false;
      }
      return true;
   }

   /**
    * Determines the tag type for an object identifier and a value.
    * @param oid The object identifier.
    * @param value The value.
    * @return 22 for the listed e-mail and domain style identifiers, otherwise 19 if the
    * value is printable, else 12.
    */
   public static int computeTagType(String oid, String value) {
      // Make a guess as to the tag type.
      if (oid.equals("1.2.840.113549.1.9.1") 
         || oid.equals("0.9.2342.19200300.100.1.25")
         || oid.equals("0.9.2342.19200300.100.1.3")
      || oid.equals("1.2.840.113549.1.9.2") ) {
         // These four OIDs always get IA5, whatever the value holds.
         return 22;
      }
      else if (DerWriter.isPrintable(value)) {
         return 19;
      }
      else {
         return 12;
      }
   }

   /**
    * Surrounds a value with quotes after first checking to see if it is necessary.
    * @param s The source string.
    * @return The quoted string.
    */
   public static String quoteValue(String s) {
      // See if the value contains any special characters.
      String q = s;
      // Quotes values with separator or quote chars, or with leading or trailing spaces. For
      // example, a,b becomes "a,b" and say "hi" becomes "say \"hi\"".
      if (q.contains(",") 
         || q.contains("+") 
         || q.contains("=") 
         || q.contains("#") 
         || q.contains("<") 
         || q.contains(">") 
         || q.contains("\"") 
         || q.startsWith(" ") 
         || q.endsWith(" ")) {
         // Fix up the value if it contains quotes.
         if (q.contains("\"")) {
            q = q.replace("\"", "\\\"");
         }
         // Surround it with quotes.
         q = "\"" + q + "\"";
      }
      // Return the new canonical value.
      return q;
   }

   /**
    * Removes surrounding quotes and fixed-up embedded quotes.
    * @param s The source string.
    * @return The fixed-up string.
    */
   public static String unquoteValue(String s) {
      // Remove quote surroundings.
      String q = s;
      // A single '"' both starts and ends with a quote. Its length of 1 would give a negative end
      // index.
      if (q.startsWith("\"") && q.endsWith("\"")) {
         q = StringUtil.substring(q, 1, q.length() - 1);
         // Un-back slash any embedded quotes, if necessary.
         if (q.contains("\\\"")) {
            q = q.replace("\\\"", "\"");
         }
      }
      return q;
   }

   /**
    * Looks up and returns a common alias for an object identifier. If an alias for the
    * object identifier cannot be found, the object identifier string is simply returned.
    * @param oid The object identifier.
    * @return The alias, or the original object identifier string.
    */
   public static String lookupAttributeAlias(String oid) {
      String alias = oid;
      for(Object entryKey : AsnDecoder.oidNames.keySet()) {
         String key = (String)entryKey;
         // Matches ignore case, and the first match found in key order wins.
         if (StringUtil.equalsIgnoreCase(oid, (String)AsnDecoder.oidNames.get(key))) {
            alias = key;
            break;
         }
      }
      return alias;
   }
}
