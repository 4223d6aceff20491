/*
 * A YEAR function taking exactly one argument, which it passes to a shared StringFunction4 with an
 * empty extra-argument array; any other count throws.
 */
package SelveVik;

public class SingleArgYearFormatter extends ArrayJoiner implements StringArrayFunction {
	private static final StringFunction4 helper = new StringFunction4();

	@Override
	public String invoke(String[] args) throws CodedException2 {
		if (args.length != 1)
			throw FunctionErrorMessages.newException("YEAR", "You must set one parameter.");

		return helper.evaluate(args[0], new String[0]);
	}
}
