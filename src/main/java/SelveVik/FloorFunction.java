package SelveVik;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * FLOOR: the largest whole number not above the argument, in the argument's numeric type; other
 * values are read as a double.
 */
public class FloorFunction extends SqlFunction {

	public FloorFunction() {
		super("FLOOR", -99, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);
		Object value = args[0];
		if (isNullValue(value)) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).setScale(0, RoundingMode.FLOOR);
		}
		if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return value;
		}
		return toValidNumber(Math.floor(calendar.toDouble(value, 0.0)));
	}
}
