/*
 * Contract for mapping a column reference to a BaseStatement within a connection context, either
 * by index and name or by a statement.
 */
package SelveVik;

/**
 * References resolver
 * 
 */
public interface ColumnResolver {

	public abstract BaseStatement resolveColumn(
			CacheConnectionBase context, int index, String column)
			throws Exception;

	public abstract BaseStatement resolveRef(
			CacheConnectionBase context, SqlStatement ref)
			throws Exception;

}
