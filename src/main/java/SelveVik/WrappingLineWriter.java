/*
 * Splits text into nodes of a fixed maximum length on top of SegmentParser, never treating a
 * character as a delimiter. The limit comes from the formatter's name length. An optional column
 * from the listener ends the first name early, and once the buffered name reaches two characters
 * it is sent to the formatter as a prefix.
 */
package SelveVik;

public class WrappingLineWriter
  extends SegmentParser
{
  private int maxLineLength;
  private int wrapColumn;
  private AbstractColumnFormatter sink;

  public WrappingLineWriter(AbstractColumnFormatter formatter)
  {
    super();
    this.sink = formatter;
    this.maxLineLength = sink.getNameLength();
    // -1 means no listener column, which leaves termination to the base class.
    this.wrapColumn = -1;
  }

  @Override
  public void setListener(MenuGroup listener)
  {
    super.setListener(listener);

    if (listener != null)
    {
      // Update wrap column value
      wrapColumn = listener.getPosition();
    }
  }

  @Override
  public void finishNode() throws ProviderException
  {
    if (getState() == 1 && getBufferLength() > 0)
      handleNameState('\n');

    // Flushes a pending name in state 1 with a newline before the base class closes the node.
    super.finishNode();
  }

  @Override
  protected boolean isTerminator(char ch)
  {
    if (wrapColumn > 0)
      return (getBufferLength() == wrapColumn);

    return super.isTerminator(ch);
  }

  @Override
  protected boolean isDelimiter(char ch)
  {
    return false;
  }

  @Override
  protected void handleDataState(IntRange range, char ch)
  {
    super.handleDataState(range, ch);

    // Wrap text at line length...
    if (getBufferLength() == maxLineLength)
      startNode(range, false);
  }

  @Override
  protected void startNode(IntRange range, boolean excludeFromParent)
  {
    // Clears the listener column, so it affects only the text before the first node break.
    wrapColumn = -1;
    super.startNode(range, excludeFromParent);
  }

  @Override
  protected void handleNameState(char ch)
  {
    super.handleNameState(ch);

    // Only when no listener is set, and only once the buffer holds exactly two characters.
    if (sink != null && getListener() == null && getBufferLength() == 2)
    {
      sink.setPrefix(getBufferText());
      dispatchEvent(sink);
    }
  }
}
