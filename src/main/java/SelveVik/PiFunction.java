/*
 * Registers PI as a SQL function that checks its argument count and returns Math.PI.
 */
package SelveVik;

public class PiFunction extends SqlFunction {

	public PiFunction() {
		super("PI", 8, 0, 0);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);
		return Math.PI;
	}
}
