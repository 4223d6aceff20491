package SelveVik;

/**
 * Provides an exception indicating that a query was cancelled.
 */
public class QueryCancelledException extends Exception {
	/**
	 * Always the same text; no message or cause is shown.
	 */
	@Override
	public String toString() {
		return "Query cancelled";
	}
}
