/*
 * Handles the one-argument MONTH form: any other argument count is rejected, and the single value
 * goes to a shared EvalFunction with an empty argument array.
 */
package SelveVik;

public class SingleArgMonthFormatter extends ArrayJoiner implements StringArrayFunction {
	private static final EvalFunction evaluator = new EvalFunction();

	@Override
	public String invoke(String[] parameters) throws CodedException2 {
		if (parameters.length != 1) {
			throw FunctionErrorMessages.newException("MONTH", "You must set one parameter.", new Object[0]);
		}
		return evaluator.evaluate(parameters[0], new String[0]);
	}
}
