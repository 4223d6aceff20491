package SelveVik;

/**
 * Callable routine exposed to expression evaluation.
 */
public interface Routine {

	Object invoke(FunctionCallContext context, Object[] args) throws Exception;

	String getName();

	int getResultType(Object[] args);

	int getMaxArgs();

	int getMinArgs();

	boolean isServerSide();

	boolean isAggregate();

	boolean isDeterministic();

	/** A server-side function (what ConnectionFunctionRegistry.isAggregateCall asks): the planners' cache lookups keep only these. */
	default boolean isValid() {
		return isServerSide();
	}

	/** The aggregate flag (StubFunction's registered aggregates carry it): a rewrite may take the call. */
	default boolean isAvailable() {
		return isAggregate();
	}

}
