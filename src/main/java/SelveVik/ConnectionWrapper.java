/*
 * Adapts a cache connection to the database driver interface. Metadata calls pass straight through
 * to the connection, while statements are first resolved into a BaseStatement and then executed
 * with a parameter list. prepare resolves the statement, runs it once to capture its result
 * columns and collects its labelled value references as parameters. It stores the BaseStatement in
 * the returned OperationContext, and executePrepared needs a context made by prepare, since it
 * casts that stored object back.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection adapter on top of a database session.
 */
class ConnectionWrapper extends AbstractDatabaseDriver {

	private CacheConnectionBase connection;

	public ConnectionWrapper(CacheConnectionBase connection, String url, String driverInfo) {
		super(url, driverInfo);
		this.connection = connection;
	}

	@Override
	public void open() throws Exception {
		// Opens only when the session is closed, so a second open call leaves an open session as
		// it is.
		if (!connection.isOpen()) {
			connection.open();
		}
	}

	@Override
	public void close() throws Exception {
		connection.close();
	}

	@Override
	public Table[] getImportedKeys(String catalog, String schema, String tableName) throws Exception {
		TableQueryOptions flags = new TableQueryOptions();
		// Expansion defaults to true when the option is unset. Exported keys use the same options
		// but pass the provider's aliases instead of its names.
		flags.expandCatalogSchemas = connection.getBooleanOption(DriverProperty.ExpandCatalogSchemas, true);
		flags.includeIndexes = true;
		NameListProvider types = connection.getNameProvider();
		return connection.getTableMetadataFiltered(catalog, schema, tableName, types.getNames(), flags);
	}

	@Override
	public Table[] getExportedKeys(String catalog, String schema, String tableName) throws Exception {
		TableQueryOptions flags = new TableQueryOptions();
		flags.expandCatalogSchemas = connection.getBooleanOption(DriverProperty.ExpandCatalogSchemas, true);
		flags.includeIndexes = true;
		NameListProvider types = connection.getNameProvider();
		return connection.getTableMetadataFiltered(catalog, schema, tableName, types.getAliases(), flags);
	}

	@Override
	public ColumnDescriptor[] getIndexes(String catalog, String schema, String tableName) throws Exception {
		return connection.getColumns(catalog, schema, tableName);

	}

	@Override
	public ProcedureColumn[] getTriggers(String catalog, String schema, String tableName) throws Exception {
		return connection.getProcedureColumns(catalog, schema, tableName);
	}

	@Override
	public RoutineMetadata[] getProcedures(String catalog, String schema) throws Exception {
		return connection.getProcedureCollection(catalog, schema, null, false).toArray();
	}

	@Override
	public OperationContext prepare(SqlStatement stmt) throws Exception {
		// Create a prepared statement.
		BaseStatement ps = connection.getColumnResolver().resolveRef(connection, stmt);
		// The flag given to the context is true only for SELECT statements.
		OperationContext query = new OperationContext(stmt.getType() == OpType.SELECT);
		query.setContext(ps);
		// Get the select column list and parameter list.
		query.setPrimaryItems(readColumns(ps));
		query.setSecondaryItems(readParameters(ps));
		return query;
	}

	@Override
	public ResultRowCursor executePrepared(OperationContext query, SqlParameterList df) throws Exception {
		BaseStatement ps = (BaseStatement) query.getContext();
		return ps.execute(df);
	}

	@Override
	public ResultRowCursor executeQuery(SqlStatement stmt, SqlParameterList df, int maxrows) throws Exception {
		// Resolves with a fresh StatementBuilder rather than the connection's column resolver used
		// by prepare and executeRawQuery.
		StatementBuilder processer = new StatementBuilder();
		BaseStatement ps = processer.resolveRef(connection, stmt);
		return ps.execute(df);
	}

	@Override
	public int executeUpdate(SqlStatement stmt, SqlParameterList df) throws Exception {
		StatementBuilder processer = new StatementBuilder();
		BaseStatement ps = processer.resolveRef(connection, stmt);
		ResultRowCursor srs = ps.execute(df);
		// The finally block closes the cursor even when reading the row count throws.
		try {
			return srs.getRowCount();
		} finally {
			srs.close();
		}
	}

	@Override
	public ResultRowCursor executeRawQuery(String sql, SqlParameterList df) throws Exception {
		BaseStatement ps = null;
		ps = connection.getColumnResolver().resolveColumn(connection, 4, sql);

		ColumnIndexResolver ph = null;
		// Fill in the description (name, type, scale) of parameters that have none: the call
		// matches its values to the procedure's parameters by name.
		if (df != null && df.size() > 0) {
			for (int i = 0; i < df.size(); i++) {
				SqlParameter vp = df.get(i);
				if (vp.getName() == null) {
					// The procedure column index is looked up at most once, and only when some
					// parameter lacks a name; parameter i takes the name, type and scale of column
					// i. For example, with three values where only the second is unnamed, one
					// lookup fills value 1 from column 1.
					if (ph == null) {
						ph = connection.getProcedureColumnIndex(null, null, sql);
					}
					vp.setName(ph.columnAt(i));
					vp.setSqlType(ph.getDataType(i));
					vp.setScale(ph.scaleAt(i));
				}
			}
		}
		return ps.execute(df);
	}

	/**
	 * Rewrite the statement. Returns the statement unchanged.
	 */
	@Override
	public SqlStatement rewriteStatement(SqlStatement stmt, SqlParameterList df) throws Exception {
		return stmt;
	}

	/**
	 * Internal method to get the select column list for a prepared statement.
	 */
	private static ResultColumnInfo[] readColumns(BaseStatement ps) throws Exception {
		ResultRowCursor srs = null;
		try {
			// Flag value 2 is set only for this metadata run and reset to 0 in the finally block,
			// so later executions of the same statement run with cleared flags even if this one
			// fails.
			ps.setFlags(2);
			srs = ps.executeQuery();
			// Return the column list.
			return NameValueUtil.toAttributes(srs.getColumns());
		} finally {
			ps.setFlags(0);
			if (srs != null) {
				srs.close();
			}
		}
	}

	private static SqlParameter[] readParameters(BaseStatement ps) throws Exception {
		// A command without a tree has no value references, so it yields an empty parameter
		// array, never null.
		if (ps.getQuery().getTree() == null) {
			return new SqlParameter[0];
		}
		List<SqlParameter> columns = new ArrayList<SqlParameter>();
		// Fill in the parameter information: the labelled value references are the parameters.
		for (NamedValueRef entity : ps.getQuery().getTree().getFilters()) {
			// Only labelled references become parameters, kept in filter order and created with a
			// null second argument.
			if (entity.hasLabel()) {
				columns.add(new SqlParameter(entity.getLabel(), null));
			}
		}
		return columns.toArray(new SqlParameter[0]);
	}
}
