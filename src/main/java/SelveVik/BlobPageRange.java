package SelveVik;

/** A page range of a page blob (Get Page Ranges: a PageRange, or a ClearRange when cleared). */
public class BlobPageRange {
  private final long start;
  private final long end;
  private final boolean cleared;

  public BlobPageRange(long start, long end, boolean cleared) {
    this.start = start;
    this.end = end;
    this.cleared = cleared;
  }

  /** The range was cleared (ClearRange). */
  public boolean hasValue() { return cleared; }
}
