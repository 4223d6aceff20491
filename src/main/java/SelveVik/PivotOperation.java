/*
 * Turns selected attributes of an input cursor into output columns of a pivoted result. The
 * function's first argument acts as a flag, matched against a fixed marker text, that turns on
 * count aggregation; every further argument names a pivot column. Cells with those column names
 * are left out of ordinary rows. begin wraps the input cursor in a ListRowCursor that does the
 * pivoting, so begin must run before buildResult. Each pivot column copies its type and flags from
 * the range of the first source expression.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper operation which pivots the specified columns.
*/
class PivotOperation extends BaseCursor
{
    private List<String> pivotColumns;
    private boolean pivotCountAggregation;

    private ListRowCursor pivotResult;


    /**
      * Creates Pivot instance.
      */
    public PivotOperation(FunctionCallExpr operation,
                          SqlExpression source)
      throws Exception
    {
      super(operation.getName(), source);

      parsePivotData(operation);
    }

    private void parsePivotData(FunctionCallExpr operation)
        throws Exception
    {
      List<AbstractNode> operationParams = operation.getArguments();

      // At least a flag argument and one column are required. For example, PIVOT(flag, region,
      // year) gives the pivot columns region and year.
      if ((operationParams == null) || (operationParams.size() < 2))
        throw SqlExceptions.toSqlException(new ErrorDetails("Wrong pivot data."));

      pivotColumns = new ArrayList<String>();

      for (int i = 1; i < operationParams.size(); i++)
      {
        // Every argument after the first must be a NamedTypeBase; any other node fails with
        // ClassCastException.
        NamedTypeBase node = (NamedTypeBase) operationParams.get(i);
        String attributeName = node.getLocalName();
        pivotColumns.add(attributeName);
      }

      // The comparison ignores case; any other first argument leaves count aggregation off.
      pivotCountAggregation = StringUtil.equalsIgnoreCase(
          ((NamedTypeBase) operationParams.get(0)).getLocalName(),
          "_@@@PIVOT_COUNT_AGGREGATION@@@_");
    }

    @Override
    public void appendCell(final FlagHolder currentRow, final FlagHolder newCell) {
      // Cells of pivot columns are not inserted
      if (newCell != null) {
        // Alias matching ignores case, so a cell named REGION is skipped for the pivot column
        // region.
        for (String pivotColumn : pivotColumns) {
          if (StringUtil.equalsIgnoreCase(newCell.getAlias(), pivotColumn))
            return;
        }
      }
      super.appendCell(currentRow, newCell);
    }

    @Override
    public void begin(QueryExecutionContext context)
        throws Exception
    {
      super.begin(context);

      // The ListRowCursor reads from the input cursor set up by super.begin, so it cannot be built
      // earlier.
      pivotResult = new ListRowCursor(getInputCursor(), pivotColumns, pivotCountAggregation);
    }

    @Override
    protected void prepare(final QueryExecutionContext context)
        throws Exception
    {

    }
    @Override
    protected ResultColumnInfo[] buildColumns()
        throws Exception
    {
      SqlExpression[] sourceColumns = this.getExpressions();

      if ((sourceColumns == null) || (sourceColumns.length < 1))
        throw SqlExceptions.toSqlException(new ErrorDetails(393217, "Pivot column should be specified."));

      // The first source expression acts as a template; its range at its own end supplies the
      // catalog, schema, data type, sizes and flags.
      SqlExpression last = sourceColumns[0];
      ResultColumnInfo model = last.getRange(last.getEnd(), 0);

      // One output column is built per pivot column, in the order the names were given.
      ResultColumnInfo[] result = new ResultColumnInfo[pivotColumns.size()];

      int i = 0;

      for (String attributeName : pivotColumns)
      {
        String catalog = model.getCatalog();
        String schema = model.getSchema();
        // The table name is used both as table name and as alias, and each column takes the next
        // free position.
        String table = getTableName();

        ResultColumnInfo newColumn = new ResultColumnInfo(
            this.nextPosition(), //position
            catalog, //catalog
            schema, //schema
            table, //table name
            table, //alias
            attributeName, //column name
            attributeName, //label
            model.getDataType(), //data type
            model.getSize(), //length
            model.getColumnSize(), //column size
            model.getPrecision(), //precision
            model.getScale(), //scale
            model.isDbGenerated(),
            model.isOwnedByDb(),
            model.isHidden(),
            model.isNullable(),
            model.isReadonly(),
            model.isPrimaryKey(),
            model.isAutoIncrement(),
            model.getRemarks(), //remarks
            model.getDefaultValue(), //default value
            null
          );

        result[i++] = newColumn;
      }

      return result;
    }

    @Override
    protected ResultRowCursor buildResult(final ElementList headers)
        throws Exception
    {
        // Only the last header element is loaded into the pivot cursor; the same cursor object is
        // returned on every call.
        pivotResult.loadRow(headers.elementAt(headers.size() - 1));
        return pivotResult;
    }

    @Override
    protected TreeNode2 fetchRow(final ResultRowCursor rset, final int position)
        throws Exception
    {
      // The cursor must hold TreeNode2 objects at the given position, otherwise the cast fails.
      return (TreeNode2) rset.getObject(position);
    }

}
