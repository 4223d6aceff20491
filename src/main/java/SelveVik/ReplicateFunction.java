/*
 * Implements REPLICATE(text, count), which repeats the text count times, e.g. REPLICATE('ab', 3)
 * gives ababab.
 */
package SelveVik;

public class ReplicateFunction extends SqlFunction {

	public ReplicateFunction() {
		super("REPLICATE", 12, 2, 2);
	}

	@Override
	public Object invoke(FunctionCallContext context, Object args[]) throws Exception {
		checkArgCount(args);
		if (isNullValue(args[0]))
			return "";

		StringBuffer strBuf = new StringBuffer();
		int count = 0;
		String s;
		count = calendar.asInt(args[1], 0);
		int columnSize = (Integer) context.getValue("defaultcolumnsize");

		// A null text returns an empty string before the count is even read. A count above
		// defaultcolumnsize throws, and a count below 1 gives null.
		if (count > columnSize)
			throw SqlFunctionMessages.newException("Function", SqlFunctionMessages.format("The count ({0}) is greater than the max column size ({1}).", new Object[] { count + "", columnSize + "" }), new Object[0]);

		if (count < 1)
			return null;

		s = calendar.asString(args[0], null);
		while (count > 0) {
			strBuf.append(s);
			count--;
		}
		return strBuf.toString();
	}
}
