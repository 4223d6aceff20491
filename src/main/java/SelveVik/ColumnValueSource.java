package SelveVik;

/**
 * One output column of a table-valued function applied to the rows of a query (CROSS APPLY):
 * its descriptor, and how its value is read from the current input row.
 */
interface ColumnValueSource
{
	/**
	 * True when the value is read typed with getValue; otherwise it is read as text with getText
	 * and converted to the column's type.
	 */
	boolean isTyped();

	Object getValue(ResultRowCursor input, int type) throws Exception;

	String getText(ResultRowCursor input) throws Exception;

	ColumnDescriptor getDescriptor() throws Exception;
}
