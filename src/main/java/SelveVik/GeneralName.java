/*
 * Reads one ASN.1 GeneralName choice. Only the field that matches the element's context tag is
 * filled; the rest stay null. readNamesTagged opens an element with the given tag, reads child
 * names until none remain, appends each to the caller's vector, then closes the element. readNames
 * does this for the SEQUENCE tag 48.
 */
package SelveVik;

import java.util.Vector;

class GeneralName
{
  public StoredValue otherName = null;
  public String rfc822Name = null;
  public String dnsName = null;
  public ValueBlock x400Address = null;
  public AttributeList directoryName = null;
  public EdiPartyName ediPartyName = null;
  public String uniformResourceId = null;
  public String ipAddress = null;
  public String registeredId = null;
  
  public void readName(AsnParser paramAsnParser)
  {
    // Context tags follow ASN.1: 128+n is primitive [n] and 160+n is constructed [n]. For example,
    // 130 is [2] and 164 is [4].
    int i = paramAsnParser.getTag();
    switch (i)
    {
    case 160: 
      otherName = new StoredValue();
      otherName.read(paramAsnParser, i);
      break;
    case 129: 
      rfc822Name = paramAsnParser.readIa5String();
      break;
    case 130: 
      dnsName = paramAsnParser.readIa5String();
      break;
    case 163: 
      x400Address = new ValueBlock();
      x400Address.readFrom(paramAsnParser, i);
      break;
    case 164: 
      // The directory name is explicitly wrapped, so its element is opened here and closed after
      // the attribute list. The other constructed cases receive the tag and handle it themselves.
      paramAsnParser.beginElement(i);
      directoryName = new AttributeList();
      directoryName.readFrom(paramAsnParser);
      paramAsnParser.endElement();
      break;
    case 165: 
      ediPartyName = new EdiPartyName();
      ediPartyName.read(paramAsnParser, i);
      break;
    case 134: 
      uniformResourceId = paramAsnParser.readIa5String();
      break;
    case 135: 
      ipAddress = paramAsnParser.readAsciiString();
      break;
    case 136: 
      registeredId = paramAsnParser.readOid();
      break;
    default: 
      // An unknown tag aborts the whole list in readNamesTagged; names appended before it stay in
      // the vector.
      throw new ProviderException(446, "Unsupported GeneralName tag " + i);
    }
  }
  
  public static void readNames(AsnParser paramAsnParser, Vector<GeneralName> paramVector)
  {
    readNamesTagged(paramAsnParser, 48, paramVector);
  }
  
  public static void readNamesTagged(AsnParser paramAsnParser, int paramInt, Vector<GeneralName> paramVector)
  {
    // The caller supplies paramInt as the outer tag, so implicitly tagged name lists can be read
    // as well.
    paramAsnParser.beginElement(paramInt);
    while (paramAsnParser.hasMoreChildren())
    {
      GeneralName localGeneralName = new GeneralName();
      localGeneralName.readName(paramAsnParser);
      paramVector.add(localGeneralName);
    }
    paramAsnParser.endElement();
  }
}
