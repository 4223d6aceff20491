/*
 * Holds EDI parsing settings and owns the segment handler for the selected standard. setStandard
 * replaces the handler with one of eight types and copies the stored flags into it; each flag
 * setter stores its flag and pushes it to the current handler only for the standards that use it.
 * getConfigValue serves named settings: a bare setting returns its value as a string, a setting
 * with a value stores it and returns "", and unknown names go to the superclass. Validation events
 * reaching dispatchEvent are forwarded to emitEvent, raised as an exception or dropped, according
 * to the validation level. It also renders loaded schema trees as indented text and reads
 * single-character settings.
 */
package SelveVik;

import java.util.Vector;

public class X12ParserSettings extends ScriptSession implements EdiValidationListener
{
   /**
    * Chooses the handler in setStandard; values outside 0 to 7 keep the previous handler.
    */
   private int standard = 0; // Standard EDI format of the parsed file
   private int schemaFormat = 0;
   private int validationLevel = 1; // 0 = ignore, 1 = warn, 2 = fail
   private String loopIdentifier = "Loop";
   private String rootElement = "";
   private String schemaVersion = "";
   private String schemaType = "";
   private String schemaDictionaryFile = "";
   /**
    * These flags are remembered so setStandard can apply them to each newly built handler.
    */
   private boolean isaRepetitionSeparator = true;
   private boolean allowSpaceDelimiter = true;
   private boolean checkIsaQualifiers = true;
   private boolean allowGS6DigitsDate = false;
   private boolean outputCommentsToJson = true;
   private String jsonElementPrefix = "";
   /**
    * 0 off, 1 on, or 2 when the setting is given as "2".
    */
   private int xmlComments = 0;
   private ResultLookup schemaFiles = new ResultLookup();
   /**
    * Built with its default constructor; the stored flags are not passed to it here.
    */
   private AbstractColumnFormatter schemaHandler = new X12Parser();
   
   public X12ParserSettings(Object parent)
   {
      super(parent);
   }
   
   public String getSchemaName() {
	   return schemaHandler.getPrefix();
   }

   public int getStandard()
   {
      return standard;
   }

   public void setStandard(int standard)
   {
      this.standard = standard;
      // Each case builds a fresh handler, so only the flags passed here carry over; standards 3,
      // 4, 5 and 7 receive none of them.
      switch(this.standard)
      {
         case 0:
            schemaHandler = new X12Parser(isaRepetitionSeparator);
            ((X12Parser)schemaHandler).setKeepSpaceSeparator(allowSpaceDelimiter);
            schemaHandler.setStrict(checkIsaQualifiers);
            ((X12Parser)schemaHandler).setUseShortDate(allowGS6DigitsDate);
            break;
         case 1:
            schemaHandler = new EdifactSegmentHandler();
            schemaHandler.setStrict(checkIsaQualifiers);
            break;
         case 2: 
            schemaHandler = new EdiXmlConverter(isaRepetitionSeparator);
            ((EdiXmlConverter)schemaHandler).setLineBreaks(allowSpaceDelimiter);
            schemaHandler.setStrict(checkIsaQualifiers);
            break;
         case 3:
            schemaHandler = new TradacomsSegmentHandler();
            break;
         case 4: 
            schemaHandler = new X12SegmentHandler();
            break;
         case 5: 
            schemaHandler = new Hl7BatchParser();
            break;
         case 6: 
            // For this handler the same flags drive different options, for example
            // isaRepetitionSeparator sets leniency.
            schemaHandler = new X12XmlWriter();
            ((X12XmlWriter)schemaHandler).setLenient(isaRepetitionSeparator);
            ((X12XmlWriter)schemaHandler).setAllowEmpty(allowSpaceDelimiter);
            ((X12XmlWriter)schemaHandler).setTagPrefix(jsonElementPrefix);
            ((X12XmlWriter)schemaHandler).setIncludeDescriptions(outputCommentsToJson);
            schemaHandler.setStrict(checkIsaQualifiers);
            break;
         case 7:
            schemaHandler = new X12InterchangeHandler();
            break;
      }
   }

   public int getSchemaFormat()
   {
      return schemaFormat;
   }

   public void setSchemaFormat(int schemaFormat)
   {
      this.schemaFormat = schemaFormat;
   }
   
   public int getValidationLevel()
   {
      return validationLevel;
   }

   public void setValidationLevel(int validationLevel)
   {
      this.validationLevel = validationLevel;
   }

   public boolean isIsaRepetitionSeparator()
   {
      return isaRepetitionSeparator;
   }

