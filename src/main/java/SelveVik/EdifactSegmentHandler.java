package SelveVik;

class EdifactSegmentHandler extends AbstractColumnFormatter
{
  private int encoding;
  private String segmentPrefix;
  private String serviceCode;
  /**
   * Shared segment parser; parseInterchange resets it and sets its syntax before each feed, and
   * resetState resets it again.
   */
  private SegmentParser controller = new SegmentParser();

  /**
   * Definitions used while encoding is below 4; the Alt set below is used for 4 and above,
   * including the value X.
   */
  private MenuGroup unbDef = new MenuGroup();
  private MenuGroup ungDef = new MenuGroup();
  private MenuGroup uneDef = new MenuGroup();
  private MenuGroup unzDef = new MenuGroup();
  private MenuGroup unbDefAlt = new MenuGroup();
  private MenuGroup ungDefAlt = new MenuGroup();
  private MenuGroup uneDefAlt = new MenuGroup();
  private MenuGroup unzDefAlt = new MenuGroup();

  /**
   * Starts with encoding 1 and service code UN, so getSegmentDef returns the first definition set
   * until a UNB with another value is parsed.
   */
  public EdifactSegmentHandler()
  {
    super();
    setEncoding("1");
    serviceCode = "UN";
    controller.setHandler((FeedWriterHandler) null);
    initSegmentTags();
    initSegments();
  }

  @Override
  public void reset()
  {
    setEncoding("1");
    super.reset();
    controller.setHandler((FeedWriterHandler) null);
  }

  @Override
  public int getFormatType()
  {
    return 1;
  }

  public String getEncoding()
  {
    return segmentPrefix;
  }

  /**
   * The raw string is kept for getEncoding; X is mapped to 4 so it selects the same definitions as
   * a numeric 4, and any other string goes to TextUtil.parseInteger.
   */
  public void setEncoding(String str)
  {
    segmentPrefix = str;
    if (str.equals("X"))
    {
      encoding = 4;
    }
    else
    {
      encoding = TextUtil.parseInteger(str);
    }
  }

  public String getSegmentPrefix()
  {
    return serviceCode;
  }

  public void setSegmentPrefix(String val)
  {
    serviceCode = val;
  }

  @Override
  protected void applyFormatOptions(DelimiterSettings state)
  {
    // Normalises the terminator before the base class applies the options, so a space terminator
    // is stored as '\0'.
    writeOptionalChar(state, state.getTerminator());
    super.applyFormatOptions(state);
  }

  @Override
  public void setStrict(boolean val)
  {
    // Rebuilds only on a real change, because addElement and addField load code lists only in
    // strict mode, so definitions built under the old mode would carry or lack them.
    if (val != isStrict())
    {
      super.setStrict(val);

      initSegments();
    }
  }

  @Override
  public void initFormatOptions(DelimiterSettings chars)
  {
    // With these defaults getHeaderText yields UNA:+.?*' .
    chars.setSeparator('+');
    chars.setQuote('\'');
    chars.setNewline(':');
    chars.setTerminator('*');
    chars.setEscape('?');
  }

  @Override
  public String getInterchangeControlNumber(Segment seg)
  {
    // Interchange and group control numbers sit in value 4 of their segment and the message
    // control number in value 0; checkControlNumber tests value 4 for interchange and group
    // starts.
    return seg.getValueAt(4);
  }

  @Override
  public String getGroupControlNumber(Segment seg)
  {
    return seg.getValueAt(4);
  }

  @Override
  public String getTransactionControlNumber(Segment seg)
  {
    return seg.getValueAt(0);
  }

  @Override
  public String getTransactionSetId(Segment seg)
  {
    int elemCount;
    XmlNodeCursor fld;
    EdiElement eFld;
    String str;

    // Field 1 may be composite: then its first component is the id, otherwise the whole field text
    // is used.
    fld = seg.getField(1);
    elemCount = fld.getElementCount();

    if (elemCount > 0)
    {
      eFld = fld.getElement(0);
      str = eFld.getText();
    } 
    else
    {
      str = fld.getText();
    }

    return str;
  }

  @Override
  public void resetState()
  {
    setEncoding("1");
    serviceCode = "UN";
    super.resetState();
    controller.reset();
  }

  @Override
  public void processSegment(Segment seg)
  {
    int elemCount;
    String prefix;
    XmlNodeCursor fld;
    EdiElement eNode;
    if ("UNH".equals(seg.getTag()))
    {
      fld = seg.getField(1);
      elemCount = fld.getElementCount();

      // With at least two components, components 1 and 2 are joined, so ORDERS:D:96A:UN gives D +
      // 96A = D96A; with exactly two the prefix is component 1 alone. Fewer than two leaves the
      // stored prefix unchanged.
      if (elemCount >= 2)
      {
        prefix = fld.getElement(1).getText();
        if (elemCount >= 3)
        {
          eNode = fld.getElement(2);
          prefix = prefix + eNode.getText();
        }

        setPrefix(prefix);
      }
    }
  }

