package SelveVik;

/**
 * SAP HANA database accessed through the CData JDBC driver.
 */
public class SapHanaDriver extends StandardDriver
{
	public SapHanaDriver(ConnectionView meta)
    {
        super(meta);
    }
	
	@Override
	public String getDbName()
	{
		return "SAPHana";
	}
	
	/**
	 * Recognises this driver by the name SAPHana or by the driver class name, ignoring case; an
	 * empty value never matches.
	 */
	public static boolean parseList(String value)
	{
		return !StringUtil.isEmpty(value)
			&&   (
					  StringUtil.equalsIgnoreCaseDefault(value, "SAPHana")
					||StringUtil.equalsIgnoreCaseDefault(value, "cdata.jdbc.saphana.SAPHANADriver")
				 )
		;
	}
	
	/**
	 * No temporary keyword is used for this driver.
	 */
	@Override
	public String getTemporaryKeyword(boolean temporary) throws Exception
	{
		return "";
	}
	
	/**
	 * Drops the table only when its columns can be found.
	 */
	@Override
	public void dropTable(TableSource table, boolean async) throws Exception
	{
		boolean exists = false;
		try
		{
			// Existence is judged by getColumns returning at least one column; any failure counts
			// as the table not existing, so dropping a missing table does nothing.
			ColumnDescriptor[] columns = getColumns(table.getSchema(), table.getTable(), table.getName(), null);
			
			if (columns != null && columns.length > 0)
			{
				exists = true;
			}
		}
		catch (Exception e) { }
		
		if(exists)
		{
			// The statement is generated through the default dialect and run as a single
			// statement.
			DropTableNode statement = new DropTableNode(null);
			statement.setRoot(table);
			DatabaseDriver d = DatabaseDriver.createDefault();
			d.applyStatement(statement);
			NamedHandle handle = new NamedHandle(SqlStatement.parse(d.getGeneratedSql()), 1);
			execute(handle, null, 0);
		}
	}
	
	/**
	 * Drops the union table first when requested.
	 */
	@Override
	public TableSource createTempTable(TableSource originalTable, TableSource unionTable, boolean udef, CacheWriteOptions options) throws Exception
	{
		// When udef is set, any existing union table is dropped first, and the parent is always
		// called with udef false so it does not act on it again.
		if (udef)
		{
			dropTable(unionTable, true);
		}
		return super.createTempTable(originalTable, unionTable, false, options);
	}
}
