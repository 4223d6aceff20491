/*
 * Contract for recording changes over a key range and obtaining a per-table handle.
 */
package SelveVik;

public interface TableAccessor
{
	public void recordChange(String startKey, String endKey, String tableName)
			throws CodedException2;

	public MethodLookup getHandle(String tableName, int size)
			throws CodedException2;

}
