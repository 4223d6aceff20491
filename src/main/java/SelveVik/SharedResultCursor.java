package SelveVik;

interface SharedResultCursor extends ResultRowCursor, ThrowingIntSupplier
{

	ParameterizedCommand findSession(String s)
		throws Exception;

	void addSession(ParameterizedCommand command);

	boolean isOpen()
		throws Exception;

	ValueAccessor getStats();
}
