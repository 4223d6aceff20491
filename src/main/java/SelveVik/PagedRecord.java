/*
 * Header row stored in a DataCursor. It adds a byte column and an int column, reads itself back
 * from the storage, and writes a sequence stamp after padding its length to a multiple of the page
 * size. The row length serves as the version: hasNext re-reads the storage and reports whether
 * that length grew. hasNext and writeVersionAt both go through flushPages, which records the
 * length in lastVersion. releaseRow runs the onClose hook and then drops the storage reference.
 */
package SelveVik;

abstract class PagedRecord
    extends RowBase {
  /**
   * Column index of the byte column added by allocateHeader, read by readVersion.
   */
  private int versionSlot;

  /**
   * Column index of the int column added by defineColumns, read by readCounter.
   */
  private int countSlot;

  private long syncVersion = 0;

  private DataCursor parentStorage;

  private boolean committed = false;

  private boolean pendingSync = false;

  private int pageSize;

  /**
   * Row length seen after the last successful flushPages; flushVersion writes at this value.
   */
  private int lastVersion = RowBase.minSize;

  protected PagedRecord(DataCursor state, PageKind kind, long posId,
                        PageSource enclosingCol, int scope)
      throws Exception {
    super(kind.getOrdinal(), 0, posId, true,
          state.getResolver(),
          null);
    Assertions.check(state != null,
                     "XBase core: wrong parent storage");
    this.parentStorage = state;
    this.pageSize = scope;
    modified = true;
    // Both methods can be overridden and run from this constructor, so a subclass's overrides run
    // before its own field initializers. The header column is always added first.
    allocateHeader(enclosingCol);
    defineColumns();
  }

  protected void allocateHeader(PageSource source)
      throws Exception {

    ByteColumn addr = new ByteColumn(source.getCode());
    versionSlot = addColumn(addr);
  }

  protected void defineColumns()
      throws Exception {
    IntColumn col = new IntColumn(0);
    countSlot = addColumn(col);
  }

  protected DataCursor getParentStorage() {
    return parentStorage;
  }

  public byte readVersion() {
    return (Byte) getColumn(versionSlot).
        getValue();
  }

  public int readCounter() {
    return (Integer) getColumn(countSlot).
        getValue();
  }


  public int getVersion() {
    return getRowLength();
  }

  public void setLength(int size)
      throws Exception {
    // The flag is set when the new size differs from the current length, and it stays set until
    // advance clears it.
    pendingSync = pendingSync || getVersion() != size;
    setRowLength(size);
  }

  public int getPageSize() {
    return pageSize;
  }

  public void setStamp(long checkVersion)
      throws Exception {
    syncVersion = checkVersion;
    writeVersionAt(checkVersion);
  }

  public void advance()
      throws Exception {
    // The stamp written is lastVersion, and the flags are cleared only after that write succeeds.
    flushVersion();
    committed = false;
    pendingSync = false;
  }

  protected void flushVersion()
      throws Exception {
    writeVersionAt(lastVersion);
  }

  public boolean hasNext()
      throws Exception {
    long version = getVersion();
    // Writable storage is re-read in full; read-only storage is re-read only in its HEAD scope.
    flushPages(getParentStorage().isWritable()
               ? RowBase.Scope.ALL
               : RowBase.Scope.HEAD);
    // The row length must not shrink across the re-read, so a true result after this check means
    // the length grew.
    Assertions.check(getVersion() >= version,
                     "Non-synchronized version");
    return (getVersion() != version);
  }

  protected void onClose() {
  }

  protected void  writeVersionAt(long stamp) throws Exception {
    // Padding comes first so that the sequence is set on the aligned length; the final read then
    // refreshes lastVersion.
    alignToPageSize();
    setSequence(stamp);
    flushPages(RowBase.Scope.ALL);
  }

  /**
   * Stores the given page size; always accepts it.
   *
   * @param nextScope
   * @param sync
   * @throws Exception
   * @return boolean
   */
  protected boolean checkPage(int nextScope, RowBase.Scope sync)
      throws Exception {
    // Because this returns true, the loop in flushPages reads once; an override that returns false
    // makes it read again with the page size it stored.
    this.pageSize = nextScope;
    return true;
  }

  @Override
  protected void releaseRow() {
    // The hook runs while parentStorage is still set, so it can still reach the storage.
    onClose();
    this.parentStorage = null;
    super.releaseRow();
  }

  private void flushPages(RowBase.Scope sync)
      throws Exception {
    try {
      do {
        readFrom(parentStorage, sync);
      }
      while (!checkPage(getPageSize(), sync));
      lastVersion = getVersion();
    }
    catch (Exception e) {
      // Any failure in the read loop, including one from checkPage, is rethrown as a header read
      // error that names the storage.
      throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.HEADER_READ_ERROR.format(parentStorage.
          getName())), e);
    }
  }

  private void alignToPageSize() {
    int minSize = computeRowSize(null);
    int pSize = getPageSize();
    Assertions.check(pSize != 0, "XBase core: wrong page size");
    // Round the row size up to a multiple of the page size.
    pSize = (pSize - minSize % pSize) % pSize + minSize;
    // Example with a row size of 100 and a page size of 64: 100 % 64 = 36, 64 - 36 = 28, 28 % 64 =
    // 28, giving 128. A size of 128 stays 128 because the outer % turns 64 into 0.
    setDataLength(pSize);
  }

  /**
   * Fixed set of four page kinds. The private constructor allows no others, and each kind takes
   * its ordinal from the counter in declaration order, 0 to 3.
   */
  public static final class PageKind implements Comparable {
    private final String label;
    public static final PageKind ROW = new PageKind("ROW");
    public static final PageKind ROWSET_HEADER = new PageKind(
        "ROWSET_HEADER");
    public static final PageKind INDEX_HEADER = new PageKind(
        "INDEX_HEADER");
    public static final PageKind MEMO_HEADER = new PageKind(
        "MEMO_HEADER");

    /**
     * Declared after the constants, so its initializer runs after they have taken ordinals 0 to 3
     * and sets the counter back to 0; the constants keep their ordinals.
     */
    private static int nextOrdinal = 0;

    private final int ordinal = nextOrdinal++;

    private PageKind(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      return label;
    }

    public int getOrdinal() {
      return ordinal;
    }

    public int compareOrdinal(PageKind other) {
      // Ordinals are small, so the difference cannot overflow.
      return ordinal - other.ordinal;
    }

    @Override
    public boolean equals(Object other) {
      // Equality is by ordinal; a non-PageKind argument throws ClassCastException, and null throws
      // NullPointerException.
      return this.compareOrdinal( (PageKind) other) == 0;
    }

    @Override
    public int hashCode() {
      // The identity hash agrees with equals because each ordinal belongs to exactly one instance.
      return super.hashCode();
    }

    @Override
    public int compareTo(Object other) {
      return compareOrdinal( (PageKind) other);
    }
  }
}