   public void setIsaRepetitionSeparator(boolean isaRepetitionSeparator)
   {
      this.isaRepetitionSeparator = isaRepetitionSeparator;
      // The casts rely on the handler type that setStandard paired with each standard number.
      if (this.standard == 0)
      {
         ((X12Parser)schemaHandler).setRepetitionEnabled(isaRepetitionSeparator);
      }
      if (this.standard == 2)
      {
         ((EdiXmlConverter)schemaHandler).setRepetitionEnabled(isaRepetitionSeparator);
      }
      if (this.standard == 6)
      {
         ((X12XmlWriter)schemaHandler).setLenient(isaRepetitionSeparator);
      }
   }

   public boolean isAllowSpaceDelimiter()
   {
      return allowSpaceDelimiter;
   }

   public void setAllowSpaceDelimiter(boolean allowSpaceDelimiter)
   {
      this.allowSpaceDelimiter = allowSpaceDelimiter;
      if (this.standard == 0)
      {
         ((X12Parser)schemaHandler).setKeepSpaceSeparator(this.allowSpaceDelimiter);
      }
      if (this.standard == 2)
      {
         ((EdiXmlConverter)schemaHandler).setLineBreaks(this.allowSpaceDelimiter);
      }
      if (this.standard == 6)
      {
         ((X12XmlWriter)schemaHandler).setAllowEmpty(allowSpaceDelimiter);
      }
   }
   
   public String getJsonElementPrefix()
   {
      return jsonElementPrefix;
   }

   public void setJsonElementPrefix(String prefix)
   {
      this.jsonElementPrefix = prefix;
      if (this.standard == 6)
      {
         ((X12XmlWriter)schemaHandler).setTagPrefix(jsonElementPrefix);
      }
   }   
   
   public boolean isCheckIsaQualifiers()
   {
      return checkIsaQualifiers;
   }

   public void setCheckIsaQualifiers(boolean checkIsaQualifiers)
   {
      this.checkIsaQualifiers = checkIsaQualifiers;
      // setStrict is called only when the handler's current strictness differs.
      if (schemaHandler != null)
         if (schemaHandler.isStrict() != this.checkIsaQualifiers)
            schemaHandler.setStrict(this.checkIsaQualifiers);
   }

   public boolean isAllowGS6DigitsDate()
   {
      return allowGS6DigitsDate;
   }

   public void setAllowGS6DigitsDate(boolean allowGS6DigitsDate)
   {
      this.allowGS6DigitsDate = allowGS6DigitsDate;
      if (this.standard == 0)
         if (schemaHandler != null)
            ((X12Parser)schemaHandler).setUseShortDate(this.allowGS6DigitsDate);
   }

   public int getXmlComments()
   {
      return xmlComments;
   }

   public void setXmlComments(int xmlComments)
   {
      this.xmlComments = xmlComments;
   }

   public boolean isOutputCommentsToJson()
   {
      return outputCommentsToJson;
   }

   public void setOutputCommentsToJson(boolean outputCommentsToJson)
   {
      this.outputCommentsToJson = outputCommentsToJson;
      if (this.standard == 6)
      {
         ((X12XmlWriter)schemaHandler).setIncludeDescriptions(outputCommentsToJson);
      }
   }

   public ResultLookup getSchemaFiles()
   {
      return schemaFiles;
   }

   public void setSchemaFiles(ResultLookup schemaFiles)
   {
      this.schemaFiles = schemaFiles;
   }

   protected DelimiterSettings getHandlerData(){
      // Options are read from and written to the current handler object; setStandard builds a new
      // one, so options applied earlier stay on the old object.
      return schemaHandler.getFormatOptions();
   }
   
   protected DelimiterSettings getDelimiters() {
      return getHandlerData();
   }

   protected void setHandlerData(DelimiterSettings delim){
      schemaHandler.applyFormatOptions(delim);
   }
   
   /** The formatter of the current standard. */
   public AbstractColumnFormatter getFormatter() {
      return getSchemaHandler();
   }

   protected AbstractColumnFormatter getSchemaHandler(){
      return schemaHandler;
   }
   
