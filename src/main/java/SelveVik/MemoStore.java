/*
 * Reads memo items for a table: a memo entry is located by a block number taken from the text of a
 * table row. createRow adds one MemoField column and records its slot index, which the other
 * methods read, so it has to run before them. transferRow rebuilds the entries list from one
 * source row, giving each copy the row number and a byte offset of block × 512. linkRow then fills
 * each entry's memo column from the current row or with an empty string. writeCurrentRow reads a
 * memo in 512-byte steps until the field reports it is full.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

class MemoStore extends DataCursor {
    /**
     * Rebuilt by each transferRow call and read by linkRow, so it only ever holds the entries of
     * the last source row.
     */
    private ArrayList<RowBase> entries = new ArrayList<>();
    /**
     * Set by createRow; transferRow, linkRow and writeCurrentRow all index columns with it.
     */
    private int slotIndex;

    protected MemoStore( String name, ColumnLookup lookup, SessionHandle session, ByteBuffer2 buffer, DataCursor parent ) {
        super( NamedItem.ItemKind.MEMO, name, "memo", lookup, session, buffer, parent );
    }

    @Override
    protected DataFileHeader createHeader( int size, CharsetSpec charset, DataCursor parent ) throws Exception {
        // The header cursor starts at position 0 of the default page source.
        return new MemoCursor( this, 0L, PageSource.DEFAULT, size, charset );
    }

    public static MemoStore create( String name, ColumnLookup lookup, SessionHandle session, ByteBuffer2 buffer, DataCursor parent ) throws Exception {
        MemoStore store = new MemoStore( name, lookup, session, buffer, parent );
        // The header size of 512 matches the block size used by parseOffset and writeCurrentRow.
        store.initHeader( 512, session.getCharset() );
        return store;
    }

    @Override
    protected RowBase createRow() throws Exception {
        RowBase row = RowBase.create( true, 0, false, this.getResolver(), null );
        this.slotIndex = row.addColumn( new MemoField( this.getFormat() ) );
        return row;
    }

    @Override
    protected RowBase transferRow( DataCursor source, TransformContext context, RowBase sourceRow, RowBase template ) throws Exception {
        this.entries.clear();
        Iterator iterator = sourceRow.iterator();

        while( iterator.hasNext() ) {
            Dimensions item = (Dimensions)iterator.next();
            // The exact class must match, so subclasses of TextNode are skipped.
            if( TextNode.class.equals( item.getClass() ) ) {
                // Each memo reference gets its own copy of the template; the template itself is
                // returned untouched.
                RowBase copy = (RowBase)template.duplicate();

                try {
                    // The entry takes the number of the table row, which places it between the
                    // bounding rows so writeCurrentRow reads it.
                    copy.setNumber( sourceRow.getNumber() );
                    long offset = this.parseOffset( item );
                    // A negative offset means the text was empty, so nothing is added and the node
                    // keeps its expression.
                    if( offset >= 0L ) {
                        // With the text "3" the sequence becomes 3 × 512 = 1536.
                        copy.setSequence( offset );
                        this.entries.add( copy );
                        ((TextNode)item).setExpression( copy.getColumn( this.slotIndex ) );
                    }
                } catch( NumberFormatException e ) {
                    // Text that is not an integer is logged and that item is skipped; the rest of
                    // the row is still scanned.
                    Logger.getAnonymousLogger().info( e.getMessage() );
                }
            }
        }

        return template;
    }

    // Block number from the text times the 512-byte block size; -1 when the text is empty.
    private long parseOffset( Dimensions item ) {
        String text = ((TextNode)item).getTrimmedText();
        return !StringUtil2.isEmpty( text ) ? (long)( 512 * Integer.parseInt( text ) ) : -1L;
    }

    @Override
    protected boolean linkRow( DataCursor source, RelationList.RelationEntry relation, RowBase row ) throws Exception {
        // Iterates over the collected entries, not the row argument, and always reports success.
        Iterator iterator = this.entries.iterator();

        while( iterator.hasNext() ) {
            RowBase entry = (RowBase)iterator.next();
            if( super.linkRow( source, relation, entry ) ) {
                // A linked entry takes the current row's memo value; one that fails to link is set
                // to an empty string.
                entry.getColumn( this.slotIndex ).setValue( this.getCurrentRow().getColumn( this.slotIndex ).getValue() );
            } else {
                entry.getColumn( this.slotIndex ).setValue( "" );
            }
        }

        return true;
    }

    @Override
    protected void copyRowState( RowBase row ) throws Exception {
        super.copyRowState( row );
        // The sequence, which holds the memo byte offset, is carried to the current row along with
        // the copied state.
        this.getCurrentRow().setSequence( row.getSequence() );
    }

    @Override
    protected void writeCurrentRow() throws Exception {
        RowBase row = this.getCurrentRow();
        // Only rows strictly between the old and new bounding rows are read.
        if( row.compareRows( (TableRow)this.getOldRow() ) > 0 && row.compareRows( (TableRow)this.getNewRow() ) < 0 ) {
            boolean full = false;

            // Raise the limit in 512-byte steps and move to the row until the memo field reports full.
            for( int limit = 512; !full; limit += 512 ) {
                // The first pass reads with a limit of 512; if the field is not full, the next
                // pass uses 1024, then 1536, and so on.
                row.setDataLength( limit );
                ((MemoField)row.getColumn( this.slotIndex )).setLimit( limit );
                this.moveToRow( row );
                full = ((MemoField)row.getColumn( this.slotIndex )).isFull();
            }
        }

    }

    /**
     * Header cursor for the memo store; it adds no header-allocation work of its own.
     */
    class MemoCursor extends BoundedFetchTask {
        public MemoCursor( DataCursor owner, long position, PageSource source, int size, CharsetSpec charset ) throws Exception {
            super( owner, PagedRecord.PageKind.MEMO_HEADER, position, source, size, charset );
        }

        @Override
        protected RowBase.RowHeader createHeader( int index, int length, long offset ) throws Exception {
            // Each row header is a NoOpCallback, whatever the index, length or offset.
            return new NoOpCallback();
        }

        @Override
        protected void allocateHeader( PageSource source ) throws Exception {
            // a memo header starts with its next free block, not with a version byte
        }

        @Override
        protected void onClose() {
            super.onClose();
        }
    }
}
