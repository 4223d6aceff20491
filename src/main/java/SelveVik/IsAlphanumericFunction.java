package SelveVik;

/**
 * ISALPHANUMERIC: 1 when the text is made of letters and digits only, else 0; null and empty text
 * give 0.
 */
public class IsAlphanumericFunction extends SqlFunction {
	public IsAlphanumericFunction() {
		super("ISALPHANUMERIC", 4, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception {
		checkArgCount(args);
		String s = calendar.asString(args[0], (String) null);
		if (s == null || s.length() == 0)
			return 0;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isLetterOrDigit(s.charAt(i)))
				return 0;
		}
		return 1;
	}
}
