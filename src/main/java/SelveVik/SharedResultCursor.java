/*
 * Row cursor that also supplies an int and lets callers acquire and register parameterized
 * commands.
 */
package SelveVik;

interface SharedResultCursor extends ResultRowCursor, ThrowingIntSupplier
{

	ParameterizedCommand acquireCommand(String s)
		throws Exception;

	void registerCommand(ParameterizedCommand command);

	boolean isOpen()
		throws Exception;

	ValueAccessor getStats();
}
