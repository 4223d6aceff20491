/*
 * Defines a memo column whose header is a ShortCell: create builds the column and then initialises
 * its header with 512 and the session charset. The header's block size comes from a short column
 * that ShortCell defines.
 */
package SelveVik;

class ShortFile
  extends MemoColumn
{
  protected ShortFile(String name, ColumnLookup lookup, SessionHandle session, ByteBuffer2 buffer, DataCursor cursor)
  {
    super(name, lookup, session, buffer, cursor);
  }
  
  @Override
  protected Operand createOperand()
  {
    return new StringDecodingFrame(getFormat());
  }
  
  @Override
  protected DataFileHeader createHeader(int index, CharsetSpec charset, DataCursor cursor)
    throws Exception
  {
    // The header always starts at offset 0 with the default page source.
    return new ShortCell(this, 0L, PageSource.DEFAULT, index, charset);
  }
  
  /**
   * Use this rather than the constructor, which leaves initHeader uncalled.
   */
  public static ShortFile create(String name, ColumnLookup lookup, SessionHandle session, ByteBuffer2 buffer, DataCursor cursor)
    throws Exception
  {
    ShortFile file = new ShortFile(name, lookup, session, buffer, cursor);
    file.initHeader(512, session.getCharset());
    return file;
  }
  
  public class ShortCell
    extends MemoColumn.MemoColumnValue
  {
    private int stringIndex;
    private int shortValueIndex;
    
    public ShortCell(DataCursor cursor, long offset, PageSource pageSource, int index, CharsetSpec charset)
      throws Exception
    {
      super(cursor, offset, pageSource, index, charset);
    }
    
    @Override
    protected void defineColumns()
      throws Exception
    {
      super.defineColumns();
      // Column order matters: the string, an unnamed int, then the short that getIntValue reads.
      // The charset entry is set only after the columns are defined, so the session's is used.
      this.stringIndex = addColumn(new CharacterDataType(ValueType2.CHAR.toString(), 8, 0, getParentStorage().getFilter().getCharset(), true));
      addColumn(new IntColumn(0));
      this.shortValueIndex = addColumn(new ShortColumn(Short.valueOf("0").shortValue()));
    }
    
    @Override
    public int getBlockSize()
    {
      // The stored short is widened to int, so the size lies between -32768 and 32767.
      return ((Short)getColumn(this.shortValueIndex).getValue()).shortValue();
    }
  }
}
