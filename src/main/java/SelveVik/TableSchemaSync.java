/*
 * Keeps a destination table's schema in step with an incoming row set, then drives the row
 * transfer into that table. plan() resolves the target columns inside a transaction, either once
 * per TransferState or whenever format flag 1 is set; depending on the options it creates, drops,
 * backs up or alters the table, and stores the filtered column list in state. It then maps the
 * incoming columns onto that list and, for format flags above 1, hands the rows to a batch loader
 * chosen by createRowTransfer. The TransferState is shared by these steps and is discarded at the
 * end of each plan() call unless options.distinct is true. Each schema change is built as a DDL
 * statement object, rendered to SQL by a DatabaseDriver and run through prepareStatement and
 * fetchRows.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.sql.Types;

class TableSchemaSync implements PlanFactory {

    /**
     * Target connection for metadata reads, the DDL issued here and every batch loader built by
     * createRowTransfer.
     */
    protected AbstractDbDataAccess database;

    protected ConnectionLogger logger;

    /**
     * Passed unchanged to each batch loader that createRowTransfer constructs.
     */
    protected int batchSize;

    /**
     * Null between calls unless a previous call ran with options.distinct true. plan() creates it
     * lazily, and transferRows, resolveTargetColumns and truncateTable read and fill it.
     */
    protected TransferState state;

    /**
     * Transfer type used by transferRows when no override is set; the three-argument constructor
     * supplies 1.
     */
    private int mode;

    /**
     * Zero means no override; getMode falls back to mode.
     */
    private int overrideMode;

    /**
     * Filled on first use by checkTypeCompatibility and kept on the instance. isLaterInList
     * compares positions in this list, so the order of the entries matters.
     */
    private List<Integer> numericTypes;

    private List<Integer> floatTypes;

    public TableSchemaSync(AbstractDbDataAccess database, ConnectionLogger logger, int batchSize) {
        // Delegates with mode 1.
        this(database, logger, batchSize, 1);
    }

    public TableSchemaSync(AbstractDbDataAccess database, ConnectionLogger logger, int batchSize, int mode) {
        this.database = database;
        this.logger = logger;
        this.batchSize = batchSize;
        this.mode = mode;
        // No override and no transfer state until plan() runs.
        this.overrideMode = 0;
        this.state = null;
    }

    // A non-zero override mode takes precedence over the mode given at construction.
    public int getMode() {
        if (overrideMode == 0) {
            return mode;
        } else {
            return overrideMode;
        }
    }

    /**
     * Passing 0 clears the override.
     */
    public void setOverrideMode(int overrideMode) {
        this.overrideMode = overrideMode;
    }

    /**
     * Entry point. It resolves the target schema, maps the incoming columns onto it, transfers
     * rows when the format flags ask for it, then clears per-call state. The UpdateCounts it
     * returns stays empty unless transferRows ran.
     */
    @Override
    public UpdateCounts plan(ResultRowCursor rows, TableSource table, CacheWriteOptions options) throws Exception {
        // Creating the state lazily means a state kept from an earlier distinct call is reused
        // together with its columns, backup and flags.
        if ( state == null ) {
            state = new TransferState();
        }
        UpdateCounts result = new UpdateCounts();
        // A kept state that already has columns skips the schema step, unless format flag 1 forces
        // it to run again.
        if ( state.columns == null || options.hasFormatFlag(1) ) {
            ColumnDescriptor[] columns = rows.getColumns();
            // The value of isConnected() taken before the transaction is given to
            // DbUtils.setAutoCommit in finally, on success and failure alike.
            boolean connected = database.isConnected();
            try {
                // Table lookup, DDL and filtering all run between begin and commit. Any exception
                // is passed to rollbackTransaction and then rethrown unchanged.
                DbUtils.beginTransaction(database, true, options.autoCommit, logger);
                ColumnDescriptor[] existing = resolveTargetColumns(state, table, columns, options);
                // Names in options.columns are exempt from the read-only and nullability handling
                // in filterColumns.
                state.columns = filterColumns(existing, options.columns, logger);
                DbUtils.commitTransaction(database, true, options.autoCommit, logger);
            } catch (Exception ex) {
                DbUtils.rollbackTransaction(database, true, options.autoCommit, logger, ex);
                throw ex;
            } finally {
                DbUtils.setAutoCommit(database, connected);
            }
        }
        // Rebuilt on every call, even when the columns came from a kept state. In transferRows
        // each entry is an index into state.columns, and -1 marks an entry with no target column.
        state.columnIndexMap = database.createUpdateMapping(rows.getColumns(), state.columns, options);
        // With formatFlags of 0 or 1 only the schema step runs, and an empty UpdateCounts is
        // returned.
        if ( options.formatFlags > 1 ) {
            result = transferRows(rows, table, options);
        }
        // With distinct off, the state does not outlive this call: a backup recorded during the
        // run is dropped and the next call starts fresh. An exception thrown by transferRows
        // leaves plan() before this point, so the state and its backup stay on the object.
        if ( options.distinct == false ) {
            if ( state.backup != null ) {
                state.backup.dropBackup(table);
                state.backup = null;
            }
            state = null;
        }
        return result;
    }

    /**
     * Picks a transfer type, empties the table first when asked, runs the main loader, then sends
     * any rows the loader reported as seen keys through a second loader. On failure inside the try
     * block, a recorded backup is executed before the exception is rethrown.
     */
    protected UpdateCounts transferRows(ResultRowCursor rows, TableSource table, CacheWriteOptions options) throws Exception {
        int type = getMode();
        // Mode 4 never truncates. Otherwise parse bit 1 truncates a table that already existed,
        // but not one that resolveTargetColumns created in this run. This call sits before the try
        // block, so a truncate failure does not reach the backup execute step below.
        if ( 4 != type ) {
            if ( options.hasParseBit(1) ) {
                if ( state.tableExists && !state.tableCreated ) {
                    truncateTable(state, table, options);
                }
            }
        }
        try {
            // optimizeAction may change the type only with format flag 2 at depth 0. Example: type
            // 2 on a table whose columns carry no primary key becomes 3.
            if ( options.hasFormatFlag(2) && options.depth == 0 ) {
                type = optimizeAction(logger, table, state, type, options);
            }
            // The loader gets this object as its handler before it transfers rows.
            AbstractBatchLoader deleteCmd = createRowTransfer(options, type);
            deleteCmd.setHandler(this);
            UpdateCounts result =
                    deleteCmd.transfer(rows, table, state.columns, state.columnIndexMap, options);
            // A null or empty map skips the duplicate pass. Only the map's values are used, and
            // each value that is an Object[] becomes one row for the second loader.
            HashMap seenKeys = deleteCmd.getSeenKeys();
            if ( seenKeys != null && seenKeys.size() > 0 ) {
                Long startMs = System.currentTimeMillis();
                int duplicateCount = 0;
                // Columns are collected in columnIndexMap order, skipping -1 entries, so the
                // RowCursor columns line up with the mapped row values. Example: map {2,-1,0}
                // yields state.columns[2] and then state.columns[0].
                List columns = new ArrayList();
                for (int i = 0; i < state.columnIndexMap.length; i++) {
                    if ( state.columnIndexMap[i].intValue() != -1 ) {
                        columns.add(state.columns[state.columnIndexMap[i].intValue()]);
                    }
                }
                ColumnDescriptor[] cols = new ColumnDescriptor[columns.size()];
                for (int i = 0; i < columns.size(); i++) {
                    cols[i] = (ColumnDescriptor) columns.get(i);
                }
                // The cast requires dataConnection to be a ResultSetContext. If it is not, the
                // ClassCastException is caught below, the backup is executed and the exception is
                // rethrown.
                RowCursor duprows =
                        new RowCursor(cols, ((ResultSetContext) database.dataConnection).getValueConverter());
                for (Object key : seenKeys.values()) {
                    if ( key != null && key instanceof Object[] ) {
                        duprows.addRow((Object[]) key);
                        // Set to 1 rather than counted, so it only signals that at least one row
                        // was queued.
                        duplicateCount = 1;
                    }
                }
                if ( duplicateCount != 0 ) {
                    if ( logger != null ) {
                        logger.logMessage(2, 
                                LogCategory.TRANSFER.forConnection(database.getUserConnectionId()),
                                "Begin updating duplicate rows.");
                    }
                    DataAccessCapabilities settings = database.getSettings();
                    AbstractBatchLoader dupUpdater;
                    // Type 5 is used when depth is not 3 and the settings' statementType matches
                    // UPDATE ignoring case; every other case uses type 3. Both go through
                    // createRowTransfer, which ignores the type when format flag 2 is absent.
                    if ( options.depth != 3
                            && StringUtil.matchesIgnoreCase(settings.statementType, "UPDATE") ) {
                        dupUpdater = createRowTransfer(options, 5);
                    } else {
                        dupUpdater = createRowTransfer(options, 3);
                    }
                    dupUpdater.setHandler(this);
                    // This pass's counts are not added to result.
                    dupUpdater.transfer(duprows, table, state.columns,
                            state.columnIndexMap, options);
                }
                // The logged time covers building the duplicate rows and the second pass. It is
                // logged even when no Object[] value was found and no second pass ran.
                long endMs = System.currentTimeMillis();
                if ( logger != null ) {
                    logger.logMessage(2, 
                            LogCategory.TRANSFER.forConnection(database.getUserConnectionId()),
                            "Completed updating Duplicate Rows. Elapsed time: {0}ms",
                            Long.valueOf(endMs - startMs.longValue()));
                }
            }
            // With auto-commit on, resetSession runs after the transfer. A failure there is only
            // logged, so the transfer result is still returned.
            if ( options.autoCommit == true ) {
                try {
                    database.resetSession();
                } catch (Exception ex) {
                    if ( logger != null ) {
                        logger.logMessage(2, 
                                LogCategory.TRANSFER.forConnection(database.getUserConnectionId()),
                                "Commit the cleanup actions is failed. Error:" + StringUtil.getMessage(ex));
                    }
                }
            }
            return result;
        } catch (Exception ex) {
            // The backup comes from truncateTable or from the schema-change path in
            // resolveTargetColumns. Without one, the table is left as the failed loader left it.
            if ( state.backup != null ) {
                state.backup.execute(table);
            }
            throw ex;
        }
    }

    /**
     * Returns the column list the transfer writes to. It reads the list from the database and, as
     * history mode, mode 4, the schema-change flags and canDoDdl allow, creates, drops, backs up
     * or alters the table. It records tableExists, tableCreated and backup in state along the way.
     */
    protected ColumnDescriptor[] resolveTargetColumns(TransferState state, TableSource table, ColumnDescriptor[] columns, CacheWriteOptions options) throws Exception {
        ColumnDescriptor[] existing;
        // A lookup failure counts as a missing table, so the steps below attempt creation instead
        // of failing here.
        try {
            existing =
                    database.getColumns(table.getSchema(), table.getTable(), table.getName(),
                            (String) null);
        } catch (Exception ex) {
            existing = null;
        }
        // Rejects a table name whose columns come from more than one schema. Each column's schema
        // is compared case-insensitively with the first one's.
        if ( existing != null && existing.length > 0 ) {
            String schema = existing[0].getSchema();
            for (ColumnDescriptor cached : existing) {
                if ( !StringUtil.equalsIgnoreCase(schema, cached.getSchema()) ) {
                    throw new RuntimeException("Multiple schemas '" + schema + "', '"
                            + cached.getSchema() + "' contain a table '" + table.getName()
                            + "'. There is no schema specified, please write it in the replication SQL"
                            + " or set the connection property 'DestinationSchema'.");
                }
            }
        }
        // In history mode the table is rebuilt only when enabled is false and parse bit 1 is
        // clear.
        boolean truncate =
                options.historyMode && !options.enabled && !options.hasParseBit(1);
        try {
            // In history mode a missing table is created. An existing table that has sync columns
            // is returned as is unless a rebuild is due. A table without sync columns throws,
            // unless a rebuild is due, in which case it is dropped and recreated. Every
            // history-mode path returns or throws.
            if ( options.historyMode ) {
                boolean exists = existing != null && existing.length > 0;
                boolean isSync = exists && hasSyncColumns(existing);
                if ( !exists ) {
                    TableSource newTable =
                            createTable(table, DbUtils.convertColumnTypes(columns, database), options);
                    return database.getColumns(newTable.getSchema(), newTable.getTable(),
                            newTable.getName(), (String) null);
                } else if ( !isSync || truncate ) {
                    if ( !isSync && !truncate ) {
                        throw new Exception("This table has been previously replicated with History "
                                + "Mode off. Set DropExisting to true to start using history mode.");
                    } else if ( truncate ) {
                        dropTable(table);
                        TableSource newTable =
                                createTable(table, DbUtils.convertColumnTypes(columns, database), options);
                        return database.getColumns(newTable.getSchema(), newTable.getTable(),
                                newTable.getName(), (String) null);
                    }
                } else {
                    return existing;
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
        // Reached only with history mode off, because every history-mode path above returns or
        // throws.
        boolean exists = existing != null && existing.length > 0;
        // Same rebuild test as above, for non-history mode. An existing table that carries sync
        // columns is refused unless this test holds.
        boolean finalTruncate =
                !options.historyMode && !options.enabled && !options.hasParseBit(1);
        if ( exists && hasSyncColumns(existing) && !finalTruncate ) {
            throw new Exception("This table has been previously replicated with History Mode on. "
                    + "Set DropExisting to true to use Incremental Replication.");
        } else if ( 4 == getMode() ) {
            state.tableExists = exists;
            return resolveColumns(table, columns, existing, options);
        }
        // Schema-change flag 1 replaces an existing table. With threadCount 0 the table is dropped
        // when canDoDdl(4) allows; if not, it stays and falls through to the alter branch. With
        // threads, a backup task runs instead of the drop. Either replacement marks the table
        // absent, so the creation branch runs next.
        if ( exists && options.hasSchemaChangeFlag(1) ) {
            if ( options.threadCount == 0 ) {
                if ( database.canDoDdl(4) ) {
                    dropTable(table);
                    exists = false;
                } else {
                    logMessage(2,
                            LogCategory.TABLE.forConnection(database.getUserConnectionId()),
                            "Skipped table dropping operation.");
                }
            } else {
                // A backup already held by a kept state is reused, not replaced.
                if ( this.state.backup == null ) {
                    state.backup = new TableBackupAction(database, options.autoCommit, logger);
                }
                logMessage(4,
                        LogCategory.TABLE.forConnection(database.getUserConnectionId()),
                        "Backup the table '{0}'", table.toPlainName());
                state.backup.executeWithHook(table, options);
                exists = false;
            }
        }
        boolean tableChanged = false;
        // An existing table is altered in place when canDoDdl(2) allows. A missing one is created
        // when canDoDdl(1) allows, and that sets tableCreated so that transferRows will not
        // truncate it.
        if ( exists ) {
            if ( database.canDoDdl(2) ) {
                if ( alterTableSchema(table, columns, existing, options) ) {
                    tableChanged = true;
                }
            } else {
                logMessage(2,
                        LogCategory.TABLE.forConnection(database.getUserConnectionId()),
                        "Skipped table schema alteration operation.");
            }
        } else if ( database.canDoDdl(1) ) {
            ColumnDescriptor[] newColumns = DbUtils.convertColumnTypes(columns, database);
            table = createTable(table, newColumns, options);
            tableChanged = true;
            exists = true;
            state.tableCreated = true;
        } else {
            logMessage(2,
                    LogCategory.TABLE.forConnection(database.getUserConnectionId()),
                    "Skipped table creation operation.");
        }
        state.tableExists = exists;
        // After any DDL the columns are read again; otherwise the first read is reused.
        if ( tableChanged ) {
            existing =
                    database.getColumns(table.getSchema(), table.getTable(), table.getName(),
                            (String) null);
        }
        // With no column metadata this throws if the table could have been created or if there are
        // no incoming columns. Otherwise it returns the incoming columns converted for this
        // database.
        if ( existing == null || existing.length == 0 ) {
            if ( database.canDoDdl(1) || columns == null || columns.length <= 0 ) {
                throw new Exception(StringUtil.formatMessage(
                        "Unable to retrieve the column information of '{0}' table from '{1}' cache provider.",
                        new String[] { table.getName(), database.getDbName() }));
            }
            existing = DbUtils.convertColumnTypes(columns, database);
        }
        return existing;
    }

    /**
     * Empties the target before a reload. With threadCount non-zero, a backup task is created or
     * reused and run first. With threadCount 0 no backup exists for transferRows to execute on
     * failure. state.truncated later lets optimizeAction switch types 1 and 2 to 3.
     */
    protected void truncateTable(TransferState state, TableSource table, CacheWriteOptions options) throws Exception {
        if ( options.threadCount != 0 ) {
            if ( state.backup == null ) {
                state.backup = new TableBackupOperation(database, options.autoCommit, logger);
            }
            logMessage(4,
                    LogCategory.TABLE.forConnection(database.getUserConnectionId()),
                    "Backup the table '{0}'", table.toPlainName());
            state.backup.executeWithHook(table, options);
            // This message is logged only in the threaded branch.
            logMessage(4,
                    LogCategory.TABLE.forConnection(database.getUserConnectionId()),
                    "Truncate the table '{0}'.", table.toPlainName());
        }
        try {
            // truncated is set only after the truncate succeeds. A failure is logged and
            // propagates out of transferRows.
            DbUtils.truncateTable(database, table);
            state.truncated = true;
        } catch (Exception ex) {
            logMessage(4,
                    LogCategory.TABLE.forConnection(database.getUserConnectionId()),
                    "Unable to truncate the table '{0}'.", table.toPlainName());
            throw ex;
        }
    }

    /**
     * Builds a CREATE TABLE from the descriptors, renders it with the driver created by name
     * Sqlite, executes it and returns the same TableSource. Every column is made nullable.
     * Character lengths are multiplied by options.level, so a VARCHAR of 50 at level 4 is declared
     * with length 200.
     */
    protected TableSource createTable(TableSource table, ColumnDescriptor[] columns, CacheWriteOptions options) throws Exception {
        if ( table == null || columns == null || columns.length < 1 ) {
            throw new Exception("Lack of table name or the column information for creating table.");
        } else {
            CloneableList<DdlColumnDefinition> list = new CloneableList<>();
            for (int i = 0; i < columns.length; i++) {
                DdlColumnDefinition column = TableUtils.toColumnInfo(columns[i]);
                column.nullable = true;
                if ( columns[i].getDataType() == Types.VARCHAR
                        || columns[i].getDataType() == Types.CHAR ) {
                    column.length =
                            ("" + (columns[i].getColumnSize() * options.level));
                }
                // With retryCount equal to 1 no column is declared as primary key.
                if ( options.retryCount == 1 ) {
                    column.primaryKey = false;
                }
                list.add(column);
            }
            CreateTableStatement createTbl = new CreateTableStatement(null);
            createTbl.setTable(table);
            createTbl.setColumns(list);
            // This method, addColumns and dropColumn render SQL with the driver created by name
            // Sqlite. dropTable, changeColumnType and renameColumn use createDefault with
            // applyCommand or applyAlterStatement instead.
            DatabaseDriver sqlbuilder = DatabaseDriver.createByName("Sqlite");
            String sql = sqlbuilder.toSql(createTbl);
            NamedHandle qcontext =
                    new NamedHandle(SqlStatement.parse(sql), 1);
            logQuery(logger, 4, qcontext.getSource(),
                    (SqlParameterList) null);
            StatementHandle stmt = null;
            ResultRowCursor rows = null;
            try {
                // The statement runs through fetchRows and any cursor it returns is closed. Close
                // and reset errors are swallowed, so they cannot replace an exception already
                // thrown by the DDL.
                stmt = database.prepareStatement(qcontext);
                rows = database.fetchRows(stmt, new SqlParameterList(), 0);
            } finally {
                if ( rows != null ) {
                    try {
                        rows.close();
                    } catch (Exception closeEx) {
                    }
                }
                if ( stmt != null ) {
                    try {
                        stmt.reset();
                    } catch (Exception closeEx) {
                    }
                }
            }
            return table;
        }
    }

    /**
     * Issues DROP TABLE through the default driver. Failures propagate to resolveTargetColumns,
     * which calls it.
     */
    protected void dropTable(TableSource table) throws Exception {
        DropTableNode createTbl = new DropTableNode(null);
        createTbl.setTable(table);
        DatabaseDriver sqlbuilder = DatabaseDriver.createDefault();
        sqlbuilder.applyCommand(createTbl);
        NamedHandle qcontext =
                new NamedHandle(SqlStatement.parse(sqlbuilder.getGeneratedSql()), 1);
        logQuery(logger, 4, qcontext.getSource(),
                (SqlParameterList) null);
        StatementHandle stmt = null;
        ResultRowCursor rows = null;
        try {
            stmt = database.prepareStatement(qcontext);
            rows = database.fetchRows(stmt, new SqlParameterList(), 0);
        } finally {
            if ( rows != null ) {
                try {
                    rows.close();
                } catch (Exception closeEx) {
                }
            }
            if ( stmt != null ) {
                try {
                    stmt.reset();
                } catch (Exception closeEx) {
                }
            }
        }
    }

    /**
     * Applies the differences found by diffColumns to an existing table: first additions, then
     * renames and type or size changes, then drops. Returns false without any DDL when either list
     * is null. Returns true when a column was added, renamed or retyped; a drop alone leaves the
     * result false. Additions without schema-change flag 2 throw, while the other kinds are logged
     * and skipped when their flag is absent.
     */
    protected boolean alterTableSchema(TableSource table, ColumnDescriptor[] columns, ColumnDescriptor[] existing, CacheWriteOptions options) throws Exception {
        if ( columns == null || existing == null ) {
            return false;
        } else {
            SchemaDiff diff = diffColumns(columns, existing, options);
            boolean altered = false;
            // When the settings allow batch adds, all missing columns go into one ALTER, and the
            // log lines name only the first of them.
            if ( (database.getSettings()).addColumnsInBatch && diff.addedColumns.length > 0 ) {
                if ( logger != null ) {
                    logger.logMessage(2,
                            LogCategory.CACHE.forConnection(database.getUserConnectionId()),
                            "Column [{0}] can't be found in the cache.",
                            (diff.addedColumns[0].getAlias() == null) ? diff.addedColumns[0].getColumnName()
                                    : diff.addedColumns[0].getAlias());
                }
                if ( !options.hasSchemaChangeFlag(2) ) {
                    throw JdbcMessages.createException("",
                            "Unable to cache data. The table schema has been modified.", new Object[0]);
                }
                try {
                    addColumns(table, diff.addedColumns, options.level);
                    if ( logger != null ) {
                        logger.logMessage(2,
                                LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                "The column [{0}] has been added to the schema.",
                                (diff.addedColumns[0].getAlias() == null) ? diff.addedColumns[0].getColumnName()
                                        : diff.addedColumns[0].getAlias());
                    }
                    altered = true;
                } catch (Exception ex) {
                    if ( logger != null ) {
                        logger.logMessage(1,
                                LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                "Unable to add the column [{0}] to the schema. {1}",
                                (diff.addedColumns[0].getAlias() == null) ? diff.addedColumns[0].getColumnName()
                                        : diff.addedColumns[0].getAlias(), StringUtil.getMessage(ex));
                    }
                    throw ex;
                }
            } else {
                ColumnDescriptor[] arrayOfColumnDescriptor1;
                int n, j;
                // Otherwise each column gets its own ALTER, so a failure stops at that column
                // after the earlier statements have been issued.
                for (j = (arrayOfColumnDescriptor1 = diff.addedColumns).length, n = 0; n < j; ) {
                    ColumnDescriptor c = arrayOfColumnDescriptor1[n];
                    if ( logger != null ) {
                        logger.logMessage(2,
                                LogCategory.CACHE.forConnection(database.getUserConnectionId()),
                                "Column [{0}] can't be found in the cache.",
                                (c.getAlias() == null) ? c.getColumnName() : c.getAlias());
                    }
                    if ( !options.hasSchemaChangeFlag(2) ) {
                        throw JdbcMessages.createException("",
                                "Unable to cache data. The table schema has been modified.", new Object[0]);
                    }
                    try {
                        addColumns(table, new ColumnDescriptor[] { c }, options.level);
                        if ( logger != null ) {
                            logger.logMessage(2,
                                    LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                    "The column [{0}] has been added to the schema.",
                                    (c.getAlias() == null) ? c.getColumnName() : c.getAlias());
                        }
                        altered = true;
                    } catch (Exception ex) {
                        if ( logger != null ) {
                            logger.logMessage(1,
                                    LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                    "Unable to add the column [{0}] to the schema. {1}",
                                    (c.getAlias() == null) ? c.getColumnName() : c.getAlias(),
                                    StringUtil.getMessage(ex));
                        }
                        throw ex;
                    }
                    n++;
                }
            }
            ColumnDelta[] arrayOfFlaggedPair;
            int k, i;
            for (i = (arrayOfFlaggedPair = diff.changedColumns).length, k = 0; k < i; k++) {
                ColumnDelta p = arrayOfFlaggedPair[k];
                // p.first is the incoming column and p.second the database column. Flag 4 (names
                // differ) may rename, and flag 2 or 1 may change the type or size of the same
                // column. A skipped rename continues to the next pair, so that column's type and
                // size checks are skipped as well.
                if ( p.hasFlag(4) ) {
                    if ( logger != null ) {
                        logger.logMessage(2,
                                LogCategory.CACHE.forConnection(database.getUserConnectionId()),
                                "Column name [{0}] does not match the name [{1}] found in the cache.",
                                (p.first.getAlias() == null) ? p.first.getColumnName()
                                        : p.first.getAlias(), p.second.getColumnName());
                    }
                    if ( !options.hasSchemaChangeFlag(8) ) {
                        if ( logger != null ) {
                            logger.logMessage(2,
                                    LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                    "Skip the rename operation for column [{0}].",
                                    p.second.getColumnName());
                        }
                        continue;
                    } else {
                        try {
                            // Renames from the database column's name to the incoming column's
                            // alias.
                            renameColumn(table, p.second, p.first);
                            if ( logger != null ) {
                                logger.logMessage(2,
                                        LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                        "The column [{0}] has been modify from the schema.",
                                        (p.first.getAlias() == null) ? p.first.getColumnName()
                                                : p.first.getAlias());
                            }
                            altered = true;
                        } catch (Exception ex) {
                            if ( logger != null ) {
                                logger.logMessage(1,
                                        LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                        "Unable to modify the column [{0}] from the schema. {1}",
                                        (p.first.getAlias() == null) ? p.first.getColumnName()
                                                : p.first.getAlias(), StringUtil.getMessage(ex));
                            }
                            throw ex;
                        }
                    }
                }
                // A type change takes precedence: a pair flagged 2 is never also resized through
                // the size branch.
                if ( p.hasFlag(2) ) {
                    if ( logger != null ) {
                        logger.logMessage(2,
                                LogCategory.CACHE.forConnection(database.getUserConnectionId()),
                                "Column [{0}] data type ({1}) mismatches to the data "
                                        + "type found in the cache ({2}).",
                                (p.first.getAlias() == null) ? p.first.getColumnName()
                                        : p.first.getAlias(), Integer.valueOf(p.first.getDataType()),
                                Integer.valueOf(p.second.getDataType()));
                    }
                    if ( !options.hasSchemaChangeFlag(32) ) {
                        if ( logger != null ) {
                            logger.logMessage(2,
                                    LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                    "Skip the data type alteration for column [{0}].",
                                    p.second.getColumnName());
                        }
                    } else {
                        try {
                            // changeColumnType keeps the database column's name and takes the
                            // incoming type and size.
                            changeColumnType(table, p.second, p.first, options.level);
                            if ( logger != null ) {
                                logger.logMessage(2,
                                        LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                        "The column [{0}] data type has been modified from the schema.",
                                        (p.first.getAlias() == null) ? p.first.getColumnName()
                                                : p.first.getAlias());
                            }
                            altered = true;
                        } catch (Exception ex) {
                            if ( logger != null ) {
                                logger.logMessage(1,
                                        LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                        "Unable to modify the column [{0}] data type from the schema. {1}",
                                        (p.first.getAlias() == null) ? p.first.getColumnName()
                                                : p.first.getAlias(), StringUtil.getMessage(ex));
                            }
                            throw ex;
                        }
                    }
                } else if ( p.hasFlag(1) ) {
                    if ( logger != null ) {
                        logger.logMessage(2,
                                LogCategory.CACHE.forConnection(database.getUserConnectionId()),
                                "Column [{0}] size ({1}) mismatches the column size "
                                        + "found in the cache ({2}).",
                                (p.first.getAlias() == null) ? p.first.getColumnName()
                                        : p.first.getAlias(), Integer.valueOf(p.first.getColumnSize()),
                                Integer.valueOf(p.second.getColumnSize()));
                    }
                    if ( !options.hasSchemaChangeFlag(16) ) {
                        if ( logger != null ) {
                            logger.logMessage(2,
                                    LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                    "Skip the column size alteration for column [{0}].",
                                    p.second.getColumnName());
                        }
                    } else {
                        try {
                            changeColumnType(table, p.second, p.first, options.level);
                            if ( logger != null ) {
                                logger.logMessage(2,
                                        LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                        "The column [{0}] size has been modify from the schema.",
                                        (p.first.getAlias() == null) ? p.first.getColumnName()
                                                : p.first.getAlias());
                            }
                            altered = true;
                        } catch (Exception ex) {
                            if ( logger != null ) {
                                logger.logMessage(1,
                                        LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                        "Unable to modify the column [{0}] size from the schema. {1}",
                                        (p.first.getAlias() == null) ? p.first.getColumnName()
                                                : p.first.getAlias(), StringUtil.getMessage(ex));
                            }
                            throw ex;
                        }
                    }
                }
            }
            ColumnDescriptor[] arrayOfColumnDescriptor2;
            // These are table columns that no incoming column matched by alias or name.
            for (int j = (arrayOfColumnDescriptor2 = diff.removedColumns).length, n = 0; n < j; ) {
                ColumnDescriptor c = arrayOfColumnDescriptor2[n];
                if ( logger != null ) {
                    logger.logMessage(2,
                            LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                            "Column [{0}] in the cache can't be found from the schema.",
                            c.getColumnName());
                }
                if ( !options.hasSchemaChangeFlag(4) ) {
                    if ( logger != null ) {
                        logger.logMessage(2,
                                LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                "Skip the drop column operation for column [{0}].",
                                (c.getAlias() == null) ? c.getColumnName() : c.getAlias());
                    }
                } else {
                    try {
                        dropColumn(table, c);
                        if ( logger != null ) {
                            logger.logMessage(2,
                                    LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                    "The column [{0}] has been drop from the schema.",
                                    (c.getAlias() == null) ? c.getColumnName() : c.getAlias());
                        }
                    } catch (Exception ex) {
                        if ( logger != null ) {
                            logger.logMessage(1,
                                    LogCategory.SCHEMA.forConnection(database.getUserConnectionId()),
                                    "Unable to drop the column [{0}] from the schema. {1}",
                                    (c.getAlias() == null) ? c.getColumnName() : c.getAlias(),
                                    StringUtil.getMessage(ex));
                        }
                        throw ex;
                    }
                }
                n++;
            }
            return altered;
        }
    }

    /**
     * Adds all the given columns in one ALTER TABLE built by the Sqlite driver. Every column is
     * nullable. A character size of -1 is declared as 2147483647; any other size is multiplied by
     * level, so size 20 at level 3 becomes 60.
     */
    protected void addColumns(TableSource table, ColumnDescriptor[] columns, int level) throws Exception {
        if ( table == null || columns == null || columns.length == 0 ) {
            throw new Exception("Lack of table name or the column information for adding column.");
        } else {
            CloneableList<DdlColumnDefinition> list = new CloneableList<>();
            for (ColumnDescriptor c : columns) {
                DdlColumnDefinition cinfo = TableUtils.toColumnInfo(c);
                cinfo.nullable = true;
                if ( c.getDataType() == Types.VARCHAR
                        || c.getDataType() == Types.CHAR ) {
                    if ( c.getColumnSize() == -1 ) {
                        cinfo.length = "2147483647";
                    } else {
                        cinfo.length = ("" + (c.getColumnSize() * level));
                    }
                }
                list.add(cinfo);
            }
            AddColumnCommand adcAction = new AddColumnCommand(list, false, false);
            AlterTableStatement adt = new AlterTableStatement(false, adcAction);
            adt.setRoot(table);
            DatabaseDriver sqlbuilder = DatabaseDriver.createByName("Sqlite");
            String sql = sqlbuilder.buildAlterTableSql(adt);
            NamedHandle qcontext =
                    new NamedHandle(SqlStatement.parse(sql), 1);
            logQuery(logger, 2, qcontext.getSource(),
                    (SqlParameterList) null);
            StatementHandle stmt = null;
            ResultRowCursor rows = null;
            try {
                stmt = database.prepareStatement(qcontext);
                rows = database.fetchRows(stmt, new SqlParameterList(), 0);
            } finally {
                if ( rows != null ) {
                    try {
                        rows.close();
                    } catch (Exception closeEx) {
                    }
                }
                if ( stmt != null ) {
                    try {
                        stmt.reset();
                    } catch (Exception closeEx) {
                    }
                }
            }
        }
    }

    /**
     * Keeps the old column name while taking the new type. For type 3 the precision and
     * scale never shrink. For example, old 18,4 against new 10,2 keeps 18 and 4.
     */
    protected void changeColumnType(TableSource table, ColumnDescriptor oldColumn, ColumnDescriptor newColumn, int level) throws Exception {
        // All three arguments are required. Character types get the new size times level; other
        // types keep what toColumnInfo built from newColumn, apart from the decimal adjustments
        // below.
        if ( table == null || oldColumn == null || newColumn == null ) {
            throw new Exception(
                    "Lack of the table name or the column information for changing column data type "
                            + "or column size or scale.");
        } else {
            CloneableList<DdlColumnDefinition> nlist = new CloneableList<>();
            DdlColumnDefinition cinfo = TableUtils.toColumnInfo(newColumn);
            // Taking the name from oldColumn makes the ALTER address the existing column even when
            // the incoming column is named differently.
            cinfo.name = oldColumn.getColumnName();
            if ( newColumn.getDataType() == Types.VARCHAR
                    || newColumn.getDataType() == Types.CHAR ) {
                cinfo.length = "" + (newColumn.getColumnSize() * level);
            } else if ( newColumn.getDataType() == Types.DECIMAL ) {
                if ( oldColumn.getPrecision() > newColumn.getPrecision() ) {
                    cinfo.length = "" + oldColumn.getPrecision();
                }
                if ( oldColumn.getScale() > newColumn.getScale() ) {
                    cinfo.scale = "" + oldColumn.getScale();
                }
            }
            nlist.add(cinfo);
            SqlParameterList args = null;
            AlterColumnCommand alcAction = new AlterColumnCommand(nlist);
            AlterTableStatement adt = new AlterTableStatement(null);
            adt.setRoot(table);
            adt.setAction(alcAction);
            DatabaseDriver sqlbuilder = DatabaseDriver.createDefault();
            sqlbuilder.applyAlterStatement(adt);
            NamedHandle qcontext =
                    new NamedHandle(SqlStatement.parse(sqlbuilder.getGeneratedSql()), 1);
            logQuery(logger, 2, qcontext.getSource(), args);
            StatementHandle stmt = null;
            ResultRowCursor rows = null;
            try {
                stmt = database.prepareStatement(qcontext);
                rows = database.fetchRows(stmt, new SqlParameterList(), 0);
            } finally {
                if ( rows != null ) {
                    try {
                        rows.close();
                    } catch (Exception closeEx) {
                    }
                }
                if ( stmt != null ) {
                    try {
                        stmt.reset();
                    } catch (Exception closeEx) {
                    }
                }
            }
        }
    }

    /**
     * Builds a rename from oldColumn's column name to newColumn's alias; getColumnName of
     * newColumn is not consulted.
     */
    protected void renameColumn(TableSource table, ColumnDescriptor oldColumn, ColumnDescriptor newColumn) throws Exception {
        if ( table == null || oldColumn == null || newColumn == null ) {
            throw new Exception(
                    "Lack of the table name or the column information for changing column name.");
        } else {
            NamedColumn oldName = new NamedColumn(oldColumn.getColumnName());
            NamedColumn newName = new NamedColumn(newColumn.getAlias());
            RenameColumnOp renameAction = new RenameColumnOp(oldName, newName);
            AlterTableStatement adt = new AlterTableStatement(null);
            adt.setRoot(table);
            adt.setAction(renameAction);
            DatabaseDriver sqlbuilder = DatabaseDriver.createDefault();
            sqlbuilder.applyAlterStatement(adt);
            NamedHandle qcontext =
                    new NamedHandle(SqlStatement.parse(sqlbuilder.getGeneratedSql()), 1);
            logQuery(logger, 2, qcontext.getSource(),
                    (SqlParameterList) null);
            StatementHandle stmt = null;
            ResultRowCursor rows = null;
            try {
                stmt = database.prepareStatement(qcontext);
                rows = database.fetchRows(stmt, new SqlParameterList(), 0);
            } finally {
                if ( rows != null ) {
                    try {
                        rows.close();
                    } catch (Exception closeEx) {
                    }
                }
                if ( stmt != null ) {
                    try {
                        stmt.reset();
                    } catch (Exception closeEx) {
                    }
                }
            }
        }
    }

    /**
     * column is dereferenced before the checks. A null table or an empty name throws before any
     * SQL is built.
     */
    protected void dropColumn(TableSource table, ColumnDescriptor column) throws Exception {
        String columnName = column.getColumnName();
        if ( table == null || StringUtil.isEmpty(columnName) ) {
            throw new Exception("Lack of the table name or the column name for dropping column.");
        } else {
            DdlColumnDefinition cinfo = new DdlColumnDefinition();
            CloneableList<DdlColumnDefinition> list = new CloneableList<>();
            list.add(cinfo);
            cinfo.name = columnName;
            DropColumnAction delAction = new DropColumnAction(list, false);
            AlterTableStatement adt = new AlterTableStatement(false, delAction);
            adt.setRoot(table);
            DatabaseDriver sqlbuilder = DatabaseDriver.createByName("Sqlite");
            String sql = sqlbuilder.buildAlterTableSql(adt);
            NamedHandle qcontext =
                    new NamedHandle(SqlStatement.parse(sql), 1);
            logQuery(logger, 4, qcontext.getSource(),
                    (SqlParameterList) null);
            StatementHandle stmt = null;
            ResultRowCursor rows = null;
            try {
                stmt = database.prepareStatement(qcontext);
                rows = database.fetchRows(stmt, new SqlParameterList(), 0);
            } finally {
                if ( rows != null ) {
                    try {
                        rows.close();
                    } catch (Exception closeEx) {
                    }
                }
                if ( stmt != null ) {
                    try {
                        stmt.reset();
                    } catch (Exception closeEx) {
                    }
                }
            }
        }
    }

    /**
     * Returns 2 when the two type codes differ in a way that needs a type change, otherwise 0.
     * When both codes are in the same list, the change is flagged only if cached sits later in
     * that list than current. Example: cached -5 against current 4 gives indexes 3 and 2, so 2;
     * the reverse gives 0. Any other differing pair, such as one numeric and one float code, is
     * flagged only when cached is 12, 1 or 2005.
     */
    protected int checkTypeCompatibility(ColumnDescriptor cached, ColumnDescriptor current) {
        int dtype1 = cached.getDataType();
        int dtype2 = current.getDataType();
        int result = 0;
        if ( numericTypes == null ) {
            numericTypes = new ArrayList<>();
            numericTypes.add(Integer.valueOf(-6));
            numericTypes.add(Integer.valueOf(5));
            numericTypes.add(Integer.valueOf(4));
            numericTypes.add(Integer.valueOf(-5));
            numericTypes.add(Integer.valueOf(3));
        }
        if ( floatTypes == null ) {
            floatTypes = new ArrayList<>();
            floatTypes.add(Integer.valueOf(6));
            floatTypes.add(Integer.valueOf(8));
        }
        if ( dtype1 != dtype2 ) {
            if ( numericTypes.contains(dtype1) && numericTypes.contains(dtype2) ) {
                if ( isLaterInList(dtype1, dtype2, numericTypes) == true ) {
                    result = 2;
                }
            } else if ( floatTypes.contains(dtype1) && floatTypes.contains(dtype2) ) {
                if ( isLaterInList(dtype1, dtype2, floatTypes) == true ) {
                    result = 2;
                }
            } else if ( dtype1 == 12 || dtype1 == 1 || dtype1 == 2005 ) {
                result = 2;
            }
        }
        return result;
    }

    /**
     * Returns 1 when both columns share a type and cached needs more room than current: larger
     * decimal precision or scale, a character size above current's size divided by level, larger
     * float or double precision, or larger time or timestamp scale. A non-null settings can
     * suppress the flag through ignorePrecisionChange or ignoreLengthChange. Differing types
     * always return 0.
     */
    protected int checkSizeChange(ColumnDescriptor cached, ColumnDescriptor current, int level, NativeDataType settings) {
        int dtype1 = cached.getDataType();
        int result = 0;
        if ( dtype1 == current.getDataType() ) {
            switch (dtype1) {
            case Types.DECIMAL:
                if ( cached.getPrecision() > current.getPrecision() || cached.getScale() > current.getScale() ) {
                    if ( settings != null && settings.ignorePrecisionChange ){
                        result = 0;
                    } else {
                        result = 1;
                    }
                }
                break;
            case Types.CHAR:
            case Types.VARCHAR:
                // current's size is divided by level because character columns are declared at
                // size times level. Example: cached 50, current 200, level 4 gives 50 > 50, no
                // flag; current 199 gives 49 under integer division, so 1. A cached size of -1 is
                // never flagged.
                if ( cached.getColumnSize() != -1 && cached.getColumnSize() > current.getColumnSize() / level ) {
                    if ( settings != null && settings.ignoreLengthChange ) {
                        result = 0;
                    } else {
                        result = 1;
                    }
                }
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                if ( cached.getPrecision() > current.getPrecision() ) {
                    if ( settings != null && settings.ignorePrecisionChange ){
                        result = 0;
                    } else {
                        result = 1;
                    }
                }
                break;
            case Types.TIME:
            case Types.TIMESTAMP:
                if ( cached.getScale() > current.getScale() ) {
                    if ( settings != null && settings.ignorePrecisionChange ){
                        result = 0;
                    } else {
                        result = 1;
                    }
                }
                break;
            default:
                break;
            }
        }
        return result;
    }

    /**
     * Compares an incoming column (cached) with a database column (current) and returns a
     * ColumnDelta whose flags combine 4 for a name mismatch, 2 for a type change and 1 for a size
     * change. It first resolves current's type through the database. When cached is DECIMAL but
     * the resolved type is not, cached may be rebuilt as VARCHAR, FLOAT or DOUBLE before the type
     * and size checks.
     */
    protected ColumnDelta compareColumn(ColumnDescriptor cached, ColumnDescriptor current, CacheWriteOptions options) throws CodedException2 {
        int flags = 0;
        String name1 = cached.getColumnName();
        String alias1 = cached.getAlias();
        String name2 = current.getColumnName();
        // Names are compared with options.strictMode. The flag needs cached's alias to differ from
        // current's name while cached's plain name equals it.
        if ( !DbUtils.stringsEqual(alias1, name2, options.strictMode)
                && DbUtils.stringsEqual(name1, name2, options.strictMode) ) {
            flags |= 4;
        }
        NativeDataType result = null;
        String dataType = null;
        try {
            // TIMESTAMP columns not marked IsLocalDateTime resolve as TIMESTAMP_TZ. Otherwise a
            // RealDbExtendDataType extra, when it parses, takes the place of the JDBC type code.
            if ( current.getDataType() == Types.TIMESTAMP && 
                    !StringUtil.parseBooleanStrict(current.getExtra("IsLocalDateTime"), false) ) {
                dataType = "TIMESTAMP_TZ";
            } else {
                int typeCode = StringUtil.parseInt(current.getExtra("RealDbExtendDataType"), -1);
                if ( typeCode == -1 ) {
                    dataType = AbstractDbDataAccess.getSqlTypeName(current.getDataType());
                } else {
                    dataType = AbstractDbDataAccess.getSqlTypeName(typeCode);
                }
            }
        } catch (CodedException2 fex) {
            // After a CodedException2, the name is resolved again without the TIMESTAMP_TZ branch.
            // If parsing the extra fails here, -1 is kept and the plain type code is used.
            int typeCode = -1;
            try {
                typeCode = StringUtil.parseInt(current.getExtra("RealDbExtendDataType"), -1);
            } catch (Exception ignored) {
                // no-op
            }
            if ( typeCode == -1 ) {
                dataType = AbstractDbDataAccess.getSqlTypeName(current.getDataType());
            } else {
                dataType = AbstractDbDataAccess.getSqlTypeName(typeCode);
            }
        }
        try {
            boolean flag = StringUtil.parseBooleanStrict(current.getExtra("IsUnsigned"), false);
            result = database.resolveDataType(dataType, current.getColumnSize(), current.getPrecision(),
                    current.getScale(), flag);
            // If cached's precision is 0 or less, it becomes VARCHAR(129). If precision is at
            // least the scale, it becomes VARCHAR(precision+2), but only when above the resolved
            // default precision (38 when that does not parse). If precision is below the scale, it
            // becomes FLOAT under 7, DOUBLE under 15, else VARCHAR(scale+2). Example:
            // DECIMAL(40,2) with limit 38 gives VARCHAR(42); DECIMAL(20,2) stays unchanged.
            if ( cached.getDataType() == Types.DECIMAL && result.typeCode != Types.DECIMAL ) {
                StringUtil.parseInt(result.maxScale, 38);
                int maxPrecision = StringUtil.parseInt(result.defaultPrecision, 38);
                String dataType2 = null;
                int size = -1;
                if ( cached.getPrecision() <= 0 ) {
                    dataType2 = "VARCHAR";
                    size = 129;
                } else if ( cached.getPrecision() >= cached.getScale() ) {
                    if ( cached.getPrecision() > maxPrecision ) {
                        dataType2 = "VARCHAR";
                        size = Math.abs(cached.getPrecision()) + 2;
                    }
                } else if ( cached.getPrecision() < cached.getScale() ) {
                    if ( cached.getPrecision() < 7 ) {
                        dataType2 = "FLOAT";
                    } else if ( cached.getPrecision() < 15 ) {
                        dataType2 = "DOUBLE";
                    } else {
                        dataType2 = "VARCHAR";
                        size = Math.abs(cached.getScale()) + 2;
                    }
                }
                if ( dataType2 != null ) {
                    result = database.resolveDataType(dataType2, size, cached.getPrecision(), cached.getScale(), flag);
                    // The rebuilt descriptor is built from the identity fields, the resolved type
                    // code and the size; precision and scale are not passed. Any exception in this
                    // block is swallowed, leaving result as it stood.
                    cached = new ColumnDescriptor(cached.getOrdinal(), cached.getCatalog(), cached.getSchema(),
                            cached.getTable(), cached.getColumnName(), result.typeCode, size);
                }
            }
        } catch (Exception ex) {
        }
        // A null result still runs both checks. A resolved type whose retries equals 2 skips them,
        // leaving only the name flag.
        if ( result == null || result.retries != 2 ){
            flags |= checkTypeCompatibility(cached, current);
            flags |= checkSizeChange(cached, current, options.level, result);
        }
        return new ColumnDelta(cached, current, flags);
    }

    /**
     * Drops the message when no logger is set.
     */
    protected void logMessage(int level, TextAppender appender, String message, Object... args) {
        if ( logger != null ) {
            logger.logMessage(level, appender, message, args);
        }
    }

    /**
     * Renders parameters as name='value' pairs joined by commas. Unnamed entries are named by
     * position and a null formatUs() prints NULL. The counter advances for every entry, so
     * unnamed, x, unnamed gives p1, x, p3. A null list yields an empty string.
     */
    protected static String buildArgsString(SqlParameterList params) {
        StringBuffer buffer = new StringBuffer();
        if ( params != null ) {
            int counter = 1;
            for (SqlParameter entry : params) {
                if ( buffer.length() > 0 ) {
                    buffer.append(",");
                }
                String name = (entry.getName() == null) ? ("p" + counter) : entry.getName();
                String value = entry.formatUs();
                if ( value == null ) {
                    value = "NULL";
                }
                buffer.append(name).append("=").append("'").append(value).append("'");
                counter++;
            }
        }
        return buffer.toString();
    }

    /**
     * Logs the SQL text and appends the arguments when buildArgsString returns a non-empty string.
     * Every caller in this class passes null parameters, so only the text is logged.
     */
    protected void logQuery(ConnectionLogger logger, int level, SqlStatement object, SqlParameterList params) {
        if ( logger != null && object != null ) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(MetadataCacheMessages.format("Executing cache query: [{0}]",
                    new Object[] { object.getText() }));
            String arguments = buildArgsString(params);
            if ( !StringUtil.isEmpty(arguments) ) {
                buffer.append(" ").append(MetadataCacheMessages.format("Args: [{0}].", new Object[] { arguments }));
            }
            logger.logMessage(level, LogCategory.CACHE.forConnection(database.getUserConnectionId()),
                    buffer.toString());
        }
    }

    /**
     * Picks the loader type. History mode always gives 3 when insert-only and 1 otherwise. Types 1
     * and 2 become 3 when the table was created or truncated in this run and ignoreErrors is off,
     * or when no column is a primary key and pageOffset is not 1. Every other type passes through.
     */
    private int optimizeAction(ConnectionLogger logger, TableSource table, TransferState state, int type, CacheWriteOptions options) {
        if ( options.historyMode ) {
            if ( options.historyInsertOnly ) {
                return 3;
            } else {
                return 1;
            }
        } else if ( type == 1 || type == 2 ) {
            // Example: type 2 on a truncated table with ignoreErrors off returns 3 without looking
            // at keys; with ignoreErrors on, the key scan decides.
            if ( !(state.tableCreated || state.truncated) || options.ignoreErrors ) {
                boolean hasPks = false;
                ColumnDescriptor[] arrayOfColumnDescriptor;
                for (int i = (arrayOfColumnDescriptor = state.columns).length, j = 0; j < i; ) {
                    ColumnDescriptor c = arrayOfColumnDescriptor[j];
                    if ( c.isPrimaryKey() == true ) {
                        hasPks = true;
                    }
                    j++;
                }
                // A pageOffset of 1 keeps types 1 and 2 even when no primary key exists.
                if ( hasPks == false && options.pageOffset != 1 ) {
                    if ( logger != null ) {
                        logger.logMessage(5,
                                LogCategory.OPTIMIZE.forConnection(database.getUserConnectionId()),
                                "Optimize the action to Insert Only since there's no primary key found "
                                        + "in the table '{0}'", table.toDelimitedName('[', ']'));
                    }
                    return 3;
                } else {
                    return type;
                }
            } else {
                return 3;
            }
        } else {
            return type;
        }
    }

    /**
     * Matches each incoming column to a database column, by alias first and then by name,
     * honouring strictMode. A matched pair goes through compareColumn and is kept only when flags
     * are non-zero. An unmatched incoming column is an addition. Database columns never matched
     * are what buildIndex returns after the matches are removed.
     */
    private SchemaDiff diffColumns(ColumnDescriptor[] columns, ColumnDescriptor[] existing, CacheWriteOptions options) throws Exception {
        List addedColumns = new ArrayList();
        List changedColumns = new ArrayList();
        ColumnList index = new ColumnList(existing);
        for (ColumnDescriptor column : columns) {
            int columnIndex = DbUtils.indexOfColumn(existing, column.getAlias(), options.strictMode);
            if ( columnIndex == -1 ) {
                columnIndex = DbUtils.indexOfColumn(existing, column.getColumnName(), options.strictMode);
            }
            if ( columnIndex > -1 ) {
                ColumnDescriptor cachedColumn = existing[columnIndex];
                ColumnDelta columnDelta = compareColumn(column, cachedColumn, options);
                index.removeColumn(cachedColumn);
                if ( columnDelta.flags > 0 ) {
                    changedColumns.add(columnDelta);
                }
            } else {
                addedColumns.add(column);
            }
        }
        SchemaDiff diff = new SchemaDiff();
        diff.addedColumns = (ColumnDescriptor[]) addedColumns.toArray(new ColumnDescriptor[addedColumns.size()]);
        diff.changedColumns = (ColumnDelta[]) changedColumns.toArray(new ColumnDelta[changedColumns.size()]);
        diff.removedColumns = index.buildIndex();
        return diff;
    }

    /**
     * Format flag 2 is checked first and selects a loader by type 1 to 5, throwing for any other
     * type. Without it, flag 4 selects TempTableTransfer in history mode and SoftDeleteCommand
     * otherwise, ignoring type. With neither flag it throws.
     */
    private AbstractBatchLoader createRowTransfer(CacheWriteOptions options, int type) throws Exception {
        if ( options.hasFormatFlag(2) == true ) {
            switch (type) {
            case 1:
                return new TempTableTransfer(database, logger, batchSize);
            case 2:
                return new UpsertBatchLoader(database, logger, batchSize);
            case 3:
                return new BulkInsertStatement(database, logger, batchSize);
            case 4:
                return new TempTableInsertMode(database, logger, batchSize);
            case 5:
                return new DuplicateRowUpdater(database, logger, batchSize);
            default:
                throw new Exception(
                        "Unable the transfer rows because the 'Bulk Write Mode' is not supported.");
            }
        } else if ( options.hasFormatFlag(4) == true ) {
            if ( options.historyMode ) {
                return new TempTableTransfer(database, logger, batchSize);
            } else {
                return new SoftDeleteCommand(database, logger, batchSize);
            }
        } else {
            throw new Exception("Unable the transfer rows because the 'Bulk Transfer Action' "
                    + "is not supported.");
        }
    }

    /**
     * Used in mode 4 to build the target list in memory from the database columns plus the allowed
     * changes, rather than reading them back after DDL. A missing table, or format flag 1 together
     * with schema-change flag 1, returns the incoming columns converted for this database.
     * Additions throw without schema-change flag 2.
     */
    private ColumnDescriptor[] resolveColumns(TableSource table, ColumnDescriptor[] columns, ColumnDescriptor[] existing, CacheWriteOptions options) throws Exception {
        if ( existing == null || existing.length == 0 ) {
            return DbUtils.convertColumnTypes(columns, database);
        }
        if ( options.hasFormatFlag(1)
                && options.hasSchemaChangeFlag(1) ) {
            return DbUtils.convertColumnTypes(columns, database);
        }
        SchemaDiff diff = diffColumns(columns, existing, options);
        ColumnList index = new ColumnList(existing);
        for (ColumnDescriptor column : diff.addedColumns) {
            if ( !options.hasSchemaChangeFlag(2) ) {
                throw JdbcMessages.createException("",
                        "Unable to cache data. The table schema has been modified.", new Object[0]);
            }
            index.addColumn(column);
        }
        for (ColumnDelta pair : diff.changedColumns) {
            // A rename without schema-change flag 8 skips the whole pair, including its type and
            // size changes. An allowed rename puts a descriptor derived from the database column
            // at the same position.
            if ( pair.hasFlag(4) ) {
                if ( !options.hasSchemaChangeFlag(8) ) {
                    continue;
                }
                ColumnDescriptor current = pair.second;
                int position = index.indexOf(current);
                if ( position > -1 ) {
                    ColumnDescriptor info = ColumnDescriptor.derive(
                            current,
                            current.getOrdinal(),
                            current.getCatalog(),
                            current.getSchema(),
                            current.getTable(),
                            current.getSourceTable(),
                            current.getColumnName(),
                            current.getAlias(),
                            current.getDataType(),
                            current.getTypeName(),
                            current.getColumnSize(),
                            current.getPrecision(),
                            current.getScale(),
                            current.getDefaultValue(),
                            current.isAutoIncrement(),
                            current.isUnique(),
                            current.isNullable(),
                            current.isReadOnly(),
                            current.isPrimaryKey(),
                            current.getDescription(),
                            current.isHidden(),
                            current.getProperties());
                    index.setColumn(position, info);
                }
            }
            // Character sizes are multiplied by level to match what changeColumnType declares; an
            // incoming VARCHAR(30) at level 2 gives 60.
            int size = (pair.first.getDataType() == Types.VARCHAR
                    || pair.first.getDataType() == Types.CHAR) ? pair
                    .first.getColumnSize() * options.level : pair.first
                    .getColumnSize();
            // A type change takes the incoming type, type name, size, precision and scale, and
            // keeps the database column's name, alias and other attributes. A size change keeps
            // the database type and takes only the new size.
            if ( pair.hasFlag(2) ) {
                if ( !options.hasSchemaChangeFlag(32) ) {
                    continue;
                }
                ColumnDescriptor current = pair.second;
                int position = index.indexOf(current);
                if ( position <= -1 ) {
                    continue;
                }
                ColumnDescriptor info = ColumnDescriptor.derive(
                        current,
                        current.getOrdinal(),
                        current.getCatalog(),
                        current.getSchema(),
                        current.getTable(),
                        current.getSourceTable(),
                        current.getColumnName(),
                        current.getAlias(),
                        pair.first.getDataType(),
                        pair.first
                                .getTypeName(),
                        size,
                        pair.first
                                .getPrecision(),
                        pair.first
                                .getScale(),
                        current.getDefaultValue(),
                        current.isAutoIncrement(),
                        current.isUnique(),
                        current.isNullable(),
                        current.isReadOnly(),
                        current.isPrimaryKey(),
                        current.getDescription(),
                        current.isHidden(),
                        current.getProperties());
                index.setColumn(position, info);
                continue;
            } else if ( pair.hasFlag(1) ) {
                if ( !options.hasSchemaChangeFlag(16) ) {
                    continue;
                }
                ColumnDescriptor current = pair.second;
                int position = index.indexOf(current);
                if ( position <= -1 ) {
                    continue;
                }
                ColumnDescriptor info = ColumnDescriptor.derive(
                        current,
                        current.getOrdinal(),
                        current.getCatalog(),
                        current.getSchema(),
                        current.getTable(),
                        current.getSourceTable(),
                        current.getColumnName(),
                        current.getAlias(),
                        current.getDataType(),
                        current.getTypeName(),
                        size,
                        current.getPrecision(),
                        current.getScale(),
                        current.getDefaultValue(),
                        current.isAutoIncrement(),
                        current.isUnique(),
                        current.isNullable(),
                        current.isReadOnly(),
                        current.isPrimaryKey(),
                        current.getDescription(),
                        current.isHidden(),
                        current.getProperties());
                index.setColumn(position, info);
            }
        }
        ColumnDescriptor[] arrayOfColumnDescriptor;
        for (int j = (arrayOfColumnDescriptor = diff.removedColumns).length, i = 0; i < j; ) {
            ColumnDescriptor c = arrayOfColumnDescriptor[i];
            // Under schema-change flag 4, unmatched database columns leave the list; otherwise
            // they stay.
            if ( options.hasSchemaChangeFlag(4) ) {
                index.removeColumn(c);
            }
            i++;
        }
        // When canDoDdl(2) allows, the table itself is also altered, through a fresh diff. The
        // returned list still comes from the in-memory index, not from a new read.
        if ( database.canDoDdl(2) ) {
            alterTableSchema(table, columns, existing, options);
        }
        return index.buildIndex();
    }

    private boolean isLaterInList(int a, int b, List<Integer> list) {
        // A value missing from the list has index -1, so callers check membership with contains
        // first.
        if ( list.indexOf(a) > list.indexOf(b) ) {
            return true;
        }
        return false;
    }

    // History-mode tables carry the sync bookkeeping columns.
    private boolean hasSyncColumns(ColumnDescriptor[] columns) {
        // Any one of the three names, compared case-insensitively, is enough. Both callers pass
        // only non-empty arrays.
        for (int i = 0; i < columns.length; i++) {
            String columnName = columns[i].getColumnName();
            if ( StringUtil.equalsIgnoreCase(columnName, "_cdatasync_start")
                    || StringUtil.equalsIgnoreCase(columnName, "_cdatasync_end")
                    || StringUtil.equalsIgnoreCase(columnName, "_cdatasync_active") ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null input is returned as is. Kept columns stay in their original order, so a dropped
     * read-only column makes the result shorter, and plan builds columnIndexMap against this
     * shorter list.
     */
    private ColumnDescriptor[] filterColumns(ColumnDescriptor[] columns, String[] exclusions, ConnectionLogger logger) {
        if ( columns == null )
            return columns;
        ColumnDescriptor column = null;
        ArrayList filteredColumns = new ArrayList();
        for (int i = 0; i < columns.length; i++) {
            column = columns[i];
            // Primary keys and excluded names pass through unchanged. Read-only columns are
            // dropped. Any other column is returned marked nullable; columns already nullable
            // are kept as they are.
            if ( !column.isPrimaryKey() && !StringUtil.containsLike(exclusions, column.getColumnName()) ) {
                if ( column.isReadOnly() ) {
                    if ( logger != null )
                        logger.logMessage(5, LogCategory.TRANSFER, "Discard the readOnly column: " + column.getColumnName());
                } else if ( !column.isNullable() ) {
                    filteredColumns.add(ColumnDescriptor.derive(
                            column,
                            column.getOrdinal(),
                            column.getCatalog(),
                            column.getSchema(),
                            column.getTable(),
                            column.getSourceTable(),
                            column.getColumnName(),
                            column.getAlias(),
                            column.getDataType(),
                            column.getTypeName(),
                            column.getColumnSize(),
                            column.getPrecision(),
                            column.getScale(),
                            column.getDefaultValue(),
                            column.isAutoIncrement(),
                            column.isUnique(),
                            true,
                            column.isReadOnly(),
                            column.isPrimaryKey(),
                            column.getDescription(),
                            column.isHidden(),
                            column.getProperties()));
                } else {
                    filteredColumns.add(column);
                }
            } else {
                filteredColumns.add(column);
            }
        }
        return (ColumnDescriptor[]) filteredColumns.toArray(new ColumnDescriptor[0]);
    }

    /**
     * Output of diffColumns: incoming columns with no match, database columns left unmatched, and
     * matched pairs with non-zero flags.
     */
    class SchemaDiff {

        public ColumnDescriptor[] addedColumns;

        public ColumnDescriptor[] removedColumns;

        public ColumnDelta[] changedColumns;

        SchemaDiff() {}
    }

    /**
     * Per-call state shared by plan, transferRows, resolveTargetColumns and truncateTable. It is
     * kept across calls only when options.distinct is true.
     */
    class TransferState {

        /**
         * Set by truncateTable or by the schema-change path in resolveTargetColumns. Executed when
         * the transfer fails, and its dropBackup is called when plan clears the state.
         */
        public TableBackupTask backup = null;

        /**
         * Filtered target columns; a non-null value lets a kept state skip the schema step.
         */
        public ColumnDescriptor[] columns = null;

        /**
         * Built by plan on every call. Entries index into columns, or are -1.
         */
        public Integer[] columnIndexMap = null;

        /**
         * Written by resolveTargetColumns; transferRows truncates only when this is true.
         */
        public boolean tableExists = false;

        /**
         * True only when this run created the table. It blocks truncation and lets optimizeAction
         * switch to type 3.
         */
        public boolean tableCreated = false;

        /**
         * Set only after a successful truncate, and read by optimizeAction.
         */
        public boolean truncated = false;

        TransferState() {}
    }
}
