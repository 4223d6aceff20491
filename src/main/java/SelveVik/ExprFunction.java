/*
 * Implements the EXPR SQL function. With three arguments it applies a textual operator to two
 * operands; otherwise it evaluates its first argument as an expression string. The result is
 * converted to the call context's type and scale when a context is present.
 */
package SelveVik;

public class ExprFunction extends SqlFunction {
	private boolean serverSide;

	public ExprFunction() {
		this(false);
	}

	public ExprFunction(boolean serverSide) {
		super("EXPR", -99, 1, 3);
		this.serverSide = serverSide;
	}

	@Override
	public boolean isServerSide() {
		// Reports the flag given at construction (true for the server-side EXPR).
		return serverSide;
	}

	/**
	 * Matching is exact with no trimming, so " +" fails. Any text not listed, including the empty
	 * string a null argument becomes, throws the invalid-syntax exception.
	 */
	public static ArithmeticOperator parseOperator(String str) throws Exception {
		if (str.equals("||"))
			return ArithmeticOperator.CONCAT;
		if (str.equals("+"))
			return ArithmeticOperator.PLUS;
		if (str.equals("-"))
			return ArithmeticOperator.MINUS;
		if (str.equals("*"))
			return ArithmeticOperator.MULTIPLY;
		if (str.equals("/"))
			return ArithmeticOperator.DIVIDE;
		if (str.equals("%"))
			return ArithmeticOperator.MODULUS;
		if (str.equals("&"))
			return ArithmeticOperator.BitwiseAND;

		throw SqlFunctionMessages.newException("Function",
				SqlFunctionMessages.format("Invalid expression syntax {0}.", new Object[] { str }), new Object[0]);
	}

	@Override
	public Object invoke(FunctionCallContext te, Object[] args2) throws Exception {
		checkArgCount(args2);
		Object obj = null;

		if (args2.length == 3) {
			ArithmeticOperator op = parseOperator(args2[0] != null ? args2[0] + "" : "");
			// Null operands become typed NULL values, and a NULL result comes back as Java null.
			TypedValue v1 = isNullValue(args2[1]) ? new TypedValue(ValueType.NULL, null) : TypedValue.toValueNode(args2[1]);
			TypedValue v2 = isNullValue(args2[2]) ? new TypedValue(ValueType.NULL, null) : TypedValue.toValueNode(args2[2]);

			TypedValue ret = ArithmeticExpr.compute(op, v1, v2);
			obj = ret.getValueType() == ValueType.NULL ? null : ret.getValue();
		} else {
			if (args2[0] instanceof String) {
				String v = (String) args2[0];
				// An empty string is returned unchanged, and a first argument that is not a string
				// is returned as is.
				if (StringUtil.isEmpty(v))
					obj = v;
				else {
					try {
						obj = Expression.parse(v).evaluate(null);
					} catch (EvaluationException ex) {
						String endl = "";
						// Draws a pointer under the expression: position 3 writes two spaces and
						// then '^', marking the third character. A position of 0 or below leaves
						// the detail empty.
						if (ex.getPosition() > 0) {
							endl += StringUtil.lineSeparator + v + StringUtil.lineSeparator;
							for (int i = 0; i < ex.getPosition() - 1; i++)
								endl += " ";
							endl += "^";
						}
						throw SqlFunctionMessages.newException("Function",
								SqlFunctionMessages.format("Invalid expression syntax {0}.",
										new Object[] { endl }), new Object[0]);
					}
				}
			} else {
				obj = args2[0];
			}
		}

		Location timeZoneInfo = te.getContext();
		// When a context is present, the result is converted to that context's type and scale.
		if (timeZoneInfo != null)
			obj = calendar.readIndexed(obj, timeZoneInfo.dataType,
					timeZoneInfo.scale, null);

		return obj;
	}
}