  @Override
  public MenuGroup getSegmentDef(String tag)
  {
    MenuGroup def;

    // Encoding below 4, such as the default 1, picks the base definition and 4 or X the Alt one;
    // any tag other than the four listed returns null.
    if ("UNB".equals(tag))
      def = encoding < 4 ? unbDef : unbDefAlt;
    else if ("UNG".equals(tag))
      def = encoding < 4 ? ungDef : ungDefAlt;
    else if ("UNE".equals(tag))
      def = encoding < 4 ? uneDef : uneDefAlt;
    else if ("UNZ".equals(tag))
      def = encoding < 4 ? unzDef : unzDefAlt;
    else
      def = null;
    return def;
  }

  @Override
  public Segment parseNode(IntRange bounds, String doc) throws ProtocolException
  {
    Segment seg;

    // A UNA advice only updates the delimiters and yields null; anything else must be a UNB
    // interchange.
    if (doc.startsWith("UNA"))
    {
      seg = readServiceAdvice(bounds, doc);
    }
    else
    {
      seg = parseInterchange(bounds, doc);
    }
    return seg;
  }

  @Override
  public String getHeaderText()
  {
    DelimiterSettings cs;
    String str;
    cs = getFormatOptions();
    // Rebuilds the UNA string from the current options; a '\0' terminator is written as a space
    // and a '\0' quote is left off, which parseServiceAdvice reverses.
    str = "UNA" + cs.getNewline() + cs.getSeparator() + '.' + cs.getEscape() + getRepetitionOrSpace(cs);
    char quote = cs.getQuote();
    if (quote != '\0')
      str = str + quote;
    return str;
  }

  @Override
  public void fillInterchangeHeader(Segment seg)
  {
    MenuGroup def;

    def = getSegmentDef("UNB");
    seg.setDefinition(def);
  }

  @Override
  public void fillGroupHeader(Segment seg)
  {
    MenuGroup def;

    def = getSegmentDef("UNG");
    seg.setDefinition(def);
  }

  @Override
  public void fillTransactionHeader(Catalog catalog, String id, Segment seg)
  {
    String prefix;

    if (catalog != null)
    {
      seg.setDefinition(catalog.getChildAsSegmentDef(0));
    }
    else
    {
      seg.setDefinitionName("UNH");
    }

    // Writes the id, then splits the stored prefix back: its first character goes to component 1
    // and characters 1 to 3 to component 2, so D96A becomes D and 96A. A prefix shorter than one
    // or four characters skips the matching component.
    seg.setComponentValue(1, 0, id);
    prefix = getPrefix();
    if (prefix != null && prefix.length() >= 1)
      seg.setComponentValue(1, 1, prefix.substring(0, 1));
    if (prefix != null && prefix.length() >= 4)
      seg.setComponentValue(1, 2, prefix.substring(1, 4));
    // Component 3 takes the service code, UN unless setSegmentPrefix changed it.
    seg.setComponentValue(1, 3, getSegmentPrefix());
  }

  @Override
  public void checkControlNumber(Segment seg)
  {
    if (isInterchangeStart(seg.getTag()))
    {
      if (!seg.hasValue(4))
        throw TextUtil.missingFieldError(seg.getName(), "Control Number");
    }
    else if (isGroupStart(seg.getTag()))
    {
      if (!seg.hasValue(4))
        throw TextUtil.missingFieldError(seg.getName(), "Control Number");
    }
    else if (isGroupEnd(seg.getTag()))
    {
      if (!seg.hasValue(0))
        throw TextUtil.missingFieldError(seg.getName(), "Control Number");
    }
  }

  private Segment readServiceAdvice(IntRange bounds, String buffer) throws ProtocolException
  {
    DelimiterSettings chars = getFormatOptions();
    // allowBlankEsc is false here, so a space in the escape position is kept as the escape
    // character, while a space terminator still becomes '\0'.
    parseServiceAdvice(buffer, chars, false);
    applyFormatOptions(chars);
    return null;
  }

  private Segment parseInterchange(IntRange bounds, String buffer) throws ProtocolException
  {
    int idx;
    if (!buffer.startsWith("UNB"))
      throw new ProtocolException(1099, "Could not locate UNB segment. Make sure the Encoding set matches the document encoding.");
    // The encoding is the single character after the first getNewline delimiter: with ':' in
    // UNB+UNOC:3+..., idx points at the colon and the encoding becomes 3. If the delimiter is
    // absent, idx is -1 and the substring is U.
    idx = buffer.indexOf(getFormatOptions().getNewline());
    setEncoding(buffer.substring(idx + 1, idx + 2));

    controller.resetParser();
    controller.setSyntax(getFormatOptions());

    // The UNB definition is looked up only after setEncoding, so the listener matches the encoding
    // just read.
    controller.setListener(getSegmentDef("UNB"));
    controller.feedString(bounds, buffer);
    controller.finishNode();

    return controller.getResultNode();
  }

