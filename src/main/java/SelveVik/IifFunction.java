package SelveVik;

/**
 * Returns the first argument (default "true") when the input value passes the checks,
 * otherwise the second argument (default "false").
 *
 **/
public class IifFunction extends BaseFunction3 implements StringArrayFunction
{

	public IifFunction()
	{
	}

	/**
	 * Function implementation
	 *
	 * @param value input value
	 * @param context arguments of the function
	 * @return result value
	 **/
	@Override
	public String evaluate(String value, String context[]) throws CodedException2
	{
		String returnTrue = "true";
		// A null or short argument array falls back to "true" and "false" independently.
		if (context != null && context.length > 0)
		{
			returnTrue = context[0];
		}

		String returnFalse = "false";
		// The second argument is read only when at least two are given.
		if (context != null && context.length > 1)
		{
			returnFalse = context[1];
		}

		// The true branch requires a non-empty value that names an existing directory.
		if (!StringUtil.isEmpty(value) && StringUtil.isDirectory(value) && StringUtil.exists(value))
		{
			return returnTrue;
		}
		return returnFalse;
	}

}
