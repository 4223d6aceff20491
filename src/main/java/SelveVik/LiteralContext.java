package SelveVik;

/**
 * What the date literal functions (L_TODAY, L_LAST_N_DAYS(n) and so on) need from the connection
 * they run on: the text of a date-time bound in the form the connection reads back.
 */
public interface LiteralContext
{
	String formatDate(DateTime value);
}
