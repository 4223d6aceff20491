/*
 * A ColumnCollection of RoutineMetadata rows, keyed by each row's specific name. Rows are ordered
 * by catalog, then schema, then specific name. The Object-typed overrides (matchesCondition,
 * getKeyVariant, getKey, compare) cast their argument to RoutineMetadata and forward to the typed
 * methods. Passing any other row type therefore throws ClassCastException. Lookups by index or
 * name report misses through the two throw helpers, which build CORE-category errors.
 */
package SelveVik;

public class ProcedureCollection extends ColumnCollection {
  public ProcedureCollection(RoutineMetadata[] rows) {
    super(rows);
  }
  /**
   * Starts with no rows.
   */
  public ProcedureCollection() {
    super(new RoutineMetadata[0]);
  }
  public String getCatalogName(int row) throws CodedException2 {
    return ((RoutineMetadata)get(row)).getCatalog();
  }
  public String getSchemaName(int row) throws CodedException2 {
    return ((RoutineMetadata)get(row)).getSchema();
  }
  public String getProcedureName(int row) throws CodedException2 {
    return ((RoutineMetadata)get(row)).getSpecificName();
  }
  // The rows as a typed array, under the name most callers use.
  @Override
  public RoutineMetadata[] toArray() {
      return buildIndex();
  }

  /**
   * Returns a new array sized exactly to the current rows.
   */
  public RoutineMetadata[] buildIndex() {
    return this.rows.toArray(new RoutineMetadata[this.rows.size()]);
  }
  public String getExtraInfo(int row, String column2) throws CodedException2 {
    return ((RoutineMetadata)get(row)).lookup(column2);
  }
  public String getNamedExtraInfo(String name, String column2) throws CodedException2 {
    return ((RoutineMetadata)getByKey(name)).lookup(column2);
  }
  /**
   * Column names match with case ignored. Any unrecognised name falls back to the specific name,
   * the same result as ProcedureName.
   */
  protected String columnValue(RoutineMetadata row, String column2) {
    if(StringUtil.equalsIgnoreCase("CatalogName", column2))
      return row.getCatalog();
    if(StringUtil.equalsIgnoreCase("SchemaName", column2))
      return row.getSchema();
    if(StringUtil.equalsIgnoreCase("ProcedureName", column2))
      return row.getSpecificName();
    if(StringUtil.equalsIgnoreCase("ProcedureType", column2))
      return row.getReturnType();
    return row.getSpecificName();
  }
  /**
   * A null row sorts before any non-null row, and two nulls are equal. Example: two rows with
   * catalog "a" and schemas "s1" and "s2" are decided by compareKeys on the schemas, and the names
   * are never compared.
   */
  public int compareRows(RoutineMetadata row1, RoutineMetadata row2) {
    if(row1 == null) {
      if(row2 == null) {
        return 0;
      }
      return -1;
    }
    if(row2 == null)
      return 1;
    int comparison = compareKeys(row1.getCatalog(), row2.getCatalog());
    if(comparison != 0)
      return comparison;
    comparison = compareKeys(row1.getSchema(), row2.getSchema());
    return (comparison != 0) ? comparison : compareKeys(row1.getSpecificName(), row2.getSpecificName());
  }
  protected String nameOf(RoutineMetadata row) {
    return row.getSpecificName();
  }
  /**
   * The index is substituted into the {0} placeholder of the message.
   */
  protected void throwIndexOutOfRange(int index) throws CodedException2 {
    throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid procedure index [{0}].", new Object[] { Integer.valueOf(index) });
  }
  protected void throwKeyNotFound(String name) throws CodedException2 {
    throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid procedure name '{0}'", new Object[] { name });
  }
  /**
   * Type 1001 is answered here and keeps only rows that are not deterministic. Every other type
   * goes to the superclass implementation. Calling this class's own matchesCondition instead would
   * loop back into this method.
   */
  protected boolean matchesFilter(RoutineMetadata row, int type, String pattern, String escapePattern) {
    if(type == 1001)
      return !row.isDeterministic();
    return super.matchesCondition(row, type, pattern, escapePattern);
  }
  protected boolean matchesCondition(Object arg0, int arg1, String arg2, String arg3) {
    return matchesFilter((RoutineMetadata)arg0, arg1, arg2, arg3);
  }
  protected String getKeyVariant(Object arg0, String column2) {
    return columnValue((RoutineMetadata)arg0, column2);
  }
  protected String getKey(Object arg0) {
    return nameOf((RoutineMetadata)arg0);
  }
  public int compare(Object arg0, Object arg1) {
    return compareRows((RoutineMetadata)arg0, (RoutineMetadata)arg1);
  }
}
