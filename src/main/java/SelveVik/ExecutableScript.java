/*
 * Handles a context, possibly throwing CodedException2, and hands back an OperationRef through
 * getResult.
 */
package SelveVik;

public interface ExecutableScript {
	void handle(Context context) throws CodedException2;

	OperationRef getResult();
}
