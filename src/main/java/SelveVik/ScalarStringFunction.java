/*
 * Returns the context string in JSON string form and ignores every argument.
 */
package SelveVik;

public class ScalarStringFunction extends BaseFunction3 implements StringArrayFunction
{
	public ScalarStringFunction()
	{
	}
	
	@Override
	public String evaluate(String context, String[] args) throws CodedException2
	{
		return StringUtil.toJsonString(context);
	}

}
