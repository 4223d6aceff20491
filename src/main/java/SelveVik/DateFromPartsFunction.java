package SelveVik;

/**
 * DATEFROMPARTS takes exactly three arguments, and 91 is passed as its result type code.
 */
public class DateFromPartsFunction extends SqlFunction {

	public DateFromPartsFunction() {
		super("DATEFROMPARTS", 91, 3, 3);
	}

	@Override
	public Object invoke(FunctionCallContext scope, Object[] arguments) throws Exception {
		checkArgCount(arguments);
		// any null part yields null
		if (isNullValue(arguments[0]) || isNullValue(arguments[1]) || isNullValue(arguments[2])) {
			return null;
		}
		int year = calendar.toInt(arguments[0], 0);
		int month = calendar.toInt(arguments[1], 0);
		int day = calendar.toInt(arguments[2], 0);

		// Day is checked only against 1 to 31; whether the day exists in that month is not checked
		// here.
		if (year < 0) {
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Year is not a valid value."), new Object[0]);
		}

		if (month < 1 || month > 12) {
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Month is not a valid value."), new Object[0]);
		}

		if (day < 1 || day > 31) {
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("Day is not a valid value."), new Object[0]);
		}

		return new DateTime(year, month, day);
	}
}
