package SelveVik;

/**
 * Receives query objects and a final notice when the work is over.
 */
public interface Listener
{
	/** Handler for the queries received by the listener. */
	public void handle( SqlStatement query )
		throws Exception;

	/** Inform client that the work is over. */
	public void finish()
		throws Exception;
}
