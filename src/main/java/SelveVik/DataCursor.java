/*
 * A cursor over one file-backed table: it opens a page through the session's lookup table, keeps a
 * header for positioning, and holds a working row plus copies of it (copy, old, new, saved). open
 * runs prepareOpen (open storage, read sharing flags, attach lock storage, seek), then builds the
 * rows, runs the open hook and resets the scope rows; any failure closes it again. Movement goes
 * through moveRows, which steps with stepToNext or stepToPrevious, flushing the modified row and
 * repeating until the filters and relations accept it. Row and range locks go through a LockTable
 * and the attached lock storage. releaseResources tears everything down and is reached from both
 * release and finalize.
 */
package SelveVik;

abstract class DataCursor extends NamedItem implements Releasable, NamedObject {
    private String tableName;
    private DataFileHeader header;
    /**
     * Working row; rowCopy, oldRow and newRow are duplicates of it made in initRows, and savedRow
     * duplicates oldRow.
     */
    private RowBase currentRow;
    private RowBase rowCopy;
    private RowBase oldRow;
    private RowBase newRow;
    private RowBase savedRow;
    /**
     * End flags: the filter checks pass every row while either is set, and flushRow sets both when
     * a write fails.
     */
    private boolean beforeFirst;
    private boolean afterLast;
    /**
     * Set by prepareOpen, copyRowState and every step; flushRow writes the row only while it is
     * set, then clears it.
     */
    private boolean rowModified;
    /**
     * Only NONE is ever assigned here, and checkpoint counts operations only in that mode.
     */
    private OperationType mode;
    private CachedFile openStorage;
    /**
     * Comes from resolveStorage, which by default returns openStorage itself; detachLockStorage
     * releases it only when it is a different page.
     */
    private CachedFile lockStorage;
    private SessionHandle filter;
    private boolean shared;
    private boolean exclusive;
    private boolean readOnlyAccess;
    /**
     * Steps waiting to be applied: addPending and advanceRow add to it, applyPendingRows consumes
     * it, copyRowState zeroes it.
     */
    private int pendingCount;
    /**
     * Counts checkpoints; its multiples of 10 and 1000 trigger flush and page eviction.
     */
    private int operationCount;
    private FilterList filters;
    private FilterList insertFilters;
    private FilterList updateFilters;
    private FilterList deleteFilters;
    private ColumnLookup session;
    /**
     * Both lock structures are created in initHeader, and close clears them before touching
     * storage.
     */
    private ClearableMap pendingLocks;
    private LockTable rowLocks;
    /**
     * Each addFilter call for the matching kind overwrites these, setting them when the list's add
     * returns a negative value.
     */
    private boolean updateMatched;
    private boolean deleteMatched;
    private RelationList relations;
    /**
     * While false, runRelations accepts every row without walking the relations.
     */
    private boolean linksEnabled;
    private ResourceHolder scratch;
    private ByteBuffer2 resolver;
    private RowHandler rowHandler;
    private RowPair rowPair;
    private DataCursor parent;
    private boolean valid;
    private boolean closed;
    private boolean finished;
    /**
     * Kept by open so that the no-argument open can repeat it.
     */
    private CachedFile.OpenOptions openOptions;

    protected DataCursor(NamedItem.ItemKind kind, String name, String tableName, ColumnLookup session, SessionHandle filter, ByteBuffer2 buffer, DataCursor parent) {
        super(kind, name, tableName);
        this.header = null;
        this.currentRow = null;
        this.rowCopy = null;
        this.oldRow = null;
        this.newRow = null;
        this.savedRow = null;
        this.beforeFirst = false;
        this.afterLast = false;
        this.rowModified = false;
        this.mode = OperationType.NONE;
        this.openStorage = null;
        this.lockStorage = null;
        this.filter = null;
        this.shared = false;
        this.exclusive = false;
        this.readOnlyAccess = false;
        this.pendingCount = 0;
        this.operationCount = 0;
        this.pendingLocks = null;
        this.rowLocks = null;
        this.updateMatched = false;
        this.deleteMatched = false;
        this.relations = new RelationList();
        this.linksEnabled = true;
        this.resolver = null;
        this.rowHandler = null;
        this.rowPair = null;
        this.parent = null;
        this.valid = false;
        this.closed = false;
        this.finished = false;
        // The table name is stored as given here; only setTableName replaces characters and
        // validates, which initHeader later applies.
        this.tableName = tableName;
        this.session = session;
        this.filter = filter;
        this.resolver = buffer;
        this.filters = new FilterList();
        this.insertFilters = new FilterList();
        this.updateFilters = new FilterList();
        this.deleteFilters = new FilterList();
        this.relations = new RelationList();
        this.parent = parent;
    }

    public int getRecordCount() {
        return getHeader().getRecordCount();
    }

    /**
     * Used by isCommittable: the header must report a further entry for a commit to count.
     */
    private boolean isHeaderValid() throws Exception {
        return getHeader().hasNext();
    }

    /**
     * Operator precedence makes this (!shared && !storageShared) || isUnfiltered(); a cursor
     * reported as unfiltered counts as dirty even when shared.
     */
    public boolean isDirty() {
        return !this.shared && !getOpenStorage().getOptions().isShared() || this.isUnfiltered();
    }

