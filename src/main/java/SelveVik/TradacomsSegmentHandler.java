package SelveVik;

/**
 * Column formatter for TRADACOMS (standard 3): the STX/END transmission, BAT/EOB batch and MHD/MTR
 * message envelope. A segment is its tag, '=', then elements joined by '+' and components by ':',
 * ended by '\''; '?' is the release character. The trailers carry counts only, no control
 * numbers.
 */
class TradacomsSegmentHandler extends AbstractColumnFormatter
{
  private SegmentParser segmentParser = new SegmentParser();

  private MenuGroup stxDef = new MenuGroup();
  private MenuGroup batDef = new MenuGroup();
  private MenuGroup eobDef = new MenuGroup();
  private MenuGroup endDef = new MenuGroup();

  public TradacomsSegmentHandler()
  {
    this.columnNames = new String[] { "STX", "BAT", "MHD", "MTR", "EOB", "END" };
    initSegmentDefs();
  }

  @Override
  public int getFormatType()
  {
    return 3;
  }

  @Override
  public void initFormatOptions(DelimiterSettings delimiters)
  {
    delimiters.setSeparator('+');
    delimiters.setQuote('\'');
    delimiters.setNewline(':');
    delimiters.setTerminator('\0');
    delimiters.setEscape('?');
    // the tag is followed by '=' rather than by the element separator
    delimiters.setAlternate('=');
  }

  @Override
  public void reset()
  {
    super.reset();
    this.segmentParser.reset();
  }

  @Override
  public String getInterchangeControlNumber(Segment segment)
  {
    // STX05, the sender's transmission reference
    return segment.getValueAt(4);
  }

  @Override
  public String getGroupControlNumber(Segment segment)
  {
    // BAT01, the batch reference
    return segment.getValueAt(0);
  }

  @Override
  public String getTransactionControlNumber(Segment segment)
  {
    // MHD01, the message reference
    return segment.getValueAt(0);
  }

  @Override
  public String getTransactionSetId(Segment segment)
  {
    // MHD02 is type:version, for example ORDHDR:9
    XmlNodeCursor type = segment.getField(1);
    if (type.getElementCount() > 0)
      return type.getElement(0).getText();
    return type.getText();
  }

  @Override
  public String getTrailerControlNumber(Segment segment)
  {
    return "";
  }

  @Override
  public boolean writesValueElement()
  {
    return false;
  }

  @Override
  public void processSegment(Segment segment)
  {
    if ("STX".equals(segment.getName()))
    {
      if (segment.getElementCount() < 5)
        throw new ProtocolException(1102, "Invalid segment: Missing elements in STX.");
    }
    else if ("MHD".equals(segment.getName()) && segment.getElementCount() > 1)
    {
      // the message version is kept as the prefix
      XmlNodeCursor type = segment.getField(1);
      if (type.getElementCount() > 1)
        setPrefix(type.getElement(1).getText());
    }
  }

  @Override
  public Segment parseNode(IntRange range, String text) throws ProviderException
  {
    DelimiterSettings delimiters = getFormatOptions();
    int end = 0;
    while (end < text.length() && text.charAt(end) != delimiters.getAlternate() && text.charAt(end) != delimiters.getSeparator())
      end++;
    String tag = text.substring(0, end).trim();

    this.segmentParser.resetParser();
    this.segmentParser.setSyntax(delimiters);
    this.segmentParser.setListener(getSegmentDef(tag));
    this.segmentParser.feedString(range, text);
    this.segmentParser.finishNode();
    return this.segmentParser.getResultNode();
  }

  @Override
  public MenuGroup getSegmentDef(String name)
  {
    if ("STX".equals(name))
      return this.stxDef;
    if ("BAT".equals(name))
      return this.batDef;
    if ("EOB".equals(name))
      return this.eobDef;
    if ("END".equals(name))
      return this.endDef;
    return null;
  }

  @Override
  public String getHeaderText()
  {
    // TRADACOMS has no service string advice
    return "";
  }

  @Override
  public void fillInterchangeHeader(Segment segment)
  {
    segment.setDefinition(getSegmentDef("STX"));
    // STX01, the syntax identifier: ANA, version 1
    segment.setComponentValue(0, 0, "ANA");
    segment.setComponentValue(0, 1, "1");
  }

  @Override
  public void fillGroupHeader(Segment segment)
  {
    segment.setDefinition(getSegmentDef("BAT"));
  }

  @Override
  public void fillTransactionHeader(Catalog catalog, String setId, Segment segment)
  {
    if (catalog != null)
      segment.setDefinition(catalog.getChildAsSegmentDef(0));
    else
      segment.setDefinitionName("MHD");
    segment.setComponentValue(1, 0, setId);
    if (!TextUtil.isEmpty(getPrefix()))
      segment.setComponentValue(1, 1, getPrefix());
  }

  @Override
  public void checkControlNumber(Segment segment)
  {
    if (isInterchangeStart(segment.getName()))
    {
      if (!segment.hasValue(4))
        throw TextUtil.missingFieldError(segment.getDisplayValue(), "Transmission Reference");
    }
    else if (isTransactionStart(segment.getName()))
    {
      if (!segment.hasValue(0))
        throw TextUtil.missingFieldError(segment.getDisplayValue(), "Message Reference");
    }
  }

  private void defineSegment(String name, MenuGroup def)
  {
    ((SegmentNode)def).setName(name);
    def.setText(name);
    if ("STX".equals(name))
    {
      def.addToggle("STX01", false, "Syntax Rules Identifier");
      def.getEntry(0).addColumn(1, 4, 4, false, "Syntax Rules Identifier");
      def.getEntry(0).addColumn(4, 1, 1, false, "Syntax Rules Version");
      def.addToggle("STX02", false, "Identification of Transmission Sender");
      def.getEntry(1).addColumn(1, 1, 14, true, "Sender Code");
      def.getEntry(1).addColumn(1, 1, 35, true, "Sender Name");
      def.addToggle("STX03", false, "Identification of Transmission Recipient");
      def.getEntry(2).addColumn(1, 1, 14, true, "Recipient Code");
      def.getEntry(2).addColumn(1, 1, 35, true, "Recipient Name");
      def.addToggle("STX04", false, "Date and Time of Transmission");
      def.getEntry(3).addColumn(5, 6, 6, false, "Date");
      def.getEntry(3).addColumn(6, 6, 6, true, "Time");
      def.addOption("STX05", 1, 1, 14, false, "Sender's Transmission Reference");
      def.addOption("STX06", 1, 1, 14, true, "Recipient's Transmission Reference");
      def.addOption("STX07", 1, 1, 14, true, "Application Reference");
      def.addOption("STX08", 1, 1, 1, true, "Transmission Priority Code");
    }
    else if ("BAT".equals(name))
    {
      def.addOption("BAT01", 4, 1, 14, true, "Batch Reference");
    }
    else if ("EOB".equals(name))
    {
      def.addOption("EOB01", 4, 1, 10, false, "Number of Messages in Batch");
    }
    else if ("END".equals(name))
    {
      def.addOption("END01", 4, 1, 5, false, "Number of Messages in Transmission");
    }
  }

  private void initSegmentDefs()
  {
    this.stxDef.reset();
    this.batDef.reset();
    this.eobDef.reset();
    this.endDef.reset();

    defineSegment("STX", this.stxDef);
    defineSegment("BAT", this.batDef);
    defineSegment("EOB", this.eobDef);
    defineSegment("END", this.endDef);
  }
}
