package SelveVik;

/**
 * A table-valued operation of a query (a function in CROSS APPLY, a PIVOT): an expression whose
 * children are its arguments and which, for each row of the source it applies to, opens a cursor
 * and hands its rows out as cells. begin prepares the operation once and describes its columns;
 * buildResult runs it for one source row; fetchRow reads one cell of the running cursor.
 */
public abstract class BaseCursor extends AbstractCompositeFilter
{
    private ResultColumnInfo[] columns;
    private int position = 0;
    private ResultRowCursor current;

    protected BaseCursor(String alias, SqlExpression parent)
    {
        super(alias, parent);
    }

    // ---- what an operation does ----

    /** Reads the arguments, once, before the columns are built. */
    protected abstract void prepare(QueryExecutionContext context) throws Exception;

    /** The columns the operation gives. */
    protected abstract ResultColumnInfo[] buildColumns() throws Exception;

    /** Runs the operation for one row of its source. */
    protected abstract ResultRowCursor buildResult(ElementList row) throws Exception;

    /** The cell at the position of the cursor's current row. */
    protected abstract TreeNode2 fetchRow(ResultRowCursor cursor, int position) throws Exception;

    // ---- the lifecycle ----

    /** Binds the arguments, prepares the operation and describes its columns. */
    public void begin(QueryExecutionContext context) throws Exception
    {
        accept(context);
        position = 0;
        prepare(context);
        columns = buildColumns();
    }

    /** Runs the operation for the row and steps to its first row; false when it gives none. */
    public boolean open(ElementList row) throws Exception
    {
        close();
        current = buildResult(row);
        return current != null && current.isAfterLast();
    }

    /** Steps to the next row of the running cursor; false at its end. */
    public boolean next() throws Exception
    {
        return current != null && current.isAfterLast();
    }

    /** The cells of the current row, each handed to appendCell for the given row. */
    public void readRow(FlagHolder currentRow) throws Exception
    {
        for (int i = 0; i < getInputCursor().length; i++) {
            TreeNode2 cell = fetchRow(current, i);
            if (cell instanceof FlagHolder)
                appendCell(currentRow, (FlagHolder)cell);
            else if (currentRow instanceof ElementList2)
                ((ElementList2)currentRow).insert(cell);
        }
    }

    public void close() throws Exception
    {
        ResultRowCursor open = current;
        current = null;
        if (open != null)
            open.close();
    }

    /** Adds the cell to the row (a list of cells). */
    public void appendCell(FlagHolder currentRow, FlagHolder newCell)
    {
        if (currentRow instanceof ElementList2)
            ((ElementList2)currentRow).insert(newCell);
    }

    // ---- for the operations ----

    /** The columns described by begin. */
    protected ResultColumnInfo[] getInputCursor()
    {
        return columns == null ? new ResultColumnInfo[0] : columns;
    }

    /** The argument expressions. */
    protected SqlExpression[] getExpressions()
    {
        SqlExpression[] args = new SqlExpression[size()];
        for (int i = 0; i < args.length; i++)
            args[i] = (SqlExpression)get(i);
        return args;
    }

    /** The alias the operation's rows go by. */
    protected String getTableName()
    {
        return getName();
    }

    /** Ordinal of the next column built. */
    protected int nextPosition()
    {
        return position++;
    }

    /** The arguments' values for the row (constant arguments take no row). */
    protected ElementList2 evaluateArguments(ElementList row) throws Exception
    {
        ElementList2 values = copyWith(false);
        for (TreeNode2 arg : this)
            values.add(((FlagHolder)arg).evaluate(row));
        return values;
    }
}
