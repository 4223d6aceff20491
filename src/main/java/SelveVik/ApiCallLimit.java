package SelveVik;

/**
 * Reports a size and a DateGranularity, and decides whether a ConnectionView is accepted.
 */
public interface ApiCallLimit
{
	int getSize();
	DateGranularity getSource();
	boolean accepts(ConnectionView env);
}