   @Override
   protected String getConfigValue(ConfigSetting attr) throws ProviderException
   {
      // Each branch follows one pattern: a bare setting returns the current value, otherwise the
      // value is stored and the method returns "".
      if (attr.matchesName("XsdLoopIdentifier"))
      {
         if (attr.isBare())
         {
            return loopIdentifier;
         }
         else
         {
            loopIdentifier = attr.getValue();
         }
      }  
      else if (attr.matchesName("XsdRootElement"))
      {
         if (attr.isBare())
         {
            return rootElement;
         }
         else
         {
            rootElement = attr.getValue();
         }
      }  
      else if (attr.matchesName("ISA11IsRepetitionSeparator"))
      {
         if (attr.isBare())
         {
            // Booleans come back as "true" or "false" through string concatenation.
            return this.isIsaRepetitionSeparator() + "";
         }
         else
         {
            this.setIsaRepetitionSeparator(attr.getBoolean());
         }
      }
      else if (attr.matchesName("AllowSpaceCharAsComponentDelimiter"))
      {
         if (attr.isBare())
         {
            return this.isAllowSpaceDelimiter() + "";
         }
         else
         {
            this.setAllowSpaceDelimiter(attr.getBoolean());
         }
      }
      else if (attr.matchesName("CheckISAQualifiers"))
      {
         if (attr.isBare())
         {
            return this.isCheckIsaQualifiers() + "";
         }
         else
         {
            this.setCheckIsaQualifiers(attr.getBoolean());
         }
      }
      else if (attr.matchesName("X12AllowGS6DigitsDate"))
      {
         if (attr.isBare())
         {
            return this.isAllowGS6DigitsDate() + "";
         }
         else
         {
            this.setAllowGS6DigitsDate(attr.getBoolean());
         }
      }
      else if (attr.matchesName("printSchemas") && attr.isBare())
      {         
         return this.describeSchemas();
      } 
      else if (attr.matchesName("SchemaVersion"))
      {
         if (attr.isBare())
         {
            return schemaVersion;
         }
         else
         {
            schemaVersion = attr.getValue();
         }
      }   
      else if (attr.matchesName("SchemaType"))
      {
         if (attr.isBare())
         {
            return schemaType;
         }
         else
         {
            schemaType = attr.getValue();
         }
      }         
      else if (attr.matchesName("SchemaDictionaryFile"))
      {
         if (attr.isBare())
         {
            return schemaDictionaryFile;
         }
         else
         {
            schemaDictionaryFile = attr.getValue();
         }
      }       
      else if (attr.matchesName("AddSchemaFilename") && !attr.isBare())
      {
         schemaFiles.addPattern(attr.getValue());
      }
      else if (attr.matchesName("UseXMLComments"))
      {
         if (attr.isBare())
         {
         	// Reads back "True" only for level 1, so level 2 reads back as "False".
         	return this.getXmlComments() == 1 ? "True" : "False";
         }
         else
         {
         	// A trimmed "2" is stored as 2; other values are read as booleans and stored as 1 or
         	// 0.
         	if (attr.getValue().trim().equals("2"))
         	{
         		this.setXmlComments(attr.getInt());
         	}
         	else
         	{
         		this.setXmlComments(attr.getBoolean() ? 1 : 0);
         	}
         }
      }
      else if (attr.matchesName("OutputCommentsToJSON"))
      {
         if (attr.isBare())
         {
           return this.isOutputCommentsToJson() + "";
         }
         else
         {
           this.setOutputCommentsToJson(attr.getBoolean());
         }
      }
      else if (attr.matchesName("StrictSchemaValidation"))
      {
         if (attr.isBare())
         {
            return this.getValidationLevel() + "";
         }
         else
         {
            // Accepts Fail or Warn in any case, or 2 or 1; anything else sets level 0.
            this.parseValidationLevel(attr.getValue());
         }
      }
      else if (attr.matchesName("EDIStandard"))
      {
         if (attr.isBare())
         {
            return this.getStandard() + "";
         }
         else
         {
            this.setStandard(attr.getInt());
         }
      }
      else if (attr.matchesName("CacheJSONSchemas"))
      {
         if (attr.isBare())
         {
            return ObjectCache.enabled + "";
         }
         else
         {
            // The cache flag is static, so this affects every instance; turning it off also
            // empties the cache.
            ObjectCache.enabled = attr.getBoolean();
            if (!attr.getBoolean())
            {
               ObjectCache.clearCache();
            }
         }
      }
      else if (attr.matchesName("ClearSchemaCache"))
      {
         // Clears the cache whether or not a value is given, then returns "".
         ObjectCache.clearCache();
      }
      else if (attr.matchesName("JSONElementPrefix"))
      {
         if (attr.isBare())
         {
           return this.getJsonElementPrefix() + "";
         }
         else
         {
           this.setJsonElementPrefix(attr.getValue());
         }
      }
      else if (attr.matchesName("EDIStandard"))
      {
        if (attr.isBare())
        {
          return this.getStandard() + "";
        }
        else
        {
          this.setStandard(attr.getInt());
        }
      }
      else if (attr.matchesName("SchemaFormat"))
      {
        if (attr.isBare())
        {
              return this.getSchemaFormat() + "";
        }
        else
        {
          this.setSchemaFormat(attr.getInt());
        }
      }
      else
      {
          return super.getConfigValue(attr);

      }
      return "";
   }
   
