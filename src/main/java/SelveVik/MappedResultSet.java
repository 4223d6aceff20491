/*
 * Maps the select entries of a ResultNode onto the columns of a forward-only row cursor held by
 * the superclass as delegate. After the optional setters, initialize must be called once: it
 * supplies a default row accessor and column mapper, builds one ColumnDescriptor per entry
 * (buildFields) and then matches each entry to a cursor column (buildColumnIndex). Reads through
 * getObjectOf use that index: entries with an expression resolver return the raw cursor value or a
 * converted one, and the others are read from the cursor by type. Every move first closes the row
 * accessor, and a successful move updates the row counter.
 */
package SelveVik;

import java.util.HashMap;

public class MappedResultSet extends ForwardOnlyRowSource
implements RowPositionSource {

  private final ResultNode source;
  private TableSource defaultTable;
  private CloneableList<NamedTypeBase> selectEntries;
  private ExpressionConverter columnMapper;
  private CriteriaResolver fieldFactory;
  /**
   * Cursor column index per select entry, or -1 when no cursor column matched the entry.
   */
  protected int[] columnIndexes;
  /**
   * Resolver per select entry; null for plain columns, which are read through fetchValue.
   */
  protected ExpressionResolver[] columnInfos;
  protected SqlContext rowAccessor;
  private boolean useLabel;
  private int currentRow;

  public MappedResultSet(DatabaseMetaDataImpl connection, ResultNode source,
      ResultRowCursor delegate) {

    super(connection, delegate);

    // With a null source, defaultTable and selectEntries stay null, so initialize builds zero
    // columns and zero indexes.
    this.source = source;
    if ( this.source != null) {
      defaultTable = this.source.getRoot();
      selectEntries = this.source.createEntries();
    }
    useLabel = false;
    currentRow = -1;
  }

  public void setColumnMapper(ExpressionConverter mapper) {
    columnMapper = mapper;
  }

  public void setFieldFactory(CriteriaResolver resolver) {
    fieldFactory = resolver;
  }

  public void setRowAccessor(SqlContext accessor) {
    rowAccessor = accessor;
  }

  public void setUseLabel(boolean useLabel) {
    this.useLabel = useLabel;
  }

  /**
   * Order matters: the accessor must exist before buildFields, because function compiling and
   * createFieldFromColumn use it, and buildColumnIndex reads the columnInfos that buildFields
   * fills. Defaults are made only for null fields, so setters must run before this. fieldFactory
   * gets no default and must be set before any entry reaches createFieldInfo.
   */
  public void initialize()
     throws Exception {

    if ( rowAccessor == null) {
      rowAccessor = new SqlContext(properties, source,
          delegate.getColumns());
    }
    // Lets the accessor ask this result set for the current row number.
    rowAccessor.setRowPositionSource(this);

    if ( columnMapper == null) {
      columnMapper = new ExpressionConverter();
    }

    buildFields(selectEntries);
    buildColumnIndex();
  }

  @Override
  public int getRowNumber() {
    // Returns the row counter; it starts at -1 and is moved by moveToPrevious, isAfterLast
    // and moveToPosition.
    return currentRow;
  }

  @Override
  public boolean moveToPrevious() throws Exception {

    if ( closed) {
      return false;
    }

    try {
      // The accessor is closed before the cursor moves, even when the move then fails, so it does
      // not hold state from the previous row.
      rowAccessor.close();

      if ( !delegate.moveToPrevious()) {
        return false;
      }

    } catch (Exception e) {
      throw ErrorBuilder.wrap((Throwable) e);
    }
    // The counter goes down on every successful moveToPrevious, so after two rows it reads -3.
    currentRow--;
    return true;
  }

  @Override
  public boolean isAfterLast() throws Exception {

    if ( closed) {
      return false;
    }

    try {
      rowAccessor.close();

      if ( !delegate.isAfterLast()) {
        return false;
      }

    } catch (Exception e) {
      throw ErrorBuilder.wrap((Throwable) e);
    }
    // The counter goes up only when the delegate reports true.
    currentRow++;
    return true;
  }

  @Override
  public boolean moveToPosition(int row) throws Exception
  {

    if ( closed) {
      return false;
    }

    try {
      rowAccessor.close();

      if ( !delegate.moveToPosition(row)) {
        return false;
      }

    } catch (Exception e) {
      throw ErrorBuilder.wrap((Throwable) e);
    }
    // A hit on moveToPosition sets the counter to the row that was asked about.
    currentRow = row;

    return true;
  }

  @Override
  public void close() throws Exception {

    // The closed flag makes a second close a no-op; fields are cleared before super.close.
    if ( !closed) {
      defaultTable = null;
      selectEntries = null;
      columns = null;
      converters = null;
      columnIndexes = null;
      rowAccessor.close();
      rowAccessor = null;
      currentRow = -1;
      super.close();
    }
  }

  @Override
  public Object getObject(int columnIndex)
      throws Exception {

    // Passes -99 for the column's own type and -1 for scale; for resolver entries this gives the
    // raw cursor value with no conversion.
    return getObjectOf(columnIndex, -99, -1);
  }

  @Override
  public Object getValueAt(int column, int targetType)
      throws Exception {

    return getObjectOf(column, targetType, -1);
  }

  /**
   * Hook for subclasses: returning true gives every resolver entry index -1, so getObjectOf
   * returns null for it.
   */
  protected boolean shouldSkipUnmapped() {
    return false;
  }

  /**
   * Hook for subclasses; this version ignores the resolver and describes the entry from field
   * metadata.
   */
  protected ColumnDescriptor createField(int index,
      String tableName, NamedTypeBase column,
      ExpressionResolver ei) throws Exception {

    return createFieldInfo(index, tableName, column);
  }

  // A target type of -99 means the column's own data type
  protected Object getObjectOf(int column, int targetType, int scale)
      throws Exception {

    if ( delegate== null) {
      return null;
    }

    // The column number indexes the select entries, not the cursor; an unmatched entry (-1) yields
    // null.
    int index = columnIndexes[column];
    Object result = null;

    if ( index > -1) {
      ExpressionResolver ei = columnInfos[column];

      // Resolver entries are read raw and then converted by the accessor's converter; the others
      // go to fetchValue, which lets the cursor convert.
      if ( ei != null) {
        int columnType = columns[column].getDataType();
        Object value = delegate.getObject(index);

        if ( targetType == -99) {
          return value;
        }
        return convertValue(targetType, scale, value, ei, columnType);
      }
      result = fetchValue(column, targetType, index);
    }
    return result;
  }

  /**
   * With -99, the descriptor's data type is asked for, or the plain object when no descriptor was
   * built; any cursor error is wrapped.
   */
  protected Object fetchValue(int column, int targetType, int index)
    throws CodedException2
  {
    try {
      Object result;
      if ( targetType == -99) {
        ColumnDescriptor field = columns[column];
        if ( field != null) {
          result = delegate.getValueAt(index, field.getDataType());
        } else {
          result = delegate.getObject(index);
        }

      } else {
        result = delegate.getValueAt(index, targetType);
      }
      return result;

    } catch (Exception e) {
      throw ErrorBuilder.wrap((Throwable) e);
    }
  }

  /**
   * A failed conversion has three outcomes: for an allowed target type it is logged through the
   * factory, if any, and null is returned; with hideCustomerData set, a new error names the column
   * and both type names; otherwise the original exception is rethrown.
   */
  protected Object convertValue(int targetType, int scale,
      Object value, ExpressionResolver ei, int sourceType)
      throws Exception {

    try {
      return rowAccessor.getConverter().convert(value, targetType, scale);

    } catch (Exception e) {
      if ( isAllowedType(targetType)) {
        if ( factory != null) {
          factory.logThrowable(0, Messages.SQL_RESSET, e);
        }
        return null;

      } else if ( hideCustomerData) {
        // The column is named by the select entry whose resolver failed.
        int at = java.util.Arrays.asList(columnInfos).indexOf(ei);
        // indexOf matches the first equal resolver; when none matches, the name stays null.
        String name = (at >= 0 && selectEntries != null && at < selectEntries.size()) ? selectEntries.get(at).getNamespace() : null;
        String fromType = SchemaTypeUtils.typeName(sourceType);
        String toType = SchemaTypeUtils.typeName(targetType);
        String msg = "Error obtaining value for column '"
            + name + "'. Failed to convert " +
            " to datatype: '"+ toType + "'. The " +
            "original datatype of the column is: '" +
            fromType + "'.";

        throw ErrorBuilder.create(ErrorCategory.CORE, msg);
      }
      throw e;
    }
  }

  /**
   * Type, size, precision and scale come from resolving the expression through the row accessor;
   * name and label are both the entry's namespace, and catalog and schema are empty.
   */
  protected ColumnDescriptor createFieldFromColumn(int index,
      NamedTypeBase column, ExpressionResolver ei)
      throws Exception {

    Location loc = ei.resolve(rowAccessor);
    return new ResultColumnInfo(index, "", "", null, null,
       column.getNamespace(), column.getNamespace(),
       ErrorCodeMapper.toVendor(loc.dataType), 0, loc.columnSize,
       loc.precision, loc.scale, false, false, false, true,
       true, false, false, null, null, null);
  }

  private ColumnDescriptor createFieldInfo(int index, String tableName,
      NamedTypeBase column)
      throws Exception {

    // Resolved first with no table, then against the default table. If both fail, field stays
    // null, and the name fallback below is skipped.
    ColumnDescriptor field = fieldFactory.resolveCriteria(null, column);
    if ( field == null) {
      field = fieldFactory.resolveCriteria(defaultTable, column);
    }

    // NamedColumn entries use their local name as the column name, others their namespace; the
    // label is always the namespace.
    String columnName =  (column instanceof NamedColumn)
        ? column.getLocalName() : column.getNamespace();
    String label =  column.getNamespace();

    // The field's own names are used only when both entry names are missing.
    if ( columnName == null && label == null && field != null) {
      columnName = field.getColumnName();
      label = field.getLabel();
    }

    if ( field != null) {
      // A read-only source forces readOnly true and both writable flags false, whatever the field
      // says.
      boolean readonly = source.isReadOnly();

      if ( readonly) {
        return new ResultColumnInfo(index, field.getCatalog(), field.getSchema(),
            field.getTable(), tableName, columnName, label, field.getDataType(),
            field.getSize(), field.getColumnSize(), field.getPrecision(),
            field.getScale(), field.isAutoIncrement(), field.isCaseSensitive(), field.isCurrency(), true,
            field.isSearchable(), false, false, field.getRemarks(), field.getDefaultValue(),
            NameValueUtil.toPairs((StringLookup) field));
      }

      return new ResultColumnInfo(index, field.getCatalog(), field.getSchema(),
          field.getTable(), tableName, columnName, label, field.getDataType(),
          field.getSize(), field.getColumnSize(), field.getPrecision(),
          field.getScale(), field.isAutoIncrement(), field.isCaseSensitive(), field.isCurrency(),
          field.isReadOnly(), field.isSearchable(), field.isWritable(),
          field.isDefinitelyWritable(), field.getRemarks(), field.getDefaultValue(),
          NameValueUtil.toPairs((StringLookup) field));
    }
    return null;
  }

  /**
   * Builds one ColumnDescriptor per entry. Function and expression entries get a resolver in
   * columnInfos; any entry still without a field falls back to createFieldInfo.
   */
  private void buildFields(CloneableList<NamedTypeBase> entries) throws Exception {

    int i = 0;
    int num = entries == null ? 0 : entries.size();
    columns = new ColumnDescriptor[num];
    columnInfos = new ExpressionResolver[num];

    while ( i < num) {
      NamedTypeBase column = entries.get(i);
      TableSource sourceExpr = column.getSourceNode();
      // The alias of the entry's own source node, or null when it has none.
      String tableName = sourceExpr == null ? null: sourceExpr.getAlias();
      ColumnDescriptor field = null;

      if ( column instanceof FunctionCallExpr) {
        ExpressionResolver ei = columnMapper.apply(column);
        Routine func = null;

        if ( ei instanceof FunctionExpression) {
          func = ((FunctionExpression)ei).compile(rowAccessor);
        }
        // A server-side function gets no resolver here and is described through
        // createFieldInfo instead.
        if ( (func == null) || (!func.isServerSide())) {
          field = createField(i, tableName, column, ei);
          columnInfos[i] = ei;
        }

      } else if ( column instanceof ExpressionWrapper) {
        columnInfos[i] = columnMapper.apply(column);
        if ( columnInfos[i] != null) {
          field = createFieldFromColumn(i, column, columnInfos[i]);
        }
      } else if ( column instanceof EqualityCondition) {
        // Equality conditions get a descriptor built from default location values, named after the
        // entry, and no resolver.
        Location loc = Location.DEFAULT;
        field = new ResultColumnInfo(i, "", "", null, null,
            column.getNamespace(), column.getNamespace(),
            ErrorCodeMapper.toVendor(loc.dataType), 0, loc.columnSize,
            loc.precision, loc.scale, false, false, false, true, true,
            false, false, null, null, null);
      }

      // Also reached when an expression's mapper returns null or a server-side function was
      // skipped above.
      if ( field == null) {
        field = createFieldInfo(i, tableName, column);
      }

      columns[i]= field;
      i++;
    }
  }

  /**
   * First builds a lower-case name-to-index map of the cursor's columns, then looks up each select
   * entry in it. When the source is read-only or hidden, keys carry the table alias: a cursor
   * column labelled "Price" from alias "T" is stored as "t.price", and a NamedColumn "price" whose
   * source alias is "T" finds index 0 when it is the first cursor column. With no cursor or no
   * cursor columns the map stays null and every index is -1.
   */
  private void buildColumnIndex() throws Exception {

    boolean escapeColumns = source != null &&
        (source.isReadOnly() || source.isHidden());
    HashMap<String, Integer> specialInfo = null;

    if ( delegate != null) {
      try {
        ColumnDescriptor[] cursorFields = delegate.getColumns();

        if ((cursorFields != null) && (cursorFields.length > 0)) {
          specialInfo = new HashMap<String, Integer>();

          int i = 0;
          for (ColumnDescriptor field : cursorFields) {
            // The label is preferred over the column name; both are lower-cased so lookups ignore
            // case.
            String name = (field.getLabel() != null)
                ? field.getLabel().toLowerCase()
                : field.getColumnName().toLowerCase();

            if (escapeColumns) {
              String tableName = field.getTableAlias();
              if ( StringUtil.isEmpty(tableName)) {
                TableSource sourceNode = defaultTable;
                tableName = (sourceNode != null) ? sourceNode.getAlias() : null;
              }
              String alias = StringUtil.isEmpty(tableName) ? name : tableName.toLowerCase() + "." + name;
              // For duplicate names, the first cursor column keeps the key.
              if (!specialInfo.containsKey(alias)) {
                specialInfo.put(alias, i);
              }
            }
            else if (!specialInfo.containsKey(name)) {
              specialInfo.put(name, i);
            }
            i++;
          }
        }
      }
      catch (Exception e) {
        throw ErrorBuilder.wrap((Throwable) e);
      }
    }

    Integer columnIndex;
    TableSource localDefault = defaultTable;
    int numEntries = (selectEntries == null) ? 0 : selectEntries.size();
    columnIndexes = new int[numEntries];

    for (int i = 0; i < numEntries; i++) {
      NamedTypeBase column = selectEntries.get(i);

      // columnInfos was filled by buildFields, which must run first.
      if ( (columnInfos[i] != null) &&
          shouldSkipUnmapped()) {
        columnIndexes[i] = -1;
        continue;
      }
      columnIndex = null;

      if (specialInfo != null) {
        String colName;

        if (column instanceof NamedColumn) {
          // useLabel picks the namespace over the local name as the lookup name.
          colName = useLabel ? column.getNamespace() : column.getLocalName();

          if (escapeColumns) {
            TableSource n = column.getSourceNode();
            if ( n == null) {
              n = localDefault;
            }
            String tableName = (n == null) ? null : n.getAlias();
            if (!StringUtil.isEmpty(tableName)) {
              colName = tableName.toLowerCase() + "." + colName;
            }
          }
          if ( colName != null) {
            columnIndex = specialInfo.get(colName.toLowerCase());
          }
        }
        else if (column instanceof FunctionCallExpr) {
          colName = column.getNamespace();

          // Function entries are prefixed with the default table's alias, not with their own
          // source node's.
          if ( escapeColumns && (localDefault != null)) {
            String tableName = localDefault.getAlias();

            if ( !StringUtil.isEmpty(tableName)) {
              colName = tableName.toLowerCase() + "." + colName;
            }
          }
          columnIndex = specialInfo.get( colName.toLowerCase());
        }
        else {
          TableSource n = column.getSourceNode();

          if ( n == null) {
            n = localDefault;
          }
          colName = column.getNamespace();

          if ( colName == null) {
            // Without a namespace, the label of the field resolved against the entry's table (or
            // the default table) is used.
            colName = fieldFactory.resolveCriteria(n, column).getLabel();
          }

          if ( escapeColumns) {
            // n can still be null here when the entry has no source node and there is no default
            // table; then no alias is added.
            String tableName = (n == null) ? null : n.getAlias();

            if ( !StringUtil.isEmpty(tableName)) {
              colName = tableName.toLowerCase() + "." + colName;
            }
          }
          columnIndex = specialInfo.get( colName.toLowerCase());
        }
      }
      // -1 marks an entry with no matching cursor column.
      columnIndexes[i] = (columnIndex != null) ? columnIndex : -1;
    }
  }
}
