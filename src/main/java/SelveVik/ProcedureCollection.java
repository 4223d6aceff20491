package SelveVik;

public class ProcedureCollection extends ColumnCollection {
  public ProcedureCollection(RoutineInfo2[] rows) {
    super(rows);
  }
  public ProcedureCollection() {
    super(new RoutineInfo2[0]);
  }
  public String getCatalogName(int row) throws CodedException2 {
    return ((RoutineInfo2)get(row)).getSchema();
  }
  public String getSchemaName(int row) throws CodedException2 {
    return ((RoutineInfo2)get(row)).getCatalog();
  }
  public String getProcedureName(int row) throws CodedException2 {
    return ((RoutineInfo2)get(row)).getSpecificName();
  }
  // The rows as a typed array, under the name most callers use.
  @Override
  public RoutineInfo2[] toArray() {
      return buildIndex();
  }

  public RoutineInfo2[] buildIndex() {
    return (RoutineInfo2[])this.rows.toArray(new RoutineInfo2[this.rows.size()]);
  }
  public String getExtraInfo(int row, String column2) throws CodedException2 {
    return ((RoutineInfo2)get(row)).lookup(column2);
  }
  public String getNamedExtraInfo(String name, String column2) throws CodedException2 {
    return ((RoutineInfo2)getByKey(name)).lookup(column2);
  }
  protected String columnValue(RoutineInfo2 row, String column2) {
    if(StringUtil.equalsIgnoreCase2("CatalogName", column2))
      return row.getSchema();
    if(StringUtil.equalsIgnoreCase2("SchemaName", column2))
      return row.getCatalog();
    if(StringUtil.equalsIgnoreCase2("ProcedureName", column2))
      return row.getSpecificName();
    if(StringUtil.equalsIgnoreCase2("ProcedureType", column2))
      return row.getReturnType();
    return row.getSpecificName();
  }
  public int compareRows(RoutineInfo2 row1, RoutineInfo2 row2) {
    if(row1 == null) {
      if(row2 == null) {
        return 0;
      }
      return -1;
    }
    if(row2 == null)
      return 1;
    int comparison = compareKeys(row1.getSchema(), row2.getSchema());
    if(comparison != 0)
      return comparison;
    comparison = compareKeys(row1.getCatalog(), row2.getCatalog());
    return (comparison != 0) ? comparison : compareKeys(row1.getSpecificName(), row2.getSpecificName());
  }
  protected String nameOf(RoutineInfo2 row) {
    return row.getSpecificName();
  }
  protected void throwIndexOutOfRange(int index) throws CodedException2 {
    throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid procedure index [{0}].", new Object[] { Integer.valueOf(index) });
  }
  protected void throwKeyNotFound(String name) throws CodedException2 {
    throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid procedure name '{0}'", new Object[] { name });
  }
  protected boolean matchesFilter(RoutineInfo2 row, int type, String pattern, String escapePattern) {
    if(type == 1001)
      return !row.isDeterministic();
    return super.matchesCondition(row, type, pattern, escapePattern);
  }
  protected boolean matchesCondition(Object arg0, int arg1, String arg2, String arg3) {
    return matchesFilter((RoutineInfo2)arg0, arg1, arg2, arg3);
  }
  protected String getKeyVariant(Object arg0, String column2) {
    return columnValue((RoutineInfo2)arg0, column2);
  }
  protected String getKey(Object arg0) {
    return nameOf((RoutineInfo2)arg0);
  }
  public int compare(Object arg0, Object arg1) {
    return compareRows((RoutineInfo2)arg0, (RoutineInfo2)arg1);
  }
}
