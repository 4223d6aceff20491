package SelveVik;

/**
 * How an index column lookup reads its name arguments and what it returns.
 */
public class IndexQueryOptions extends FunctionOptions
{
	// The JDBC getIndexInfo choices sys_indexes asks for; the index lookup does not read them yet.
	public boolean uniqueOnly;

	public boolean approximate;

	public boolean withColumns;

	public boolean withPrimaryKey;

	public boolean withSortOrder;
}
