package SelveVik;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats the numeric value with the number of decimal places given by the first parameter
 * (default 2), rounding half up.
 */
public class FixedDecimalFormatter extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String value, String[] parameters) throws CodedException2
	{
		int places = parameters != null && parameters.length > 0 ? StringUtil.parseInt(parameters[0], 2) : 2;
		if (places < 0)
			throw new CodedException2(StringUtil.getClassName(this), "The number of decimal places must not be negative.");
		BigDecimal number = NumericUtils.parseBigDecimal(value, BigDecimal.ZERO);
		return number.setScale(places, RoundingMode.HALF_UP).toPlainString();
	}
}
