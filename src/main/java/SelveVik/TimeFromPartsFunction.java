/*
 * TIMEFROMPARTS: turns hour, minute, second, fraction and precision arguments into a time value on
 * 1970-01-01. Each argument is first converted to int, and a failed conversion raises a message
 * naming that argument. Hour, minute, second and precision are then range-checked, and the
 * fraction is cut or padded to precision digits.
 */
package SelveVik;

public class TimeFromPartsFunction extends SqlFunction
{
	public TimeFromPartsFunction() {
		super("TIMEFROMPARTS", 92, 5, 5);
	}

	@Override
	public Object invoke(FunctionCallContext c, Object[] args) throws Exception {
		checkArgCount(args);

		// Each conversion has its own try block, so the error names the first argument that could
		// not be converted.
		int hourParam;
		try {
			hourParam = calendar.toInt(args[0], 0);
		}
		catch (Exception e) {
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.message("Hour is not a valid value."), new Object[0]);
		}
		
		int minutesParam;
		try {
			minutesParam = calendar.toInt(args[1], 0);
		}
		catch (Exception e) {
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.message("Minutes is not a valid value."), new Object[0]);
		}
		
		int secondsParam;
		try {
			secondsParam = calendar.toInt(args[2], 0);
		}
		catch (Exception e) {
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.message("Seconds is not a valid value."), new Object[0]);
		}
		
		int fractionsParam;
		try {
			fractionsParam = calendar.toInt(args[3], 0);
		}
		catch (Exception e) {
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.message("Fraction is not valid."), new Object[0]);
		}

		int precisionParam;
		try {
			precisionParam = calendar.toInt(args[4], 0);
		}
		catch (Exception e) {
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.message("Precision parameter is not valid."), new Object[0]);
		}

		// Ranges are checked only after all five arguments convert, so a bad conversion is
		// reported ahead of an out-of-range value.
		if (!(hourParam >= 0 && hourParam <= 23)) {
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.message("Value of hour does not fall into the valid range."), new Object[0]);
		}

		if (!(minutesParam >= 0 && minutesParam <= 59)) {
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.message("Value of minute does not fall into the valid range."), new Object[0]);
		}

		if (!(secondsParam >= 0 && secondsParam <= 59)) {
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.message("Value of seconds does not fall into the valid range."), new Object[0]);
		}

		// Precision is limited to 0–7 digits; the fraction itself has no range check.
		if (!(precisionParam >= 0 && precisionParam <= 7)) {
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.message("Value of precision does not fall into the valid range."), new Object[0]);
		}

		// The fraction's decimal digits are scaled to precision digits: fraction 5 with precision
		// 3 pads to '500', fraction 12345 with precision 2 cuts to '12', and precision 0 gives an
		// empty string.
		String checkPrecision;
		checkPrecision = fractionsParam + "";
		if (precisionParam > checkPrecision.length()) {
			for (int count = precisionParam - checkPrecision.length(); count > 0; --count)
				checkPrecision += "0";
		}
		else if (precisionParam > 0)
			checkPrecision = checkPrecision.substring(0, precisionParam);
		else {
			checkPrecision = "";
		}

		int optionFractionsParam = 0;
		// An empty digit string, which happens only at precision 0, leaves the fraction at 0.
		if (!StringUtil.isEmpty(checkPrecision))
			optionFractionsParam = Integer.parseInt(checkPrecision);
		
		// The date part is always 1970-01-01; only the time fields come from the arguments.
		return new DateTime(1970, 1, 1, hourParam, minutesParam, secondsParam, optionFractionsParam);
	}
}
