package SelveVik;

/**
 * Session contract; id, tracker and settings are mutable through this interface.
 */
public interface StatementHandle
{
	ConnectionView getVariables();
	
	String getName();
	
	int getId();
	
	void setId(final int p0);
	
	boolean isClosed();
	
	void setAutoCommit(final boolean p0);
	
	NamedHandle getStatistics();
	
	SqlParameterList getTracker();
	
	void setTracker(final SqlParameterList p0);
	
	void reset() throws Exception;
	
	String getSetting(final String p0);
	
	void putSetting(final String p0, final String p1);
	
	ScopeTable getHandle();

	/** Frees the handle; the same as reset. */
	default void close() throws Exception {
		reset();
	}

	/** Marks the statement as one that only reads, as its "readonly" setting. */
	default void setReadOnly(boolean readOnly) {
		putSetting("readonly", String.valueOf(readOnly));
	}

	/** The statement's query timeout in seconds, as its "timeout" setting. */
	default void setTimeout(int seconds) {
		putSetting("timeout", String.valueOf(seconds));
	}
}
