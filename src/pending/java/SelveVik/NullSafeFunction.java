package SelveVik;

public class NullSafeFunction extends BaseFunction3 implements StringArrayFunction
{

	public NullSafeFunction()
	{
	}

	@Override
	public String evaluate(String s, String args[])
		throws CodedException2
	{
		if(Utilities.isEmpty(s))
			return "";
		else
			return Utilities.unescapeXml(s);
	}
}