    public boolean isWritable() {
        return !getOpenStorage().getOptions().isShared();
    }

    /**
     * The header's sequence is the position used for row locks, range locks and page eviction.
     */
    public long getRowPosition() {
        return getHeader().getSequence();
    }

    public CachedFile getOpenStorage() {
        return this.openStorage;
    }

    public DataFileHeader getHeader() {
        return this.header;
    }

    public ColumnLookup getSession() {
        return this.session;
    }

    public boolean isBeforeFirst() {
        return this.beforeFirst;
    }

    public void setBeforeFirst(boolean beforeFirst) {
        this.beforeFirst = beforeFirst;
    }

    public boolean isAfterLast() {
        return this.afterLast;
    }

    public void setAfterLast(boolean afterLast) {
        this.afterLast = afterLast;
    }

    public CharsetSpec getFormat() {
        return this.header.getFormat();
    }

    public RowBase getCurrentRow() {
        return this.currentRow;
    }

    public RowBase getOldRow() {
        return this.oldRow;
    }

    public RowBase getNewRow() {
        return this.newRow;
    }

    public RowBase getSavedRow() {
        return this.savedRow;
    }

    /**
     * Writable from the cursor's side only when the storage is shared but not exclusive;
     * isCommittable requires this.
     */
    public boolean isWriteOnly() {
        return this.getOpenStorage().getOptions().isShared() && !this.getOpenStorage().getOptions().isExclusive();
    }

    /**
     * With no session filter the exclusive flag read at open decides; otherwise only a
     * SHARED_READ_ONLY lock mode counts.
     */
    public boolean isUnfiltered() {
        return this.getFilter() == null ? this.exclusive : this.getFilter().getInfo().equals(LockMode.SHARED_READ_ONLY);
    }

    public SessionHandle getFilter() {
        return this.filter;
    }

    public String getTableName() {
        return this.tableName;
    }

    /**
     * Each of . \ / : = - becomes an underscore before validation, so "a.b/c-d" becomes "a_b_c_d";
     * a name that still fails isValidIdentifier throws INVALID_ALIAS, and a null name fails on the
     * first replace.
     */
    public void setTableName(String name) throws Exception {
        this.tableName = name.replace('.', '_').replace('\\', '_').replace('/', '_').replace(':', '_').replace('=', '_').replace('-', '_');
        this.validateTableName(this.tableName);
    }

    public ByteBuffer2 getResolver() {
        return this.resolver;
    }

    /**
     * Only the general and insert lists are counted; update and delete filters do not make this
     * false.
     */
    public boolean hasNoFilters() {
        return this.filters.size() == 0 && this.insertFilters.size() == 0;
    }

