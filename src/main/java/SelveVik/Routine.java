package SelveVik;

/**
 * Callable routine exposed to expression evaluation.
 */
public interface Routine {

	Object invoke(FunctionCallContext context, Object[] args) throws Exception;

	String getLastResult();

	int countArguments(Object[] args);

	int getDatabaseFilter();

	int getPacketSize();

	boolean getBufferLength();

	boolean getActiveConnectionCount();

	boolean getName();

	/** An aggregate (what ConnectionFunctionRegistry.isAggregateCall asks): the planners' cache lookups keep only these. */
	default boolean isValid() {
		return getBufferLength();
	}

	/** The active flag (StubFunction's registered aggregates carry it): a rewrite may take the call. */
	default boolean isAvailable() {
		return getActiveConnectionCount();
	}

}
