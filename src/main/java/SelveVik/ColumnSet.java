/*
 * Holds two arrays of column definitions and an integer position. The alias getters below read the
 * left array as statement parameters, the right array as result columns and the position as the
 * statement id. Indexed access checks the index against the array length before reading.
 */
package SelveVik;

class ColumnSet extends AbstractMarker
{
	private ColumnDefinition[] leftColumns;
	private ColumnDefinition[] rightColumns;
	private int position;

	public ColumnSet(int x,ColumnDefinition[] left,ColumnDefinition[] right)
	{
		this.leftColumns=left;
		this.rightColumns=right;
		this.position=x;
	}
	public int getPosition()
	{
		return this.position;
	}
	public int getRightCount()
	{
		return rightColumns.length;
	}
	public int getLeftCount()
	{
		return leftColumns.length;
	}
	public ColumnDefinition getRightColumn(int i) throws MySqlProtocolException
	{
		// Only indexes 0 through count-1 are accepted. With two right columns, index 2 or -1
		// throws MySqlProtocolException with code 3 and the index in its message.
		if(i<=-1 || i>=getRightCount())
			throw new MySqlProtocolException(3,MessageCatalog.formatMessage("The index '{0}' is out of range.",i));
		return rightColumns[i];
	}
	public ColumnDefinition getLeftColumn(int i) throws MySqlProtocolException
	{
		if(i<=-1 || i>=getLeftCount()) 
			throw new MySqlProtocolException(3,MessageCatalog.formatMessage("The index '{0}' is out of range.",i));
		return leftColumns[i];
	}

	// The prepared-statement names: the left columns are the parameters, the right ones the result columns.
	public int getStatementId() { return getPosition(); }

	public int getParamCount() { return getLeftCount(); }

	public int getColumnCount() { return getRightCount(); }

	public ColumnDefinition getParam(int i) throws MySqlProtocolException { return getLeftColumn(i); }

	public ColumnDefinition getColumn(int i) throws MySqlProtocolException { return getRightColumn(i); }
}
