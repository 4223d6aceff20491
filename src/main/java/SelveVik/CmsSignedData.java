/*
 * Decodes one ASN.1 SEQUENCE into public fields through AsnParser. It reads in a fixed order: an
 * integer version, a SET of algorithm identifiers, a header structure, an optional [0]-tagged
 * list, an optional [1]-tagged list and a final SET of entries. Each read consumes the next
 * element, so the steps cannot be reordered.
 */
package SelveVik;

import java.util.Vector;

class CmsSignedData
{
  public int version = 0;
  public Vector<AsnAlgorithmIdentifier> elements = new Vector<>();
  public AsnAlgorithmIdentifier header = new AsnAlgorithmIdentifier();
  /**
   * Stays null when the 0xA0 element is absent, which tells an absent list apart from one that is
   * present but empty; secondList behaves the same way for 0xA1.
   */
  public Vector<SectionReader> firstList = null;
  public Vector<HolderChoice> secondList = null;
  public Vector<EncodedEntry> trailers = new Vector<>();

  public void read(AsnParser p)
  {
    AsnAlgorithmIdentifier nested;
    SectionReader nested2;
    HolderChoice nested3;
    EncodedEntry nested4;

    p.beginSequence();
      version = p.readInt32();

      p.beginSet();
        while(p.hasMoreChildren())
        {
          nested = new AsnAlgorithmIdentifier();
          nested.decode(p);
          elements.add(nested);
        }
      p.endSet();

      header.decode(p);

      // The tag is peeked before the element is entered, so a missing optional element leaves the
      // parser on the next element.
      if(p.getTag() == 0xA0)
      {
        p.beginElement(0xA0);
        firstList = new Vector<>();
        while(p.hasMoreChildren())
        {
          nested2 = new SectionReader();
          nested2.parseSection(p);
          firstList.add(nested2);
        }
        p.endElement();
      }

      if(p.getTag() == 0xA1)
      {
        p.beginElement(0xA1);
        secondList = new Vector<>();
        while(p.hasMoreChildren())
        {
          nested3 = new HolderChoice();
          nested3.decode(p);
          secondList.add(nested3);
        }
        p.endElement();
      }

      p.beginSet();
        while(p.hasMoreChildren())
        {
          nested4 = new EncodedEntry();
          nested4.decodeFrom(p);
          trailers.add(nested4);
        }
      p.endSet();
    p.endSequence();
  }
}
