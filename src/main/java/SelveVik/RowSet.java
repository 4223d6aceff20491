/*
 * Wraps a DbfTable that serves as both storage and current-row cursor, kept with other cursors in
 * a case-insensitive map. Moves only advance or queue on the current row and set SYNCH_POSITION.
 * fetchRow and isAtEnd first call ensureSynched, which applies pending rows, opening a closed
 * storage just for that, and then returns the state to NO_ACTION. dispose flushes pending links,
 * releases the other cursors and then the storage, and unregisters from the owner.
 */
package SelveVik;

import java.util.ArrayList;

/**
 * Class that represents a database table
 * 
 */
class RowSet extends CaseInsensitiveMap<DataCursor> implements DbfTableCursor
{

    public static RowSet open(String filePath, ColumnLookup dict,  SessionHandle dataSource) throws Exception
    {
        // Creates the storage from the path and column lookup, then wraps it with the same data
        // source as owner.
        DbfTable dataStorage = DbfTable.create(filePath, dict, dataSource);
        return new RowSet(dataStorage, dataSource);
    }

    // CONSTRUCTOR(S)
    protected RowSet(DbfTable storage, SessionHandle connection)
    {
        // Takes the next value of a shared static counter; getPosition returns this number, not a
        // row index.
        creationId = ++NamedItem.instanceCount;
        this.storage = storage;
        currentRow = storage;
        owner = connection;
        pending = new PendingList();
        observers = new ObserverList(this);
        name = storage == null ? "" : storage.getName();
        // The storage itself is registered under "_natural_", and dispose skips it when disposing
        // the other cursors.
        this.putItem("_natural_", storage);
    }

    // PROPERTY METHODS
    public DbfTable getStorage()
    {
        return storage;
    }

    public DataCursor getCurrentRow()
    {
        return currentRow;
    }

    private void setState(RowState state)
    {
        if (state == RowState.SYNCH_POSITION || (this.state == RowState.SYNCH_POSITION && state == RowState.NO_ACTION)) {
            this.state = state;
        } else {
            this.state = state;
        }
    }

