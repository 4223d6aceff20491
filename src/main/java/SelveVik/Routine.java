package SelveVik;

/**
 * Callable routine exposed to expression evaluation.
 */
public interface Routine {

	Object invoke(EvalContext2 context, Object[] args) throws Exception;

	String getLastResult();

	int countArguments(Object[] args);

	int getDatabaseFilter();

	int getPacketSize();

	boolean getBufferLength();

	boolean getActiveConnectionCount();

	boolean getName();

}
