package SelveVik;

import java.util.Hashtable;

/**
 * Serves metadata queries against INFORMATION_SCHEMA through an internal MYSQL-dialect session
 * instead of a live transport.
 */
final class MySqlInfoSchemaProvider extends AbstractDatabaseDriver implements DatabaseRegistrationListener {

	private final Hashtable<String, BaseTable> procedureCache = new Hashtable<String, BaseTable>();
	private ProviderConnection queryExecutor;
	private SystemQueryExecutor resultSetProvider;
	private final DatabaseDriverRegistry connectionRegistry;
	private final String databaseName;
	private ConnectionView session;
	private final CachingConnection schemaReader;
	private final RemotingLogger listener;

	public MySqlInfoSchemaProvider(AbstractEndpointRegistry catalogManager,
			DatabaseDriverRegistry connectionRegistry, String connectionName,
			RemotingLogger listener) throws Exception {
		super("ProviderBase", "database=INFORMATION_SCHEMA");
		this.listener = listener;
		this.connectionRegistry = connectionRegistry;
		this.databaseName = connectionName;
		// The session is configured before open(), and schemaReader and queryExecutor are built
		// after it, so they see the final settings.
		final DefaultSource connection = new DefaultSource("MYSQL");
		this.session = connection;
		resultSetProvider = new SystemQueryExecutor(session, catalogManager, connectionRegistry, procedureCache, connectionName, this.listener);
		connection.setDialect(this.resultSetProvider);
		connection.setProperty("schema", "MYSQL");
		// Connecting on open is disabled; open() only rolls back the reader and executor.
		connection.setProperty("TransportConnectOnOpen", "FALSE");
		connection.setProperty("IncludeDualTable", "TRUE");
		connection.open();
		this.schemaReader = new CachingConnection(session, null);
		resultSetProvider.setMetadata(this.schemaReader);
		this.queryExecutor = new DelegatingStore(session, new ExecModel(session, resultSetProvider));
	}

	@Override
	public void onEvent(String event, AbstractDatabaseDriver source) {
		this.connectionRegistry.putEntry(event, source);
	}

	@Override
	public void open() throws Exception {
		this.schemaReader.rollback();
		this.queryExecutor.rollback();
	}

	@Override
	public void close() throws Exception {
	}

	/**
	 * The overridden names do not match what is returned: imported keys return tables of type
	 * TABLE, exported keys tables of type VIEW, indexes columns, triggers exported keys,
	 * procedures procedure columns.
	 */
	@Override
	public Table[] getImportedKeys(String catalog, String schema,
			String tableName) throws Exception {
		return this.schemaReader.getTables(catalog, schema, tableName,
				new String[] { "TABLE" });
	}

	@Override
	public Table[] getExportedKeys(String catalog, String schema,
			String tableName) throws Exception {
		return this.schemaReader.getTables(catalog, schema, tableName,
				new String[] { "VIEW" });
	}

	@Override
	public ColumnDescriptor[] getIndexes(String catalog, String schema,
			String tableName) throws Exception {
		return this.schemaReader.getColumns(catalog, schema, tableName, (String)null);
	}

	@Override
	public ProcedureColumn[] getTriggers(String catalog, String schema,
			String tableName) throws Exception {
		return this.schemaReader.getProcedureParameters(catalog, schema, tableName);
	}

	@Override
	public RoutineMetadata[] getProcedures(String catalog, String procedureName)
			throws Exception {
		return this.schemaReader.getProcedures(catalog, procedureName, null);
	}

	@Override
	public ResultRowCursor executeQuery(SqlStatement parsedSql, SqlParameterList params, int timeout) throws Exception {
		// The label is compared ignoring case, so "dual" also takes this path.
		if(StringUtil.equalsIgnoreCase("DUAL", parsedSql.asSelect().getLabel())) {
			// A query on DUAL is answered directly with a single row
			DualTableQuery rs = new DualTableQuery();
			rs.setConnBase((CacheConnectionBase)this.session);
			rs.setQuery(parsedSql);
			rs.setRootLevel(1);
			rs.init();
			return rs.executeQuery();
		} else {
			// Each rewriter wraps the next; ExpressionRewriter is outermost and InnerJoinRewriter
			// innermost.
			InnerJoinRewriter innerJoinRewriter = new InnerJoinRewriter(null);
			NormalizingVisitor normalizingVisitor = new NormalizingVisitor(innerJoinRewriter, session);
			StatementRunner randomColumnGenerator = new StatementRunner(normalizingVisitor, resultSetProvider);
			SchemaFilterRewriter schemaNameRewriter = new SchemaFilterRewriter(randomColumnGenerator);
			LikeRewriter likeRewriter = new LikeRewriter(schemaNameRewriter);
			ChainedProcessor dataParamRewriter = new ExpressionRewriter(likeRewriter);
			dataParamRewriter.setLogger(this.listener);
			dataParamRewriter.setName(this.databaseName);
			dataParamRewriter.process(parsedSql);
			if(this.listener != null) {
				// Line breaks are escaped so the logged query stays on one log line.
				this.listener.log(2, this.databaseName, "The optimized query ["+StatementExecutor.escapeLineBreaks(new MySqlDatabaseDriver().render(parsedSql.getTree())+"]"));
			}
			StatementHandle statementHandle = this.queryExecutor.prepareStatement(new NamedHandle(parsedSql, 1));
			try {
				return this.queryExecutor.fetchRows(statementHandle, params, timeout);
			} finally {
				// The handle is reset even when fetching throws; a null handle from
				// prepareStatement is skipped.
				if(statementHandle != null){
					statementHandle.reset();
				}
			}
		}
	}

	@Override
	public int executeUpdate(SqlStatement parsedSql, SqlParameterList params) throws Exception {
		return 0;
	}

	@Override
	public ResultRowCursor executeRawQuery(String query, SqlParameterList params) throws Exception {
		return null;
	}

	@Override
	public SqlStatement rewriteStatement(SqlStatement parsedSql, SqlParameterList params) throws Exception {
		return parsedSql;
	}

	@Override
	public void setObserver(Routine eventHandler) {
		this.session.register(eventHandler);
	}

}