    @Override
    public TableRow fetchRow() throws Exception
    {
        ensureSynched();
        return getStorage().getCurrentRow();
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void putItem(String key, DataCursor item)
    {
        this.putIgnoreCase(key, item);
    }

    private void ensureSynched() throws Exception
    {
        if (state != RowState.SYNCH_POSITION) {
            return;
        }
        // Only a storage found closed is opened here, and the finally closes it again even when
        // applying pending rows fails.
        boolean storageOpenedTemp = !getStorage().isOpen();
        if (storageOpenedTemp) {
            getStorage().open();
        }
        try {
            getCurrentRow().applyPendingRows();
        } finally {
            if (storageOpenedTemp) {
                getStorage().close();
            }
        }
        // Reached only on success, so a failed apply leaves SYNCH_POSITION and the next read
        // retries it.
        setState(RowState.NO_ACTION);
    }

    /**
     * Flushes the pending row links.
     */
    public void flushPending(boolean preserveFlags) throws Exception
    {
        if (pending != null) {
            // Does nothing once dispose has set pending to null.
            pending.flushAll(preserveFlags);
        }
    }

    /**
     * Idempotent: returns once storage is null. The owner is always unregistered, even if
     * disposal throws, and the cast requires the owner to be a DbfDataSource.
     */
    protected void dispose() throws Exception
    {
        if (storage == null) {
            return;
        }
        try {
            flushPending(false);
            pending = null;
            for (Object item : this.values()) {
                DataCursor rowObj = (DataCursor) item;
                // The identity check skips the "_natural_" entry, so the storage is released once,
                // below.
                if (rowObj == getStorage()) {
                    continue;
                }
                if (rowObj != null) {
                    rowObj.release();
                }
            }
            if (storage != null) {
                storage.release();
            }
            storage = null;
            // With storage already null and the map cleared, a second dispose returns at the first
            // check.
            clear();
        } finally {
            DbfDataSource dataSource = (DbfDataSource) owner;
            owner = null;
            if (dataSource != null) {
                dataSource.unregisterTable(this);
            }
        }
    }

    // PUBLIC METHODS
    boolean isPastEnd() throws Exception
    {
        ensureSynched();
        return getCurrentRow().isAfterLast();
    }

    @Override
    public void moveNext() throws Exception
    {
        // moveNext advances at once while moveTo only queues the target; both leave the rest to
        // ensureSynched on the next read.
        getCurrentRow().advance();
        setState(RowState.SYNCH_POSITION);
    }

    public void moveTo(int position)
    {
        getCurrentRow().addPending(position);
        setState(RowState.SYNCH_POSITION);
    }

    @Override
    public void rewind()
    {
        moveTo(1);
    }

    @Override
    public void setReadOnly(boolean value)
    {
        // The change mode is reset to NONE on every call; only true also adds a ChangeRecord
        // filter.
        getStorage().setChangeMode(ChangeFlags.Kind.NONE);
        if (value == true) {
            getStorage().addFilter(new ChangeRecord());
        }
    }

    @Override
    public TableRow getRow() throws Exception
    {
        return getCurrentRow().getOldRow().duplicate();
    }

    @Override
    public long getPosition()
    {
        return creationId;
    }

    @Override
    public byte getStatus()
    {
        return storage.getHeader().getFileType();
    }

    @Override
    public void release()
    {
        // A positive depth keeps the set alive; dispose exceptions are swallowed here, unlike in
        // finalize.
        if (depth > 0) {
            return;
        }
        try {
            dispose();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        try {
            // After an earlier release, dispose returns at once because storage is already null.
            dispose();
        } finally {
            super.finalize();
        }
    }

    /**
     * True once the cursor has stepped past the last row (the storage's end flag).
     */
    @Override
    public boolean isAtEnd() throws Exception
    {
        return isPastEnd();
    }

    public void attachMemoFile() throws Exception
    {
        openMemoFile();
    }

    // PRIVATE METHODS
    private void openMemoFile() throws Exception
    {
        getStorage().openMemoFile();
    }

    class ObserverList extends ArrayList<Object>
    {

        private RowSet owner;

        public ObserverList(RowSet owner)
        {
            this.owner = owner;
        }
    }

    class PendingList extends ArrayList<PendingList.PendingEntry>
    {

        private PendingList()
        {
        }

        public void flushAll(boolean preserveFlags) throws Exception
        {
            //.. Save the rows corresponding to pending modifications.
            for (PendingEntry entry : this) {
                // Null entries are skipped; each other entry unlinks its new row from its old one
                // and is then released.
                if (entry == null) {
                    continue;
                }
                DataCursor oldRow = entry.getOldRow();
                oldRow.removeLink(oldRow, entry.getNewRow());
                if (preserveFlags) {
                    // preserveFlags marks the old row as QUERY_SCOPE; dispose passes false.
                    oldRow.setType(DataCursor.ScopeType.QUERY_SCOPE);
                }
                entry.release();
            }
            // The list is emptied after the loop, not during it, so the for-each iteration stays
            // valid.
            clear();
        }

        public class PendingEntry implements Releasable
        {

            private DataCursor oldRow;
            private DataCursor newRow;

            public DataCursor getOldRow()
            {
                return oldRow;
            }

            public DataCursor getNewRow()
            {
                return newRow;
            }

            @Override
            public void release()
            {
                oldRow = null;
                newRow = null;
            }
        }
    }

    public static final class RowState implements Comparable
    {

        // PRIVATE VARIABLES
        private final String label;

        private RowState(String name)
        {
            label = name;
        }

        @Override
        public String toString()
        {
            return label;
        }

        public int compareOrdinal(RowState state)
        {
            return ordinal - state.ordinal;
        }

        @Override
        public int hashCode()
        {
            // Delegates to Object, so hashing is by identity, like equality.
            return super.hashCode();
        }

        @Override
        public int compareTo(Object obj)
        {
            return compareOrdinal((RowState) obj);
        }
        public static final RowState NO_ACTION = new RowState("NoAction");
        public static final RowState SYNCH_POSITION = new RowState("SynchPosition");
        public static final RowState UPDATE = new RowState("Update");
        public static final RowState INSERT_BLANK = new RowState("InsertBlank");
        public static final RowState DELETE = new RowState("Delete");
        /**
         * Declared after the five constants, so they take ordinals 0 (NO_ACTION) to 4 (DELETE)
         * from the default value before this initializer resets the counter.
         */
        private static int nextOrdinal = 0;
        private final int ordinal = nextOrdinal++;
    }
    // PRIVATE VARIABLES
    private long creationId = 0;
    private SessionHandle owner;
    private PendingList pending;
    private DbfTable storage;
    private DataCursor currentRow;
    /**
     * Package-visible, so code in the same package can change it without going through setState.
     */
    RowState state = RowState.NO_ACTION;
    private ObserverList observers;
    private int depth = 0;
    // Storage name, or an empty string when there is no storage.
    private String name;
}
