package SelveVik;

/**
 * CURRENT_TIMESTAMP: the current local date and time.
 */
public class CurrentTimestampSqlFunction extends SqlFunction
{
	public CurrentTimestampSqlFunction()
		{ super("CURRENT_TIMESTAMP", 93, 0, 0); }

	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception
	{
		checkArgCount(args);
		return DateTime.now();
	}
}
