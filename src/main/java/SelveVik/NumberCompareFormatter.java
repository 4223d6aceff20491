package SelveVik;

import java.math.BigDecimal;

/**
 * Returns the second parameter (default "true") if the value is less than the
 * first parameter, otherwise the third parameter (default "false").
 */

public class NumberCompareFormatter extends BaseFunction3 implements
		StringArrayFunction {

	@Override
	public String evaluate(String samed, String[] param) throws CodedException2 {
		// A null param array would fail here with a NullPointerException, so the later null checks
		// never apply.
		if (param.length < 1) {
			throw new CodedException2(StringUtil.getClassName(this),
					"You must set one parameter.");
		}

		String trueVal = "true";
		String falseVal = "false";
		if (param != null && param.length > 1) {
			trueVal = param[1];
		}

		if (param != null && param.length > 2) {
			falseVal = param[2];
		}

		// Values that do not parse count as zero; "abc" compared with "5" is treated as 0 < 5 and
		// returns trueVal.
		BigDecimal sourceD = NumericUtils.parseBigDecimal(samed, BigDecimal.ZERO);
		BigDecimal argD = NumericUtils.parseBigDecimal(param[0], BigDecimal.ZERO);
		if (sourceD.compareTo(argD) < 0)
			return trueVal;

		return falseVal;
	}

}
