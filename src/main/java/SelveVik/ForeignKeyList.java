package SelveVik;

/**
 * A list of foreign key (or index) rows, ordered like JDBC orders them: by the referenced
 * catalog, schema and table, then by key sequence.
 */
public class ForeignKeyList extends ColumnCollection {
  public ForeignKeyList(ForeignKeyInfo[] rows) {
    super(rows);
  }

  public ForeignKeyList() {
    super(new ForeignKeyInfo[0]);
  }

  @Override
  public ForeignKeyInfo[] toArray() {
    return (ForeignKeyInfo[]) super.toArray();
  }

  @Override
  protected String getKey(Object row) {
    return ((ForeignKeyInfo) row).getColumn();
  }

  @Override
  public int compare(Object first, Object second) {
    ForeignKeyInfo a = (ForeignKeyInfo) first;
    ForeignKeyInfo b = (ForeignKeyInfo) second;
    int comparison = compareKeys(a.getReferencedCatalog(), b.getReferencedCatalog());
    if (comparison == 0)
      comparison = compareKeys(a.getReferencedSchema(), b.getReferencedSchema());
    if (comparison == 0)
      comparison = compareKeys(a.getReferencedTable(), b.getReferencedTable());
    return comparison != 0 ? comparison : a.getKeySeq() - b.getKeySeq();
  }
}
