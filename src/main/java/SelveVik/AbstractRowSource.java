package SelveVik;

/**
 * Row source bound to a cursor with a settable position.
 */
abstract class AbstractRowSource
{

  protected LiteralContext cursor;

  protected int position;

  protected AbstractRowSource( LiteralContext a_Cursor )
  {
    cursor = a_Cursor;
  }

  protected void setPosition( int a_Pos )
  {
    position = a_Pos;
  }

  /**
   * Subclasses supply the name and the min and max column values.
   */
  public abstract String getName();

  public abstract NamedValueRef getMinValue();

  public abstract NamedValueRef getMaxValue();

}
