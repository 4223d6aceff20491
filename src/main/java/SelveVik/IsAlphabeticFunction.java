package SelveVik;

/**
 * ISALPHABETIC: 1 when the text is made of letters only, else 0; null and empty text give 0.
 */
public class IsAlphabeticFunction extends SqlFunction {
	public IsAlphabeticFunction() {
		super("ISALPHABETIC", 4, 1, 1);
	}

	@Override
	public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception {
		checkArgCount(args);
		String s = calendar.asString(args[0], (String) null);
		if (s == null || s.length() == 0)
			return 0;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isLetter(s.charAt(i)))
				return 0;
		}
		return 1;
	}
}
