/*
 * Holds a DateTimeUnit with an array of TypedValue entries; clone makes a copy in which each entry
 * is cloned on its own while the DateTimeUnit reference is shared.
 */
package SelveVik;

/**
 * ColumnSpec represents one or more columns in a table
 **/
public final class ColumnSpec implements Copyable
{
	private DateTimeUnit table;
	private TypedValue columns[];

	public ColumnSpec(DateTimeUnit table, TypedValue columns[])
	{
		this.table = table;
		this.columns = columns;
	}

	public DateTimeUnit getTable()
	{
		return table;
	}

	/**
	 * Returns the stored array itself, so changes to its elements show up in this object.
	 */
	public TypedValue[] getColumns()
	{
		return columns;
	}

	@Override
	public Object clone()
	{
		TypedValue newcolumns[] = new TypedValue[columns.length];

		for (int x=0; x < newcolumns.length; x++)
		{
			newcolumns[x] = (TypedValue)columns[x].clone();
		}

		return new ColumnSpec(table, newcolumns);
	}
}

/* vim: set ts=2: */
