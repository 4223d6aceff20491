/*
 * Holds query settings with fixed defaults; only the timeout has a setter, every other field is
 * read through a getter, and the planner-facing methods return the same flags under other names.
 * DEFAULT is a shared DefaultCopyable instance. clone delegates to copy, which returns null in
 * this class.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public abstract class QueryOptions {
  public static final QueryOptions DEFAULT = new DefaultCopyable();

  private boolean readOnly = false;
  private int timeout = 150000;
  private boolean distinct = false;
  private int offset = 0;
  private String alias = null;
  private List<JoinType> joinTypes = new ArrayList<JoinType>();
  private boolean lockRows = false;
  private boolean ordered = true;
  private boolean explain = false;
  private int batchSize = 10;
  private int maxRows = -1;
  private boolean crossJoin = false;
  private boolean grouped = false;
  private boolean sorted = false;
  private boolean paged = false;
  private boolean partial;
  private boolean exact;
  private boolean compressed = true;
  private boolean validated = true;
  private int depth = 10;
  /** A union runs its bottom query only when the top rows are read out. */
  private boolean deferred = false;

  public QueryOptions() {
    // The list starts as INNER then RIGHT, and getJoinTypes returns this same list, so a caller's
    // change alters this instance.
    joinTypes.add(JoinType.INNER);
    joinTypes.add(JoinType.RIGHT);
  }

  public QueryOptions copy() {
    return null;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public boolean isDistinct() {
    return distinct;
  }

  public int getOffset() {
    return offset;
  }

  public String getAlias() {
    return alias;
  }

  public List<JoinType> getJoinTypes() {
    return joinTypes;
  }

  public boolean isLockRows() {
    return lockRows;
  }

  /**
   * setTimeout(5000) stores 5000, while 0, negatives and 150000 or more are ignored and keep the
   * previous value.
   */
  public void setTimeout(int timeout) {
    if (timeout > 0 && timeout < 150000)
      this.timeout = timeout;
  }

  public int getTimeout() {
    return timeout;
  }

  public boolean isOrdered() {
    return ordered;
  }

  public boolean isExplain() {
    return explain;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public int getMaxRows() {
    return maxRows;
  }

  public boolean isCrossJoin() {
    return crossJoin;
  }

  public boolean isGrouped() {
    return grouped;
  }

  public boolean isSorted() {
    return sorted;
  }

  public boolean isPaged() {
    return paged;
  }

  public boolean isPartial() {
    return partial;
  }

  public boolean isExact() {
    return exact;
  }

  public boolean isCompressed() {
    return compressed;
  }

  public boolean isValidated() {
    return validated;
  }

  public int getDepth() {
    return depth;
  }

  public boolean isDeferred() {
    return deferred;
  }

  // The names the query planner reads these flags by.
  public boolean isSortRequired() { return isSorted(); }

  public boolean isMergeDisabled() { return isValidated(); }

  public boolean isDedupeColumns() { return isExact(); }

  public boolean isNativeQueryEnabled() { return isPartial(); }

  public boolean propagatesNotNull() { return isOrdered(); }

  public boolean isRawMode() { return isPaged(); }

  public boolean isAndroid() { return isCrossJoin(); }

  @Override
  public Object clone() throws CloneNotSupportedException {
    // Returns null unless a subclass overrides copy.
    return copy();
  }
}
