package SelveVik;

/**
 * Runs one operation against a context and afterwards exposes its result.
 */
public interface Handler2 {
	void handle(ExecutionContext context) throws FunctionException;

	OperationRef getResult();
}
