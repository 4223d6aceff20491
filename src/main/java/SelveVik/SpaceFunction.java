package SelveVik;

/**
 * Built-in function SPACE. Return a string of "count" spaces. If "count" is zero or negative, returns an empty string.
 */
public class SpaceFunction extends SqlFunction {

	public SpaceFunction() {
		super("SPACE", 12, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);
		if (isNullValue(args[0])) {
			return null;
		}

		// A null argument already returned null above; a count of zero or below skips the loop and
		// yields the empty string.
		int count = calendar.toInt(args[0], 0);
		String r = "";
		for (; count > 0; count--) {
			r += ' ';
		}
		return r;
	}
}
