/*
 * Runs a SELECT built from its own arguments as a table-valued source. prepare reads the argument
 * list and builds the SQL text. The list holds a select count, that many column expressions, a
 * value count, that many values, then a trailing clause. executeQuery evaluates the arguments,
 * puts the values into the parsed statement's root, normalizes the statement and prepares it on a
 * separate executor. buildColumns runs the query once to read the column layout and buildResult
 * runs it again for the rows, so prepare must be called first.
 */
package SelveVik;

public class CrossApplyFunction extends BaseCursor {
  public static String TABLE_VALUE_TYPE = "CA_TABLEVALUE";
  public static String CROSS_APPLY_ERROR = "Cross apply function error";

  private String sql;
  private ProviderConnection executor;
  private SqlParameterList context;
  private int columnCount;
  private int selectCount;
  private ConnectionContext session;
  private QueryExecutionContext binder;

  public CrossApplyFunction(String alias, SqlExpression object, QueryExecutionContext binder) throws Exception {
    super(alias, object);
    session = binder.getSettings();
    this.binder = binder;
    // Statements run on a separate executor built from the session settings rather than on the
    // caller's connection.
    executor = new TopLevelExecutor(session, new TableFunctionPlanner(session, new NullMetadataConnection()));
  }

  private TreeNode2 getArg(int index) throws Exception {
    if(size() <= index) {
      throw new Exception(CROSS_APPLY_ERROR);
    }
    SqlExpression column = (SqlExpression)get(index);
    // Only arguments whose isAggregate() is true are accepted. Any other argument, or an index
    // past the end of the list, raises CROSS_APPLY_ERROR.
    if(column.isAggregate()) {
      return (TreeNode2) column;
    } else {
      throw new Exception(CROSS_APPLY_ERROR);
    }
  }

  private StatementHandle executeQuery() throws Exception {
    ElementList2 vector = evaluateArguments(null);

    TreeNode2[] values = new TreeNode2[columnCount];

    for (int i = 0; i<columnCount; i++) {
      // The values start after the select count, its expressions and the value count, which is why
      // the offset is selectCount+2.
      values[i] = vector.elementAt(i+selectCount+2);
    }

    SqlStatement statement = SqlStatement.parse(sql);

    if(values != null) {
      CloneableList<AbstractNode> list = statement.getTree().getRoot().getValue().getSecondary();

      // The parsed root's secondary list is replaced by one typed literal per value, in argument
      // order.
      list.clear();

      for(int i = 0; i<values.length; i++) {
        TreeNode2 value = values[i];
        Object data = value.getData();

        list.add(new NamedValueRef(new TypedValue(value.getDeclaredType(), data, null)));
      }
    }

    NormalizeOptions options = NormalizeOptions.create(NormalizeOptions.DEFAULT);

    SqlStatement.normalize(statement, session, options);

    return executor.prepareStatement(new NamedHandle(statement,1));
  }

  @Override
  protected void prepare(QueryExecutionContext binder) throws Exception {
    context = binder.getCatalog();
    int offset = 0;

    // Example: with a select count of 2, the value count is read at index 3. If that count is 1,
    // the value sits at index 4 and the trailing clause is read at index 5.
    selectCount = ((Integer)getArg(offset).getData()).intValue();
    offset += selectCount+1;
    columnCount = ((Integer)getArg(offset).getData()).intValue();
    offset += columnCount+1;

    String from = (String)getArg(offset).getData();

    StringBuilder sqlBuilder = new StringBuilder("SELECT ");

    for (int i = 0; i<selectCount;i++) {
      if(i > 0) {
        sqlBuilder.append(",");
      }
      sqlBuilder.append((String)getArg(i+1).getData());
    }
    // The trailing clause is appended directly after the placeholder table name, with no
    // separator.
    sqlBuilder.append(" FROM ").append("#dummy");
    sqlBuilder.append(from);

    sql = sqlBuilder.toString();
  }


  @Override
  protected ResultColumnInfo[] buildColumns() throws Exception {
    StatementHandle statemet = executeQuery();

    String schema = statemet.getStatistics().getStatement().getTree().getRoot().getName();
    ResultRowCursor set = executor.fetchRows(statemet, context, 2);
    if(set == null) {
      return new ResultColumnInfo[0];
    }

    try {
      ColumnDescriptor[] columns = set.getColumns();
      if(columns == null) {
        return new ResultColumnInfo[0];
      }

      ResultColumnInfo[] result = new ResultColumnInfo[columns.length];
      for(int i = 0; i<columns.length; i++) {
        ColumnDescriptor column = columns[i];
        result[i] = ResultColumnInfo.fromBase(i, schema, schema, column.getName(), column.getLabel(), column);
      }

      return result;
    } finally {
      set.close();
    }
  }

  @Override
  protected ResultRowCursor buildResult(ElementList headerField) throws Exception {
    StatementHandle statemet = executeQuery();

    return executor.fetchRows(statemet, context, 0);
  }

  @Override
  protected TreeNode2 fetchRow(ResultRowCursor resultSet, int column) throws Exception {
    int dataType = resultSet.getColumns()[column].getDataType();
    Object data = resultSet.getValueAt(column, dataType);

    return new NullableIntValue(data, dataType, binder.isClosed());
  }
}
