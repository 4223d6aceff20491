/*
 * Handles X12 interchanges: parseNode reads the leading ISA segment to learn the delimiters and
 * version, processSegment checks ISA and GS contents, and the fill methods write header values for
 * output. ISA, GS, GE and IEA definitions are four objects built by initSegmentDefs and rebuilt
 * when strict mode changes; setUseShortDate adjusts GS04 in place. The version string is stored as
 * the prefix, from ISA12 in parseNode and from GS08 in processSegment, and supportsRepeatElements
 * and fillGroupHeader read whichever was set last. Element positions are zero-based, so index 12
 * is ISA13.
 */
package SelveVik;

class X12Parser
  extends AbstractColumnFormatter
{
  /**
   * Reused for every parseNode call, which resets it first.
   */
  private SegmentParser segmentParser = new SegmentParser();

  /**
   * These objects are reset and refilled in place, so references handed out by getSegmentDef
   * remain the same objects across rebuilds.
   */
  private MenuGroup isaDef = new MenuGroup();
  private MenuGroup gsDef = new MenuGroup();
  private MenuGroup geDef = new MenuGroup();
  private MenuGroup ieaDef = new MenuGroup();

  /**
   * Only with version 404 or later does parseNode read a repetition separator from ISA11, and only
   * when this is set.
   */
  private boolean repetitionEnabled;
  /**
   * Gates the ISA length checks in processSegment; allowShortValues then drops only the
   * minimum-length half of the check.
   */
  private boolean validateLengths;
  private boolean allowShortValues;
  /**
   * When false, a space in ISA16 is taken as no component separator.
   */
  private boolean keepSpaceSeparator;
  private boolean useShortDate;

  public X12Parser()
  {
    this.repetitionEnabled = false;
    this.validateLengths = true;
    this.allowShortValues = false;
    this.keepSpaceSeparator = true;
    this.useShortDate = false;

    initSegmentNames();
    initSegmentDefs();
  }

  public X12Parser(boolean repetitionEnabled)
  {
    this.repetitionEnabled = repetitionEnabled;
    this.validateLengths = true;
    this.allowShortValues = false;
    this.keepSpaceSeparator = true;
    this.useShortDate = false;

    initSegmentNames();
    initSegmentDefs();
  }

  public void setRepetitionEnabled(boolean repetitionEnabled)
  {
    this.repetitionEnabled = repetitionEnabled;
  }

  public void setValidateLengths(boolean validateLengths)
  {
    this.validateLengths = validateLengths;
  }

  public void setAllowShortValues(boolean allowShortValues)
  {
    this.allowShortValues = allowShortValues;
  }

  public void setKeepSpaceSeparator(boolean keepSpaceSeparator)
  {
    this.keepSpaceSeparator = keepSpaceSeparator;
  }

  @Override
  public void setStrict(boolean strict)
  {
    // Rebuilds only on a change, since addElement loads code lists into each element only in
    // strict mode.
    if (strict != isStrict()) {
      super.setStrict(strict);
      initSegmentDefs();
    }
  }

  public void setUseShortDate(boolean useShortDate)
  {
    // GS04 is the fourth GS element, so item 3. It is changed in place instead of rebuilding, and
    // a later rebuild reads useShortDate again and keeps the same choice.
    if (useShortDate != this.useShortDate) {
      this.useShortDate = useShortDate;
      // GS04 (the date) accepts six digits in short mode
      StringListConstraint dateOption = (StringListConstraint)this.gsDef.getItem(3);
      dateOption.setHeight(this.useShortDate ? 6 : 8);
    }
  }

  @Override
  public int getFormatType()
  {
    return 0;
  }

  @Override
  public void initFormatOptions(DelimiterSettings encoding)
  {
    // Defaults until parseNode replaces them: the separator comes from the character after "ISA",
    // the quote from the ISA's final character, the newline from ISA16 and the terminator from
    // ISA11.
    encoding.setSeparator('*');
    encoding.setQuote('~');
    encoding.setNewline('>');
    encoding.setTerminator('^');
    encoding.setEscape('\000');
  }

  @Override
  public void reset()
  {
    // Leaves validateLengths, useShortDate and the segment definitions as they are.
    super.reset();
    this.segmentParser.reset();

    this.repetitionEnabled = false;
    this.allowShortValues = false;
    this.keepSpaceSeparator = true;
  }

  @Override
  public String getInterchangeControlNumber(Segment segment)
  {
    // Index 12 is ISA13; the getters below read GS06, ST02 and ST01 the same way.
    return segment.getValueAt(12);
  }

  @Override
  public String getGroupControlNumber(Segment segment)
  {
    return segment.getValueAt(5);
  }

  @Override
  public String getTransactionControlNumber(Segment segment)
  {
    return segment.getValueAt(1);
  }

  @Override
  public String getTransactionSetId(Segment segment)
  {
    return segment.getValueAt(0);
  }

  @Override
  public void processSegment(Segment segment)
  {
    if ("GS".equals(segment.getName())) {
      if (segment.getFieldCount() > 7) {
        // Field 7 is GS08, the version code, which becomes the prefix.
        setPrefix(segment.getField(7).getText());
      } else {
        throw new ProtocolException(1101, "Invalid segment: Missing elements in GS. Cannot parse version value.");
      }
    } else if ("ISA".equals(segment.getName())) {
      if (segment.getFieldCount() >= 16) {
        if (this.validateLengths) {
          // Checks every field that carries a schema. Example: a 16-character ISA06 exceeds its
          // maximum of 15, while a 2-character ISA02 passes only when allowShortValues is set.
          for (int n = 0; n < segment.getFieldCount(); n++) {
            XmlNodeCursor field = segment.getField(n);
            StringListConstraint option = (StringListConstraint)field.getSchema();
            if (option != null) {
              String value = field.getText();
              if ((value.length() > option.getMaxLength()) || ((!this.allowShortValues) && (value.length() < option.getMinLength()))) {
                throw new ProtocolException(1099, "Value for field " + option.getName() + " has length (" + value.length() + ") outside of range [" + option.getMinLength() + "," + option.getMaxLength() + "].");
              }
            }
          }
        }

        // ISA09 must be six digits forming a valid yyMMdd date, and ISA10 four digits forming a
        // valid HHmm time, whatever the length settings.
        String text = segment.getField(8).getText();
        if ((text.length() != 6) || (!TextUtil.isAllDigits(text)) || (!TextUtil.isValidDate(text, "yyMMdd"))) {
          throw new ProtocolException(1103, "ISA09 contains invalid date.");
        }

        text = segment.getField(9).getText();
        if ((text.length() != 4) || (!TextUtil.isAllDigits(text)) || (!TextUtil.isValidDate(text, "HHmm"))) {
          throw new ProtocolException(1104, "ISA10 contains invalid time.");
        }
      } else {
        throw new ProtocolException(1102, "Invalid segment: Missing elements in ISA or ISA too short.");
      }
    }
  }

  @Override
  public boolean supportsRepeatElements()
  {
    // Example: a prefix reading as 401 gives false, and 402 or higher gives true; an empty prefix
    // gives false without parsing.
    String version = getPrefix();
    int versionNumber = 0;
    if (!TextUtil.isEmpty(version)) {
      versionNumber = TextUtil.parseInteger(version);
    } else {
      return false;
    }

    return versionNumber >= 402;
  }

  @Override
  public Segment parseNode(IntRange range, String text)
    throws ProtocolException
  {
    if (!text.startsWith("ISA")) {
      throw new ProtocolException(1003, "Did not find ISA segment");
    }

    // Kept when ISA12 does not parse, which keeps the repetition separator off.
    int version = 401;

    char fourthChar = text.charAt(3);
    DelimiterSettings encoding = new DelimiterSettings();
    // The final character fills the quote slot, which the defaults set to '~'; a trailing CR or LF
    // is replaced by the null character.
    char lastChar = text.charAt(text.length() - 1);
    if ((lastChar == '\r') || (lastChar == '\n')) {
      lastChar = '\000';
    }
    encoding.copyFrom(getFormatOptions());
    encoding.setSeparator(fourthChar);
    encoding.setQuote(lastChar);
    // Newline and terminator are cleared while the ISA itself is parsed, because their values come
    // only from its ISA16 and ISA11 elements.
    encoding.setNewline('\000');
    encoding.setTerminator('\000');

    MenuGroup isaSegmentDef = getSegmentDef("ISA");
    this.segmentParser.resetParser();
    this.segmentParser.setSyntax(encoding);
    this.segmentParser.setListener(isaSegmentDef);
    this.segmentParser.feedString(range, text);
    this.segmentParser.finishNode();
    Segment segment = this.segmentParser.getResultNode();
    // A short ISA leaves the format options unchanged and only names the segment; processSegment
    // reports such a segment as too short.
    if (segment.getFieldCount() >= 16)
    {
      // the first character of the last element (ISA16)
      Object lastValue = segment.getField(segment.getFieldCount() - 1).getText();
      // An empty ISA16 yields the null character.
      char firstChar = ((String)lastValue).length() > 0 ? ((String)lastValue).charAt(0) : '\000';
      if ((!this.keepSpaceSeparator) && (firstChar == ' ')) {
        firstChar = '\000';
      }
      encoding.setNewline(firstChar);
      // Field 11 is ISA12, the control version; it sets the prefix and the version used below.
      setPrefix(segment.getField(11).getText());
      try
      {
        version = TextUtil.parseInteger(getPrefix());
      }
      catch (Exception ignored) {}
      // ISA11 holds a separator character unless it is 'U'
      if ((version >= 404) && (this.repetitionEnabled))
      {
        // Field 10 is ISA11.
        XmlNodeCursor repetitionField = segment.getField(10);
        if (repetitionField.getFirstChar() != 'U') {
          encoding.setTerminator(repetitionField.getFirstChar());
        }
      }

      // Commits the discovered delimiters for the rest of the parse.
      applyFormatOptions(encoding);
    } else {
      segment.setDefinitionName("ISA");
    }

    return segment;
  }

  @Override
  public MenuGroup getSegmentDef(String name)
  {
    // ST and SE have no definition here, so they and any other name return null.
    if ("ISA".equals(name))
      return this.isaDef;
    if ("GS".equals(name))
      return this.gsDef;
    if ("GE".equals(name))
      return this.geDef;
    if ("IEA".equals(name)) {
      return this.ieaDef;
    }
    return null;
  }

  @Override
  public String getHeaderText()
  {
    return "";
  }

  @Override
  public void fillInterchangeHeader(Segment segment)
  {
    segment.setDefinition(getSegmentDef("ISA"));
    // ISA16 gets the current newline option, and ISA11 is set to "U", which parseNode reads back
    // as no repetition separator.
    segment.setElementValue(15, "" + getFormatOptions().getNewline());
    segment.setElementValue(10, "U");
  }

  @Override
  public void fillGroupHeader(Segment segment)
  {
    segment.setDefinition(getSegmentDef("GS"));
    // GS08 receives the prefix, the same value parseNode or processSegment stored.
    segment.setElementValue(7, getPrefix());
  }

  @Override
  public void fillTransactionHeader(Catalog node, String setId, Segment segment)
  {
    // With a node, its first child supplies the ST definition; otherwise the segment is only named
    // ST. ST01 then receives the set id.
    if (node != null) {
      segment.setDefinition(node.getChildAsSegmentDef(0));
    } else {
      segment.setDefinitionName("ST");
    }
    segment.setElementValue(0, setId);
  }

  @Override
  public void checkControlNumber(Segment segment)
  {
    // Uses the same indices as the control number getters: ISA13, GS06 and ST02 must hold a value
    // or the error from missingFieldError is thrown, and other segments pass.
    if (isInterchangeStart(segment.getName()))
    {
      if (!segment.hasValue(12))
      {
        throw TextUtil.missingFieldError(segment.getDisplayValue(), "Control Number");
      }
    }
    else if (isGroupStart(segment.getName()))
    {
      if (!segment.hasValue(5))
      {
        throw TextUtil.missingFieldError(segment.getDisplayValue(), "Control Number");
      }
    }
    else if (isTransactionStart(segment.getName()))
    {
      if (!segment.hasValue(1))
      {
        throw TextUtil.missingFieldError(segment.getDisplayValue(), "Control Number");
      }
    }
  }

  /**
   * Each addElement call appends one element, so call order fixes the zero-based indices used
   * throughout the class. GS04's minimum length follows useShortDate at build time.
   */
  private void defineSegment(String name, MenuGroup def)
  {
    ((SegmentNode)def).setName(name);
    def.setText(name);
    if (TextUtil.equalsNullSafe(name, "ISA"))
    {
      addElement(def, "ISA01", 1, 2, 2, false, "Authorization Information Qualifier");
      addElement(def, "ISA02", 3, 10, 10, false, "Authorization Information");
      addElement(def, "ISA03", 1, 2, 2, false, "Security Information Qualifer");
      addElement(def, "ISA04", 3, 10, 10, false, "Security Information");
      addElement(def, "ISA05", 1, 2, 2, false, "Interchange ID Qualifier");
      addElement(def, "ISA06", 1, 15, 15, false, "Interchange Sender ID");
      addElement(def, "ISA07", 1, 2, 2, false, "Interchange ID Qualifier");
      addElement(def, "ISA08", 1, 15, 15, false, "Interchange Receiver ID");
      addElement(def, "ISA09", 5, 6, 6, false, "Interchange Date");
      addElement(def, "ISA10", 6, 4, 4, false, "Interchange Time");
      addElement(def, "ISA11", 1, 1, 1, false, "Interchange Control Standards Identifier");
      addElement(def, "ISA12", 1, 5, 5, false, "Interchange Control Version Number Code");
      addElement(def, "ISA13", 4, 9, 9, false, "Inter Control Number");
      addElement(def, "ISA14", 1, 1, 1, false, "Acknowlegment Requested Code");
      addElement(def, "ISA15", 1, 1, 1, false, "Interchange Usage Indicator Code");
      addElement(def, "ISA16", 1, 1, 1, false, "Component Element Separator");
    }
    else if (TextUtil.equalsNullSafe(name, "GS"))
    {
      addElement(def, "GS01", 1, 2, 2, false, "Functional Identifier Code");
      addElement(def, "GS02", 1, 2, 15, false, "Application Sender's Code");
      addElement(def, "GS03", 1, 2, 15, false, "Application Receiver's Code");
      addElement(def, "GS04", 5, this.useShortDate ? 6 : 8, 8, false, "Date");
      addElement(def, "GS05", 6, 4, 8, false, "Time");
      addElement(def, "GS06", 4, 1, 9, false, "Group Control Number");
      addElement(def, "GS07", 1, 1, 2, false, "Responsible Agency Code");
      addElement(def, "GS08", 1, 1, 12, false, "Version / Release / Industry Identifier Code");
    }
    else if (TextUtil.equalsNullSafe(name, "GE"))
    {
      addElement(def, "GE01", 4, 1, 6, false, "Number of Transaction Sets Included");
      addElement(def, "GE02", 4, 1, 9, false, "Group Control Number");
    }
    else if (TextUtil.equalsNullSafe(name, "IEA"))
    {
      addElement(def, "IEA01", 4, 1, 5, false, "Number of Included Functional Groups");
      addElement(def, "IEA02", 4, 9, 9, false, "Interchange Control Number");
    }
  }

  private void addElement(MenuGroup def, String id, int type, int minLength, int maxLength, boolean required, String description)
  {
    def.addOption(id, type, minLength, maxLength, required, description);
    // The element just added is the last item, so its code list is loaded at index getItemCount()
    // - 1.
    if (isStrict()) {
      EdiCodeLoader.loadCodes(0, (StringListConstraint)def.getItem(def.getItemCount() - 1), description);
    }
  }

  private void initSegmentNames()
  {
    // ST and SE are listed here but get no definition from initSegmentDefs.
    this.columnNames = new String[] { "ISA", "GS", "ST", "SE", "GE", "IEA" };
  }

  private void initSegmentDefs()
  {
    this.isaDef.reset();
    this.gsDef.reset();
    this.geDef.reset();
    this.ieaDef.reset();

    defineSegment("ISA", this.isaDef);
    defineSegment("GS", this.gsDef);
    defineSegment("GE", this.geDef);
    defineSegment("IEA", this.ieaDef);
  }
}
