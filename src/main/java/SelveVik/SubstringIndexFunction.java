/*
 * SUBSTRING_INDEX with a one-character delimiter: a positive count keeps the text before the
 * count-th delimiter from the left, a negative count keeps the text after the count-th delimiter
 * from the right.
 */
package SelveVik;

class SubstringIndexFunction extends FunctionBase
{
	public SubstringIndexFunction(MySqlServer server) {
		super(server, "SUBSTRING_INDEX", 12, 3, 3);
	}

	@Override
	public Object invoke(FunctionCallContext ec, Object[] args) throws Exception {
		String str = (String)args[0];
		String delim = (String)args[1];
		int cnt = (Integer)args[2];
		// A zero count or an empty delimiter yields an empty string before the length check.
		if (cnt == 0 || delim.length() == 0)
			return "";
		if (delim.length() != 1)
			throw new TextException("SUBSTRING_INDEX function doesn't support the length of delimiter greater than 1.");
		char dchar = delim.charAt(0);
		int index = 0;
		int len = str.length();
		int start = 0;
		byte inc = 1;
		if (cnt < 0) {
			start = len - 1;
			inc = -1;
			cnt = -cnt;
		}
		int scnt = 0;
		int i = start;
		// For 'a.b.c', '.', 2 the scan stops at i=3 and returns 'a.b'; for -2 it stops at i=1 and
		// returns 'b.c'.
		for (; i >= index && i <= len - 1; i += inc) {
			if (str.charAt(i) == dchar)
				++scnt;
			if (scnt == cnt)
				break;
		}
		// If there are fewer delimiters than the count, the whole input string comes back.
		if (scnt != cnt)
			return args[0];
		else
			return (inc != 1) ? str.substring(i + 1) : str.substring(index, i);
	}
}
