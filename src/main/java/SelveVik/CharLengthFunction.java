/*
 * Returns the character count of a String argument and hands any other argument type to
 * OctetLengthFunction with the same context.
 */
package SelveVik;

public class CharLengthFunction extends SqlFunction {
	/**
	 * Creates the CHAR_LENGTH function taking exactly one argument.
	 */
	public CharLengthFunction() {
		super("CHAR_LENGTH", 4, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {

		checkArgCount(args);
		if (args[0] instanceof String) {
			return ((String) args[0]).length();
		} else {
			return new OctetLengthFunction().invoke(context, args);
		}
	}
}
