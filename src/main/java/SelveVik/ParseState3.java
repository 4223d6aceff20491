/*
 * Holds parse state, and getText returns the text buffer's content. clone is Object's shallow
 * copy, so a copy shares the leading, trailing and text PacketBuffer objects with the original.
 */
package SelveVik;

public class ParseState3
    implements Cloneable {

  private PacketBuffer leading = new PacketBuffer();
  private PacketBuffer trailing = new PacketBuffer();
  private long position;
  private boolean closed;
  private PacketBuffer text = new PacketBuffer();

  public ParseState3() {
    closed = false;
    position = 0;
  }

  public String getText() {
    return text.toText();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }


}
