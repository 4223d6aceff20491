package SelveVik;

public class SecondFunction extends SqlFunction
{
	public SecondFunction()
	{
		super("SECOND", 4, 1, 1);
	}
	
	@Override
	public Object invoke(EvalContext ec, Object[] args) throws Exception
	{
		checkArgCount(args);

		// A null argument gives a null result instead of an error.
		if (isNullValue(args[0]))
		{
			return null;
		}

		// The date is converted with a default ConnectionString, so no connection-specific
		// settings are used.
		DateValue value = AesCounterCipher.toDateValue(args[0], new ConnectionString());

		return Integer.valueOf(value.getSecond());
	}

}
