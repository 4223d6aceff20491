package SelveVik;

/**
 * STUFF(string, start, length, replacement): deletes length characters from the 1-based start and
 * inserts the replacement there. A start outside the string gives null.
 */
public class StuffFormatter extends ArrayJoiner implements StringArrayFunction
{
	@Override
	public String invoke(String[] args) throws CodedException2
	{
		if (args.length != 4)
			throw FunctionErrorMessages.newException("STUFF", "Four parameters are required.");
		if (args[0] == null)
			return null;
		int[] start = new int[1];
		int[] length = new int[1];
		if (!MathUtils.tryParseInt(args[1], start))
			MathUtils.failIntCast("STUFF", args[1]);
		if (!MathUtils.tryParseInt(args[2], length))
			MathUtils.failIntCast("STUFF", args[2]);
		String data = args[0];
		if (start[0] < 1 || start[0] > data.length() || length[0] < 0)
			return null;
		int from = start[0] - 1;
		int to = Math.min(data.length(), from + length[0]);
		return data.substring(0, from) + (args[3] == null ? "" : args[3]) + data.substring(to);
	}
}
