package SelveVik;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * It is a function that returns the local time.
 * 
 */
public class CurrentTimestampFunction extends ArrayJoiner implements StringArrayFunction
{
	/**
	 * It is a function that returns the local time.
	 * 
	 * @param str
	 *             There is no parameter.
	 * @return The local time with "yyyy-MM-dd HH:mm:ss Z" format.
	 * 
	 */
	@Override
	public String invoke(String[] str) throws CodedException2
	{
		// Any argument is rejected.
		if (str.length != 0)
			throw FunctionErrorMessages.newException(StringUtil.getClassName(this), "No parameters are accepted.");
		
		Date date = Calendar.getInstance().getTime();
		// Uses the default time zone and locale; "Z" adds an offset such as +0900.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		
		return formatter.format(date);
	}
}
