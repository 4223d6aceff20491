package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection adapter on top of a database session.
 */
class ConnectionWrapper extends ConnectionAdapter {

	private DataAccessModel connection;

	public ConnectionWrapper(DataAccessModel connection, String url, String driverInfo) {
		super(url, driverInfo);
		this.connection = connection;
	}

	@Override
	public void open() throws Exception {
		if (!connection.isOpen()) {
			connection.open();
		}
	}

	@Override
	public void close() throws Exception {
		connection.close();
	}

	@Override
	public KeyInfo[] getImportedKeys(String catalog, String schema, String tableName) throws Exception {
		MetadataOptions flags = new MetadataOptions();
		flags.expandCatalogSchemas = connection.getBooleanOption(DriverProperty.ExpandCatalogSchemas, true);
		flags.includeDetails = true;
		KeyTypes types = connection.getKeyTypes();
		// Imported and exported keys differ only in the key type passed here; the options built
		// above are the same for both.
		return connection.getKeys(catalog, schema, tableName, types.imported(), flags);
	}

	@Override
	public KeyInfo[] getExportedKeys(String catalog, String schema, String tableName) throws Exception {
		MetadataOptions flags = new MetadataOptions();
		flags.expandCatalogSchemas = connection.getBooleanOption(DriverProperty.ExpandCatalogSchemas, true);
		flags.includeDetails = true;
		KeyTypes types = connection.getKeyTypes();
		return connection.getKeys(catalog, schema, tableName, types.exported(), flags);
	}

	@Override
	public IndexInfo[] getIndexes(String catalog, String schema, String tableName) throws Exception {
		return connection.getIndexes(catalog, schema, tableName);

	}

	@Override
	public TriggerInfo[] getTriggers(String catalog, String schema, String tableName) throws Exception {
		return connection.getTriggers(catalog, schema, tableName);
	}

	@Override
	public RoutineInfo2[] getProcedures(String catalog, String schema) throws Exception {
		return connection.listProcedures(catalog, schema, null, false).getItems();
	}

	@Override
	public PreparedQuery prepare(SqlStatement stmt) throws Exception {
		// Create a prepared statement.
		StatementHandle ps = connection.getStatementFactory().prepare(connection, stmt);
		// The query is flagged as a select from the statement type, before any column or parameter
		// metadata is read.
		PreparedQuery query = new PreparedQuery(stmt.getType() == StatementType.SELECT);
		query.setStatement(ps);
		// Get the select column list and parameter list.
		query.setColumns(readColumns(ps));
		query.setParameters(readParameters(ps));
		return query;
	}

	@Override
	public ResultHandle executePrepared(PreparedQuery query, ParameterList df) throws Exception {
		StatementHandle ps = (StatementHandle) query.getStatement();
		return ps.execute(df);
	}

	@Override
	public ResultHandle executeQuery(SqlStatement stmt, ParameterList df, int maxrows) throws Exception {
		// A new processor prepares each call, so nothing is cached between executions; maxrows is
		// not passed on.
		StatementProcessor processer = new StatementProcessor();
		StatementHandle ps = processer.prepare(connection, stmt);
		return ps.execute(df);
	}

	@Override
	public int executeUpdate(SqlStatement stmt, ParameterList df) throws Exception {
		StatementProcessor processer = new StatementProcessor();
		StatementHandle ps = processer.prepare(connection, stmt);
		ResultHandle srs = ps.execute(df);
		// The result is closed even when reading the update count throws.
		try {
			return srs.getUpdateCount();
		} finally {
			srs.close();
		}
	}

	@Override
	public ResultHandle executeRawQuery(String sql, ParameterList df) throws Exception {
		StatementHandle ps = null;
		ps = connection.getStatementFactory().prepareSql(connection, 4, sql);

		ParameterMetadata ph = null;
		// Fill in the column description of parameters that have none.
		if (df != null && df.size() > 0) {
			for (int i = 0; i < df.size(); i++) {
				ParameterValue vp = df.get(i);
				if (vp.getColumn() == null) {
					if (ph == null) {
						ph = connection.describeParameters(null, null, sql);
					}
					// The parameter at position i is matched to described column i, so both lists
					// must follow the same order.
					vp.setColumn(ph.getColumn(i));
				}
			}
		}
		return ps.execute(df);
	}

	/**
	 * Rewrite the statement. Returns the statement unchanged.
	 */
	@Override
	public SqlStatement rewriteStatement(SqlStatement stmt, ParameterList df) throws Exception {
		return stmt;
	}

	/**
	 * Internal method to get the select column list for a prepared statement.
	 */
	private static ColumnInfo[] readColumns(StatementHandle ps) throws Exception {
		ResultHandle srs = null;
		try {
			// Mode 2 is set only while fetching metadata; the finally block always resets it to 0,
			// even if the query fails.
			ps.setMode(2);
			srs = ps.executeQuery();
			// Return the column list.
			return ColumnInfos.from(srs.getMetaData());
		} finally {
			ps.setMode(0);
			if (srs != null) {
				srs.close();
			}
		}
	}

	private static ParameterValue[] readParameters(StatementHandle ps) throws Exception {
		// A command without a target has no fields, so it yields an empty parameter array, never
		// null.
		if (ps.getCommand().getTarget() == null) {
			return new ParameterValue[0];
		}
		List<ParameterValue> columns = new ArrayList<ParameterValue>();
		// Fill in the parameter information.
		for (FieldDef entity : ps.getCommand().getTarget().getFields()) {
			if (entity.isParameter()) {
				columns.add(new ParameterValue(entity.getName(), null));
			}
		}
		return columns.toArray(new ParameterValue[0]);
	}
}
