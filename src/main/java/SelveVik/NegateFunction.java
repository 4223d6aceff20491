package SelveVik;

import java.math.BigDecimal;

/**
 * NEGATE: the argument with its sign flipped, in the argument's own numeric type; other values
 * are read as a double.
 */
public class NegateFunction extends SqlFunction {

	public NegateFunction() {
		super("NEGATE", -99, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);
		Object value = args[0];
		if (isNullValue(value)) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).negate();
		}
		if (value instanceof Long) {
			return -((Long) value).longValue();
		}
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return -((Number) value).intValue();
		}
		if (value instanceof Float) {
			return -((Float) value).floatValue();
		}
		return toValidNumber(-calendar.toDouble(value, 0.0));
	}
}
