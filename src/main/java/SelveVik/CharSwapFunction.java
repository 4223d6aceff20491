package SelveVik;

public class CharSwapFunction extends BaseFunction3 implements
		StringArrayFunction {

	@Override
	public String evaluate(String s, String[] args) throws CodedException2 {
		if (args.length < 2)
			throw new CodedException2(StringUtil.getClassName(this),
					"You passed an incorrect number of arguments to "
							+ StringUtil.getClassName(this));
		// Only the first char of each argument is used; longer arguments are accepted.
		if (args[0].length() <= 0 || args[1].length() <= 0)
			throw new CodedException2(StringUtil.getClassName(this),
					"You passed incorrect arguments to "
							+ StringUtil.getClassName(this));

		String ret = "";
		char ch = args[0].charAt(0);
		char newCh = args[1].charAt(0);
		for(int k=0;k<s.length();k++) {
			char current = s.charAt(k);
			if (current == ch) { 
				// The current is the searched char
				if (k + 1 < s.length()) { // there are more characters
					if (s.charAt(k + 1) != ch) { 
						// We have to add the new char
						ret = ret + newCh + s.charAt(k);
					}
					else {
						// A doubled char is written once
						ret += s.charAt(k);
						// Skips the second char of the pair so it is not read again as a lone
						// occurrence.
						k++;
					}
				} else {
					// The last char is a replaceable char
					ret = ret + newCh + s.charAt(k);
				}
			} else {
				// the current is OK
				ret += s.charAt(k);
			}
		}

		return ret;
	}

}
