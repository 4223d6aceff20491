/*
 * Implements RTRIM by converting its single argument to a string, then returning
 * StringUtil.trimTrailing of it.
 */
package SelveVik;

public class RtrimFunction extends SqlFunction {

	/**
	 * Instantiates a new RTRIM function.
	 */
	public RtrimFunction() {
		// The minimum and maximum argument counts are both 1.
		super("RTRIM", 12, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception {
		checkArgCount(args);

		String arg = calendar.asString(args[0], (String) null);
		return StringUtil.trimTrailing(arg);
	}
}
