package SelveVik;

public class CurrentDateFunction extends SqlFunction 
{
	public CurrentDateFunction()
		{ super("CURRENT_DATE", 91, 0, 0); }


	@Override
	public Object invoke(FunctionCallContext context, Object[] args) throws Exception 
	{
		checkArgCount(args);
		DateTime now = DateTime.now();
		// Rebuilding from year, month and day drops the time of day; the value is tagged as a date,
		// the 91 passed to the constructor.
		DateTime today = new DateTime(now.getYear(), now.getMonth(), now.getDayOfMonth());
		today.setTag(1);
		return today;
	}
	
}
