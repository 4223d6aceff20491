package SelveVik;

/**
 * A handler registered with a SessionState; it is signalled while the session has no credits left.
 */
interface SessionListener {
	/** Identifies the handler (SessionState.findHandler). */
	long getId();

	/** Called with 1 on each tick while credits are at zero or below. */
	void signal(int reason);
}
