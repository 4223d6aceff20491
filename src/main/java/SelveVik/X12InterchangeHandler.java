/*
 * Reads, validates and writes interchanges enveloped by DXS and DXE, with ST and SE transactions
 * inside. The constructor fills the segment-name table and defines the DXS and DXE element specs,
 * which getSegmentDef hands out. parseNode parses the DXS header, taking delimiters from the
 * header text itself and a version prefix from DXS03, and makes those delimiters the active format
 * options. processSegment then checks each DXS against its specs and fixed codes. The shared
 * parser is cleared by reset.
 */
package SelveVik;

class X12InterchangeHandler
  extends AbstractColumnFormatter
{
  /**
   * Reused for every header parse; parseNode calls resetParser before each one.
   */
  private SegmentParser parser = new SegmentParser();
  private MenuGroup dxsSpec = new MenuGroup();
  private MenuGroup dxeSpec = new MenuGroup();
  
  public X12InterchangeHandler()
  {
    initSegmentNames();
    initSpecs();
  }
  
  @Override
  public int getFormatType()
  {
    return 7;
  }
  
  @Override
  public void initFormatOptions(DelimiterSettings paramDelimiterSettings)
  {
    // These are only defaults. parseNode copies them, overrides separator and quote from the
    // header, and clears newline and terminator.
    paramDelimiterSettings.setSeparator('*');
    paramDelimiterSettings.setQuote('~');
    paramDelimiterSettings.setNewline('>');
    paramDelimiterSettings.setTerminator('^');
    paramDelimiterSettings.setEscape('\0');
  }
  
  @Override
  public void reset()
  {
    super.reset();
    parser.reset();
  }
  
  @Override
  public String getInterchangeControlNumber(Segment paramSegment)
  {
    // Indexes are zero-based in DXS spec order, so 3 is DXS04, the transmission control number.
    return paramSegment.getValueAt(3);
  }
  
  @Override
  public String getGroupControlNumber(Segment paramSegment)
  {
    // No group control number is kept; every segment gives the empty string, and fillGroupHeader
    // does nothing.
    return "";
  }
  
  @Override
  public String getTransactionControlNumber(Segment paramSegment)
  {
    // On an ST segment, index 1 holds the control number, which is the same position
    // checkControlNumber requires.
    return paramSegment.getValueAt(1);
  }
  
  @Override
  public String getTransactionSetId(Segment paramSegment)
  {
    return paramSegment.getValueAt(0);
  }
  
  @Override
  public void processSegment(Segment paramSegment)
  {
    // Only DXS segments are validated; every other segment passes unchecked.
    if ("DXS".equals(paramSegment.getSegmentName()))
    {
      // Six is the count of elements defined for DXS, DXS01 through DXS06.
      if (paramSegment.getElementCount() < 6) {
        throw new ProviderException(1102, "Invalid segment: Missing elements in DXS or DXS too short.");
      }
      for (int i = 0; i < paramSegment.getElementCount(); i++)
      {
        XmlNodeCursor localXmlNodeCursor = paramSegment.getElement(i);
        StringListConstraint localStringListConstraint = (StringListConstraint)localXmlNodeCursor.getSchema();
        // Elements without a schema skip the length check.
        if (localStringListConstraint != null)
        {
          String str = localXmlNodeCursor.getCurrentValue();
          // Only the upper bound is tested; getHeight appears only in the message. For example,
          // DXS02 has a maximum of 2, so "DXX" fails with 1099.
          if (str.length() > localStringListConstraint.getMaxLength())
          {
            String str1 = "Value for field " + localStringListConstraint.getName() + " has length (" + str.length() + ") outside of range [" + localStringListConstraint.getHeight() + "," + localStringListConstraint.getMaxLength() + "].";
            
            throw new ProviderException(1099, str1);
          }
        }
      }
      // These code checks run after the length pass, so a wrong length is reported first.
      if (!paramSegment.getElement(1).getCurrentValue().equals("DX")) {
        throw new ProviderException(1106, "DXS02 should be 'DX'.");
      }
      String str2 = paramSegment.getElement(5).getCurrentValue();
      if ((!str2.equals("P")) && (!str2.equals("T"))) {
        throw new ProviderException(1107, "DXS06 should be 'P' or 'T'.");
      }
    }
  }
  
  @Override
  public boolean supportsRepeatElements()
  {
    // The prefix is set by parseNode from a DXS03 ending in "UCS". For example, "4020UCS" becomes
    // "402", which reaches 402 and gives true, while "3060UCS" gives 306 and false. An empty
    // prefix gives false.
    String str = getPrefix();
    if (StringUtils2.isEmpty(str)) {
      return false;
    }
    if (StringUtils2.parseInteger(str) >= 402) {
      return true;
    }
    return false;
  }
  
  @Override
  public Segment parseNode(IntRange paramIntRange, String paramString)
    throws ProviderException
  {
    // The character right after "DXS" is taken as the element separator for the header parse.
    if (!paramString.startsWith("DXS")) {
      throw new ProviderException(1003, "Did not find DXS segment");
    }
    char c1 = paramString.charAt(3);
    DelimiterSettings localDelimiterSettings = new DelimiterSettings();
    // The last character of the header text is used as the quote setting.
    char c2 = paramString.charAt(paramString.length() - 1);
    localDelimiterSettings.copyFrom(getFormatOptions());
    localDelimiterSettings.setSeparator(c1);
    localDelimiterSettings.setQuote(c2);
    // Newline and terminator are cleared for the header parse. Because these settings are applied
    // at the end, they also stay cleared afterwards.
    localDelimiterSettings.setNewline('\0');
    localDelimiterSettings.setTerminator('\0');
    
    MenuGroup localMenuGroup = getSegmentDef("DXS");
    
    // The order matters: reset, set syntax, set the DXS spec as listener, feed, finish, and only
    // then read the result node.
    parser.resetParser();
    parser.setSyntax(localDelimiterSettings);
    parser.setListener(localMenuGroup);
    parser.feedString(paramIntRange, paramString);
    parser.finishNode();
    
    Segment localSegment = parser.getResultNode();
    // Headers with fewer than three elements leave the prefix unchanged.
    if (localSegment.getElementCount() >= 3)
    {
      String str1 = localSegment.getElement(2).getCurrentValue();
      // A version ending in "UCS" gives the prefix without that suffix and one trailing zero
      if (str1.endsWith("UCS"))
      {
        String str2 = str1.substring(0, str1.length() - 3);
        // Only one trailing zero is dropped, so "4000UCS" gives "400".
        if (str2.endsWith("0")) {
          str2 = str2.substring(0, str2.length() - 1);
        }
        setPrefix(str2);
      }
    }
    // The header's own delimiters replace the format options for the rest of the interchange.
    applyFormatOptions(localDelimiterSettings);
    return localSegment;
  }
  
  @Override
  public MenuGroup getSegmentDef(String paramString)
  {
    if ("DXS".equals(paramString)) {
      // The same spec objects are returned on every call, so all callers share them.
      return dxsSpec;
    }
    if ("DXE".equals(paramString)) {
      return dxeSpec;
    }
    return null;
  }
  
  @Override
  public String getHeaderText()
  {
    return "";
  }
  
  @Override
  public void fillInterchangeHeader(Segment paramSegment)
  {
    paramSegment.setDefinition(getSegmentDef("DXS"));
  }
  
  @Override
  public void fillGroupHeader(Segment paramSegment) {}
  
  @Override
  public void fillInterchangeTrailer(Segment paramSegment1, Segment paramSegment2, int paramInt)
  {
    // After the base class fills the trailer, its first two values are swapped, so DXE01 holds
    // what the base wrote second.
    super.fillInterchangeTrailer(paramSegment1, paramSegment2, paramInt);
    
    String str = paramSegment2.getValueAt(0);
    paramSegment2.setElementValue(0, paramSegment2.getValueAt(1));
    paramSegment2.setElementValue(1, str);
  }
  
  @Override
  public void fillTransactionHeader(Catalog paramCatalog, String paramString, Segment paramSegment)
  {
    // Without a catalog, the header falls back to the ST definition by name; either way element 0
    // gets the transaction set id.
    if (paramCatalog != null) {
      paramSegment.setDefinition(paramCatalog.getChildAsSegmentDef(0));
    } else {
      paramSegment.setDefinitionName("ST");
    }
    paramSegment.setElementValue(0, paramString);
  }
  
  @Override
  public void checkControlNumber(Segment paramSegment)
  {
    // DXS needs DXS04 (index 3) and ST needs index 1; other segments are not checked.
    if (isInterchangeStart(paramSegment.getSegmentName()))
    {
      if (!paramSegment.hasValue(3)) {
        throw StringUtils2.missingFieldError(paramSegment.getDisplayValue(), "Control Number");
      }
    }
    else if ((isTransactionStart(paramSegment.getSegmentName())) && 
      (!paramSegment.hasValue(1))) {
      throw StringUtils2.missingFieldError(paramSegment.getDisplayValue(), "Control Number");
    }
  }
  
  private void defineSegment(String paramString, MenuGroup paramMenuGroup)
  {
    ((SegmentNode)paramMenuGroup).setName(paramString);
    paramMenuGroup.setText(paramString);
    // Elements are added in order, so each one's position is its zero-based index in
    // processSegment; for example, DXS02 is index 1.
    if (StringUtils2.equalsNullSafe(paramString, "DXS"))
    {
      addElement(paramMenuGroup, "DXS01", 3, 1, 10, false, "Communications ID");
      addElement(paramMenuGroup, "DXS02", 1, 2, 2, false, "Functional Identifier Code");
      addElement(paramMenuGroup, "DXS03", 3, 1, 12, false, "Version/Release/Industry Identifier Code");
      addElement(paramMenuGroup, "DXS04", 0, 1, 5, false, "Transmission Control Number");
      addElement(paramMenuGroup, "DXS05", 3, 1, 10, true, "Communications ID");
      addElement(paramMenuGroup, "DXS06", 1, 1, 1, true, "Test Indicator");
    }
    else if (StringUtils2.equalsNullSafe(paramString, "DXE"))
    {
      addElement(paramMenuGroup, "DXE01", 4, 1, 5, false, "Transmission Control Number");
      addElement(paramMenuGroup, "DXE02", 4, 1, 6, false, "Number of Transaction Sets Included");
    }
  }
  
  private void addElement(MenuGroup paramMenuGroup, String paramString1, int paramInt1, int paramInt2, int paramInt3, boolean paramBoolean, String paramString2)
  {
    paramMenuGroup.addOption(paramString1, paramInt1, paramInt2, paramInt3, paramBoolean, paramString2);
  }
  
  private void initSegmentNames()
  {
    // Positional table of segment names; empty strings mark slots that have no segment name in
    // this format.
    columnNames = new String[] { "DXS", "", "ST", "SE", "", "DXE" };
  }
  
  private void initSpecs()
  {
    // Clearing first means the specs hold only the elements defined below.
    dxsSpec.reset();
    dxeSpec.reset();
    
    defineSegment("DXS", dxsSpec);
    defineSegment("DXE", dxeSpec);
  }
}
