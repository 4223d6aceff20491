/*
 * Models one branch of a conditional. When the condition evaluates true, the result expression's
 * value is returned; otherwise the shared NO_VALUE object is returned, which differs by identity
 * from null and from every real value.
 */
package SelveVik;

public final class ConditionalExpression extends AbstractDatabaseInfo {
	
	public static final Object NO_VALUE = new Object();
	
	private final ExpressionResolver condition;
	private final ExpressionResolver result;
	
	public ConditionalExpression(final ExpressionResolver con, final ExpressionResolver result) {
		this.condition = con;
		this.result = result;
	}
	
	public ExpressionResolver getCondition() {
		return this.condition;
	}
	
	public ExpressionResolver getResult() {
		return this.result;
	}

	@Override
	public Object evaluate(final EvalContext context, final ResultRowCursor rs) throws Exception {
		final Object test = this.condition.evaluate(context, rs);
		if ((test instanceof Boolean) && ((Boolean) test).booleanValue()) {
			return this.result.evaluate(context, rs);
		}
		
		// Otherwise, return NO_VALUE...
		if (context.getConverter().toBoolean(test, false)) {
			return this.result.evaluate(context, rs);
		}
		return NO_VALUE;
	}
	
	@Override
	public Location resolve(final EvalContext context) throws Exception {
		return this.result.resolve(context);
	}
	
	@Override
	public boolean isEnabled() throws Exception {
		if ((this.condition == null) || (this.result == null)) {
			return false;
		}
		
		if (!this.condition.isEnabled() || !this.result.isEnabled()) {
			return false;
		}
		return true;
	}

}
