package SelveVik;

public class TsvEscapeFormatter extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String value, String[] args) throws CodedException2
	{
		return StringUtil.quoteTab(value);
	}
}
