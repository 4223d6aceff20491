/*
 * Keeps sync status rows in a table whose eleven columns are fixed by COLUMNS. bind returns a new
 * configured instance and leaves this one unchanged. open creates the table with SQL rendered for
 * the Sqlite dialect, and close drops it. lookup selects one row by either the replicate id or a
 * hash of it with source and destination, depending on the configured status identifier. register
 * inserts every column, updateStatus rewrites every column of the row matched by that key, and
 * execute maps a field name to the stored value.
 */
package SelveVik;

import java.sql.Types;

class ReplicateIdStatusTable extends AbstractDbCommand {
    /**
     * Column order matters: execute and updateStatus read values by position, so index 0 must stay
     * _id and index 1 ReplicateId.
     */
    protected static ColumnDescriptor[] COLUMNS = new ColumnDescriptor[]{new ColumnDescriptor(1, "", "", "", "", "_id", null, Types.VARCHAR, 255, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnDescriptor(2, "", "", "", "", "ReplicateId", null, Types.VARCHAR, 255, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnDescriptor(3, "", "", "", "", "Source", null, Types.VARCHAR, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnDescriptor(4, "", "", "", "", "Destination", null, Types.VARCHAR, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnDescriptor(5, "", "", "", "", "Query", null, Types.VARCHAR, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnDescriptor(6, "", "", "", "", "LastModTime", null, Types.TIMESTAMP, 20, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnDescriptor(7, "", "", "", "", "LastRunTime", null, Types.TIMESTAMP, 20, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnDescriptor(8, "", "", "", "", "Status", null, Types.VARCHAR, 1, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnDescriptor(9, "", "", "", "", "Info", null, Types.VARCHAR, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null), new ColumnDescriptor(10, "", "", "", "", "AffectedRows", null, Types.INTEGER, 11, 10, 0, false, false, false, true, true, false, false, null, null, null), new ColumnDescriptor(11, "", "", "", "", "Other", null, Types.VARCHAR, 4000, -1, -1, false, false, false, true, true, false, false, null, null, null)};
    /**
     * These four are set only by bind; an instance created any other way has them all null.
     */
    private DatabaseMetaDataImpl connection;
    private ProviderConnection executor;
    private CacheOptions table;
    private TableSource tableInfo;

    @Override
    public boolean isConnected() {
        // Connected only while the latest handler reported by the status manager is an instance of
        // this class.
        return SyncStatusManager.latestHandler() instanceof ReplicateIdStatusTable;
    }

    @Override
    public boolean accepts(ColumnDescriptor[] columns) {
        // Accepts a column set only when sameParams finds it matches COLUMNS.
        return sameParams(COLUMNS, columns);
    }

    @Override
    public AbstractDbCommand bind(DatabaseMetaDataImpl connection, ProviderConnection executor, TableSource tableInfo, CacheOptions table) {
        // Builds a fresh instance, so the caller must use the returned command; the receiver stays
        // unbound.
        ReplicateIdStatusTable command = new ReplicateIdStatusTable();
        command.connection = connection;
        command.executor = executor;
        command.tableInfo = tableInfo;
        command.table = table;
        return command;
    }

    @Override
    public void open() throws Exception {
        CloneableList columnList = new CloneableList();
        ColumnDescriptor[] columns = COLUMNS;
        int count = columns.length;

        // Columns are added in COLUMNS order, so the created table's layout matches the positions
        // execute reads.
        for(int index = 0; index < count; ++index) {
            ColumnDescriptor column = columns[index];
            columnList.add(TableUtils.toColumnInfo(column));
        }

        // The CREATE statement is always rendered by the driver named Sqlite, while register and
        // updateStatus use the default driver.
        CreateTableStatement createStatement = new CreateTableStatement((SqlNodeVisitor)null);
        createStatement.setColumns(columnList);
        createStatement.setRoot(this.tableInfo);
        String sql = DatabaseDriver.createByName("Sqlite").toSql(createStatement);
        StatementHandle handle = null;
        ResultRowCursor cursor = null;

        // The finally block closes the cursor and then resets the handle, swallowing errors from
        // each, so a cleanup failure cannot replace an exception thrown by the statement.
        try {
            NamedHandle statement = new NamedHandle(SqlStatement.parse(sql), 1);
            handle = this.executor.prepareStatement(statement);
            cursor = this.executor.fetchRows(handle, (SqlParameterList)null, 0);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }

            if (handle != null) {
                try {
                    handle.reset();
                } catch (Exception ignored) {
                }
            }

        }

    }

    @Override
    public void close() throws Exception {
        TableUtils.dropTable(this.executor, this.tableInfo, false);
    }

    @Override
    public StatusRow lookup(SyncCriteria criteria, String source, String destination) throws Exception {
        // The WHERE column is the configured status identifier as written, and @p1 is bound just
        // below.
        String sql = StringUtil.formatMessage("SELECT {0} FROM {1} WHERE {2} = @p1", new String[]{joinParamNames(COLUMNS), this.tableInfo.toPlainName(), this.table.statusIdentifier});
        String replicateId = SyncStatusStore.computeReplicateId(criteria);
        // Both keys are computed on every call, but only one of them is bound.
        String hashedId = SyncStatusStore.hashId(replicateId, source, destination);
        SqlParameterList params = new SqlParameterList();
        // Comparison ignores case, so "replicateid" also binds the raw id; any other identifier
        // binds the hashed id.
        if (StringUtil.equalsIgnoreCase(this.table.statusIdentifier, "ReplicateId")) {
            params.add(new SqlParameter("@p1", Types.VARCHAR, replicateId));
        } else {
            params.add(new SqlParameter("@p1", Types.VARCHAR, hashedId));
        }

        // queryOne gives null when no row matches, and lookup then returns null; a found row keeps
        // a reference to this command and the criteria.
        Object[] values = this.queryOne(this.executor, sql, params);
        if (values != null) {
            StatusRow row = new StatusRow(COLUMNS, values);
            row.setCommand(this);
            row.setCriteria(criteria);
            return row;
        } else {
            return null;
        }
    }

    @Override
    public void register(StatusRow row) throws Exception {
        CloneableList columnList = new CloneableList();
        SqlParameterList params = new SqlParameterList();
        int count = COLUMNS.length;

        // One column/value pair per descriptor, numbered from 1: index 0 gets reference @p1 and
        // parameter p1, so with eleven columns the last is p11.
        for(int index = 0; index < count; ++index) {
            ColumnDescriptor column = COLUMNS[index];
            NamedValueRef valueRef = new NamedValueRef("@p" + (index + 1));
            NamedColumn namedColumn = new NamedColumn(column.getColumnName(), valueRef);
            columnList.add(namedColumn);
            // Values come from the row by column name, not by position.
            Object value = row.getValue(column.getColumnName());
            SqlParameter param = new SqlParameter("p" + (index + 1), column.getDataType(), value);
            params.add(param);
        }

        // The default driver with default options renders the INSERT.
        DatabaseDriver dialect = DatabaseDriver.createDefault();
        dialect.setOptions(DatabaseInfo.DEFAULT);
        InsertStatement insert = new InsertStatement((SqlNodeVisitor)null);
        insert.setRoot(this.tableInfo);
        insert.attachEntries(columnList);
        StatementHandle handle = null;
        ResultRowCursor cursor = null;

        try {
            NamedHandle statement = new NamedHandle(SqlStatement.parse(dialect.toSql(insert)), 1);
            handle = this.executor.prepareStatement(statement);
            cursor = this.executor.fetchRows(handle, params, 0);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }

            if (handle != null) {
                try {
                    handle.reset();
                } catch (Exception ignored) {
                }
            }

        }

    }

    @Override
    public void updateStatus(StatusRow row) throws Exception {
        CloneableList columnList = new CloneableList();
        SqlParameterList params = new SqlParameterList();
        int count = COLUMNS.length;

        // This builds the same eleven SET pairs as register, again read from the row by column
        // name.
        for(int index = 0; index < count; ++index) {
            ColumnDescriptor column = COLUMNS[index];
            NamedValueRef valueRef = new NamedValueRef("@p" + (index + 1));
            NamedColumn namedColumn = new NamedColumn(column.getColumnName(), valueRef);
            columnList.add(namedColumn);
            Object value = row.getValue(column.getColumnName());
            SqlParameter param = new SqlParameter("p" + (index + 1), column.getDataType(), value);
            params.add(param);
        }

        Object result = null;
        ColumnDescriptor idColumn = COLUMNS[0];
        ColumnDescriptor replicateIdColumn = COLUMNS[1];
        ComparisonCondition condition;
        // The key parameter is appended after the eleven column parameters, and both its reference
        // and its name are computed before add. That gives @p12 and p12. A match on ReplicateId
        // (ignoring case) keys on column 1, and anything else keys on _id at column 0.
        if (StringUtil.equalsIgnoreCase(this.table.statusIdentifier, "ReplicateId")) {
            condition = new ComparisonCondition(new NamedColumn(replicateIdColumn.getColumnName()), CompareOp.EQUAL, new NamedValueRef("@p" + (params.size() + 1)));
            params.add(new SqlParameter("p" + (params.size() + 1), replicateIdColumn.getDataType(), row.getValue(replicateIdColumn.getColumnName())));
        } else {
            condition = new ComparisonCondition(new NamedColumn(idColumn.getColumnName()), CompareOp.EQUAL, new NamedValueRef("@p" + (params.size() + 1)));
            params.add(new SqlParameter("p" + (params.size() + 1), idColumn.getDataType(), row.getValue(idColumn.getColumnName())));
        }

        DatabaseDriver dialect = DatabaseDriver.createDefault();
        dialect.setOptions(DatabaseInfo.DEFAULT);
        UpdateStatement update = new UpdateStatement((SqlNodeVisitor)null);
        update.setTable(this.tableInfo);
        update.setColumns(columnList);
        update.setWhere(condition);
        StatementHandle handle = null;
        ResultRowCursor cursor = null;

        // Cleanup follows the same pattern as open, with errors from close and reset swallowed.
        try {
            NamedHandle statement = new NamedHandle(SqlStatement.parse(dialect.toSql(update)), 1);
            handle = this.executor.prepareStatement(statement);
            cursor = this.executor.fetchRows(handle, params, 0);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }

            if (handle != null) {
                try {
                    handle.reset();
                } catch (Exception ignored) {
                }
            }

        }

    }

    @Override
    public Object execute(String fieldName, StatusRow row) throws Exception {
        // Names are matched exactly and case-sensitively, each to its index in COLUMNS; any other
        // name throws.
        if (fieldName.equals("_id")) {
            return row.values[0];
        } else if (fieldName.equals("ReplicateId")) {
            return row.values[1];
        } else if (fieldName.equals("Source")) {
            return row.values[2];
        } else if (fieldName.equals("Destination")) {
            return row.values[3];
        } else if (fieldName.equals("Query")) {
            return row.values[4];
        } else if (fieldName.equals("LastModTime")) {
            return row.values[5];
        } else if (fieldName.equals("LastRunTime")) {
            return row.values[6];
        } else if (fieldName.equals("Status")) {
            return row.values[7];
        } else if (fieldName.equals("Info")) {
            return row.values[8];
        } else if (fieldName.equals("AffectedRows")) {
            return row.values[9];
        } else if (fieldName.equals("Other")) {
            return row.values[10];
        } else {
            throw new Exception("Unknown status table field.");
        }
    }
}
