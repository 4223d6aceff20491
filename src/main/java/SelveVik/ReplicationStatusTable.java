/*
 * Handler for a replication status table with six fixed columns. bind returns a new instance that
 * holds the connection objects. lookup reads one row by table name into a StatusRow that keeps
 * this handler and the criteria. execute then answers field requests from that row or from keys
 * computed by SyncStatusStore. close drops the table.
 */
package SelveVik;

import java.sql.Types;

class ReplicationStatusTable
        extends AbstractDbCommand {

    /**
     * Column order matters: execute reads values[1] to values[5] as LastModTime to AffectedRows,
     * matching positions 2 to 6 here.
     */
    private static ColumnDescriptor[] COLUMNS =
            new ColumnDescriptor[] {
                    new ColumnDescriptor(1, "","", "", "" ,"TableName", null, Types.VARCHAR, 250, -1, -1, false, false, false, true, true, false, false, null, null, null),
                    new ColumnDescriptor(2, "","", "", "" ,"LastModTime", null, Types.TIMESTAMP, 20, -1, -1, false, false, false, true, true, false, false, null, null, null),
                    new ColumnDescriptor(3, "","", "", "" ,"LastRunTime", null, Types.TIMESTAMP, 20, -1, -1, false, false, false, true, true, false, false, null, null, null),
                    new ColumnDescriptor(4, "","", "", "" ,"Status", null, Types.VARCHAR, 1, -1, -1, false, false, false, true, true, false, false, null, null, null),
                    new ColumnDescriptor(5, "","", "", "" ,"Info", null, Types.VARCHAR, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null),
                    new ColumnDescriptor(6, "","", "", "" ,"AffectedRows", null, Types.INTEGER, 11, 10, 0, false, false, false, true, true, false, false, null, null, null)
            };

    private CacheConnectionBase database;
    private ProviderConnection connection;
    private TableSource table;
    private CacheOptions context;

    @Override
    public boolean isConnected() {
        // True only when the latest handler recorded by SyncStatusManager is an instance of this
        // class.
        return SyncStatusManager.latestHandler() instanceof ReplicationStatusTable;
    }

    @Override
    public boolean accepts(ColumnDescriptor[] colInfos) {
        // A table is accepted only when its column descriptors match COLUMNS, as judged by
        // sameParams.
        return sameParams(COLUMNS, colInfos);
    }

    @Override
    public AbstractDbCommand bind(DatabaseMetaDataImpl database,
                             ProviderConnection connection,
                             TableSource table,
                             CacheOptions context) {
        // Leaves this instance untouched; the returned handler holds the bound state. A database
        // that is not a CacheConnectionBase throws ClassCastException.
        ReplicationStatusTable handler = new ReplicationStatusTable();

        handler.database = (CacheConnectionBase) database;
        handler.connection = connection;
        handler.table = table;
        handler.context = context;

        return handler;
    }

    @Override
    public void close() throws Exception {
        TableUtils.dropTable(connection, table, false);
    }

    @Override
    public StatusRow lookup(SyncCriteria lookUp,
                                  String addData1,
                                  String addData2) throws Exception {

        // Column names and the table name are formatted into the SQL text, while the looked-up
        // table name is bound as parameter @p1.
        String lookUpSql = StringUtil.formatMessage("SELECT {0} FROM {1} WHERE TableName = @p1",
                    new String[]{joinParamNames(COLUMNS), table.toPlainName()});

        SqlParameterList params = new SqlParameterList();
        params.add(new SqlParameter("@p1", Types.VARCHAR, lookUp.getTable().getName()));

        // A null result means no row matched, so lookup returns null.
        Object[] resultData = queryOne(connection, lookUpSql, params);

        if (null != resultData) {
            StatusRow result = new StatusRow(COLUMNS, resultData);
            // The handler and criteria are attached so execute can later compute keys and query
            // text from this row.
            result.setHandler(this);
            result.setCriteria(lookUp);
            
            return result;
        }

        return null;
    }

    @Override
    public Object execute(String fieldName, StatusRow selectedStatus) throws Exception {
        // fieldName must not be null; equals is called on it.
        if (fieldName.equals("_id")) {
            String source = SyncStatusStore.buildKey(database);
            String dest = SyncStatusStore.buildConnectionKey(database);
            String uid = SyncStatusStore.computeReplicateId(selectedStatus.getCriteria());

            // The id hashes the replicate id together with the source and destination keys built
            // from the same database.
            return SyncStatusStore.hashId(uid, source, dest);

        } else if (fieldName.equals("ReplicateId")) {
            return SyncStatusStore.computeReplicateId(selectedStatus.getCriteria());
        } else if (fieldName.equals("Source")) {
            return SyncStatusStore.buildKey(database);
        } else if (fieldName.equals("Destination")) {
            return SyncStatusStore.buildConnectionKey(database);
        } else if (fieldName.equals("Query")) {
            return toSqlText(selectedStatus.getCriteria());
        } else if (fieldName.equals("LastModTime")) {
            // Index 1 is LastModTime because index 0 holds TableName.
            return selectedStatus.values[1];
        } else if (fieldName.equals("LastRunTime")) {
            return selectedStatus.values[2];
        } else if (fieldName.equals("Status")) {
            return selectedStatus.values[3];
        } else if (fieldName.equals("Info")) {
            return selectedStatus.values[4];
        } else if (fieldName.equals("AffectedRows")) {
            return selectedStatus.values[5];
        } else if (fieldName.equals("Other")) {
            // Known field with no value.
            return null;
        }

        // Any field name not matched above ends here.
        throw new Exception("Unknown status table field.");
    }

    private static String toSqlText(SyncCriteria criteria) throws Exception {
        // The text is built from a clone whose value list has been replaced with an empty one, and
        // the result is passed through truncateOrHash.
        SyncCriteria queryCriteria = (SyncCriteria) criteria.clone();
        queryCriteria.setValues(new CloneableList<NamedExpression>());
        return SyncStatusStore.truncateOrHash(SyncStatusStore.queryText(queryCriteria));
    }

}
