/*
 * A ProviderConnection that does nothing: every metadata lookup returns an empty array, the
 * statement methods return null, and every lifecycle or transaction call returns without effect.
 * It reports itself as not connected, and reconnecting yields null.
 */
package SelveVik;

class NullMetadataConnection implements ProviderConnection {
    @Override
    public ProviderConnection reconnect() throws Exception {
        // Callers get null here, not a new connection, and must handle it.
        return null;
    }

    @Override
    public boolean isConnected() throws Exception {
        return false;
    }

    @Override
    public CatalogEntry[] getCatalogs() throws Exception {
        // Metadata methods return zero-length arrays, not null, so callers can loop over the
        // result without a null check.
        return new CatalogEntry[0];
    }

    @Override
    public NameList[] getSchemas(String catalog) throws Exception {
        return new NameList[0];
    }

    @Override
    public Table[] getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws Exception {
        return new Table[0];
    }

    @Override
    public ColumnDescriptor[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws Exception {
        return new ColumnDescriptor[0];
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        return new PrimaryKeyInfo[0];
    }

    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String tableName, int type) throws Exception {
        return new ForeignKeyInfo[0];
    }

    @Override
    public ColumnInfo[] getIndexes(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
        return new ColumnInfo[0];
    }

    @Override
    public RoutineMetadata[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
        return new RoutineMetadata[0];
    }

    @Override
    public ProcedureColumn[] getProcedureParameters(String catalog, String schema, String table) throws Exception {
        return new ProcedureColumn[0];
    }

    @Override
    public RoutineMetadata[] getFunctions(String catalog, String schema, String table) throws Exception {
        return new RoutineMetadata[0];
    }

    @Override
    public ProcedureColumn[] getFunctionParameters(String parentCatalog, String parentSchema, String parentTable) throws Exception {
        return new ProcedureColumn[0];
    }

    @Override
    public StatementHandle prepareStatement(NamedHandle command) throws Exception {
        // Preparing a statement yields null; passing that handle on to getParameterSet or
        // fetchRows also gives null.
        return null;
    }

    @Override
    public ColumnAndParameterSet getParameterSet(StatementHandle stmt) throws Exception {
        return null;
    }

    @Override
    public ResultRowCursor fetchRows(StatementHandle stmt, SqlParameterList options, int direction) throws Exception {
        return null;
    }

    /**
     * Commit, rollback and the other void methods do nothing, so calling them raises no error even
     * with no link.
     */
    @Override
    public void commit() throws Exception {
    }

    @Override
    public void rollback() throws Exception {
    }

    /**
     * Closing has no effect and can be called any number of times.
     */
    @Override
    public void closeConnection() throws Exception {
    }

    @Override
    public void clearWarnings() throws Exception {
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception {
    }

    @Override
    public void flushBatch() throws Exception {
    }

    @Override
    public void resetSession() throws Exception {
    }

    @Override
    public void abort() throws Exception {
    }

    @Override
    public void setFetchSize(int rows) throws Exception {
    }

    @Override
    public void releaseStatement(StatementHandle session) throws Exception {
    }
}
