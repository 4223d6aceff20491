package SelveVik;

public class MinuteFunction extends SqlFunction {
	
	/**
	 * Constructor
	 */
	public MinuteFunction() {
		// Registered as MINUTE, taking exactly one argument.
		super("MINUTE", 4, 1, 1);
	}

	/**
	 * Evaluate
	 * @param query current query
	 * @param args arguments
	 * @throws Exception exception
	 * @return result
	 */
	@Override
	public Object invoke(final FunctionCallContext query, final Object[] args)
		throws Exception
	{
		checkArgCount(args);

		// A null argument gives null, not zero.
		if (isNullValue(args[0]))
			return (null);

		return (calendar.toDate(args[0], new DateTime()).getMinute());
	}
}