   @Override
   public void dispatchEvent(int warningCode, String message, int segmentIndex, String segmentTag, String technicalErrorCode, String segmentErrorCode, String elementErrorCode, int elementPosition, int startPosition, int endPosition) 
   {
      // Level 1 forwards the event, level 2 throws ProviderException 1099 with the message, and
      // level 0 drops it.
      if (getValidationLevel() == 1)
      {
         emitEvent(warningCode, message, segmentIndex, segmentTag, technicalErrorCode, segmentErrorCode, elementErrorCode, elementPosition, startPosition, endPosition);
      }
      else if (getValidationLevel() == 2)
      {
         throw new ProviderException(1099, message);
      }
   }

   /**
    * Empty here, so at level 1 events reach nothing unless a subclass overrides it.
    */
   public void emitEvent(int warningCode, String message, int segmentIndex, String segmentTag, String technicalErrorCode, String segmentErrorCode, String elementErrorCode, int elementPosition, int startPosition, int endPosition)
   {
   }

   private String describeSchemas()
   {
      StringBuilder str = new StringBuilder();
      Vector schemas = schemaFiles.getValues();
      for (int i = 0; i < schemas.size(); i++)
      {
         Object o = schemas.get(i);
         // Only Catalog values are printed; a separator line goes before every entry after index
         // 0.
         if (o instanceof Catalog)
         {
            int depth = 0;
            Catalog schema = (Catalog)o;
            if(i > 0){
            	str.append("\r\n------------------------------------------\r\n");
            }
            str.append(schema.getName()).append("\r\n");
            // Children start indented by two spaces, and each deeper level adds two more.
            depth+=2;
            for (int k = 0; k < schema.getChildCount(); k++)
            {
               SegmentNode child = ((SegmentNode)schema).getChild(k); 
               if (child instanceof SegmentNode)
                  appendSchemaNode(depth, child, str);
            }
         }
      }
      return str.toString();
   }

   /**
    * Writes one line per node, such as "  ST[1,1]", then recurses into its children with two more
    * spaces of indent.
    */
   private void appendSchemaNode(int depth, SegmentNode segment, StringBuilder str)
   {
      for (int i = 0; i < depth; i++)
      {
         str.append(" ");
      }
      str.append(segment.getName());
      // Flagged nodes print "[NOT USED]" instead of their min and max occurrences.
      if (segment.isFlagged())
      {
         str.append("[NOT USED]");
      }
      else
      {
         str.append("[");
         str.append(segment.getMinOccurs());
         str.append(",");
         str.append(segment.getMaxOccurs());
         str.append("]");
      }
      str.append("\r\n");
      depth+=2;
      for (int i = 0; i < segment.getChildCount(); i++)
      {
         SegmentNode child = segment.getChild(i);
         if (child instanceof SegmentNode)
         {
            appendSchemaNode(depth, child, str);
         }
      }
   }
   
   private void parseValidationLevel(String svalue)
   {
      if (svalue.equalsIgnoreCase("Fail") || svalue.equals("2"))
      {
         validationLevel = 2;
      }
      else if (svalue.equalsIgnoreCase("Warn") || svalue.equals("1"))
      {
         validationLevel = 1;
      }
      else
      {
         validationLevel = 0;
      }
   }
   
   Catalog findSchema(String schemaName)
   {
      // The lookup is passed the current handler along with the name.
      return schemaFiles.findValue(getSchemaHandler(), schemaName);
   }

   char readChar(ConfigSetting attr) throws ProviderException
   {
      return readCharOrEmpty(attr, false);
   }
   
   char readCharOrEmpty(ConfigSetting attr, boolean emptyAllowed) throws ProviderException
   {
      // Exactly one character is returned as is; "" gives '\0' only when emptyAllowed; any other
      // length, such as "ab", throws naming the property.
      String val = attr.getValue();
      if (val.length() == 1)
         return val.charAt(0);
      else if (emptyAllowed && val.length() == 0)
         return '\0';
      else
         throw new ProviderException(0, "Invalid value for property: " + attr.getName());
   }
}
