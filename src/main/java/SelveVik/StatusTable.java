package SelveVik;

/**
 * Implements the Status Table command translator.
 */
class StatusTable extends AbstractDbCommand
{
	/**
	 * Checks whether the latest registered handler is a status table.
	 */
	@Override
	public boolean isConnected()
	{
		// Connected only while the most recently registered handler is a status table.
		return(SyncStatusManager.latestHandler() instanceof StatusTable);
	}

	/**
	 * Checks whether the given fields match the columns of the status table.
	 *
	 * @param fields An <code>ColumnDescriptor[]</code> representing the fields to check.
	 *
	 * @return Whether or not the handler accepts the field collection.
	 */
	@Override
	public boolean accepts(ColumnDescriptor[] fields)
	{
		return(sameParams(COLUMNS, fields));
	}

	/**
	 * Creates a handler bound to the given connection, session, table and options.
	 *
	 * @return An <code>AbstractDbCommand</code> with the proper connected command handler.
	 */
	@Override
	public AbstractDbCommand bind(DatabaseMetaDataImpl database, ProviderConnection c,
		TableSource t, CacheOptions options)
	{
		// Returns a new handler rather than binding this one, so the shared instance keeps no
		// connection state.
		StatusTable sub = new StatusTable();
		sub.database = (CacheConnectionBase) database;
		sub.session = c;
		sub.query = t;
		sub.context = options;
		return(sub);
	}

	/**
	 * Drops the status table.
	 */
	@Override
	public void close() throws Exception
	{
		// Closing drops the status table itself, not just this handler.
		TableUtils.dropTable(this.session, this.query, false);
	}

	/**
	 * Executes a select operation against the model returning a single instance.
	 */
	@Override
	public StatusRow lookup(SyncCriteria select,
		String columnOverride, String keyValue) throws Exception
	{
		// Looks up one status row by the name of the table in the criteria.
		String sql = StringUtil.formatText("SELECT {0} FROM {1} WHERE TableName = @p1", new String[]{joinParamNames(COLUMNS), this.query.toPlainName()});

		// Create a collection of values.
		SqlParameterList fields = new SqlParameterList();
		SqlParameter param =
			new SqlParameter("@p1", java.sql.Types.VARCHAR, select.getTable().getName());
		fields.add(param);

		// Run the query.  IF even a single instance is retrieved, then build a data field collection
		// and pass it to the instance.
		Object[] params = queryOne(this.session, sql, fields);
		// A null result means no row exists for the table, and the method returns null.
		if( params != null )
		{
			StatusRow instance = new StatusRow(COLUMNS, params);
			instance.setCommand(this);
			instance.setCriteria(select);
			return(instance);
		}

		return(null);
	}

	/**
	 * Gets the value of a status field for a record.
	 */
	@Override
	public Object execute(String column, StatusRow fields) throws Exception
	{
		// Call the correct field mapping.
		if( column.equals("_id"))
		{
			// The id is a hash of the replicate id and both endpoint URLs, so it changes when any
			// one of them changes.
			String source = SyncStatusStore.buildKey(this.database);
			String destination = SyncStatusStore.buildConnectionKey(this.database);

			SyncCriteria query = fields.getCriteria();
			String queryId = SyncStatusStore.computeReplicateId(query);

			return(SyncStatusStore.hashId(queryId, source, destination));
		}
		else if( column.equals("ReplicateId" ))
		{
			SyncCriteria query = fields.getCriteria();
			String queryId = SyncStatusStore.computeReplicateId(query);
			return(queryId);
		}
		else if( column.equals("Source" ))
		{
			String source = SyncStatusStore.buildKey(this.database);
			return(source);
		}
		else if( column.equals("Destination" ))
		{
			String destination = SyncStatusStore.buildConnectionKey(this.database);
			return(destination);
		}
		else if( column.equals("Query"))
		{
			SyncCriteria query = fields.getCriteria();
			return(toSqlText(query));
		}
		else if( column.equals("LastModTime" ))
		{
			// The values array follows the order of COLUMNS, so index 1 is LastModTime and index 4
			// is Info.
			return(fields.values[1]);
		}
		else if( column.equals("LastRunTime"))
		{
			return(fields.values[2]);
		}
		else if( column.equals("Status"))
		{
			return(fields.values[3]);
		}
		else if( column.equals("Info"))
		{
			return(fields.values[4]);
		}
		else if( column.equals("AffectedRows"))
		{
			String info = (String)(fields.values[4]);
			// Affected rows are not stored as a column and are derived from the Info text.
			return(parseAffectedRows(info));
		}
		else if( column.equals("Other"))
		{
			// The status table object does not support Other.
			return(null);
		}

		// Any name not listed above, including one differing only in case, ends up here.
		throw new Exception("Unknown status table field.");
	}

	/**
	 * Parses the affected rows from the info text.
	 */
	private static int parseAffectedRows(String info) throws Exception
	{
		int affected = 0;
		if( info == null ) return(affected);
		String function = "Records affected: ";
		// Reads the number after the marker, e.g. "Records affected: 12" gives 12; no marker or
		// null text gives 0.
		int pos = info.indexOf(function);
		if( pos > -1 )
		{
			String str = info.substring(pos+function.length());
			affected = StringUtil.parseInt(str, 0);
		}
		return(affected);
	}

	/**
	 * Converts an SQL statement to a piece of text.
	 */
	private static String toSqlText(SyncCriteria statement) throws Exception
	{
		SyncCriteria clone = (SyncCriteria)statement.clone();
		// Columns are cleared on a copy so the query text leaves out the select list and the
		// caller's criteria are not modified.
		clone.setValues(new CloneableList<NamedExpression>());
		String sqlText = SyncStatusStore.queryText(clone);
		// The text is passed through truncateOrHash so it can fit the Info column.
		sqlText = SyncStatusStore.truncateOrHash(sqlText);
		return(sqlText);
	}

	/* The metadata for the status table. */
	private static ColumnDescriptor[] COLUMNS = {
		new ColumnDescriptor( 1, "", "", "", "", "TableName", null, java.sql.Types.VARCHAR, 250, -1, -1, false, false, false, true, true, false, false, null, null, null ),
		new ColumnDescriptor(2, "", "", "", "", "LastModTime", null, java.sql.Types.TIMESTAMP, 20, -1, -1, false, false, false, true, true, false, false, null, null, null ),
		new ColumnDescriptor(3, "", "", "", "", "LastRunTime", null, java.sql.Types.TIMESTAMP, 20, -1, -1, false, false, false, true, true, false, false, null, null, null ),
		new ColumnDescriptor(4, "", "", "", "", "Status", null, java.sql.Types.VARCHAR, 1, -1, -1, false, false, false, true, true, false, false, null, null, null ),
		new ColumnDescriptor(5, "", "", "", "", "Info", null, java.sql.Types.VARCHAR, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null )
	};

	/* Members maintained as a way to pass extra information along with the command handler. */
	private CacheConnectionBase database;				// The actual dataspace.
	private ProviderConnection session;						// The actual session.
	private TableSource query;									// The reference to the table.
	private CacheOptions context;					// The connection context.
}
