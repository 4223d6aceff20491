package SelveVik;

/**********************************************************************************
 * A scalar function to change string to insert a string at a position.
 **********************************************************************************/

public class StringInsertFunction extends BaseFunction3 implements StringArrayFunction
{
	/**
	 * Execute function().
	 */
	
	@Override
	public String evaluate(String p1, String[] args) throws CodedException2
	{
		if (args.length < 2) throw new FunctionException(StringUtil.getClassName(this), "Not enough arguments.");
		// The position is clamped to 0..length, so a bad or out-of-range index never throws; for
		// example "abc" with position 9 becomes 3 and appends at the end.
		int PPosition = Math.min(Math.max(StringUtil.parseInt(args[0], 0), 0), p1.length());
		String PToInsert = args[1];
		
		// An empty insert string returns p1 unchanged.
		return p1.substring(0, PPosition) + PToInsert + p1.substring(PPosition);	
	}
}
