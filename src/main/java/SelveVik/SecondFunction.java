package SelveVik;

public class SecondFunction extends SqlFunction
{
	public SecondFunction()
	{
		super("SECOND", 4, 1, 1);
	}
	
	@Override
	public Object invoke(FunctionCallContext ec, Object[] args) throws Exception
	{
		checkArgCount(args);

		// A null argument gives a null result instead of an error.
		if (isNullValue(args[0]))
		{
			return null;
		}

		// The date is converted with a default DateTime, so no connection-specific
		// settings are used.
		DateTime value = calendar.toDate(args[0], new DateTime());

		return Integer.valueOf(value.getSecond());
	}

}
