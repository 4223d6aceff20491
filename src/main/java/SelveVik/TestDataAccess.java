package SelveVik;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

public class TestDataAccess extends AbstractDbDataAccess
{
	/**
	 * Keyed by lower-cased name. Entries are only added here, so a registered instance and its
	 * preset data last as long as the class.
	 */
	private static Hashtable<String, TestDataAccess> instances = new Hashtable<String, TestDataAccess>(); 
	private String name;
	private boolean connected;
	
	public UpdateCounts resultSet;
	/**
	 * Returned by getColumns and used by createDataTypes; stays null until a test sets it.
	 */
	public ColumnDescriptor[] columns;
	public Table[] primaryKeys;
	public PrimaryKeyInfo[] keyInfos;
	/**
	 * Maps a statement name to the cursor fetchRows returns for it.
	 */
	public Hashtable<String, ResultRowCursor> queryResults = new Hashtable<String, ResultRowCursor>();
	public DataAccessCapabilities capabilities2 = new DataAccessCapabilities();
	
	public static TestDataAccess getInstance(String name)
	{
		// Lookup is case-insensitive: "Orders" and "ORDERS" share one instance, which keeps the
		// name as first given.
		String testName = name.toLowerCase();
		if (instances.containsKey(testName))
			return instances.get(testName);
		
		TestDataAccess conn = new TestDataAccess(null);
		conn.name = name;
		instances.put(name.toLowerCase(), conn);
		return conn;
	}

	public static TestDataAccess forConnection(ConnectionView conn)
	{
		String name = readMockName(conn);
		// Without a mockname the caller gets a fresh instance that is not registered.
		if (name == null)
			return new TestDataAccess(conn);
		
		TestDataAccess instance = getInstance(name.toLowerCase());
		if (instance == null)
		{
			instance = new TestDataAccess(conn);
			instance.name = name;
			instances.put(name.toLowerCase(), instance);
		}
		
		// A registered instance takes the most recent connection, so the last caller's connection
		// replaces any earlier one.
		instance.dataConnection = conn;
		return instance;
	}
	
	protected TestDataAccess(ConnectionView connection)
	{
		super(connection);
		capabilities2.enabled = true;
		keyInfos = new PrimaryKeyInfo[] {new PrimaryKeyInfo((short)1, "testKey", null, null, "account", "id", null)};
		capabilities2.supportedOperations = new String[] {"CREATE", "ALTER", "DROP", "INSERT", "UPDATE", "DELETE", "MERGE", "BULKINSERT", "BULKUPDATE", "BULKDELETE", "ORDERBY", "LIMIT"};
		// Starts connected; setAutoCommit overwrites this flag, so setAutoCommit(false) makes
		// isConnected return false.
		connected = true;
	}
	
	@Override
	public void rollback() throws Exception
	{
	}

	@Override
	public void ensureConnected() throws Exception
	{			
	}

	@Override
	public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String columnNamePattern) throws Exception
	{
		DebugLog.log("getColumns", new Object[]{catalog, schema, table});
		return columns;
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String database, String schema, String table) throws Exception
	{
		return keyInfos;
	}

	@Override
	public Table[] getTables(String database, String objectNamePattern, String qualifierNamePattern, String[] types)
			throws Exception
	{
		return primaryKeys;
	}

	@Override
	public ResultRowCursor fetchRows(StatementHandle handle, SqlParameterList connection, int operation) throws Exception
	{
		String stmtName = handle.getStatistics().getName();  
		DebugLog.log("executeQuery", new Object[]{handle.getStatistics().getName(), connection});
		if (this.queryResults.containsKey(stmtName))
			return this.queryResults.get(stmtName);
		return null;
	}
	
	/**
	 * One type for each data type among the preset columns (none before columns are set), named
	 * as the columns name it.
	 */
	@Override
	protected Vector createDataTypes() throws Exception
	{
		Vector dataTypes = new Vector();
		HashMap<Integer, NativeDataType> seen = new HashMap<Integer, NativeDataType>();
		for (int i = 0; columns != null && i < columns.length; i++)
		{
			ColumnDescriptor column = columns[i];
			// Types are deduplicated by type code and the first column wins. Two columns sharing a
			// type code with sizes 50 and 100 give one type of size 50.
			if (seen.containsKey(column.getDataType()))
				continue;
			NativeDataType dataType = new NativeDataType();
			dataType.typeName = column.getTypeName();
			dataType.reportedTypeCode = column.getDataType();
			dataType.typeCode = column.getDataType();
			dataType.columnSize = column.getSize();
			dataType.jdbcTypeName = column.getTypeName();
			dataType.createFormat = column.getTypeName();
			seen.put(column.getDataType(), dataType);
			dataTypes.add(dataType);
		}
		return dataTypes;
	}

	@Override
	public String getDbName()
	{
		return "TestDataAccess";
	}

	@Override
	protected String buildConnectionString(HashMap<String, String> connectionInfo) throws Exception
	{
		return null;
	}

	@Override
	protected SqlValue createDriver(String c, String s, HashMap<String, String> connectionInfo)throws Exception
	{
		return null;
	}

	@Override
	protected SchemaQualifyingRewriter createQueryProcessor()
	{
		return null;
	}

	@Override
	public DataAccessCapabilities getSettings()
	{
		return capabilities2;	
	}

	@Override
	public UpdateCounts plan(ResultRowCursor rows, TableSource root, CacheWriteOptions options) throws Exception
	{
		while (rows.isAfterLast()) {} //Simulates the action of reading the data source query result row by row
		return resultSet;
	}
	
	@Override
	public void releaseStatement(StatementHandle handle) throws Exception
	{
		String stmtName = handle.getStatistics().getName();  
        DebugLog.log("cancelQuery", new Object[]{stmtName});
		super.releaseStatement(handle);
	}
    
	@Override
	public void setAutoCommit(boolean commit) throws Exception
	{
		connected = commit;
	}
	
	@Override
	public boolean isConnected() throws Exception
	{
		return connected;
	}
	
	@Override
	public void flushBatch() throws Exception
	{
	}

	@Override
	public void resetSession() throws Exception
	{
	}
	
	@Override
	protected String[] getCatalogSchemaNames() throws Exception
	{
		return new String[]{null, null};
	}
	
	public static boolean isTestName(String name)
	{
		// True only for a non-empty name that equalsIgnoreCaseDefault matches with "test".
		return !StringUtil.isEmpty(name) && StringUtil.equalsIgnoreCaseDefault(name, "test");
	}

	private static String readMockName(ConnectionView connection)
	{
		String mockName = null;
		try
		{
			String connStr = connection.resolveName("connectionstring");
			ConnectionStringTokenizer parser = new ConnectionStringTokenizer(connStr);
			ConnectionPair param;
			while ((param = parser.nextPair()) != null)
			{
				if (StringUtil.equalsIgnoreCase("mockname", param.type))
				{
					// Every pair is scanned, so the last mockname wins, lower-cased. Any
					// exception, such as a missing connection string, makes the method return
					// null.
					mockName = param.defaultValue.toLowerCase();
				}
			}
		}
		catch (Exception ignore) {}
		
		return mockName;
	}
}
