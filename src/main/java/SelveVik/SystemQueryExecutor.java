/*
 * Answers queries against information-schema and privilege tables without a live database
 * connection. fetchRows reads the queried table name from the select and picks a row source for it
 * by case-insensitive name. It gives that source the column layout that the metadata connection
 * reports for the same table under INFORMATION_SCHEMA, and for most names runs it with the
 * statement and filters before building the result. Other names fall back to the injected table
 * handlers, and then to an unsupported-statement error. The visitor methods pass the current
 * session to a new SchemaColumnEligibilityChecker on each call, and every result build is timed
 * and logged under the connection id when a logger is present.
 */
package SelveVik;

import java.util.Hashtable;

/**
 * Answers system-catalog queries by dispatching on the queried table name to an in-memory row
 * source; most connection and metadata calls are no-ops or return empty arrays, and only
 * getColumns delegates.
 */
class SystemQueryExecutor implements QueryVisitor2, ProviderConnection
{
    /**
     * Driver registry handed to most of the schema row sources.
     */
    private final DatabaseDriverRegistry storage;
    /**
     * Not final because visitNode replaces it; the replacement is used by later prepared
     * statements and visitor calls.
     */
    private ConnectionView session;
    /**
     * Access store read by the row sources for the User and db privilege tables.
     */
    private final AbstractEndpointRegistry accessStore;
    /**
     * Fallback row sources keyed by upper-case table name. The stored instance itself is used, so
     * setFormatter and setLabel are applied to that shared object on every query that reaches it.
     */
    private final Hashtable<String, BaseTable> tableHandlers;
    /**
     * Used both as the label of the row source and as the id in log entries.
     */
    private final String connectionId;
    /**
     * May be null; both logging calls in fetchRows check for that.
     */
    private final RemotingLogger logger;
    /**
     * Set through setMetadata after construction; fetchRows and getColumns dereference it, so
     * calling them before setMetadata throws a NullPointerException.
     */
    private ProviderConnection metadata;

    public SystemQueryExecutor(ConnectionView session, AbstractEndpointRegistry store, DatabaseDriverRegistry storage,
                               Hashtable<String, BaseTable> tableHandlers, String connectionId, RemotingLogger logger)
    {
        this.session = session;
        accessStore = store;
        this.storage = storage;
        this.tableHandlers = tableHandlers;
        this.connectionId = connectionId;
        this.logger = logger;
    }

    public void setMetadata(ProviderConnection metadata)
    {
        this.metadata = metadata;
    }


    @Override
    public RequestContext visitQuery(NamedHandle qb) throws Exception
    {
        // Wraps the handle in a QueryStatement bound to the current session and handles it like a
        // table reference.
        return visitTableRef(new QueryStatement(session, qb));
    }

    @Override
    public RequestContext visitTableRef(StatementHandle o) throws Exception
    {
        // A fresh checker is primed with the current session for each call, so no visitor state
        // carries over between queries.
        SchemaColumnEligibilityChecker visitor = new SchemaColumnEligibilityChecker();
        visitor.visitNode(session);
        return visitor.visitTableRef(o);
    }

    @Override
    public RequestContext visitQueryRef(NamedHandle q) throws Exception
    {
        SchemaColumnEligibilityChecker visitor = new SchemaColumnEligibilityChecker();
        visitor.visitNode(session);
        return visitor.visitQueryRef(q);
    }

    @Override
    public void visitNode(ConnectionView session)
    {
        // Later calls to prepareStatement and the visitor methods use this session.
        this.session = session;
    }

