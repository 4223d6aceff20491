package SelveVik;

/**
 * A list of primary key columns, ordered by column name as JDBC orders getPrimaryKeys.
 */
public class PrimaryKeyCollection extends ColumnCollection {
  public PrimaryKeyCollection(PrimaryKeyInfo[] rows) {
    super(rows);
  }

  public PrimaryKeyCollection() {
    super(new PrimaryKeyInfo[0]);
  }

  @Override
  public PrimaryKeyInfo[] toArray() {
    return (PrimaryKeyInfo[]) super.toArray();
  }

  @Override
  protected String getKey(Object row) {
    return ((PrimaryKeyInfo) row).getColumn();
  }

  @Override
  public int compare(Object first, Object second) {
    return compareKeys(getKey(first), getKey(second));
  }
}
