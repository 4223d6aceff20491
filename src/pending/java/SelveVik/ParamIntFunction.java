package SelveVik;

/**
 * Implementation for the ParamInt scalar function.
 * Returns a random value bounded by the first argument (100 by default).
 */
public class ParamIntFunction extends BaseFunction2 implements ScalarFunction
{


	/**
	 * Return a random value using the bound given in args
	 */
	@Override
	public String generate(final String target, final String[] args) throws FunctionException
	{
		int x = 100;
		// A missing argument or one that fails to parse leaves the bound at 100.
		if (args != null && args.length > 0) x = CommonUtil.parseInt(args[0], 100);
		return CommonUtil.formatInt(CommonUtil.nextRandomInt(x));
	}// generate(


}// class ParamInt
