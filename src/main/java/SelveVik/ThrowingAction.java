/*
 * A single no-argument action that may throw any exception.
 */
package SelveVik;

public interface ThrowingAction {
	void execute() throws Exception;
}
