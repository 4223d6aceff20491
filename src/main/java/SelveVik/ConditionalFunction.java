/*
 * Compares the input with the first parameter and returns one of two optional parameters, with
 * "true" and "false" as defaults.
 */
package SelveVik;

public class ConditionalFunction extends BaseFunction3 implements
		StringArrayFunction {

	@Override
	public String evaluate(String input, String[] parameters)
			throws CodedException2 {
		if (parameters.length < 1) {
			throw new CodedException2(StringUtil.getClassName(this),
					"You must set at least one parameter.");
		}

		String trueValue = "true";
		if (parameters != null && parameters.length > 1) {
			trueValue = parameters[1];
		}

		String falseValue = "false";
		if (parameters != null && parameters.length > 2) {
			falseValue = parameters[2];
		}

		// An equal input yields the third parameter (default "false"); any other input yields the
		// second (default "true").
		return input.equals(parameters[0]) ? falseValue : trueValue;
	}

}
