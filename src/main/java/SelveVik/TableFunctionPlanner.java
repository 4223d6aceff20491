/*
 * Wraps a delegate store so that SELECT queries whose FROM clause holds table-valued functions are
 * rewritten first. The rewritten query runs on the delegate, and its rows are wrapped in a
 * ValueIterator. For each original select-list column, the iterator takes the value from a
 * delegate column, from a function's output, or from the column itself as a constant.
 * getParameterSet follows the same path to report column metadata. Any other statement goes
 * straight to the delegate.
 */
package SelveVik;

import java.util.ArrayList;

public class TableFunctionPlanner
    extends DelegatingStore {

  private ConnectionView connection;

  /**
   * Recognises only these three names, compared ignoring case.
   */
  public static boolean isTableFunction(String funcName) {
    return StringUtil.equalsIgnoreCase(funcName, "XMLTABLE") ||
           StringUtil.equalsIgnoreCase(funcName, "JSONTABLE") ||
           StringUtil.equalsIgnoreCase(funcName, "CSVTABLE");
  }

  public TableFunctionPlanner(ConnectionView connection,
                                  ProviderConnection task) {
    super(connection, new ExecModel(connection, task));
    this.connection = connection;
  }

  @Override
  public ColumnAndParameterSet getParameterSet(StatementHandle session)
      throws Exception {
    SqlStatement query = session.getStatistics().getSource();
    if (hasTableFunction(query)) {
      // A one-element array, so that rewriteTableFunction can return a count alongside the
      // rewritten handle. The count becomes the starting marker for the function providers.
      int[] markerCount = new int[1];
      NamedHandle newTable =
          TableFunctionArguments.rewriteTableFunction(session.getStatistics(), markerCount);
      ColumnMapping[] columnMappings = buildColumnMappings(query, newTable);
      ColumnAndParameterSet metaData =
          super.getParameterSet(prepareStatement(newTable));
      // Builds a cursor over the rewritten query's columns so that the wrapper can report the
      // combined column list.
      ResultRowCursor input =
          new ResultSetBuilder((DatabaseMetaDataImpl)connection, null).fetchRows(metaData.getColumns(), null).getResultSet();
      Channel[] functions = buildTableFunctions(query, markerCount[0], input);
      ColumnValueSource[] functionValues = buildColumnExpressions(columnMappings, functions, input);
      ValueIterator wrapper =
          new ValueIterator(input, (DatabaseMetaDataImpl)connection, functionValues, functions);
      return new ColumnAndParameterSet(NameValueUtil.toAttributes(wrapper.getColumns()), null);
    } else {
      return super.getParameterSet(session);
    }
  }

  @Override
  public ResultRowCursor fetchRows(StatementHandle session, SqlParameterList options, int fetchSize)
      throws Exception {
    SqlStatement query = session.getStatistics().getSource();
    if (hasTableFunction(query)) {
      int[] markerCount = new int[1];
      NamedHandle newQuery =
          TableFunctionArguments.rewriteTableFunction(session.getStatistics(), markerCount);
      ColumnMapping[] columnMappings = buildColumnMappings(query, newQuery);
      // The session's source is replaced with the rewritten statement before delegating, so the
      // delegate runs the rewritten query. The original `query` stays in hand for building the
      // function providers.
      session.getStatistics().setSource(newQuery.getSource());
      ResultRowCursor input = super.fetchRows(session, options, fetchSize);
      try {
        Channel[] functions = buildTableFunctions(query, markerCount[0], input);
        ColumnValueSource[] appliances = buildColumnExpressions(columnMappings, functions, input);
        return new ValueIterator(input, (DatabaseMetaDataImpl) connection, appliances, functions);
      } catch (Exception e) {
        try {
          if (input != null) {
            input.close();
          }
        } catch (Exception ignore) {
        }
        throw e;
      }
    }
    return super.fetchRows(session, options, fetchSize);
  }

  /**
   * Maps each original select column in order. A plain column owned by a table function maps to
   * that function with index -1. Otherwise it maps to the first rewritten column whose namespace
   * matches, ignoring case. If neither applies, it becomes a constant. For example, [a from
   * JSONTABLE, b] against rewritten [b] maps a to the function and b to index 0.
   */
  private ColumnMapping[] buildColumnMappings(SqlStatement query, NamedHandle newTable) {
    ColumnScope scopeOwner =
        query.getSelect().getFrom().getFirstFunction();
    CloneableList origCols = query.getSelect().getSelectList();
    CloneableList newColumns = newTable.getSource().getSelect().getSelectList();
    ColumnMapping[] columnMappings = new ColumnMapping[origCols.size()];
    for (int i = 0; i < origCols.size(); i++) {
      NamedTypeBase col = (NamedTypeBase) origCols.get(i);
      ColumnScope func;
      if ((col instanceof NamedColumn) &&
          (func = getFunctionFor(col, scopeOwner)) != null) {
        columnMappings[i] = new ColumnMapping(col, -1, func);
      } else {
        for (int n = 0; n < newColumns.size(); n++) {
          NamedTypeBase newCol = (NamedTypeBase) newColumns.get(n);
          if (StringUtil.equalsIgnoreCase(col.getNamespace(), newCol.getNamespace())) {
            columnMappings[i] = new ColumnMapping(col, n, null);
            break;
          }
        }
        if (columnMappings[i] == null) {
          columnMappings[i] = new ColumnMapping(col, -1, null);
        }
      }
    }
    return columnMappings;
  }

  private ColumnScope getFunctionFor(NamedTypeBase col, ColumnScope functions) {
    TableSource colName = col.getPrefix();
    // A prefix that is not user-defined means the column cannot belong to a table function.
    if ((colName != null) && !colName.isUserDefined()) {
      return null;
    }
    ColumnScope func = functions;
    while (func != null) {
      if (func.containsColumn(col, false)) {
        return func;
      }
      func = func.getNext();
    }
    return null;
  }

  private ColumnScope getTableFunction(SqlStatement query)
      throws Exception {
    // A parse error stored on the query is rethrown here, before any routing decision.
    if (query.error != null) {
      throw query.error;
    }
    if (query.getStatementType() != OpType.SELECT) {
      return null;
    }
    return query.getSelect().getFrom().getFirstFunction();
  }

  private boolean hasTableFunction(SqlStatement query)
      throws Exception {
    return getTableFunction(query) != null;
  }

  /**
   * Creates one provider per function, following the chain order. Each function needs at least one
   * column definition, STRING_SPLIT allows exactly one, and any other name throws.
   */
  private Channel[] buildTableFunctions(SqlStatement query, int markerCount, ResultRowCursor input)
      throws Exception {
    ColumnScope function = query.getSelect().getFrom().getFirstFunction();
    ArrayList<Channel> ret =
        new ArrayList<>();
    while (function != null) {
      String name = TableFunctionArguments.getFunctionName(function);
      if (function.getColumnDefinitions().size() == 0) {
        throw ErrorChainFactory.create("Table-valued function requires '{0}'" +
                                             " at least 1 column definition in the WITH clause.",
                                             name);
      }
      if (StringUtil.equalsIgnoreCase("JSONTABLE", name)) {
        ret.add(new JsonValueSelector(input, markerCount, function));
      } else if (StringUtil.equalsIgnoreCase("XMLTABLE", name)) {
        ret.add(new HostRuleSelector(input, markerCount, function));
      } else if (StringUtil.equalsIgnoreCase("CSVTABLE", name)) {
        ret.add(new ParamValueSource(input, markerCount, function));
      } else if (StringUtil.equalsIgnoreCase("STRING_SPLIT", name)) {
        if (function.getColumnDefinitions().size() > 1) {
          throw ErrorChainFactory.create("STRING_SPLIT table-valued function only supports a single column definition.");
        }
        ret.add(new SplitValueIterator(input, markerCount, function));
      } else {
        throw ErrorChainFactory.create("CROSS APPLY clause is followed by unsupported table-valued function '{0}'.", name);
      }
      function = function.getNext();
      // Each following function receives the next marker number. Only the local copy is
      // incremented.
      markerCount += 1;
    }
    return ret.toArray(new Channel[0]);
  }

  /**
   * Output position i matches original select column i.
   */
  private ColumnValueSource[] buildColumnExpressions(ColumnMapping[] mapping, Channel[] functions,
                                                    ResultRowCursor input) throws Exception {
    ColumnDescriptor[] infos = input.getColumns();
    ColumnValueSource[] ret = new ColumnValueSource[mapping.length];
    for (int i = 0; i < ret.length; i++) {
      NamedTypeBase column = mapping[i].getColumn();
      if (mapping[i].isConstant()) {
        ret[i] = new ColumnMetadataProvider(column);
      } else if (mapping[i].hasFunction()) {
        ColumnScope function = mapping[i].getFunction();
        // The function's column definition is looked up by the column's local name.
        DdlColumnDefinition colInfo = function.findColumn(column.getLocalName());
        Channel provider = findFunctionFor(functions, function);
        ret[i] = new ColumnInfoProvider(i, provider, colInfo, column.getNamespace());
      } else {
        ret[i] = new ValueWrapper(infos[mapping[i].getIndex()], i);
      }
    }
    return ret;
  }

  private Channel findFunctionFor(Channel[] functions, ColumnScope function) {
    for (Channel provider : functions) {
      if (provider.belongsTo(function)) {
        return provider;
      }
    }
    // Returns null if no provider claims the function.
    return null;
  }

  /**
   * A mapping has three states: function set, index of a rewritten column, or neither, which means
   * a constant.
   */
  static class ColumnMapping {

    private final int index;
    private final ColumnScope function;
    private final NamedTypeBase column;

    public ColumnMapping(NamedTypeBase column, int index, ColumnScope function) {
      this.column = column;
      this.index = index;
      this.function = function;
    }

    public int getIndex() {
      return index;
    }

    public NamedTypeBase getColumn() {
      return column;
    }

    public ColumnScope getFunction() {
      return function;
    }

    public boolean hasFunction() {
      return function != null;
    }

    public boolean isConstant() {
      return function == null && index < 0;
    }
  }
}