    @Override
    public boolean isConnected() throws Exception
    {
        // Always reports itself as not connected.
        return false;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception
    {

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
    public void abort() throws Exception
    {

    }

    @Override
    public void setFetchSize(int fetchSize) throws Exception
    {

    }

    @Override
    public void clearWarnings() throws Exception
    {

    }

    @Override
    public CatalogEntry[] getCatalogs() throws Exception
    {
        return new CatalogEntry[0];
    }

    @Override
    public NameList[] getSchemas(String catalogName) throws Exception
    {
        return new NameList[0];
    }

    @Override
    public Table[] getTables(String catalogName, String schemaName, String tableName, String[] types)
            throws Exception
    {
        return new Table[0];
    }

    @Override
    public ColumnDescriptor[] getColumns(String catalogName, String schemaName, String tableName, String columnName)
            throws Exception
    {
        return metadata.getColumns(catalogName, schemaName, tableName, columnName);
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalogName, String schemaName, String tableName)
            throws Exception
    {
        return new PrimaryKeyInfo[0];
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalogName, String schemaName, String tableName,
                                         int uniquness)
            throws Exception
    {
        return new ForeignKeyInfo[0];
    }

    @Override
    public ColumnInfo[] getIndexes(String catalogName, String schemaNamePattern, String name)
            throws Exception
    {
        return new ColumnInfo[0];
    }

    @Override
    public RoutineMetadata[] getProcedures(String catalogName, String schemaNamePattern,
                                               String procedureNamePattern)
            throws Exception
    {
        return new RoutineMetadata[0];
    }

    @Override
    public ProcedureColumn[] getProcedureParameters(String catalogName, String schemaName,
                                                                             String tableName)
            throws Exception
    {
        return new ProcedureColumn[0];
    }

    @Override
    public RoutineMetadata[] getFunctions(String catalogName, String schemaName,
                                               String tableName)
            throws Exception
    {
        return new RoutineMetadata[0];
    }

    @Override
    public ProcedureColumn[] getFunctionParameters(String parentCatalogName,
                                                                                  String parentSchemaName,
                                                                                  String parentTableName)
            throws Exception
    {
        return new ProcedureColumn[0];
    }

    @Override
    public StatementHandle prepareStatement(NamedHandle query) throws Exception
    {
        // Prepared statements are QueryStatement wrappers bound to whichever session is current at
        // the time of the call.
        return new QueryStatement(session, query);
    }

    @Override
    public ColumnAndParameterSet getParameterSet(StatementHandle sqlStatement)
            throws Exception
    {
        // No parameter metadata is offered; callers receive null.
        return null;
    }

    @Override
    public ResultRowCursor fetchRows(StatementHandle sqlStatement, SqlParameterList params, int direction)
            throws Exception
    {
        // A handle without a source statement, or with one that is not a select, yields an empty
        // result with no columns instead of an error.
        NamedHandle query = sqlStatement.getStatistics();
        SqlStatement sql = query.getSource();
        if (null == sql || null == sql.asSelect())
            return new EmptyViewsResult(new ResultColumnInfo[0]).buildResult();

        // A select without a root is executed through UnsupportedStatement at root level 1 with
        // the caller's parameters, skipping the table dispatch below; init is called after the
        // connection, query and root level are set.
        if (null == sql.asSelect().getRoot())
        {
            final UnsupportedStatement handler = new UnsupportedStatement();
            // This cast throws ClassCastException unless the session is a CacheConnectionBase.
            handler.setConnBase((CacheConnectionBase)session);
            handler.setQuery(sql);
            handler.setRootLevel(1);
            handler.init();
            return handler.execute(params);
        }
        
        // sqlStr feeds only the success and failure log messages at the end.
        String sqlStr = null;
        if (query.getSource().getText() != null)
            sqlStr = query.getSource().getText();
        else
        {
            // no statement text available: render the parsed tree with a MySQL driver
            DatabaseDriver dummyDriver = DatabaseDriver.createByName("MySQL");
            sqlStr = dummyDriver.render(query.getSource().getTree());
        }

        // Timing starts before the row source is created and run, so the logged duration covers
        // that work as well as buildResult.
        long startTime = System.currentTimeMillis();
        AbstractFilterJob source = null;
        // The select's label is the name the dispatch below matches. The extractor pulls the
        // schema and table filters out of the select itself.
        String tableName = sql.asSelect().getLabel();
        SchemaTableExtractor extractor = new SchemaTableExtractor(tableName);
        sql.asSelect().accept(extractor);
        String schemaFilter = extractor.getSchemaName();
        String tableFilter = extractor.getTableName();
        // Each branch gets its column layout by asking the metadata connection for the table of
        // the same name in INFORMATION_SCHEMA, converted with NameValueUtil.toAttributes. Sources
        // run here receive the statement through setHandler, and most also get the schema filter
        // through setFilter. TRIGGERS, REFERENTIAL_CONSTRAINTS, User, tables_priv, columns_priv,
        // procs_priv, CHARACTER_SETS and COLLATIONS create a source that is neither given the
        // statement nor run.
        if (StringUtil.equalsIgnoreCase("SCHEMATA", tableName))
        {
            // SCHEMATA receives only the statement, with no schema or table filter.
            source = new CatalogSchemasResult(storage,
                            NameValueUtil.toAttributes(metadata.getColumns((String)null,
                                    "INFORMATION_SCHEMA" ,"SCHEMATA", (String)null)));
            source.setHandler(sql);
            source.run();
        }
        else if (StringUtil.equalsIgnoreCase("TABLES", tableName))
        {
            source = new TablesMetadataQuery(storage,
                                NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"TABLES", (String)null)));
            source.setFilter(schemaFilter);
            source.setHandler(sql);
            source.run();
        }
        else if (StringUtil.equalsIgnoreCase("VIEWS", tableName))
        {
            source = new ViewsMetadataResult(storage,
                    NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"VIEWS", (String)null)));
            source.setHandler(sql);
            source.setFilter(schemaFilter);
            source.run();
        }
        else if (StringUtil.equalsIgnoreCase("COLUMNS", tableName))
        {
            // Besides the schema filter, COLUMNS also gets the table filter through setAlias, as
            // STATISTICS, PARAMETERS, KEY_COLUMN_USAGE and TABLE_CONSTRAINTS do.
            source = new ColumnsMetadataQuery(storage,
                            NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"COLUMNS", (String)null)));
            source.setHandler(sql);
            source.setFilter(schemaFilter);
            source.setAlias(tableFilter);
            source.run();
        }
        else if (StringUtil.equalsIgnoreCase("TRIGGERS", tableName))
            source = new EmptyViewsResult(NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"TRIGGERS", (String)null)));
        else if (StringUtil.equalsIgnoreCase("STATISTICS", tableName))
        {
            // STATISTICS and KEY_COLUMN_USAGE share the IndexInfoTable row source, each with its
            // own column layout.
            source = new IndexInfoTable(storage,
                            NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"STATISTICS", (String)null)));
            source.setFilter(schemaFilter);
            source.setAlias(tableFilter);
            source.setHandler(sql);
            source.run();
        }
        else if (StringUtil.equalsIgnoreCase("ROUTINES", tableName))
        {
            source = new RoutinesTableProvider(storage,
                    NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"ROUTINES", (String)null)));
            source.setHandler(sql);
            source.setFilter(schemaFilter);
            source.run();
        }
        else if (StringUtil.equalsIgnoreCase("PARAMETERS", tableName))
        {
            source = new ProcedureParameterFetcher(storage,
                    NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"PARAMETERS", (String)null)));
            source.setHandler(sql);
            source.setFilter(schemaFilter);
            source.setAlias(tableFilter);
            source.run();
        }
        else if (StringUtil.equalsIgnoreCase("REFERENTIAL_CONSTRAINTS", tableName))
            source = new EmptyViewsResult(NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"REFERENTIAL_CONSTRAINTS", (String)null)));
        else if (StringUtil.equalsIgnoreCase("KEY_COLUMN_USAGE", tableName))
        {
            source = new IndexInfoTable(storage,
                    NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"KEY_COLUMN_USAGE", (String)null)));
            source.setHandler(sql);
            source.setFilter(schemaFilter);
            source.setAlias(tableFilter);
            source.run();
        }
        else if (StringUtil.equalsIgnoreCase("TABLE_CONSTRAINTS", tableName))
        {
            source = new PrimaryKeyLister(storage,
                    NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"TABLE_CONSTRAINTS", (String)null)));
            source.setFilter(schemaFilter);
            source.setAlias(tableFilter);
            source.setHandler(sql);
            source.run();
        }
        else if (StringUtil.equalsIgnoreCase("User", tableName))
            source = new PrivilegeDumpJob(accessStore, NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"User", (String)null)));
        else if (StringUtil.equalsIgnoreCase("db", tableName))
        {
            // The db table reads from the access store like User does, but unlike User it is given
            // the statement and run.
            source = new UserPrivilegeRows(accessStore, NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"db", (String)null)));
            source.setHandler(sql);
            source.run();
        }
        else if (StringUtil.equalsIgnoreCase("tables_priv", tableName))
            source = new EmptyViewsResult(NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"tables_priv", (String)null)));
        else if (StringUtil.equalsIgnoreCase("columns_priv", tableName))
            source = new EmptyViewsResult(NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"columns_priv", (String)null)));
        else if (StringUtil.equalsIgnoreCase("procs_priv", tableName))
            source = new EmptyViewsResult(NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"procs_priv", (String)null)));
        else if (StringUtil.equalsIgnoreCase("proc", tableName))
        {
            // proc gets the schema filter but no table filter.
            source = new ProceduresPlan(storage, NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"proc", (String)null)));
            source.setHandler(sql);
            source.setFilter(schemaFilter);
            source.run();
        }
        else if (StringUtil.equalsIgnoreCase("CHARACTER_SETS", tableName))
            source = new CharacterSetsTable(NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"CHARACTER_SETS", (String)null)));
        else if (StringUtil.equalsIgnoreCase("COLLATIONS", tableName))
            source = new CollationsInfoTable(NameValueUtil.toAttributes(metadata.getColumns((String)null, "INFORMATION_SCHEMA" ,"COLLATIONS", (String)null)));
        else if (tableHandlers.containsKey(StringUtil.toUpperCase(tableName)))
        {
            // Any other name is looked up in the injected handlers by its upper-case form. The
            // handler found is used without setHandler or run.
            source = tableHandlers.get(StringUtil.toUpperCase(tableName));
        }

        if (null == source)
        {
            // The error message prefers the statement text; when that text is empty, the tree is
            // rendered with MySqlDatabaseDriver instead.
            String sqlFilter = sql.getText();
            if (StringUtil.isEmpty(sqlFilter))
            {
                MySqlDatabaseDriver quoter = new MySqlDatabaseDriver();
                sqlFilter = quoter.render(sql.getTree());
            }

            // Unknown table names end here with error code 393220 and the SQL in the message.
            throw SqlExceptions.create(new ErrorDetails.Builder().setMessage(MessageCatalog.formatMessage("The SQL statement '{0}' is not supported.", new Object[] { sqlFilter })).setCode(393220).build());
        }

        // The logger and connection id are set on every source, including a shared handler taken
        // from tableHandlers.
        source.setFormatter(logger);
        source.setLabel(connectionId);

        try
        {
            // Only building the result is inside the try, so exceptions thrown by run() in the
            // branches above propagate without a failure log entry.
            ResultRowCursor resultSet = source.buildResult();
            // Success is logged at level 2 with the statement, the row count and the elapsed
            // milliseconds.
            if (null != logger)
                logger.log(2, connectionId,
                        LocalizedMessages.formatMessage("The {0} was successful: {1} affected results ({2} ms).",
                        new Object[] { "system query [" + StatementExecutor.escapeLineBreaks(sqlStr) + "]", resultSet.getRowCount(),
                        System.currentTimeMillis() - startTime }));
            return resultSet;
        }
        catch (Exception e)
        {
            // Failures are logged at level 0 with the message and stack trace, and the original
            // exception is then rethrown unchanged.
            if (null != logger)
                logger.log(0, connectionId,
                        LocalizedMessages.formatMessage("The {0} failed. Error: {1}.",
                        new Object[] { "system query [" + StatementExecutor.escapeLineBreaks(sqlStr) + "]", StringUtil.getMessage(e) + " - " + StringUtil.getStackTraceString(e) }));
            throw e;
        }
    }

    /**
     * Commit, rollback and close have no effect on this executor.
     */
    @Override
    public void commit() throws Exception
    {

    }

    @Override
    public void rollback() throws Exception
    {

    }

    @Override
    public void closeConnection() throws Exception
    {

    }

    @Override
    public ProviderConnection reconnect() throws Exception
    {
        // Returns null rather than a new connection, so no usable replacement is produced.
        return null;
    }

    /**
     * Releasing a statement has no effect here.
     */
    @Override
    public void releaseStatement(StatementHandle handle) throws Exception
    {

    }
}
