/*
 * Decorates another ProviderConnection and forwards most calls unchanged. fetchRows always runs
 * the delegate's fetch first. For a SELECT whose tree is a SelectQuery and not a NameFilterScope,
 * it then wraps the rows in a TrailingTrimResultCursor together with a table of lower-cased
 * select-item keys. Primary key, foreign key and release calls are answered here without reaching
 * the delegate, and reconnect hands back the delegate itself.
 */
package SelveVik;

import java.util.Hashtable;

public class SetExactTrimmingStore implements ProviderConnection {
	
	private ProviderConnection delegate;
	/**
	 * Shared value for every entry in the key table, where only the keys carry meaning.
	 */
	private static final Object PLACEHOLDER = new Object();
	
	public SetExactTrimmingStore(final ConnectionView src, final ProviderConnection delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public ResultRowCursor fetchRows(StatementHandle session, SqlParameterList options, int count)
			throws Exception {
		final NamedHandle statement = session.getStatistics();
		// The delegate's fetch runs before the statement checks, so every statement is executed
		// whatever its type.
		final ResultRowCursor rs = this.delegate.fetchRows(session, options, count);
		
		// Check to see if this is a Select statement...
		if (statement.getSource().getOpType() != OpType.SELECT) {
			// Non-SELECT results come back exactly as the delegate returned them.
			return rs;
		}
		
		// Get the current query...
		final ResultNode output = statement.getSource().getTree();
		
		// Ensure that this is a SelectQuery.
		if (!(output instanceof SelectQuery)) {
			return rs;
		}
		
		// Don't resolve nested select statements.
		if ((output instanceof NameFilterScope)) {
			return rs;
		}
		
		// Now, build the column lookup table...
		final SelectQuery fqtl = (SelectQuery) output;
		final Hashtable<String, Object> columnNames = collectKeys(fqtl.getSelectItems());
		
		// Otherwise, return the same ResultSet but use the original column names also...
		return new TrailingTrimResultCursor(rs, columnNames);
	}
	
	/**
	 * Joins field and parent with no separator and lower-cases the result; an empty or null parent
	 * adds nothing. Example: "Name" and "Orders" give "nameorders", and "Name" alone gives "name".
	 */
	public static String buildKey(String field, String parent) {
		if (StringUtil.isEmpty(parent)) {
			parent = "";
		}
		return (field + parent).toLowerCase();
	}
	
	private Hashtable<String, Object> collectKeys(final CloneableList<NamedTypeBase> cols) {
		final Hashtable<String, Object> colNames = new Hashtable<>();
		for (final NamedTypeBase col : cols) {
			// Don't add ColumnExpr's, only named columns...
			if (col instanceof NamedColumn) {
				continue;
			}
			String parent = col.getLocalName();
			parent = buildKey(parent, col.getNamespace());
			colNames.put(parent, PLACEHOLDER);
		}
		return colNames;
	}
	
	@Override
	public ProviderConnection reconnect() throws Exception {
		// Returns the wrapped connection rather than a new one, so later calls through the result
		// bypass this wrapper.
		return this.delegate;
	}
	/**
	 * Does nothing; the delegate's releaseStatement is not called.
	 */
	@Override
	public void releaseStatement(StatementHandle session) throws Exception {
    }

	@Override
	public boolean isConnected() throws Exception {
		return this.delegate.isConnected();
	}
	
	@Override
	public CatalogEntry[] getCatalogs() throws Exception {
		return this.delegate.getCatalogs();
	}
	
	@Override
	public NameList[] getSchemas(final String catalog) throws Exception {
		return this.delegate.getSchemas(catalog);
	}
	
	@Override
	public Table[] getTables(final String catalog, final String schemaPattern,
			final String namePattern, final String[] types) throws Exception
	{
		return this.delegate.getTables(catalog, schemaPattern, namePattern, types);
	}
	
	@Override
	public ColumnDescriptor[] getColumns(final String catalog, final String schemaPattern,
			final String tableNamePattern, final String columnNamePattern) throws Exception
	{
		return this.delegate.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
	}
	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(final String catalog, final String schema,
			final String table) throws Exception {
		// Returns null for every table, whereas getForeignKeys returns an empty array.
		return null;
	}
	@Override
	public ForeignKeyInfo[] getForeignKeys(final String catalog, final String schema,
			final String table, final int unique) throws Exception {
		// Always an empty array; the delegate is not asked.
		return new ForeignKeyInfo[0];
	}
	@Override
	public ColumnInfo[] getIndexes(final String catalog, final String schema, final String procedure) throws Exception {
		return this.delegate.getIndexes(catalog, schema, procedure);
	}
	@Override
	public RoutineMetadata[] getProcedures(final String catalog, final String schema, final String procedure)
			throws Exception {
		return this.delegate.getProcedures(catalog, schema, procedure);
	}
	@Override
	public ProcedureColumn[] getProcedureParameters(final String catalog, final String schema, final String table) throws Exception {
		return this.delegate.getProcedureParameters(catalog, schema, table);
	}
	@Override
	public RoutineMetadata[] getFunctions(final String catalog, final String schema, final String table) throws Exception {
		return this.delegate.getFunctions(catalog, schema, table);
	}
	@Override
	public ProcedureColumn[] getFunctionParameters(final String catalog, final String schema, final String table) throws Exception {
		return this.delegate.getFunctionParameters(catalog, schema, table);
	}

	@Override
	public StatementHandle prepareStatement(NamedHandle statement) throws Exception {
		return this.delegate.prepareStatement(statement);
	}

	@Override
	public ColumnAndParameterSet getParameterSet(StatementHandle stmt)
			throws Exception {
		return this.delegate.getParameterSet(stmt);
	}

	@Override
	public void commit() throws Exception {
		this.delegate.commit();
	}

	@Override
	public void rollback() throws Exception {
		this.delegate.rollback();
	}

	@Override
	public void closeConnection() throws Exception {
		this.delegate.closeConnection();
	}

	@Override
	public void clearWarnings() throws Exception {
		this.delegate.clearWarnings();
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception {
		this.delegate.setAutoCommit(autoCommit);
	}

	@Override
	public void flushBatch() throws Exception {
		this.delegate.flushBatch();
	}

	@Override
	public void resetSession() throws Exception {
		this.delegate.resetSession();
	}

	@Override
    public void abort() throws Exception {
		this.delegate.abort();
    }

	@Override
	public void setFetchSize(int size) throws Exception {
		this.delegate.setFetchSize(size);
	}

	@Override
	public ProviderConnection getDelegate() {
		// The same object that reconnect returns.
		return this.delegate;
	}
}
