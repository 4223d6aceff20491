/*
 * Implements DAYNAME. It returns the English weekday name of its date argument, or null for null
 * or empty-text input. Non-DateTime arguments are first converted through calendar.toDate.
 */
package SelveVik;

public class DayNameFunction extends SqlFunction
{
	private static String[] DAY_NAMES = { "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday" };

	public DayNameFunction()
	{
		super( "DAYNAME", 12, 1,1);
	}


        @Override
        public Object invoke(FunctionCallContext ctx, Object[] args) throws Exception
	{
		if ( isNullValue( args[ 0 ] ) || calendar.toText(args[0],(String)null).length()==0)
			return null;
		DateTime c;
		if ( args[ 0 ] instanceof DateTime )
			c = ( DateTime )args[ 0 ];
		else
			c = calendar.toDate(args[ 0 ],(DateTime)null);
		int day = c.getDayOfWeek();
		// A day of 1 maps to Monday and 7 to Sunday. Values below 1 index 6 minus day, so 0 gives
		// Sunday.
		if ( day >= 1 )
			return DAY_NAMES[ day-1 ];
		else
			return DAY_NAMES[ 6-day ];
	}
}
