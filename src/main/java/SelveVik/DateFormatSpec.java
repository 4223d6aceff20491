package SelveVik;

/**
 * The patterns that date and time values are written with: one for date-times, one for
 * timestamps, one for dates and one for times. A null pattern means the default of the user.
 */
public final class DateFormatSpec
{
	public final String pattern;
	public final String timestampPattern;
	public final String datePattern;
	public final String timePattern;

	public DateFormatSpec(String pattern, String timestampPattern, String datePattern, String timePattern)
	{
		this.pattern = pattern;
		this.timestampPattern = timestampPattern;
		this.datePattern = datePattern;
		this.timePattern = timePattern;
	}
}
