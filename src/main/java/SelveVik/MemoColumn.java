package SelveVik;

import java.util.ArrayList;
import java.util.logging.Logger;

class MemoColumn extends DataCursor {

  private ArrayList<RowBase> pendingValues = new ArrayList<RowBase>();
  private int keyIndex;

  protected MemoColumn(String name, ColumnLookup lookup, SessionHandle session, ByteBuffer2 buffer,
      DataCursor parent) {
    super(NamedItem.ItemKind.MEMO, name, "memo", lookup, session, buffer, parent);
  }

  @Override
  protected DataFileHeader createHeader(int size, CharsetSpec format, DataCursor parent) throws Exception {
    return new MemoColumnValue(this, 0L, PageSource.DEFAULT, size, format);
  }

  /**
   * Header of a memo column, holding the memo block size.
   */
  public class MemoColumnValue extends BoundedFetchTask {

    private int maxLength;
    private int sizeIndex;

    /**
     * Initiates a new instance of the memo column value data
     */
    @Override
    protected RowBase.RowHeader createHeader(int memoLength, int Index, long sequenceNumber)
        throws Exception {
      return new NoOpCallback();
    }

    @Override
    protected void allocateHeader(PageSource source) throws Exception {
      // a memo header starts with its next free block, not with a version byte
    }

    public MemoColumnValue(DataCursor cursor, long position, PageSource source,
        int size, CharsetSpec format) throws Exception {
      super(cursor, PagedRecord.PageKind.MEMO_HEADER, position, source, size, format);
    }

    /**
     * Initiation of the task
     */
    @Override
    protected void defineColumns() throws Exception {
      super.defineColumns();

      maxLength = addColumn(new ShortColumn((short) 0));
      sizeIndex = addColumn(new ShortField((short) 0));
    }

    /**
     * Returns the memo block size stored in the header.
     * 
     * @return the size as a {@code short} value.
     */
    public int getBlockSize() {
      // The header stores the block size as a signed short; sizes above 32767 would read back
      // negative.
      int size = ((Short) getColumn(sizeIndex).getValue()).shortValue();
      return size;
    }

  }

  /**
   * Creates a memo column with a 512 byte header.
   */
  public static MemoColumn create(String name, ColumnLookup lookup, SessionHandle session, ByteBuffer2 buffer,
      DataCursor parent) throws Exception {
    MemoColumn memo = new MemoColumn(name, lookup, session, buffer, parent);
    // The header is 512 bytes and uses the session charset.
    memo.initHeader(512, session.getCharset());
    return memo;
  }

  /** Return a new operand */
  private Operand operand() {
    return createOperand();
  }

  @Override
  protected RowBase createRow() throws Exception {
    RowBase row = RowBase.create(true, 0, false, getResolver(), null);
    row.addColumn(new ShortColumn((short) 0));
    // keyIndex records where the memo operand sits, for later lookups of that column.
    keyIndex = row.addColumn((Dimensions) operand());

    return row;
  }

  /** return a new memo value */
  protected Operand createOperand() {
    return new MemoValue(getFormat());
  }

  @Override
  protected RowBase transferRow(DataCursor cursor, TransformContext transform, RowBase rowSource,
      RowBase row) throws Exception {
    // clear the pending values
    pendingValues.clear();
    for (Operand value : rowSource) {
      if (TextNode.class.equals(value.getClass())) {
        // duplicate the row
        RowBase clone = (RowBase) row.duplicate();
        // use the number of the table row, which places the clone between the bounding rows
        clone.setNumber(rowSource.getNumber());
        try {
          // get the block offset of the pending value
          long sequence = parseOffset(value);
          if (sequence < 0) {
            continue;
          }

          // set the sequence
          clone.setSequence(sequence);
          // add to the pending values
          pendingValues.add(clone);
          ((TextNode) value).setExpression(clone.getColumn(keyIndex));
        }
        catch (NumberFormatException e) {
          Logger.getAnonymousLogger().info(e.getMessage());
        }
      }
    }

    return row;
  }

  /**
   * Parse the block offset from String
   * 
   * @param value
   * @return block offset
   */
  private long parseOffset(Operand value) {
    // get the value
    String text = ((TextNode) value).getTrimmedText();

    // empty text has no memo
    if (StringUtil2.isEmpty(text)) {
      return -1;
    }

    // a zero of width 4 has no memo
    final int parsed = Integer.parseInt(text);
    // A value of 0 with width 4 means no memo. A 0 of any other width still yields sequence 0.
    if (parsed == 0 && value.getWidth() == 4) {
      return -1;
    }

    // return the sequence
    return ((MemoColumnValue) getHeader()).getBlockSize() * parsed;
  }

  /** link the current row list */
  @Override
  protected boolean linkRow(DataCursor cursor, RelationList.RelationEntry relation, RowBase row)
      throws Exception {
    // link the pending values
    for (RowBase value : pendingValues) {
      // update the link
      if (super.linkRow(cursor, relation, value)) {
        // copy the key of the current row
        value.getColumn(keyIndex)
            .setValue(getCurrentRow().getColumn(keyIndex).getValue());
      }
      else {
        // clear the value
        value.getColumn(keyIndex).setValue(""); //$NON-NLS-1$
      }
    }

    // return true if a valid row is available
    return true;
  }

  @Override
  protected void copyRowState(RowBase source) throws Exception {
    super.copyRowState(source);
    getCurrentRow().setSequence(source.getSequence());
  }

  @Override
  protected void writeCurrentRow() throws Exception {
    // get the row
    RowBase row = getCurrentRow();

    // only rows between the old and the new row are adjusted
    if (row.compareRows((TableRow) getOldRow()) > 0 && row
        .compareRows((TableRow) getNewRow()) < 0) {
      // set the data length
      int size = ((MemoColumnValue) getHeader()).getBlockSize();
      row.setDataLength(size);
      moveToRow(row);

      // Adds 8 to the memo value length; when that exceeds the block size, the row is grown and
      // moved again.
      int needed = ((MemoValue) row
          .getColumn(keyIndex)).length() + 8;

      // check if there is room for the data
      if (needed > size) {
        // resize the row
        row.setDataLength(needed);
        moveToRow(row);
      }
    }
  }
}
