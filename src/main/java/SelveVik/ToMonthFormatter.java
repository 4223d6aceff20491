package SelveVik;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Turns a month number (1 to 12) into the English month name; with "short" as the first
 * parameter, into its three-letter abbreviation.
 */
public class ToMonthFormatter extends BaseFunction3 implements StringArrayFunction
{
	@Override
	public String evaluate(String value, String[] parameters) throws CodedException2
	{
		int month = StringUtil.parseInt(value, 0);
		if (month < 1 || month > 12)
			throw new CodedException2(StringUtil.getClassName(this), "The month must be a number from 1 to 12.");
		DateFormatSymbols symbols = DateFormatSymbols.getInstance(Locale.US);
		boolean shortName = parameters != null && parameters.length > 0 && StringUtil.equalsIgnoreCase("short", parameters[0]);
		return (shortName ? symbols.getShortMonths() : symbols.getMonths())[month - 1];
	}
}
