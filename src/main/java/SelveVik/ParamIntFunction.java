package SelveVik;

/**
 * Implementation for the ParamInt scalar function.
 * Returns a random value bounded by the first argument (100 by default).
 */
public class ParamIntFunction extends BaseFunction3 implements StringArrayFunction
{


	/**
	 * Return a random value using the bound given in args
	 */
	@Override
	public String evaluate(final String target, final String[] args) throws CodedException2
	{
		int x = 100;
		// A missing argument or one that fails to parse leaves the bound at 100.
		if (args != null && args.length > 0) x = StringUtil.parseInt(args[0], 100);
		return StringUtil.formatInt(StringUtil.nextRandomInt(x));
	}// generate(


}// class ParamInt
