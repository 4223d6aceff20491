/*
 * Returns one of two caller-chosen strings depending on whether the input is non-empty and made
 * only of letters; parameters[0] and parameters[1], when given, replace the defaults "true" and
 * "false".
 */
package SelveVik;

public class AlphaCheckFunction extends BaseFunction3 implements StringArrayFunction{

	public AlphaCheckFunction() {
	}

	@Override
	public String evaluate(String value, String[] parameters) throws CodedException2 {

		String trueValue = parameters != null && parameters.length > 0 ? parameters[0] : "true" ;
		String falseValue =  parameters != null && parameters.length > 1 ? parameters[1] : "false" ;

		if (StringUtil.isEmpty(value))
			return falseValue;
			
		for (int i = 0; i < value.length(); i++) {
			char next = value.charAt(i);
			if (!Character.isLetter(next))
				return falseValue;
		}

		return trueValue;
	}
}
