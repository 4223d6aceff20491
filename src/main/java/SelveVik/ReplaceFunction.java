package SelveVik;

/**
 * Replace strings.
 * 
 */
public class ReplaceFunction extends BaseFunction3 implements
		StringArrayFunction {
	/**
	 * Default constructor.
	 */
	public ReplaceFunction() {
		super();
	}

	/**
	 * Returns the value with all occurrences of args[0] replaced with args[1].
	 * If args[2] is "true", args[0] is read as a hexadecimal character code.
	 */
	@Override
	public String evaluate(String viewModelValue2, String[] args) throws CodedException2 {
		// At least the search and replacement arguments are required; fewer throws.
		if (args.length < 2) {
			throw new FunctionException(StringUtil
					.getClassName(this),
					"You must set at least one parameter.");
		}

		if (StringUtil.isEmpty(viewModelValue2))
			return viewModelValue2;
		
		// args[0] is decoded into a local copy; e.g. "41" with "true" becomes "A". Non-hex
		// text throws NumberFormatException.
		String search = args[0];
		if (args.length > 2 && "true".equals(args[2].toLowerCase()))
			search = hexToChar(args[0]);

		// An empty search string makes the result just the replacement, not the input.
		if (StringUtil.isEmpty(search))
			return args[1];
		else
			return StringUtil.replace(viewModelValue2, search, args[1]);
	}

	private String hexToChar(String str) {
		int i = Integer.parseInt(str, 16);

		char c = (char) i;
		return (new Character(c)).toString();
	}
}
