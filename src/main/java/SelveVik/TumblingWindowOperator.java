/*
 * Builds a TumblingWindow call as a HoppingWindow, passing 3 and its name; binding is the parent's
 * unchanged.
 */
package SelveVik;

class TumblingWindowOperator
		extends HoppingWindow
{
	public TumblingWindowOperator(FunctionCallExpr function, SqlExpression window)
			throws Exception
	{
		super(function, window, 3, "TumblingWindow");
	}

	@Override
	protected ResultColumnInfo bindColumn(QueryExecutionContext context)
			throws Exception
	{
		return super.bindColumn(context);
	}
}
