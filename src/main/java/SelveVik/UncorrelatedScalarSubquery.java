/*
 * Subquery node that accepts a result only when it has exactly one column and at most one row. It
 * builds a single value from that column and records the column's info. Once a result has been
 * built, getRange reports that recorded info.
 */
package SelveVik;

public class UncorrelatedScalarSubquery
    extends SubQueryNode
{
    private ResultColumnInfo column;

    UncorrelatedScalarSubquery(SourceWrapper source, String alias, SqlExpression expression, boolean flag, DataAccessModel session, QueryExecutionContext connection)
    {
        super(source, alias, expression, flag, true, session, connection);
    }

    @Override
    protected AbstractSelectItem createExecutor(SourceWrapper source, String alias, SqlExpression expression, boolean flag, DataAccessModel session, QueryExecutionContext connection)
    {
        // Each copy is a new instance built from the same arguments, so the recorded column info
        // is not carried over.
        return new UncorrelatedScalarSubquery(source, alias, expression, flag, session, connection);
    }

    @Override
    protected boolean validateResult(ResultRowCursor cursor)
        throws Exception
    {
        // One column with zero rows passes, one column with one row passes, and two columns fail.
        return (cursor.getColumnCount() == 1) && (cursor.getRowCount() <= 1);
    }

    @Override
    protected TreeNode2 buildResult(ResultRowCursor cursor)
        throws Exception
    {
        ColumnDescriptor descriptor = cursor.getColumns()[0];
        // Stored so that getRange can report the subquery column after a result has been built.
        this.column = createInfo(0, descriptor);
        int i = descriptor.getDataType();
        // When isAfterLast is true, the value comes from row 0 of the first column, typed by its
        // data type and the context's case sensitivity; otherwise the shared NULL_VALUE is
        // returned.
        return cursor.isAfterLast() ? new NullableIntValue(cursor.getValueAt(0, i), i, getContext().isCaseSensitive()) : StatusCode.NULL_VALUE;
    }

    @Override
    public void accept(QueryExecutionContext connection)
        throws Exception
    {
        evaluate(false);
    }

    @Override
    public ResultColumnInfo getRange(int first, int second)
    {
        // Until buildResult has run, the inherited range is used.
        return this.column != null ? this.column : super.getRange(first, second);
    }
}