  private void defineSegment(String tag, MenuGroup def)
  {
    defineSegmentElements(tag, def);

    // Alt-only extras on top of the shared elements; the getEntry indices follow the order of the
    // add calls in defineSegmentElements, so reordering those calls shifts them.
    if ("UNB".equals(tag))
    {
      ToggleItem comp = def.getEntry(0);
      addField(comp, 1, 1, 6, true, "Service code list directory version number");
      addField(comp, 3, 1, 3, true, "Character encoding, coded");

      comp = def.getEntry(1);
      addField(comp, 3, 1, 35, true, "Interchange sender internal identification");
      addField(comp, 3, 1, 35, true, "Interchange sender internal sub-identification");

      comp = def.getEntry(2);
      addField(comp, 3, 1, 35, true, "Interchange recipient internal identification");
      addField(comp, 3, 1, 35, true, "Interchange recipient internal sub-identification");

      StringListConstraint item = (StringListConstraint) def.getEntry(3).getComponent(0);
      item.setIndex(8);
      item.setHeight(8);
    }
    else if ("UNG".equals(tag))
    {
      StringListConstraint item = (StringListConstraint) def.getEntry(3).getComponent(0);
      item.setIndex(8);
      item.setHeight(8);
    }
  }

  private void defineSegmentRefs(String tag, MenuGroup def)
  {
    defineSegmentElements(tag, def);

    // Only UNB differs in the base set: entries 1 and 2 gain a routing address field, which the
    // Alt set does not add.
    if ("UNB".equals(tag))
    {
      addField(def.getEntry(1), 3, 1, 14, true, "Address for reverse routing");
      addField(def.getEntry(2), 3, 1, 14, true, "Routing address");
    }
  }

  private void defineSegmentElements(String tag, MenuGroup def)
  {
    ToggleItem comp;

    ((SegmentNode) def).setName(tag);
    def.setText(tag);

    if ("UNB".equals(tag))
    {

      def.addToggle("UNB1", false, "SYNTAX IDENTIFIER");
      comp = def.getEntry(0);
      addField(comp, 1, 4, 4, false, "Syntax identifier");
      addField(comp, 3, 1, 1, false, "Syntax version number");

      def.addToggle("UNB2", false, "INTERCHANGE SENDER");
      comp = def.getEntry(1);
      addField(comp, 3, 1, 35, false, "Interchange sender identification");
      addField(comp, 3, 1, 4, true, "Identification code qualifier");

      def.addToggle("UNB3", false, "INTERCHANGE RECIPIENT");
      comp = def.getEntry(2);
      addField(comp, 3, 1, 35, false, "Interchange recipient identification");
      addField(comp, 3, 1, 4, true, "Identification code qualifier");

      def.addToggle("UNB4", false, "DATE AND TIME OF PREPARATION");
      comp = def.getEntry(3);
      addField(comp, 5, 6, 6, false, "Date");
      addField(comp, 6, 4, 4, false, "Time");

      addElement(def, "UNB5", 3, 1, 35, false, "Interchange control reference");

      def.addToggle("UNB6", true, "RECIPIENT'S REFERENCE/PASSWORD DETAILS");
      comp = def.getEntry(5);
      addField(comp, 3, 1, 14, true, "Recipient reference/password");
      addField(comp, 3, 2, 2, true, "Recipient reference/password qualifier");

      addElement(def, "UNB7", 3, 1, 14, true, "Application reference");

      addElement(def, "UNB8", 3, 0, 1, true, "Processing priority code");

      addElement(def, "UNB9", 4, 0, 1, true, "Acknowledgement request");

      addElement(def, "UNB10", 3, 0, 35, true, "Interchange agreement identifier");

      addElement(def, "UNB11", 4, 0, 1, true, "Test indicator");

    }
    else if ("UNG".equals(tag))
    {

      addElement(def, "UNG1", 3, 1, 6, false, "Message group identification");

      def.addToggle("UNG2", false, "APPLICATION SENDER IDENTIFICATION");
      comp = def.getEntry(1);
      addField(comp, 3, 1, 35, false, "Application sender identification");
      addField(comp, 3, 1, 4, true, "Identification code qualifier");

      def.addToggle("UNG3", false, "APPLICATION RECIPIENT IDENTIFICATION");
      comp = def.getEntry(2);
      addField(comp, 3, 1, 35, false, "Application recipient identification");
      addField(comp, 3, 1, 4, true, "Identification code qualifier");

      def.addToggle("UNG4", false, "DATE AND TIME OF PREPARATION");
      comp = def.getEntry(3);
      addField(comp, 5, 6, 6, false, "Date");
      addField(comp, 6, 4, 4, false, "Time");

      addElement(def, "UNG5", 3, 1, 14, false, "Group reference number");

      addElement(def, "UNG6", 3, 1, 3, true, "Controlling agency, coded");

      def.addToggle("UNG7", true, "MESSAGE VERSION");
      comp = def.getEntry(6);
      addField(comp, 3, 1, 3, false, "Message version number");
      addField(comp, 3, 1, 3, false, "Message release number");
      addField(comp, 3, 1, 6, true, "Association assigned code");

      addElement(def, "UNG8", 3, 1, 14, true, "Application password");
    }
    else if ("UNE".equals(tag))
    {

      addElement(def, "UNE1", 4, 1, 6, false, "Group control count");
      addElement(def, "UNE2", 3, 1, 14, false, "Group reference number");
    }
    else if ("UNZ".equals(tag))
    {

      addElement(def, "UNZ1", 4, 1, 6, false, "Interchange control count");
      addElement(def, "UNZ2", 3, 1, 14, false, "Interchange control reference");
    }
  }

