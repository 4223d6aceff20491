/*
 * Evaluates AND or OR over two operand expressions with three-valued logic, where null means
 * unknown. Both sides are evaluated before combining, so neither side is skipped, and non-null
 * values become booleans through the context converter with false as the default. Any operator
 * other than And is handled as OR.
 */
package SelveVik;

/**
 * <p>A logical expression such as AND or OR.</p>
 *
 */
public final class LogicalExpression extends AbstractDatabaseInfo {
	
	private final ExpressionResolver left, right;
	private final LogicalOp op;
	
	public LogicalExpression(ExpressionResolver left, LogicalOp op, ExpressionResolver right) {
		this.left = left;
		this.op = op;
		this.right = right;
	}
	
	@Override
	public Object evaluate(EvalContext trash, ResultRowCursor columns) throws Exception {
		Object b1 = this.left.evaluate(trash, columns);
		Object b2 = this.right.evaluate(trash, columns);
		if(this.op == LogicalOp.And) {
			if(b1 != null && b2 != null) {
				// Both sides known: plain AND of the converted values.
				return trash.getConverter().toBoolean(b1, false) && trash.getConverter().toBoolean(b2, false);
			}
			// one side is null: a false side still decides the result
			boolean result;
			if(b1 != null) {
				result = trash.getConverter().toBoolean(b1, false);
			} else {
				if(b2 == null)
					return null;
				result = trash.getConverter().toBoolean(b2, false);
			}
			// Example: left false and right null gives FALSE; left true and right null gives null,
			// because the unknown side could still be false.
			return result ? null : Boolean.valueOf(false);
		}
		if(b1 != null && b2 != null) {
			// Both sides known: plain OR of the converted values.
			return trash.getConverter().toBoolean(b1, false) || trash.getConverter().toBoolean(b2, false);
		}
		// one side is null: a true side still decides the result
		boolean result;
		if(b1 != null) {
			result = trash.getConverter().toBoolean(b1, false);
		} else {
			if(b2 == null)
				return null;
			result = trash.getConverter().toBoolean(b2, false);
		}
		// Example: left null and right true gives TRUE; false with null gives null, because the
		// unknown side could still be true.
		return result ? Boolean.valueOf(true) : null;
}	
	
	@Override
	public Location resolve(EvalContext trash) throws Exception {
		return Location.DEFAULT;
	}
	
	@Override
	public boolean isEnabled() throws Exception {
		// Enabled only when both operands are.
		return this.left.isEnabled() && this.right.isEnabled();
	}	
}
