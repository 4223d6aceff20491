/*
 * Decodes one ASN.1 sequence in a fixed order: an optional INTEGER into kind, then header, body
 * and a first time value, followed by optional parts, each recognised by its tag. Anything absent
 * keeps its initial value: kind stays -1, and second, items and groups stay null.
 */
package SelveVik;

import java.util.Vector;

class SegmentGroup
{
  public int kind = -1;

  public AsnAlgorithmIdentifier header = new AsnAlgorithmIdentifier();
  public AttributeList body = new AttributeList();
  public DateUtil first = new DateUtil();
  public DateUtil second = null;

  public Vector<TableHeader> items = null;
  public Vector<TaggedValue> groups = null;

  public void read(AsnParser in)
  {
    in.beginSequence();
    if (in.getTag() == 2 /*TAG_INTEGER*/)
      kind = in.readInt32();
    header.decode(in);
    body.readFrom(in);

    first = in.readDateTime();

    if (in.hasMoreChildren())
    {
      int tag = in.getTag();
      // 23 and 24 are the UTCTime and GeneralizedTime tags; any other tag leaves second null and
      // is tried as the next part.
      if (tag == 23 || tag == 24)
        second = in.readDateTime();
      if (in.hasMoreChildren())
      {
        if (in.getTag() == 48 /*TAG_SEQUENCE*/)
        {
          items = new Vector<TableHeader>();
          in.beginSequence();
          while (in.hasMoreChildren())
          {
            TableHeader item = new TableHeader();
            item.readFrom(in);
            items.add(item);
          }
          in.endSequence();
        }
        if (in.hasMoreChildren())
        {
          int nextTag = in.getTag();
          // 160 is the context-specific constructed tag [0]; its contents are read by
          // TaggedValue.readAll between beginElement and endElement.
          if (nextTag == 160)
          {
            in.beginElement(nextTag);
            groups = new Vector<TaggedValue>();
            TaggedValue.readAll(in, groups);
            in.endElement();
          }
        }
      }
    }
    in.endSequence();
  }
}
