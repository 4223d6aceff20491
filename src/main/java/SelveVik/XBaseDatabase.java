/*
 * Runs queries against xBase files through one XbaseConnection created along with the model.
 * openReader sends plain table reads to a DataSourceTableReader over that connection. It leaves
 * nested queries and the FROM-less dummy table to the parent ExecModel. Auto-commit always reports
 * true, and the begin, commit, rollback and isolation hooks do nothing. Procedure, schema and
 * table-type lookups return null.
 */
package SelveVik;

public final class XBaseDatabase extends ExecModel{

    private XbaseConnection engine;

    public XBaseDatabase(ConnectionView info) {
        super(info);
        engine = new XbaseConnection(info);
    }

    @Override
    public boolean isTopLevel(StatementHandle src) {
        return false;
    }

    @Override
    public String instanceLabel(int i) {
        return "xBase " + super.instanceLabel(i);
    }

    @Override
    public void rollback() throws Exception {
        // Rollback only calls connect on the engine; nothing is undone here.
        engine.connect();
    }

    @Override
    public void closeConnection() throws Exception {
        engine.disconnect();
    }

    @Override
    public ProviderConnection reconnect() throws Exception {
        // Returns null rather than a new ProviderConnection.
        return null;
    }

    @Override
    public ReliableChannel openReader(ResultNode rs, QueryExecutionContext context, TableSource plan,
            JoinType params) throws Exception {
        // Composite selects are refused with error code 393220 before any file is opened.
        if (rs instanceof CompositeSelect){
            throw SqlExceptions.newChain(new ErrorDetails(
                    393220,
                     "Union is not supported"));
        }
        // A nested query (a derived table or a view) is run by the model, as any query; it is no file.
        // Nor is the #DUMMY table of a SELECT without FROM: the model answers it with a DummyReader
        if (plan.hasNestedQuery() || DummyReader.isEmptyValue(plan))
            return super.openReader(rs, context, plan, params);
        return new DataSourceTableReader(engine, plan, params, getStateTracker(), context);
    }

    @Override
    protected Table[] onGetTables(String catalog, String schemaPattern,
            String tableNamePattern, String[] types) throws Exception {
        Assertions.check(engine != null);
        // A types filter with no entry like TABLE gives null, not an empty array; a null filter
        // lists tables. Null is passed in place of tableNamePattern.
        if (types != null && !StringUtil.containsLike(types, "TABLE"))
            return null;
        return engine.getTables(catalog, schemaPattern, null);
    }

    @Override
    protected ColumnDescriptor[] onGetColumns(String catalog, String schemaPattern,
            String tableNamePattern, String colName) throws Exception {
        Assertions.check(engine != null);
        // Only the table name pattern reaches the engine; catalog, schema and colName are not
        // passed on.
        return engine.getColumns(tableNamePattern);
    }

    @Override
    protected boolean onGetAutoCommit() throws Exception {
        return true;
    }

    @Override
    protected void onSetAutoCommit(boolean autoCommit) throws Exception {
    }

    @Override
    protected void onBeginTransaction() throws Exception {
    }

    @Override
    protected void onCommitTransaction() throws Exception {
    }

    @Override
    protected void onRollbackTransaction() throws Exception {
    }

    @Override
    protected void onSetIsolationLevel(int isolationLevel) throws Exception {
    }

    @Override
    protected RoutineMetadata[] onGetProcedures(String catalog, String schemaPattern, String procNamePattern)
            throws Exception {
        return null;
    }

    @Override
    protected ProcedureColumn[] onGetProcedureParameters(String catalog, String schemaPattern,
            String procName) throws Exception {
        return null;
    }

    @Override
    public CatalogEntry[] getTableTypesList() throws Exception {
        return null;
    }

    @Override
    public NameList[] getSchemaList(String schema) throws Exception {
        return null;
    }

    @Override
    public void closeModel() throws Exception {
        if (engine == null)
            throw SqlExceptions.newChain(new ErrorDetails("xBase connection is not set"));
        // Throws when no engine is set; otherwise it only checks the connection and does not
        // disconnect it.
        engine.checkConnected();
    }

}