    /**
     * The needsClose flag is cleared only after every step succeeds, so any failure closes the
     * cursor in finally after the error is wrapped as STORAGE_OPEN_ERROR with the cursor's name.
     */
    public void open(CachedFile.OpenOptions options, long position) throws Exception {
        boolean needsClose = true;
        this.openOptions = options;

        try {
            // Options that are not shared are marked pending before the storage is opened with
            // them.
            if (!options.isShared()) {
                options.setPending(true);
            }

            this.prepareOpen(options, position);
            this.prepareRows();
            this.onOpened();
            // Setting the scope resets oldRow to its minimum and newRow to its maximum, so this
            // must follow prepareRows.
            this.setType(DataCursor.ScopeType.USER_SCOPE);
            needsClose = false;
        } catch (Exception e) {
            throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.STORAGE_OPEN_ERROR.formatWithText(this.getName())), e);
        } finally {
            if (needsClose) {
                this.close();
            }

        }

    }

    /**
     * Opens the storage again with the options of the last open.
     */
    public void open() throws Exception {
        // Requires an earlier open; the repeat always starts at position 0, not at the earlier
        // position.
        Checks.check(this.openOptions != null, "XBase core: the storage was never opened");
        this.open(this.openOptions, 0L);
    }

    public boolean isOpen() {
        return this.openStorage != null;
    }

    /**
     * Lock tables are cleared first, and storage is closed only while open; any failure, including
     * one from closeStorage, is wrapped as STORAGE_CLOSED_ERROR.
     */
    public void close() throws Exception {
        try {
            this.pendingLocks.clear();
            this.rowLocks.clear();
            if (this.openStorage != null) {
                this.closeStorage();
            }
        } catch (Exception e) {
            throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.STORAGE_CLOSED_ERROR.toString()), e);
        }
    }

    public void addRelation(DataCursor source, DataCursor target, RelationList.RelationType type, TransformContext transform, boolean flag) {
        this.relations.addRelation(source, target, type, transform, flag);
    }

    /**
     * Removes the relation between the two cursors.
     */
    public void removeLink(DataCursor first, DataCursor second) {
        this.relations.removeRelation(first, second);
    }

    /**
     * A dirty cursor commits at once; a clean one commits only when the file lock on the current
     * position is acquired.
     */
    public void syncRow() throws Exception {
        if (this.isDirty()) {
            this.commitRow();
        } else if (this.tryLock()) {
            this.commitRow();
        }
    }

    /**
     * The header is advanced in finally, so it moves on whether the lock was acquired, refused or
     * threw.
     */
    protected boolean tryLock() throws Exception {
        try {
            return this.rowLocks.acquire(this.getRowPosition(), LockTable.LockType.FILE);
        } finally {
            this.getHeader().advance();
        }
    }

    /**
     * Dirty cursors keep their locks; a clean cursor hands the flag on to setRowLock.
     */
    public void lockIfNeeded(boolean flag) throws Exception {
        if (!this.isDirty()) {
            this.setRowLock(flag);
        }

    }

    /**
     * Calls rowLocks.unlock for the current position with the flag negated, so passing true passes
     * false.
     */
    protected void setRowLock(boolean shared) throws Exception {
        this.rowLocks.unlock(this.getRowPosition(), LockTable.LockType.FILE, !shared);
    }

    /**
     * Failures are wrapped with ROW_LOCK_ERROR carrying the count; lockRange and unlockRange below
     * pass errors through unwrapped.
     */
    public void lockRecords(int count) throws Exception {
        try {
            this.acquireLock(count);
        } catch (Exception e) {
            throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.ROW_LOCK_ERROR.formatWithNumber(count)), e);
        }
    }

    public void unlockRecords(int count) throws Exception {
        try {
            this.releaseLock(count);
        } catch (Exception e) {
            throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.ROW_UNLOCK_ERROR.formatWithNumber(count)), e);
        }
    }

    public void lockRange(long position, int count) throws Exception {
        this.acquireRangeLock(position, count);
    }

    public void unlockRange(long position, int count) throws Exception {
        this.releaseRangeLock(position, count);
    }

    /**
     * The row reads its content from this cursor with the ALL scope.
     */
    public void moveToRow(RowBase row) throws Exception {
        row.readFrom(this, RowBase.Scope.ALL);
    }

    public void clearRow() {
        this.getCurrentRow().clear();
    }

    public void advance() throws Exception {
        this.advanceRow();
    }

    /**
     * Counts accumulate until applyPendingRows; for example addPending(3) then addPending(-1)
     * leaves 2 steps forward.
     */
    public void addPending(int count) {
        this.pendingCount += count;
    }

    public void applyPendingRows() throws Exception {
        // The count is saved and written back after the start check, so any change that check
        // makes to pendingCount is undone.
        int pending = this.pendingCount;
        if (this.checkRelationStart((RelationList.RelationEntry)null, false)) {
            this.pendingCount = pending;

            try {
                this.moveRows(this.pendingCount);
            } finally {
                // The count is zeroed and the end check runs even when moving throws; checkpoint
                // runs only after a successful move.
                this.pendingCount = 0;
                this.checkRelationEnd((RelationList.RelationEntry)null, false);
            }

            this.checkpoint();
        }
    }

    /**
     * Outside NONE mode nothing is counted. In NONE mode the 10th, 20th and later multiples of 10
     * call shouldFlush, and the 1000th, 2000th and so on also evict the page at the current
     * position when storage is open.
     */
    public void checkpoint() {
        if (this.mode == OperationType.NONE) {
            ++this.operationCount;
            if (this.operationCount % 10 == 0) {
                this.shouldFlush();
            }

            if (this.getOpenStorage() != null && this.operationCount % 1000 == 0) {
                this.getOpenStorage().evictPage(this.getRowPosition());
            }

        }
    }

    /**
     * The flag reaches writeRow, whose base version ignores it and just flushes the row.
     */
    public void handleRow(boolean flag) throws Exception {
        this.writeRow(flag);
    }

    /**
     * Repeats step and flush until the row passes the general filters and every relation is
     * satisfied; an after-last flag seen at entry carries over once before-first is set.
     */
    public void stepToPrevious() throws Exception {
        boolean pending = this.isAfterLast();

        do {
            this.preparePrevious();
            // Marking the row modified makes the following flush write it on every pass of the
            // loop.
            this.rowModified = true;
            this.flushRow();
            this.afterLast = this.afterLast || pending && this.beforeFirst;
        } while(!this.checkGeneralFilters() || !this.runRelations());

        this.checkpoint();
    }

    /**
     * Mirror of stepToPrevious with the before-first and after-last flags swapped.
     */
    public void stepToNext() throws Exception {
        boolean pending = this.isBeforeFirst();

        do {
            this.prepareNext();
            this.rowModified = true;
            this.flushRow();
            this.beforeFirst = this.beforeFirst || pending && this.afterLast;
        } while(!this.checkGeneralFilters() || !this.runRelations());

        this.checkpoint();
    }

    /**
     * Only the number and length are taken from the given row; the cursor is marked modified and
     * its pending steps are dropped.
     */
    public void restoreRow(RowBase row) throws Exception {
        this.copyRowState(row);
    }

    /**
     * Unlike addFilter, an update kind is not separated here and lands in the general filter list.
     */
    public void addOperationFilter(ChangeFlags.Kind kind) {
        if (kind.has(ChangeFlags.Kind.INSERT)) {
            this.insertFilters.add(kind);
        } else if (kind.has(ChangeFlags.Kind.DELETE)) {
            // delete kinds are not registered here
        } else {
            this.filters.add(kind);
        }

    }

    /**
     * Drops the filters that guard the given kind; kinds other than insert, update and delete
     * drop the general filters.
     */
    public void setChangeMode(ChangeFlags.Kind kind) {
        if (kind.has(ChangeFlags.Kind.INSERT)) {
            this.insertFilters.clear();
        } else if (kind.has(ChangeFlags.Kind.UPDATE)) {
            this.updateFilters.clear();
        } else if (kind.has(ChangeFlags.Kind.DELETE)) {
            this.deleteFilters.clear();
        } else {
            this.filters.clear();
        }
    }

    /**
     * The filter goes to one list by kind, checked in the order insert, update, delete, then
     * general.
     */
    public void addFilter(ChangeFlags changeFlags) {
        ChangeFlags.Kind kind = changeFlags.getKind();
        if (kind.has(ChangeFlags.Kind.INSERT)) {
            this.insertFilters.add(changeFlags);
        } else if (kind.has(ChangeFlags.Kind.UPDATE)) {
            this.updateMatched = this.updateFilters.add(changeFlags) < 0;
        } else if (kind.has(ChangeFlags.Kind.DELETE)) {
            this.deleteMatched = this.deleteFilters.add(changeFlags) < 0;
        } else {
            this.filters.add(changeFlags);
        }

    }

    /**
     * A disabled link state accepts the row at once; otherwise every entry is walked forward,
     * checked with isSatisfiedBy, then walked back.
     */
    public boolean runRelations() throws Exception {
        if (!this.linksEnabled) {
            return true;
        }

        // Ensures the backward walk runs once: in finally on an early return or exception, or at
        // the final return when all checks passed.
        boolean completed = false;

        try {
            if (!this.checkLinksBefore(false)) {
                return false;
            }

            try {
                for(int i = 0; i < this.relations.size(); ++i) {
                    if (!this.relations.entryAt(i).isSatisfiedBy(this)) {
                        return false;
                    }
                }
            } catch (Exception e) {
                // Failures inside the checks are wrapped with STORAGE_LINK_ERROR naming this
                // cursor.
                throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.STORAGE_LINK_ERROR.formatWithText(this.getName())), e);
            }

            completed = true;
        } finally {
            // on failure the relations are still walked back, but the result is false
            if (!completed) {
                this.checkLinksAfter(false, false);
            }
        }

        // The result is true only if every entry also walks back successfully.
        return this.checkLinksAfter(false, true);
    }

    public boolean checkRelationStart(RelationList.RelationEntry entry, boolean flag) {
        return this.allowRelationStart(entry, flag);
    }

    public boolean checkRelationEnd(RelationList.RelationEntry entry, boolean flag) {
        return this.allowRelationEnd(entry, flag);
    }

    /**
     * Inactive entries and entries whose target is this cursor pass without work; otherwise the
     * target must allow links from the source before the row is carried over.
     */
    public boolean processRelation(RelationList.RelationEntry entry) throws Exception {
        if (!entry.isActive()) {
            return true;
        }

        try {
            DataCursor target = entry.getTarget();
            if (target == this) {
                return true;
            }

            DataCursor source = entry.getSource();
            if (!target.allowLinks(source, entry)) {
                return false;
            }

            boolean completed = false;

            try {
                // The source row is copied or transformed into the target's row and linked; a
                // one_to_zero_or_1 relation counts as completed even when linkRow returns false.
                completed = target.linkRow(source, entry, target.transferRow(source, entry.getHandler(), source.getCurrentRow(), target.getCurrentRow())) || entry.getType().isSameType(RelationList.RelationType.one_to_zero_or_1);
            } catch (Throwable t) {
                // finishLink still runs when linking throws; exceptions are then wrapped as
                // STORAGE_LINK_ERROR by the outer catch, while errors that are not exceptions pass
                // through unwrapped.
                target.finishLink(source, entry, completed);
                throw t;
            }

            return target.finishLink(source, entry, completed);
        } catch (Exception e) {
            throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.STORAGE_LINK_ERROR.formatWithText(this.getName())), e);
        }
    }

    public void commitRow() throws Exception {
        this.isCommittable();
    }

    /**
     * Rejected names raise INVALID_ALIAS carrying the name.
     */
    public void validateTableName(String name) throws Exception {
        if (!isValidIdentifier(name)) {
            throw SqlExceptions.newChain(new ErrorDetails(ErrorCode.INVALID_ALIAS.formatWithText(name)));
        }
    }

    public void setType(DataCursor.ScopeType type) throws Exception {
        this.clearScopeRows(type);
    }

    /**
     * The relation list receives the current link state and returns the new one, for both enable
     * and disable.
     */
    public void enableLinks() {
        this.linksEnabled = this.relations.enter(this.linksEnabled);
    }

    public void disableLinks() {
        this.linksEnabled = this.relations.exit(this.linksEnabled);
    }

    public boolean shouldFlush() {
        return this.isFlushRequired();
    }

    /**
     * The base version always fails its check, so subclasses must override it to make rows.
     */
    protected RowBase createRow() throws Exception {
        Checks.check(false, "XBase core: the method should be overloaded");
        return null;
    }

    public RowBase newRow() throws Exception {
        return this.createRow();
    }

    /**
     * Name and table name are cleared and set again so the table name goes through setTableName's
     * replacement and validation; then the subclass header is created, and the lock tables are
     * built over this cursor.
     */
    protected void initHeader(int mode, CharsetSpec format) throws Exception {
        String oldName = this.getName();
        String oldTable = this.tableName;
        this.setName((String)null);
        this.tableName = null;
        this.setName(oldName);
        this.setTableName(oldTable);
        this.header = this.createHeader(mode, format, this.parent);
        Checks.check(this.header != null, "XBase core: Header instance is absent");
        this.pendingLocks = new ClearableMap();
        this.rowLocks = new LockTable(this, this.pendingLocks);
        this.notifyOpen();
    }

    protected abstract DataFileHeader createHeader(int mode, CharsetSpec format, DataCursor parent) throws Exception;

    protected RowBase createDefaultRow() throws Exception {
        return this.newRow();
    }

    protected RowBase fetchRowCopy() throws Exception {
        return (RowBase)this.getCurrentRow().duplicate();
    }

    protected RowBase fetchOldRow() throws Exception {
        return (RowBase)this.getCurrentRow().duplicate();
    }

    protected RowBase fetchNewRow() throws Exception {
        return (RowBase)this.getCurrentRow().duplicate();
    }

    /**
     * Duplicates oldRow rather than the current row, so oldRow must already exist when this runs.
     */
    protected RowBase fetchSavedRow() throws Exception {
        return (RowBase)this.getOldRow().duplicate();
    }

    protected void setHeaderPosition(long position) throws Exception {
        Checks.check(this.header != null, "XBase core: Incorrect header object");
        this.getHeader().setPosition(position);
    }

    protected void checkHeader() {
        Checks.check(this.header != null, "XBase core: Incorrect header object");
    }

    /**
     * Order matters: the current row comes first because the copy, old and new rows duplicate it,
     * and the saved row last because it duplicates oldRow.
     */
    protected void initRows() throws Exception {
        this.currentRow = this.createDefaultRow();
        this.rowCopy = this.fetchRowCopy();
        this.oldRow = this.fetchOldRow();
        this.newRow = this.fetchNewRow();
        this.savedRow = this.fetchSavedRow();
    }

    /**
     * Each field is released only when set and then nulled, so a second call does nothing.
     */
    protected void disposeRows() {
        if (this.savedRow != null) {
            this.savedRow.release();
        }

        this.savedRow = null;
        if (this.currentRow != null) {
            this.currentRow.release();
        }

        this.currentRow = null;
        if (this.rowCopy != null) {
            this.rowCopy.release();
        }

        this.rowCopy = null;
        if (this.oldRow != null) {
            this.oldRow.release();
        }

        this.oldRow = null;
        if (this.newRow != null) {
            this.newRow.release();
        }

        this.newRow = null;
    }

    protected void onOpen() {
    }

    /**
     * Lock storage is detached while openStorage is still set, so detachLockStorage can tell a
     * shared page from a separate one. A null header fails checkHeader before the try, leaving
     * openStorage set; otherwise rows are disposed, the page released, and openStorage nulled even
     * if release throws.
     */
    protected void closeStorage() throws Exception {
        this.detachLocks();
        this.validateHeader();
        this.resetRows();
        try {
            if (this.getOpenStorage() == null) {
                return;
            }

            ((PathRegistry)this.session).getLookupTable().releasePage(this.getOpenStorage());
        } finally {
            this.openStorage = null;
        }

    }

    /**
     * The base version reuses the open page for locking; the position is not read.
     */
    protected CachedFile resolveStorage(long position) throws Exception {
        return this.openStorage;
    }

    protected void detachLockStorage() {
        if (this.lockStorage != this.openStorage) {
            ((PathRegistry)this.session).getLookupTable().releasePage(this.lockStorage);
        }

        this.lockStorage = null;
    }

    /**
     * Only a cursor without a parent may lock here; the count becomes the range start with length
     * 1, so lockRecords(5) locks the range starting at 5 of length 1 at the current row position.
     */
    protected void acquireLock(int count) throws Exception {
        Checks.check(this.parent == null && this.lockStorage != null, "XBase core: Have you forgot to AttachLockStorage?");
        this.lockStorage.lockRange(count, 1, this.getRowPosition());
    }

    protected void releaseLock(int count) throws Exception {
        Checks.check(this.parent == null && this.lockStorage != null, "XBase core: Have you forgot to AttachLockStorage?");
        this.lockStorage.unlockRange(count, 1, this.getRowPosition());
    }

    /**
     * Unlike the record locks, range locks do not require a cursor without a parent.
     */
    protected void acquireRangeLock(long position, int count) throws Exception {
        Checks.check(this.lockStorage != null, "XBase core: Have you forgot to attach LockStorage?");
        this.lockStorage.lockRange(position, count, this.getRowPosition());
    }

    protected void releaseRangeLock(long position, int count) throws Exception {
        Checks.check(this.lockStorage != null, "XBase core: Have you forgot to attach LockStorage?");
        this.lockStorage.unlockRange(position, count, this.getRowPosition());
    }

    protected void writeCurrentRow() throws Exception {
    }

    /**
     * Keeps the current row and asks for one step forward.
     */
    protected void advanceRow() throws Exception {
        // restoreRow zeroes pendingCount first, so after this call exactly one step is pending.
        this.restoreRow(this.getCurrentRow());
        ++this.pendingCount;
    }

    /**
     * Positive counts step to next rows and negative counts to previous rows, stopping early once
     * the matching end flag is set.
     */
    protected void moveRows(int count) throws Exception {
        // The current row is flushed first; then a count of 3 runs stepToNext three times, or
        // fewer if after-last is reached, and -2 runs stepToPrevious twice.
        this.handleRow(false);

        for(; !this.isAfterLast() && count > 0; --count) {
            this.stepToNext();
        }

        for(; !this.isBeforeFirst() && count < 0; ++count) {
            this.stepToPrevious();
        }

    }

    protected void writeRow(boolean mode) throws Exception {
        this.flushRow();
    }

    protected void prepareNext() throws Exception {
    }

    protected void preparePrevious() throws Exception {
    }

    protected void copyRowState(RowBase src) throws Exception {
        this.getCurrentRow().setNumber(src.getNumber());
        this.getCurrentRow().setRowLength(src.getRowLength());
        this.rowModified = true;
        this.pendingCount = 0;
    }

    protected boolean allowRelationStart(RelationList.RelationEntry entry, boolean flag) {
        return true;
    }

    protected boolean allowRelationEnd(RelationList.RelationEntry entry, boolean flag) {
        return true;
    }

    /**
     * Committable only when write-only and the header reports a further entry.
     */
    protected boolean isCommittable() throws Exception {
        if (!this.isWriteOnly()) {
            return false;
        } else {
            return this.isHeaderValid();
        }
    }

    /**
     * A filter that is not ready accepts every row.
     */
    protected boolean passesFilter(ChangeFlags changeFlags, RowBase flags) {
        return !changeFlags.isReady() || changeFlags.accepts(flags);
    }

    protected boolean allowLinks(DataCursor source, RelationList.RelationEntry entry) {
        return this.canLink();
    }

    /**
     * The row number is remembered before restoring, then insert filters are checked, the row
     * written and nested relations run with links enabled. For example, key 42 fails if the nested
     * run leaves the current row at 43, even when the general filters pass.
     */
    protected boolean linkRow(DataCursor source, RelationList.RelationEntry entry, RowBase row) throws Exception {
        int key = row.getNumber();
        this.restoreRow(row);
        if (!this.checkInsertFilters()) {
            return false;
        } else {
            this.handleRow(false);
            this.enableLinks();

            try {
                this.runRelations();
            } finally {
                // Links are disabled in finally so the enable and disable calls stay paired when
                // nested relations throw.
                this.disableLinks();
            }

            return key == this.getCurrentRow().getNumber() && this.checkGeneralFilters();
        }
    }

    protected boolean finishLink(DataCursor source, RelationList.RelationEntry entry, boolean flag) {
        return this.finishRelation(flag);
    }

    protected boolean canLink() {
        return true;
    }

    /**
     * Counts the operation, then returns the flag unchanged.
     */
    protected boolean finishRelation(boolean flag) {
        this.checkpoint();
        return flag;
    }

    /**
     * Without a transform the first row is copied into the second; the second row is returned
     * either way.
     */
    protected RowBase transferRow(DataCursor source, TransformContext transform, RowBase row1, RowBase row2) throws Exception {
        if (transform == null) {
            row2.copyFrom(row1);
        } else {
            transform.transform(row1, row2);
        }

        return row2;
    }

    /**
     * Whatever the scope, oldRow becomes the lower bound and newRow the upper bound.
     */
    protected void clearScopeRows(DataCursor.ScopeType mode) throws Exception {
        this.getOldRow().resetToMin();
        this.getNewRow().resetToMax();
    }

    protected void onClose() {
    }

    protected boolean isFlushRequired() {
        return false;
    }

    /**
     * Closes first if still open, then each owned object is released and nulled, so a second call
     * finds only nulls and skips the close.
     */
    protected void releaseResources() throws Exception {
        if (this.openStorage != null) {
            this.close();
        }

        this.openStorage = null;
        // Passes after a close, since closeStorage detaches the lock storage, and for a cursor
        // never opened.
        Checks.check(this.lockStorage == null, "XBase core: Have you forgot to DetachLockStorage?");
        this.lockStorage = null;
        if (this.pendingLocks != null) {
            this.pendingLocks.release();
        }

        this.pendingLocks = null;
        if (this.rowLocks != null) {
            this.rowLocks.release();
        }

        this.rowLocks = null;
        this.setName((String)null);
        this.tableName = null;
        if (this.header != null) {
            this.header.release();
        }

        this.header = null;
        if (this.currentRow != null) {
            this.currentRow.release();
        }

        this.currentRow = null;
        if (this.rowCopy != null) {
            this.rowCopy.release();
        }

        this.rowCopy = null;
        if (this.oldRow != null) {
            this.oldRow.release();
        }

        this.oldRow = null;
        if (this.newRow != null) {
            this.newRow.release();
        }

        this.newRow = null;
        if (this.savedRow != null) {
            this.savedRow.release();
        }

        this.savedRow = null;
        if (this.scratch != null) {
            this.scratch.release();
        }

        this.scratch = null;
        this.filter = null;
        this.session = null;
        if (this.filters != null) {
            this.filters.release();
        }

        this.filters = null;
        if (this.insertFilters != null) {
            this.insertFilters.release();
        }

        this.insertFilters = null;
        if (this.updateFilters != null) {
            this.updateFilters.release();
        }

        this.updateFilters = null;
        if (this.deleteFilters != null) {
            this.deleteFilters.release();
        }

        this.deleteFilters = null;
        if (this.relations != null) {
            this.relations.release();
        }

        this.relations = null;
        this.resolver = null;
    }

    /**
     * Failures of the open hook are reported as DEFAULT_ROW_MISSING with the cursor's name.
     */
    protected void onOpened() throws Exception {
        try {
            this.onOpen();
        } catch (Exception e) {
            throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.DEFAULT_ROW_MISSING.formatWithText(this.getName())), e);
        }
    }

    /**
     * Flags must be read before seeking, since seekRow's sync and lock decisions depend on
     * isDirty; without a session filter the cursor takes the storage path as its name.
     */
    protected void prepareOpen(CachedFile.OpenOptions options, long position) throws Exception {
        this.openStorage(options);
        this.readOpenFlags(options);
        if (this.getFilter() == null) {
            this.setName(this.getOpenStorage().getPath());
        }

        this.rowModified = true;
        this.attachLockStorage(position);
        this.seekRow(position);
    }

    protected void openStorage(CachedFile.OpenOptions options) throws Exception {
        // The session must be a PathRegistry for the cast below.
        Checks.check(options.requiresExisting(), "Wrong opening mode");
        // Files are opened with the page size of the environment.
        this.openStorage = ((PathRegistry)this.session).getLookupTable().openPage(this.getName(), options, this.session.getPageSize());
    }

    /**
     * The row position is set and synced before the header is positioned; header failures become
     * HEADER_BROKEN, and lockIfNeeded then receives true.
     */
    private void seekRow(long position) throws Exception {
        Checks.check(this.getHeader() != null, "XBase core: absent header instance");
        this.getHeader().setRowPosition(position);
        this.syncRow();
        boolean completed = false;

        try {
            try {
                this.setHeaderPosition(position);
                completed = true;
            } catch (Exception e) {
                throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.HEADER_BROKEN.formatWithText(this.getName())), e);
            }
        } finally {
            this.lockIfNeeded(!completed);
        }

    }

    private void validateHeader() {
        this.checkHeader();
    }

    private void prepareRows() throws Exception {
        this.initRowsOrFail();
    }

    private void resetRows() {
        this.disposeRowsQuietly();
    }

    /**
     * A missing current row fails the check inside the try, so it is reported as
     * ROW_ALLOCATION_ERROR like any allocation failure.
     */
    private void initRowsOrFail() throws Exception {
        try {
            this.initRows();
            Checks.check(this.getCurrentRow() != null, "XBase core: wrong row instance");
        } catch (Exception e) {
            throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.ROW_ALLOCATION_ERROR.formatWithText(this.getName())), e);
        }
    }

    /**
     * Exceptions are swallowed so closeStorage still goes on to release the page.
     */
    private void disposeRowsQuietly() {
        try {
            this.disposeRows();
        } catch (Exception ignored) {
        }

    }

    /**
     * Reads the sharing and access flags of the open options.
     */
    private void readOpenFlags(CachedFile.OpenOptions options) {
        this.shared = options.isShared();
        this.exclusive = options.isExclusive();
        this.readOnlyAccess = options.isReadOnlyAccess();
    }

    /**
     * A failed resolve leaves lockStorage null before the error is wrapped as
     * LOCK_POLICY_INIT_ERROR.
     */
    private void attachLockStorage(long position) throws Exception {
        try {
            this.lockStorage = this.resolveStorage(position);
        } catch (Exception e) {
            this.lockStorage = null;
            throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.LOCK_POLICY_INIT_ERROR.formatWithText(this.getName())), e);
        }
    }

    /**
     * lockStorage is nulled even when releasing its page throws.
     */
    private void detachLocks() {
        try {
            this.detachLockStorage();
        } finally {
            this.lockStorage = null;
        }

    }

    /**
     * A failed write clears the row and sets both end flags, so stepping loops stop;
     * rowModified is reset either way.
     */
    private void flushRow() throws Exception {
        if (this.rowModified) {
            try {
                this.writeCurrentRow();
            } catch (Exception e) {
                this.clearRow();
                this.setBeforeFirst(true);
                this.setAfterLast(true);
                throw SqlExceptions.wrapException(new ErrorDetails("Cannot update current row."), e);
            } finally {
                this.rowModified = false;
            }

        }
    }

    /**
     * Stops at the first entry that refuses to walk forward.
     */
    private boolean checkLinksBefore(boolean mode) {
        for(int i = 0; i < this.relations.size(); ++i) {
            if (!this.relations.entryAt(i).walkForward(mode)) {
                return false;
            }
        }

        return true;
    }

    /**
     * walkBack is called before the && test, so every entry is walked back even after one returns
     * false.
     */
    private boolean checkLinksAfter(boolean mode, boolean flag) {
        boolean value = flag;

        for(int i = 0; i < this.relations.size(); ++i) {
            value = this.relations.entryAt(i).walkBack(mode) && value;
        }

        return value;
    }

    /**
     * A null filter passes. A failing SEEK or INSERT filter returns false; any other kind throws
     * FILTER_NOT_SATISFIED, which the catch rewraps by kind, so a failing UPDATE filter surfaces
     * as READ_ONLY_LIMIT_FAILURE naming the record, and a DELETE one as CONSTRAINT_FAILURE naming
     * the column.
     */
    private boolean filterRow(ChangeFlags changeFlags, RowBase row) throws Exception {
        try {
            if (changeFlags != null && !this.passesFilter(changeFlags, row)) {
                ChangeFlags.Kind kind = changeFlags.getKind();
                if (!kind.has(ChangeFlags.Kind.SEEK) && !kind.has(ChangeFlags.Kind.INSERT)) {
                    throw SqlExceptions.newChain(new ErrorDetails(ErrorCode.FILTER_NOT_SATISFIED.toString()));
                }

                return false;
            }

            return true;
        } catch (Exception e) {
            ChangeFlags.Kind kind = changeFlags.getKind();
            if (kind.has(ChangeFlags.Kind.DELETE)) {
                throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.CONSTRAINT_FAILURE.formatWithText(changeFlags.getColumn())), e);
            } else if (kind.has(ChangeFlags.Kind.UPDATE)) {
                throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.READ_ONLY_LIMIT_FAILURE.formatWithText(changeFlags.getRecord().getName())), e);
            } else {
                throw SqlExceptions.wrapException(new ErrorDetails("Filter's failure."), e);
            }
        }
    }

    /**
     * Filters are checked from the last added to the first, and the first rejection ends the
     * check.
     */
    private boolean checkGeneralFilters() throws Exception {
        if (!this.isBeforeFirst() && !this.isAfterLast()) {
            for(int i = this.filters.size() - 1; i >= 0; --i) {
                if (!this.filterRow(this.filters.get(i), this.getCurrentRow())) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    private boolean checkInsertFilters() throws Exception {
        // An empty list or either end flag accepts the row without checking.
        if (this.insertFilters.size() != 0 && !this.isBeforeFirst() && !this.isAfterLast()) {
            for(int i = this.insertFilters.size() - 1; i >= 0; --i) {
                if (!this.filterRow(this.insertFilters.get(i), this.getCurrentRow())) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    private void notifyOpen() {
        this.onClose();
    }

    @Override
    public void release() {
        // Failures during teardown are swallowed.
        try {
            this.releaseResources();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // super.finalize runs even when teardown throws.
        try {
            this.releaseResources();
        } finally {
            super.finalize();
        }
    }

    /**
     * Ordinals follow declaration order, 0 for INSERT through 4 for NONE; the later reset of
     * nextOrdinal to 0 runs after all five constants exist, so it does not change them.
     */
    public static final class OperationType implements Comparable {
        private final String label;
        public static final OperationType INSERT = new OperationType("Insert");
        public static final OperationType UPDATE = new OperationType("Update");
        public static final OperationType DELETE = new OperationType("Delete");
        public static final OperationType SEEK = new OperationType("Seek");
        public static final OperationType NONE = new OperationType("None");
        private static int nextOrdinal = 0;
        private final int ordinal;

        private OperationType(String label) {
            this.ordinal = nextOrdinal++;
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }

        public int compareOrdinal(OperationType other) {
            return this.ordinal - other.ordinal;
        }

        @Override
        public int compareTo(Object other) {
            // Comparing with anything other than an OperationType throws ClassCastException from
            // the cast.
            return this.compareOrdinal((OperationType)other);
        }
    }

    /**
     * Ordinals run 0 to 2 in declaration order, set before nextOrdinal is reset to 0.
     */
    public static final class ScopeType implements Comparable {
        private final String label;
        public static final ScopeType NO_SCOPE = new ScopeType("No scope");
        public static final ScopeType QUERY_SCOPE = new ScopeType("Query scope");
        public static final ScopeType USER_SCOPE = new ScopeType("User scope");
        private static int nextOrdinal = 0;
        private final int ordinal;

        private ScopeType(String label) {
            this.ordinal = nextOrdinal++;
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }

        public int compareOrdinal(ScopeType other) {
            return this.ordinal - other.ordinal;
        }

        @Override
        public int compareTo(Object other) {
            return this.compareOrdinal((ScopeType)other);
        }
    }

    public static final class RowPair implements Releasable {
        private RowBase first;
        private RowBase second;

        /**
         * Both rows must be present, so a second release fails the check because the fields are
         * nulled.
         */
        @Override
        public void release() {
            Checks.check(this.first != null && this.second != null, "Wrong row object instances");
            this.first.release();
            this.second.release();
            this.first = null;
            this.second = null;
        }
    }
}
