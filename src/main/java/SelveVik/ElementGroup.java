/*
 * Decodes an ASN.1 SET of child elements incrementally. Each call to decodeContent resumes the
 * last unfinished child or starts a new one through createChild, then returns the offset it
 * reached so decoding can continue when more bytes arrive. Completion is tracked by the bytes
 * consumed for a definite length, or by a two-zero-byte end marker for an indefinite length.
 */
package SelveVik;

import java.util.Vector;

abstract class ElementGroup extends AsnDecoder
{
  protected abstract AsnDecoder createChild();

  public ElementGroup()
  {
    expectedTag = 49; // constructed SET
  }

  public void addChild(AsnDecoder child)
  {
    children.add(child);
  }

  public int childCount()
  {
    return children.size();
  }

  public int size()
  {
    return childCount();
  }

  public AsnDecoder get(int idx)
  {
    return getChild(idx);
  }

  public void add(AsnDecoder child)
  {
    addChild(child);
  }

  public AsnDecoder getChild(int idx)
  {
    return (AsnDecoder) children.get(idx);
  }

  @Override
  protected int decodeContent(final byte[] buf, int offs)
  {
    AsnDecoder child;

    while (true)
    {
      if (done)
        break;

      // A child left unfinished by an earlier call is resumed instead of a new child being
      // created.
      if (children.size() > 0 && !getChild(children.size() - 1).done)
        child = getChild(children.size() - 1);
      else
      {
        // The end of the set is checked before a new child is started.
        offs = advanceDepth(0, buf, offs);
        if (done)
          break;
        // With an indefinite length, at least two bytes must be present so that an end marker can
        // be told apart from the start of a new child.
        if (indefinite && buf.length < offs + 2)
          return offs;
        child = createChild();
        children.add(child);
      }

      // Children are decoded without checking their tag.
      child.setCheckTag(false);

      int _offs = child.decode(buf, offs);

      // An incomplete child keeps its state; the call returns and decoding resumes from _offs with
      // more data.
      if (!child.done)
        return _offs;

      child.expectTagFound();
      offs = _offs;
      // Each finished child adds its header and content length to depth; a definite-length set is
      // done once depth reaches length.
      offs = advanceDepth(child.headerLength + child.length, buf, offs);
    }

    return offs;
  }

  protected int advanceDepth(final int delta, final byte[] buf, int offs)
  {
    depth += delta;

    if (indefinite)
    {
      // end-of-contents marker: two zero bytes
      if (buf.length > offs + 1 && unsignedByte(buf, offs) == 0 &&
        unsignedByte(buf, offs + 1) == 0)
      {
        done = true;
        offs += 2;
      }
    }
    else
    if (depth >= length)
      done = true;

    return offs;
  }

  /**
   * Running count of the bytes taken by finished children, compared against length.
   */
  private int     depth = 0;
  Vector children = new Vector();

}
