/*
 * Returns the nth field of a string split on the first character of a separator, or null for a
 * null argument, an empty separator or an out-of-range n.
 */
package SelveVik;

// Split(A,B,C)
public class SplitFunction extends SqlFunction {
	public SplitFunction() {
		super("SPLIT", 12, 3, 3);
	}
	
	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception {
		checkArgCount(args);
		
		if (
			isNullValue(args[0]) || isNullValue(args[1]) || isNullValue(args[2])
		) return null;
		
		String str = calendar.asString(args[0], (String) null);
		String chr = calendar.asString(args[1], (String) null);
		
		if (StringUtil.isEmpty(chr)) return null;
		
		int n = calendar.asInt(args[2], 1);
		String[] array = StringUtil.split(str, chr.charAt(0));
		
		// Positive n counts from 1 and negative n from the end. For "a,b,c", 2 gives "b", -1 gives
		// "c" and 0 gives null.
		if (n < 0) n += array.length;
		else n--;
		
		if (n >= 0 && n < array.length) return array[n];
		
		return null;
	}
}
