package SelveVik;

/**
 * Represents the row_number()
 */
class RowNumberExpression
    extends SqlFunctionExpression
{
    /**
     * Starts at 0 and is never reset, so numbering carries on across every row written by this
     * instance.
     */
    private int rowCounter;

    /**
     * Creates a new RowNumberFunction instance.
     *
     * @param function  A reference to the function object.
     * @param argument  The argument expression.
     * @param cursor    The cursor associated with this function.
     * @param context   The associated select context.
     */
    public RowNumberExpression(
        FunctionCallExpr function,
        ExpressionResolver argument,
        SqlExpression cursor,
        EvalContext context)
    {
        super(function, argument, "_ROW_NUMBER_", cursor, context);
    }

    @Override
    protected TreeNode2 evaluateWithState(ElementList elements, ResultColumnInfo column)
        throws Exception
    {
        // The column is read as an empty nullable int; the real value is filled in by evaluateDirectWithState.
        return new NullableIntValue(null, column.getType(), false);
    }

    @Override
    protected TreeNode2 evaluateDirectWithState(ElementList elements, ResultColumnInfo column)
        throws Exception
    {
        // Pre-increment: the first row gets 1, the second 2, and so on.
        elements.elementAt(this.getStart()).setValue(++this.rowCounter);
        return StatusCode.NULL_VALUE;
    }
}
