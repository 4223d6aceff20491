package SelveVik;

/**
 * Returns "true" if either the value or the first parameter is true.
 */
public class BooleanCheckFunction2 extends BaseFunction3 implements StringArrayFunction {
	@Override
	public String evaluate(String first, String[] param) throws CodedException2 {
		// The first value alone decides nothing. A parse error on either value counts as false
		// instead of being raised.
		if (param.length < 1)
			throw new CodedException2(StringUtil.getClassName(this), "You must provide at least one parameter.");
		try {
			if (StringUtil.parseBooleanStrict(first, false))
				return "true";
		} catch (Exception ex) {
		}
		try {
			return StringUtil.parseBooleanStrict(param[0], false) ? "true" : "false";
		} catch (Exception ex) {
			return "false";
		}
	}
}
