package SelveVik;

/**
 * The formatter used when an attribute reference names none: one value is returned as it is,
 * several are joined with commas.
 */
class DefaultStringArrayFunction implements StringArrayFunction {
	@Override
	public String invokeMerged(String[] str, String[] args) throws CodedException2 {
		if (str == null || str.length == 0)
			return null;
		if (str.length == 1)
			return str[0];
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length; i++) {
			if (i > 0)
				sb.append(',');
			if (str[i] != null)
				sb.append(str[i]);
		}
		return sb.toString();
	}
}