  private void addElement(MenuGroup def, String label, int format, int min, int max, boolean repeat, String text)
  {
    StringListConstraint item;
    def.addOption(label, format, min, max, repeat, text);
    // In strict mode the option just added is the last item, and its code list is loaded by the
    // same description text.
    if (isStrict())
    {
      item = (StringListConstraint) def.getItem(def.getItemCount() - 1);
      EdiCodeLoader.loadCodes(1, item, text);
    }
  }

  private void addField(ToggleItem comp, int format, int min, int max, boolean repeat, String text)
  {
    StringListConstraint item;
    comp.addColumn(format, min, max, repeat, text);
    if (isStrict())
    {
      item = (StringListConstraint) comp.getComponent(comp.getComponentCount() - 1);
      EdiCodeLoader.loadCodes(1, item, text);
    }
  }

  private void initSegmentTags()
  {
    // columnNames is the inherited tag list; it includes UNH and UNT, which have no definition
    // here and get null from getSegmentDef.
    columnNames = new String[]{"UNB", "UNG", "UNH", "UNT", "UNE", "UNZ"};
  }

  private void initSegments()
  {
    // All eight are reset before being defined again, which setStrict relies on when it calls this
    // a second time.
    unbDef.reset();
    ungDef.reset();
    uneDef.reset();
    unzDef.reset();
    unbDefAlt.reset();
    ungDefAlt.reset();
    uneDefAlt.reset();
    unzDefAlt.reset();

    defineSegmentRefs("UNB", unbDef);
    defineSegmentRefs("UNG", ungDef);
    defineSegmentRefs("UNE", uneDef);
    defineSegmentRefs("UNZ", unzDef);

    defineSegment("UNB", unbDefAlt);
    defineSegment("UNG", ungDefAlt);
    defineSegment("UNE", uneDefAlt);
    defineSegment("UNZ", unzDefAlt);
  }

  private static char getRepetitionOrSpace(DelimiterSettings state)
  {
    return (state.getTerminator() == '\0') ? ' ' : state.getTerminator();
  }

  private static void writeOptionalChar(DelimiterSettings state, char val)
  {
    // A space means no terminator and is stored as '\0'; getRepetitionOrSpace turns it back into a
    // space.
    if (val != ' ')
      state.setTerminator(val);
    else
      state.setTerminator('\0');
  }

  public static void parseServiceAdvice(String seg, DelimiterSettings state, boolean allowBlankEsc)
  {
    int idx;

    idx = 3;
    // Fixed positions after UNA: 3 is the getNewline delimiter, 4 the separator, 5 the skipped
    // decimal mark, 6 the escape, 7 the terminator and, if present, 8 the quote. The string needs
    // at least eight characters or charAt throws; UNA:+.? ' gives ':', '+', '?', no terminator and
    // quote '\''.
    state.setNewline(seg.charAt(idx++));
    state.setSeparator(seg.charAt(idx++));
    // skip the decimal mark
    idx++;
    state.setEscape(seg.charAt(idx++));
    if (allowBlankEsc && state.getEscape() == ' ')
      state.setEscape('\0');
    writeOptionalChar(state, seg.charAt(idx++));
    char quote = '\0';
    // A missing ninth character, or a line break in that position, leaves the quote as '\0'.
    if (seg.length() > idx)
    {
      quote = seg.charAt(idx);
      if (quote == '\r' || quote == '\n')
      {
        quote = '\0';
      }
    }

    state.setQuote(quote);
  }
}
