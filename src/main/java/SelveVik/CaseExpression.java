/*
 * Evaluates a SQL CASE expression. The simple form compares an operand with each WHEN value; the
 * searched form tests each WHEN condition; both fall back to ELSE or null. resolve picks and
 * caches the result type across the WHEN and ELSE branches, and evaluate converts the chosen value
 * to that type. When the expression is compiled as server side, evaluate instead reads the
 * computed column from the row cursor.
 */
package SelveVik;

import java.util.List;

public final class CaseExpression extends FunctionExpression
{
	private final ExpressionResolver _op;
	private final ExpressionResolver _else;
	private final List<ConditionalExpression> _whens;
	private Location _location;

	public CaseExpression(FunctionCallExpr parent, ExpressionResolver operand, List<ConditionalExpression> whens, ExpressionResolver elseExpr) {
		super(parent, "CASE", null);
		_op = operand;
		_whens = whens;
		_else = elseExpr;
	}

	@Override
	public Object evaluate(EvalContext context, ResultRowCursor rs) throws Exception
	{
		// A server-side compiled expression reads the already computed column instead of
		// evaluating its branches.
		if (compile(context).isServerSide()) {
			ColumnDescriptor cd = context.resolveColumn(column);
			if (cd == null)
				throw ErrorBuilder.create(ErrorCategory.SQL, "Unable to find the '{0}' column in the ResultSet.", new Object[]{column.getName()});

			return rs.getObject(cd.getOrdinal());
		}

		Object value = evaluateCase(context, rs);
		if (value == null) {
			return null;
		} else {
			Location l = resolve(context);
			return context.getConverter().convert(value, l.dataType, l.scale);
		}
	}

	@Override
	public Location resolve(EvalContext context) throws Exception
	{
		// Computed once and cached in _location; later calls reuse it, even with another context.
		if (_location == null) {
			for (int i = 0; i < _whens.size(); i++) {
				Location l = _whens.get(i).resolve(context);
				// Keeps the branch type that TypeCodes.precedes ranks higher; the first WHEN seeds
				// it.
				if (_location == null || TypeCodes.precedes(_location.dataType, l.dataType))
					_location = l;
			}

			if (_location == null)
				throw ErrorBuilder.create(ErrorCategory.SQL, "Unable to read the WHEN expression.");

			if (_else != null) {
				Location l = _else.resolve(context);
				if (TypeCodes.precedes(_location.dataType, l.dataType)) {
					_location = l;
				}
			}
		}
		return _location;
	}

	@Override
	public boolean isEnabled() throws Exception
	{
		if (_op != null && !_op.isEnabled())
			return false;

		for (int i = 0; i < _whens.size(); i++) {
			if (!_whens.get(i).isEnabled()) {
				return false;
			}
		}

		// Even when the operand and every WHEN are enabled, the result is true only if an enabled
		// ELSE exists.
		if (_else != null && _else.isEnabled())
			return true;

		return false;
	}

	private Object evaluateCase(EvalContext context, ResultRowCursor rs) throws Exception
	{
		boolean flag = false;
		Object val1 = null;

		if (_op != null) {
			val1 = _op.evaluate(context, rs);
			flag = true;
		}

		if (_whens != null) {
			for (int i = 0; i < _whens.size(); i++) {
				ConditionalExpression whenExpr = _whens.get(i);
				Object result;

				if (flag) {
					Object val2 = whenExpr.getCondition().evaluate(context, rs);
					// Simple form: a null comparison result counts as no match.
					result = context.getCallback().compare(val1, val2, CompareOp.EQUAL);
					if (result != null && ((Boolean)result).booleanValue()) {
						result = whenExpr.getResult().evaluate(context, rs);
						return result;
					}
				}
				else {
					result = whenExpr.evaluate(context, rs);
					// Searched form: NO_VALUE marks a WHEN that didn't apply.
					if (ConditionalExpression.NO_VALUE != result)
						return result;
				}
			}
		}

		if (_else != null) {
			return _else.evaluate(context, rs);
		} else {
			return null;
		}
	}
}
