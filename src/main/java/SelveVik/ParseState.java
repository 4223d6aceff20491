/*
 * Mutable holder for parser output: text fields kept in PacketBuffer objects plus counters,
 * indexes and flags. reset sets each scalar to its starting value and clears the listed buffers in
 * place, and the constructor calls it so the starting values live in one place. Most fields are
 * exposed only through getters, with setters for query and label.
 */
package SelveVik;

public class ParseState implements Cloneable
{
  private PacketBuffer database = new PacketBuffer();
  private PacketBuffer table = new PacketBuffer();
  private boolean complete;
  private PacketBuffer schema = new PacketBuffer();
  private PacketBuffer query = new PacketBuffer();
  private PacketBuffer alias = new PacketBuffer();
  private long count;
  private PacketBuffer label = new PacketBuffer();
  private PacketBuffer hint = new PacketBuffer();
  private boolean flagTwo;
  private PacketBuffer message = new PacketBuffer();
  private PacketBuffer key = new PacketBuffer();
  private PacketBuffer value = new PacketBuffer();
  private boolean flagOne;
  private PacketBuffer name = new PacketBuffer();
  private PacketBuffer type = new PacketBuffer();
  private int index;
  private int depth;
  private PacketBuffer prefix = new PacketBuffer();
  private PacketBuffer suffix = new PacketBuffer();
  private long position;
  private PacketBuffer text = new PacketBuffer();
  private PacketBuffer comment = new PacketBuffer();
  private int size;
  private boolean flagThree;
  private PacketBuffer extra = new PacketBuffer();

  public ParseState() {
    reset();
  }

  /**
   * index and position start at -1 rather than 0; the other numbers start at 0 and the flags at
   * false. Buffers are cleared, not replaced, so the same PacketBuffer objects stay with the
   * instance.
   */
  public void reset() {
    this.complete = false;
    this.count = 0L;
    this.flagOne = false;
    this.flagTwo = false;
    this.depth = 0;
    this.index = -1;
    this.position = -1L;
    this.flagThree = false;
    this.size = 0;

    this.database.clear();
    this.table.clear();
    this.schema.clear();
    this.query.clear();
    this.alias.clear();
    this.label.clear();
    this.hint.clear();

    this.message.clear();

    this.key.clear();

    this.value.clear();

    this.name.clear();
    this.type.clear();

    this.prefix.clear();
    this.suffix.clear();

    this.text.clear();

    this.comment.clear();
  }

  public String getDatabase() {
    return this.database.getText();
  }

  public String getTable() {
    return this.table.getText();
  }

  public boolean isComplete() {
    return this.complete;
  }

  public String getSchema() {
    return this.schema.getText();
  }

  public String getQuery() {
    return this.query.getText();
  }

  public void setQuery(String query) {
    this.query.setText(query);
  }

  public String getLabel() {
    return this.label.getText();
  }

  public void setLabel(String label) {
    this.label.setText(label);
  }

  public int getIndex() {
    return this.index;
  }

  public long getCount() {
    return this.count;
  }

  public String getComment() {
    return this.comment.getText();
  }

  public String getExtra() {
    return this.extra.getText();
  }

  /**
   * Object.clone copies field references, so a clone shares every PacketBuffer with this instance,
   * and setQuery or reset on either one changes the other's text. The primitive fields are copied
   * independently.
   */
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return super.clone();
  }
}
