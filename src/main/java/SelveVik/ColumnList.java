/*
 * Keeps an ordered list of ColumnDescriptor objects on top of ColumnCollection and exposes their
 * attributes by position or by key, where each element's key is its column name. The Object-typed
 * overrides near the end (matchesCondition, getKeyVariant, getKey, compare) cast to
 * ColumnDescriptor and forward to typed helpers, so every element must be a ColumnDescriptor.
 * indexOfMatch does case-insensitive name matching behind findColumn and hasColumn, filterColumns
 * builds a filtered copy, and shiftColumns makes normalized copies of an array. The overridden
 * error builders name the first column's table when the list is not empty.
 */
package SelveVik;

/**
 * List of columns that belong to a particular table
 */

public class ColumnList extends ColumnCollection
  {
    public ColumnList(ColumnDescriptor[] columns)
      {
        super(columns);
      }

    /**
     * Starts empty by handing the base a zero-length array.
     */
    public ColumnList()
      {
        super(new ColumnDescriptor[0]);
      }

    public int getColumnCount()
      {
        return size();
      }

    /**
     * Looks up by position through the base get, which declares CodedException2 for failures.
     */
    public ColumnDescriptor getColumn(int position)
      throws CodedException2
      {
        return (ColumnDescriptor)get(position);
      }

    /**
     * Keyed lookup: getKey maps each element to getColumnKey, its column name, so this finds a
     * column by name.
     */
    public ColumnDescriptor getColumn(String name) 
      throws CodedException2
      {
        return (ColumnDescriptor)getByKey(name);
      }

    public int getPrecision(int position)
      throws CodedException2
      {
        return ((ColumnDescriptor)get(position)).getOrdinal();
      }

    public String getCatalogName(int position)
      throws CodedException2
      {
        return ((ColumnDescriptor)get(position)).getCatalog();
      }

    public String getSchemaName(int position)
      throws CodedException2
      {
        return ((ColumnDescriptor)get(position)).getSchema();
      }

    public String getTableName(int position)
      throws CodedException2
      {
        return ((ColumnDescriptor)get(position)).getTable();
      }

    public String getColumnName(int position)
      throws CodedException2
      {
        return ((ColumnDescriptor)get(position)).getColumnName();
      }

    public String getColumnNameByKey(String name)
      throws CodedException2
      {
        return ((ColumnDescriptor)getByKey(name)).getColumnName();
      }

    public String getRemarks(int position)
      throws CodedException2
      {
        return ((ColumnDescriptor)get(position)).getRemarks();
      }

    public int getScale(int position)
      throws CodedException2
      {
        return ((ColumnDescriptor)get(position)).getDataType();
      }

    public int getPrecisionByKey(String name)
      throws CodedException2
      {
        return ((ColumnDescriptor)getByKey(name)).getDataType();
      }

    public boolean isNullable(int position)
      throws CodedException2
      {
        return ((ColumnDescriptor)get(position)).isNullable();
      }

    public boolean isSigned(int position)
      throws CodedException2
      {
        return ((ColumnDescriptor)get(position)).isSigned();
      }

    public boolean isSearchable(int position)
      throws CodedException2
      {
        return ((ColumnDescriptor)get(position)).isSearchable();
      }

    public boolean isSearchableByKey(String name)
      throws CodedException2
      {
        return ((ColumnDescriptor)getByKey(name)).isSearchable();
      }

    public boolean isCaseSensitive(int position)
      throws CodedException2
      {
        return ((ColumnDescriptor)get(position)).isCaseSensitive();
      }

    public boolean isCaseSensitiveByKey(String name)
      throws CodedException2
      {
        return ((ColumnDescriptor)getByKey(name)).isCaseSensitive();
      }

    public boolean isAutoIncrement(int position)
      throws CodedException2
      {
        return ((ColumnDescriptor)get(position)).isAutoIncrement();
      }

    public boolean isAutoIncrementByKey(String name)
      throws CodedException2
      {
        return ((ColumnDescriptor)getByKey(name)).isAutoIncrement();
      }

    /**
     * True only when findColumn returns a descriptor; both a failed match and an exception from
     * get come back as null there.
     */
    public boolean hasColumn(String tableOrAlias, String column)
      {
        return findColumn(tableOrAlias, column) != null;
      }

    /**
     * Chooses which name part serves as the key variant, comparing partName without regard to
     * case; any other part name falls back to the table name. Example: "schemaname" gives
     * getSchema(), while "Owner" gives getTable().
     */
    protected String getNameByPart(ColumnDescriptor column, String partName)
      {
        return StringUtil.equalsIgnoreCase("CatalogName", partName) ? column.getCatalog()
                        : StringUtil.equalsIgnoreCase("SchemaName", partName) ? column.getSchema()
                          : StringUtil.equalsIgnoreCase("TableName", partName) ? column.getTable()
                            : StringUtil.equalsIgnoreCase("ColumnName", partName) ? column.getColumnName() : column
                                .getTable();
      }

    /**
     * Returns null both for no match (-1) and when get throws CodedException2, so a caller cannot
     * tell the two apart.
     */
    public ColumnDescriptor findColumn(String tableOrAlias, String columnOrDesc)
      {
        int columnPos = indexOfColumn(tableOrAlias, columnOrDesc);
        try
          {
            return columnPos > -1 ? (ColumnDescriptor)get(columnPos) : null;
          }
        catch (CodedException2 error)
          {
            return null;
          }
      }

    /**
     * Calls indexOfColumn(null, catalog, name), which becomes indexOfMatch(null, null, catalog,
     * name). With schema and table both null, every column passes the table test. catalog is then
     * compared with column names, or, when name is non-empty and differs from catalog ignoring
     * case, name is compared with display names instead. Example: indexOfColumn("ID", "Key")
     * returns the first column whose display name is "key" in any case.
     */
    public int indexOfColumn(String catalog, String name)
      {
        return indexOfColumn(null, catalog, name);
      }

    /**
     * schema is passed as null, so a non-empty catalog is matched against each column's owner
     * name, and an empty one lets every column pass the table test.
     */
    public int indexOfColumn(String catalog, String column, String description)
      {
        return indexOfMatch(null,catalog, column,description);
      }

    /**
     * If a table or alias is given and differs from schema, it is matched against each column's
     * owner name; otherwise schema, when not null, must equal the table. A non-empty desc that
     * differs from column is matched against the column's label instead of its name. All comparisons
     * ignore case. The first match wins; -1 when none matches or any exception is raised.
     */
    public int indexOfMatch(String schema,String catalog, String column, String desc)
      {
        try
          {
          String tableOrAlias = catalog;
            // When tableOrAlias equals schema ignoring case, the owner test is skipped and the
            // schema-versus-table test below applies instead.
            boolean tableNameFlag =
                StringUtil.isEmpty(tableOrAlias) ? false : !tableOrAlias.equalsIgnoreCase(schema);
            boolean useRemarks =
                StringUtil.isEmpty(desc) ? false : !desc.equalsIgnoreCase(column);
            int columnCount = size();
            // Example: schema null, catalog "t", column "id", desc "" gives the first column whose
            // owner name is "T" and whose name is "ID", both in any case.
            for (int scan = 0; scan < columnCount; ++scan)
              {
                ColumnDescriptor col = (ColumnDescriptor)get(scan);
                boolean tableMatch = false;
                if (tableNameFlag)
                  tableMatch = tableOrAlias.equalsIgnoreCase(col.getOwnerName());
                else if (schema == null || schema.equalsIgnoreCase(col.getTable()))
                  tableMatch = true;
                if (tableMatch)
                  {
                    if (useRemarks)
                      {
                        if (desc.equalsIgnoreCase(col.getDisplayName()))
                          return scan;
                      }
                    else
                      {
                        if (column != null && column.equalsIgnoreCase(col.getColumnName()))
                          return scan;
                      }
                  }
              }
          }
        catch (Exception error)
          {
          }
        return -1;
      }

    // The rows as a typed array, under the name most callers use.
    @Override
    public ColumnDescriptor[] toArray() {
        return buildIndex();
    }

    /**
     * Copies the current rows into a new array sized to rows.size(); changing that array leaves
     * the list alone, though the descriptors themselves are shared.
     */
    public ColumnDescriptor[] buildIndex()
      {
        return rows.toArray(new ColumnDescriptor[rows.size()]);
      }

    /**
     * Builds a new list and leaves this one unchanged. It drops hidden columns unless
     * includeHidden is set, and drops pseudo-columns that pcf rejects. A column that is neither
     * hidden nor a pseudo-column is always kept, and the original order is preserved.
     */
    public ColumnList filterColumns(String catalog, boolean includeHidden, PseudoColumnFilter pcf)
      throws Exception
      {
        ColumnList list = new ColumnList();
        int count = rows.size();
        for (int index = 0; index < count; ++index)
          {
            ColumnDescriptor col = (ColumnDescriptor)rows.get(index);
            boolean remove = false;
            if (!includeHidden && col.isHidden())
              remove = true;
            else if (StringUtil.toBooleanOrDefault(col.getExtra("IsPseudoColumn"), false))
              {
                String tableName = col.getTable();
                // A pseudo-column without a table is checked under the catalog argument instead.
                if (tableName == null)
                  tableName = catalog;
                remove = !pcf.matches(tableName, col.getColumnName());
              }
            if (!remove)
              list.add(col);
          }
        return list;
      }

    @Override
    public String getExtraInfo(int pos, String name)
      throws CodedException2
      {
        return ((ColumnDescriptor)get(pos)).getExtra(name);
      }

    /**
     * Finds the column by key (its name) and reads the named extra from it.
     */
    @Override
    public String getNamedExtraInfo(String desc, String name)
      throws CodedException2
      {
        return ((ColumnDescriptor)getByKey(desc)).getExtra(name);
      }

    /**
     * Orders by catalog, then schema, then table, then column name, each compared with
     * compareKeys. A null descriptor sorts before any non-null one, and two nulls are equal.
     * Example: columns that differ only in table name are ordered by compareKeys on those two
     * table names.
     */
    public int compareColumns(ColumnDescriptor col1, ColumnDescriptor col2)
      {
        if (col1 != null)
          {
            if (col2 != null)
              {
                int relation = compareKeys(col1.getCatalog(), col2.getCatalog());
                if (relation != 0)
                  return relation;
                relation = compareKeys(col1.getSchema(), col2.getSchema());
                if (relation != 0)
                  return relation;
                relation = compareKeys(col1.getTable(), col2.getTable());
                if (relation != 0)
                  return relation;
                return compareKeys(col1.getColumnName(), col2.getColumnName());
              }
            return 1;
          }
        if (col2 != null)
          return -1;
        return 0;
      }

    /**
     * The key each element is stored under, returned through getKey below, so keyed lookups and
     * key errors are by column name.
     */
    protected String getColumnKey(ColumnDescriptor column)
      {
        return column.getColumnName();
      }

    @Override
    protected void throwIndexOutOfRange(int requested)
      throws CodedException2
      {
        // Position 0 is valid here because size() > 0, so getTableName(0) can name the table in
        // the message.
        if (size() > 0)
          throw ErrorBuilder.create(ErrorCategory.CORE,
                                    "Invalid column index [{0}] for table '{1}'.",
                                    requested,
                                    getTableName(0));
        throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid column index [{0}]", requested);
      }

    @Override
    protected void throwKeyNotFound(String key)
      throws CodedException2
      {
        if (size() > 0)
          throw ErrorBuilder.create(ErrorCategory.CORE,
                                    "Invalid column name '{0}' for table '{1}'.",
                                    key,
                                    getTableName(0));
        throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid column name '{0}'.", key);
      }

    /**
     * Restriction 1001 keeps only columns that are not hidden, and 1002 only those that are not
     * pseudo-columns. For 1002, a failure reading the extra counts as no match. Any other code is
     * decided by the base class.
     */
    protected boolean matchesCondition(ColumnDescriptor item, int restriction, String type, String info)
      {
        if (restriction == 1001)
          return !item.isHidden();
        else if (restriction == 1002)
          {
            try
              {
                return !StringUtil.toBooleanOrDefault(item.getExtra("IsPseudoColumn"), false);
              }
            catch (Exception error)
              {
                return false;
              }
          }
        return super.matchesCondition(item, restriction, type, info);
      }

    /**
     * Returns a new array of copies in the same order, each normalized with the given data
     * format (see ColumnDescriptor.normalize); null input gives null.
     */
    public static ColumnDescriptor[] shiftColumns(ColumnDescriptor[] cols, int newOrdinal)
      {
        if (cols == null)
          return null;
        ColumnDescriptor[] list = new ColumnDescriptor[cols.length];
        for (int index = 0; index < cols.length; ++index)
          {
            ColumnDescriptor temp = cols[index];
            // ResultColumnInfo elements keep their subtype by using its own copyNormalized; all
            // others go through ColumnDescriptor.normalize.
            if (temp instanceof ResultColumnInfo)
              list[index] = ResultColumnInfo.copyNormalized((ResultColumnInfo)temp,
                                                          newOrdinal);
            else
              list[index] = ColumnDescriptor.normalize(temp, newOrdinal);
          }
        return list;
      }

    /**
     * Hook from the base class: the cast picks the typed overload above, so an element that is not
     * a ColumnDescriptor raises ClassCastException.
     */
    @Override
    protected boolean matchesCondition(Object item, int restriction, String type, String info)
      {
        return matchesCondition((ColumnDescriptor)item, restriction, type, info);
      }

    @Override
    protected String getKeyVariant(Object column, String partName)
      {
        return getNameByPart((ColumnDescriptor)column, partName);
      }

    @Override
    protected String getKey(Object column)
      {
        return getColumnKey((ColumnDescriptor)column);
      }

    /**
     * Casts both elements and applies compareColumns' order of catalog, schema, table and name.
     */
    @Override
    public int compare(Object col1, Object col2)
      {
        return compareColumns((ColumnDescriptor)col1, (ColumnDescriptor)col2);
      }

    // Other names the callers use for the list operations.

    public void addColumn(ColumnDescriptor column) { add(column); }

    public void removeColumn(ColumnDescriptor column) { remove(column); }

    public void setColumn(int position, ColumnDescriptor column) { set(position, column); }

    public int count() { return size(); }

    public int columnCount() { return size(); }

    /**
     * hasColumnKey, containsColumn and columnExists give the same answer: whether indexOfKey finds
     * the name.
     */
    public boolean hasColumnKey(String name) { return indexOfKey(name) >= 0; }

    public boolean containsColumn(String name) { return indexOfKey(name) >= 0; }

    public boolean columnExists(String name) { return indexOfKey(name) >= 0; }

    public int getCount() { return size(); }

    public ColumnDescriptor getItem(int position) throws CodedException2 { return getColumn(position); }

    public ColumnDescriptor[] getColumns() { return toArray(); }

    public ColumnDescriptor[] toColumnArray() { return toArray(); }

    /**
     * Searches rows for this descriptor object itself rather than by name.
     */
    public int indexOf(ColumnDescriptor column) { return rows.indexOf(column); }

    /**
     * Same lookup as indexOfColumn(String, String), including its routing of arguments into
     * indexOfMatch.
     */
    public int indexOf(String tableOrAlias, String column) { return indexOfColumn(tableOrAlias, column); }

    // The column's own members, by position or key.

    public int getSqlType(int position) throws CodedException2 { return getColumn(position).getDataType(); }

    public int getOrdinal(int position) throws CodedException2 { return getColumn(position).getOrdinal(); }

    public String getName(int position) throws CodedException2 { return getColumnName(position); }

    /** The name the column is shown under (its alias). */
    public String getNamespace(int position) throws CodedException2 { return getColumn(position).getDisplayName(); }

    public boolean isPrimaryKey(int position) throws CodedException2 { return getColumn(position).isPrimaryKey(); }

    /**
     * Same answer as isPrimaryKey.
     */
    public boolean isKey(int position) throws CodedException2 { return isPrimaryKey(position); }

    public boolean isOwnedByDb(int position) throws CodedException2 { return getColumn(position).isOwnedByDb(); }

    /** A computed column: the database generates its value. */
    public boolean isComputed(int position) throws CodedException2 { return getColumn(position).isDbGenerated(); }

    public boolean isVisible(int position) throws CodedException2 { return getColumn(position).isVisible(); }

    public boolean isReadOnly(String name) throws CodedException2 { return getColumn(name).isReadOnly(); }

    public String getColumnProperty(String name, String key) throws CodedException2 { return getColumn(name).getProperty(key); }
  }
