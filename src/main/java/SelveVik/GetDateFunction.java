/*
 * GETDATE checks its arguments and returns whatever a new CurrentDateFunction yields for the same
 * context and parameters.
 */
package SelveVik;

public class GetDateFunction extends SqlFunction {
	public GetDateFunction() {
		super("GETDATE", 93, 0, 0);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] params) throws Exception {
		checkArgCount(params);
		return (new CurrentDateFunction()).invoke(context, params);
	}
}
