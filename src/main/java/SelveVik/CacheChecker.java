package SelveVik;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class compares data in a cache table with data in the data source table,
 * and then make adjustments to the cache table in order to make both tables are
 * in-sync.
 */
public class CacheChecker {
    /**
     * The owning session supplies the dialect, logger, cache connection and driver properties used
     * by every step; it is set once in the constructor.
     */
    private CacheConnectionBase session;

    /**
     * Whether timestamp parameters are passed as GMT date/time values.
     */
    private boolean useTimestampText = false;

    /** Runs the CHECKCACHE statement.
     * @param sourceSession the session of the data source
     * @param statement the CHECKCACHE statement
     * @return a result holding the number of failed rows
     * @throws Exception an error has occurred
     */
    public ResultRowCursor execute(ProviderConnection sourceSession,
                                 CheckCacheStatement statement)
            throws Exception {

        // Read on every run so a changed connection property takes effect; when set, range bounds
        // are sent as GMT values.
        useTimestampText = CacheOptions.parseOptions(session.getConnectionString(), null, null).storeGmtDateTime;
        TableSource dataTable = statement.getTargetBlock();
        ColumnDescriptor[] sourceColumns = session.getColumns(
            dataTable.getSchema(), dataTable.getTable(), dataTable.getName());
        // Every column flagged as a key is used, so a composite key yields several columns in
        // declaration order.
        CloneableList<NamedTypeBase> dataKeyColumns = getKeyColumns(sourceColumns);
        if (dataKeyColumns == null || dataKeyColumns.size() == 0) {
            // The table does not support syncing because it does not have a key column.
            throw JdbcMessages.createException("", "The \"{0}\" table does not support CHECKCACHE statement, because \"{1}\" does not have a primary key.", new Object[] {
                dataTable.getName(),
                dataTable.getName()
                }
            );
        }
        
        // The first timestamp hint that names a real column wins; null means rows are compared by
        // key alone.
        String timestampColumn = findMatchingKeyName(sourceColumns, dataTable);
        ColumnDescriptor parentIdColumn = findParentIdColumn(sourceColumns);
        CloneableList<NamedTypeBase> cacheKeyColumns = dataKeyColumns;
        CloneableList<NamedTypeBase> dataSelectColumns = dataKeyColumns;
        if (session.getBooleanProperty(DriverProperty.CheckCacheUseParentId)
                && parentIdColumn != null) {
            // Use the parentId column instead of the primary key.
            cacheKeyColumns = new CloneableList<NamedTypeBase>();
            cacheKeyColumns.add(new NamedColumn(parentIdColumn.getName()));
            // The parent reference is split on dots and element [1] is taken, so it must hold at
            // least one dot, e.g. "Parent.Id" gives "Id".
            String columnNameInDataTable = StringUtil.split(parentIdColumn.getReferences(), true, ".")[1];
            dataSelectColumns = new CloneableList<NamedTypeBase>();
            dataSelectColumns.add(new NamedColumn(columnNameInDataTable));
        }

        // Both queries list the key columns first and the timestamp last, which loadRecords relies
        // on when it splits each row.
        ResultNode dataQuery = buildSourceSelect(statement, dataSelectColumns, timestampColumn);
        ResultNode cacheQuery = buildCacheSelect(statement, cacheKeyColumns, timestampColumn);

        // Load records in the cache.
        Hashtable<String, CacheRecord> cacheRecords = loadRecords(session.openSession(false),
             cacheQuery, timestampColumn, statement.getStartBlock(),
             statement.getEndBlock());

        // Load records from the data source.
        Hashtable<String, CacheRecord> dataRecords = loadRecords(sourceSession,
             dataQuery, timestampColumn, statement.getStartBlock(),
             statement.getEndBlock());

        // Compile a list of missing records in the cache.
        boolean testInserts = statement.isRepairMode() && !statement.isSkipModified();
        // Stale cache rows are counted as failures only when both syncing and deletes are enabled.
        boolean testDeletes = statement.isRepairMode() && !statement.isSkipDeleted();
        // compareRecords fills missingRecords, outOfDateRecords and staleCacheRecords as side
        // effects, so it must run before the fix-up steps below.
        int failedRowCount = compareRecords(cacheRecords, dataRecords,
             dataSelectColumns, timestampColumn, testInserts,
             testDeletes);

        // Fix inconsistencies.
        if (testInserts) {
            // Missing and out-of-date rows are both handled by the same INSERT ... SELECT from the
            // data source.
            insertRecords(statement.getRoot(), dataTable,
                 cacheKeyColumns, missingRecords);
            insertRecords(statement.getRoot(), dataTable,
                 cacheKeyColumns, outOfDateRecords);
        }

        if (testDeletes) {
            // Each stale row is re-checked against the data source and deleted from the cache only
            // if the source still has no match.
            updateRecords(statement.getRoot(), dataTable,
                 cacheKeyColumns, staleCacheRecords);
        }

        // The lists are instance fields and are never cleared, so running execute twice on one
        // instance also counts rows from the earlier run.
        if (missingRecords.size() == 0 && outOfDateRecords.size() == 0
                && staleCacheRecords.size() == 0) {
            session.getLogger().logMessage(1, Messages.LOG_CATEGORY,
                "No inconsistencies found. Database is in-sync.");
        }
        session.getLogger().logMessage(1, Messages.LOG_CATEGORY, "CheckCache complete.");

        ResultSetBuilder results = new ResultSetBuilder(session, null);
        // The failed row count is returned as the result's fetch limit rather than as a data row.
        return results.fetchLimit(failedRowCount).getResultSet();
    }

    /** Loads the records returned by a query.
     * @param sessionForTable the database session to execute the query
     * @param results the result query
     * @param timestampColumn name of the timestamp column in the data source table
     * @param fromTimestamp optional start time
     * @param throughTimestamp optional end time
     * @return records loaded from the query result
     * @throws Exception an error has occurred
     */
    private Hashtable<String, CacheRecord> loadRecords(
                                                       ProviderConnection sessionForTable,
                                                       ResultNode results,
                                                       String timestampColumn,
                                                       AbstractNode fromTimestamp,
                                                       AbstractNode throughTimestamp)
            throws Exception {

        // With a timestamp column the last selected column holds the timestamp and the range
        // bounds apply; without one they are ignored.
        boolean useTimestamp = ! StringUtil.isEmpty(timestampColumn);
        SqlParameterList parameters = new SqlParameterList();
        AbstractUpdateCommand sinceCondition = null;
        AbstractUpdateCommand throughCondition = null;
        AbstractUpdateCommand modifiedCondition = null;
        if (useTimestamp) {
            DateTime fromValue = evaluateTimestamp(fromTimestamp);
            DateTime throughValue = evaluateTimestamp(throughTimestamp);
            if (fromValue != null) {
                // Parameter numbering depends on which bounds exist: with both, @1 is the start
                // and @2 the end; with only an end, it becomes @1.
                sinceCondition = new ComparisonCondition(
                    new NamedColumn(timestampColumn), CompareOp.BIGGER_EQUAL,
                    new NamedValueRef("@1"));
                parameters.add(new SqlParameter("1", Types.TIMESTAMP, (useTimestampText
                        ? fromValue.toUtc() : fromValue)));
                if (throughValue != null) {
                    throughCondition = new ComparisonCondition(
                        new NamedColumn(timestampColumn), CompareOp.SMALLER_EQUAL,
                        new NamedValueRef("@2"));
                    parameters.add(new SqlParameter("2", Types.TIMESTAMP, (useTimestampText
                        ? throughValue.toUtc() : throughValue)));

                    modifiedCondition = new AndCondition(sinceCondition,
                        LogicalOp.And, throughCondition);
                } else {
                    modifiedCondition = sinceCondition;
                }
            } else if (throughValue != null) {
                 throughCondition = new ComparisonCondition(new NamedColumn(
                     timestampColumn), CompareOp.SMALLER_EQUAL,
                     new NamedValueRef("@1"));
                 parameters.add(new SqlParameter("1", Types.TIMESTAMP, (useTimestampText
                     ? throughValue.toUtc() : throughValue)));
                 modifiedCondition = throughCondition;
            }
            if (modifiedCondition != null) {
                // The range filter is ANDed onto any WHERE that a nested AGAINST query already
                // carries, rather than replacing it.
                if (results.getWhere() == null) {
                    results.setWhere(modifiedCondition);
                } else {
                    modifiedCondition = new AndCondition(results.getWhere(),
                        LogicalOp.And, modifiedCondition);
                    results.setWhere(modifiedCondition);
                }
            }
        }

        DatabaseDriver sqlWriter = DatabaseDriver.create(session.getInfo());
        sqlWriter.write(results);
        String sql = sqlWriter.getSql();

        SqlStatement sqlStatement = SqlStatement.parse(sql);

        StatementHandle handle = null;
        ResultRowCursor dbrst = null;
        try {
            handle = sessionForTable.prepareStatement(new NamedHandle(sqlStatement, 1));
            dbrst = sessionForTable.fetchRows(handle, parameters, 0);

            Hashtable<String, CacheRecord> records = new Hashtable<String, CacheRecord>();
            String key;
            int columnCount = dbrst.getColumnCount();
            while (dbrst.moveToPrevious()) {
                // The map key is the plain concatenation of the key values, so the pairs
                // ("ab","c") and ("a","bc") give the same key and the later row replaces the
                // earlier.
                key = "";
                CacheRecord r = new CacheRecord();
                if (useTimestamp) {
                    r.values = new String[columnCount - 1];
                } else {
                    r.values = new String[columnCount];
                }

                for (int i = 0; i < columnCount; i++) {
                    // The last column is the timestamp; any other type leaves the default epoch
                    // value from CacheRecord.
                    if (useTimestamp && i == columnCount - 1) {
                        Object timestamp = dbrst.getValueAt(i, Types.TIMESTAMP);
                        if (timestamp instanceof Timestamp) {
                            r.timestamp = new DateTime((Timestamp) timestamp);
                        } else if (timestamp instanceof DateTime) {
                            r.timestamp = (DateTime) timestamp;
                        }
                    } else {
                        // A null column value is concatenated as the text "null" in the key.
                        r.values[i] = (String) dbrst.getValueAt(i, Types.VARCHAR);
                        key = key + r.values[i];
                    }
                }

                // Add records by key columns and timestamp to the hash table.
                records.put(key, r);
            }

            return records;
        } finally {
            if (dbrst != null) {
                dbrst.close();
            }
            if (handle != null) {
                handle.close();
            }
        }
    }

    /** Construct a SELECT query that will select records from the data source
     * table.
     *
     * @param statement the CHECKCACHE statement
     * @param keyColumns key columns, not nullable.
     * @param timestampColumn name of the timestamp column, may be empty
     * @return an SelectNode object.
     */
    private ResultNode buildSourceSelect(CheckCacheStatement statement,
                                         CloneableList<NamedTypeBase> keyColumns, String timestampColumn) {
        ResultNode select;
        if (statement.getAgainstBlock() != null
                && statement.getAgainstBlock().hasNestedQuery()) {
            // A nested query in the AGAINST block becomes the source select; its column list is
            // overwritten with the key and timestamp columns.
            select = statement.getAgainstBlock().getNestedQuery();
        } else {
            select = new SelectQuery(null);
            select.setTable(statement.getTargetBlock());
        }

        // The list is cloned so adding the timestamp does not modify the caller's key list, which
        // is shared by both queries.
        CloneableList<NamedTypeBase> selColumns = (CloneableList<NamedTypeBase>)keyColumns.clone();
        if (!StringUtil.isEmpty(timestampColumn)) {
            selColumns.add(new NamedColumn(timestampColumn));
        }
        select.attachEntries(selColumns);
        return select;
    }

    private ResultNode buildCacheSelect(CheckCacheStatement statement,
                                         CloneableList<NamedTypeBase> cacheKeyColumns,
                                         String timestampColumn) {
        ResultNode select = new SelectQuery(null);
        select.setTable(statement.getRoot());
        CloneableList<NamedTypeBase> selColumns = (CloneableList<NamedTypeBase>)cacheKeyColumns.clone();
        if (!StringUtil.isEmpty(timestampColumn)) {
            selColumns.add(new NamedColumn(timestampColumn));
        }
        select.attachEntries(selColumns);
        return select;
    }

    /** Get data table key columns.
     * @param columns columns of the table
     * @return data table key columns
     */
    private CloneableList<NamedTypeBase> getKeyColumns(ColumnDescriptor[] columns) {
        CloneableList<NamedTypeBase> keyColumns = new CloneableList<NamedTypeBase>();
        String columnName;
        for (ColumnDescriptor c : columns) {
            columnName = c.getName();
            if (c.isKey()) {
                keyColumns.add(new NamedColumn(columnName));
            }
        }
        return keyColumns;
    }

    /** Get the mapped parent id column.
     * @param columns columns of the table
     * @return key columns
     */
    private ColumnDescriptor findParentIdColumn(ColumnDescriptor[] columns) {
        for (ColumnDescriptor c : columns) {
            // The first key column with a parent reference is returned; null means the parent id
            // option has no effect.
            if (c.isKey() && ! StringUtil.isEmpty(c.getReferences())) {
                // This column should be the mapped parent id column.
                return c;
            }
        }

        return null;
    }

    /** Find the column that matches the name in the timestamp hint.
     * @param columns the columns in the data table
     * @param queryNode object specifying the data table
     * @return the name of the column in the timestamp hint
     * @throws CodedException2 an error has occurred
     */
    private String findMatchingKeyName(ColumnDescriptor[] columns, TableSource queryNode)
            throws CodedException2 {
        String[] prioritizedKeyColumns = getTimestampColumns(queryNode);
        String timeStampColumn = null;
        if (prioritizedKeyColumns != null) {
            for (String timestampColumnFromHint : prioritizedKeyColumns) {
                for (ColumnDescriptor c : columns) {
                    // The hint's spelling is returned, not the column's, and matching ignores
                    // case.
                    if (StringUtil.equalsIgnoreCase(timestampColumnFromHint, c.getName())) {
                        timeStampColumn = timestampColumnFromHint;
                        break;
                    }
                }
                // Exit loop to process other timestamp columns
                // because the column is already found.
                if (!StringUtil.isEmpty(timeStampColumn)) {
                    break;
                }
            }
        }

        return timeStampColumn;
    }

    /** The timestamp hint: the time check column names that the connection
     * (ReplicateTimeCheckColumns) and then the driver (ReplicationTimeCheckColumns) list, each
     * name once ignoring case. A name written as table.column counts only for that table.
     * @param table object specifying the data table
     * @return the column names in priority order
     */
    private String[] getTimestampColumns(TableSource table) {
        final char[] quotes = "[]\"`".toCharArray();
        String[] lists = new String[] {
            session.getProperty("ReplicateTimeCheckColumns"),
            StringUtil.join(",", session.getStringArrayProperty(DriverProperty.ReplicationTimeCheckColumns, new String[0]))
        };
        ArrayList<String> names = new ArrayList<String>();
        for (String list : lists) {
            if (StringUtil.isEmpty(list)) {
                continue;
            }
            for (String entry : StringUtil.split(list, ",")) {
                String column = entry;
                int dot = entry.lastIndexOf('.');
                if (dot > -1) {
                    String tableName = StringUtil.trim(StringUtil.trim(entry.substring(0, dot)), quotes);
                    if (table == null || !StringUtil.equalsIgnoreCase(tableName, table.getName())) {
                        continue;
                    }
                    column = entry.substring(dot + 1);
                }
                column = StringUtil.trim(StringUtil.trim(column), quotes);
                if (!StringUtil.isEmpty(column) && StringUtil.indexOfIgnoreCase(StringUtil.toArray(names), column) == -1) {
                    names.add(column);
                }
            }
        }
        return StringUtil.toArray(names);
    }

    /** Compare records from the source data table and records from the cache
     * table.
     * @param cacheRecords cache records
     * @param dataRecords data source records
     * @param keyColumns key columns of the data table
     * @param timestampColumn name of the timestamp column in the data source table
     * @return the number of failed rows.
     * @throws Exception an error has occurred
     */
    private int compareRecords(Hashtable<String, CacheRecord> cacheRecords,
                               Hashtable<String, CacheRecord> dataRecords,
                               CloneableList<NamedTypeBase> keyColumns,
                               String timestampColumn,
                               boolean checkMissingRecords,
                               boolean checkStaleCache)
            throws Exception {

        Enumeration<String> keys = dataRecords.keys();
        String recordKey;
        CacheRecord dataRecord;
        CacheRecord cacheRecord;
        boolean useTimestamp = !StringUtil.isEmpty(timestampColumn);
        int failedCount = 0;

        // Loop through records in the data source table.
        while (keys.hasMoreElements()) {
            // Get the key of the current data record on loop.
            recordKey = keys.nextElement();
            dataRecord = dataRecords.get(recordKey);

            if (cacheRecords.containsKey(recordKey)) {
                // Compare timestamps from data source and cache.
                if (useTimestamp) {
                    cacheRecord = cacheRecords.get(recordKey);
                    // A missing timestamp on either side counts as out of date, so such rows are
                    // always re-copied.
                    if (cacheRecord.timestamp == null
                            || dataRecord.timestamp == null
                            || !cacheRecord.timestamp.isEqualTo(dataRecord.timestamp)) {
                        // Need to keep track of out of date records in order to
                        // update them in cache when syncing is done.
                        outOfDateRecords.add(dataRecord);
                        // The cache record is not in-sync with the data source record.
                        logRecord("Record from source with [{0}] = '{1}' is out of date in the cache.",
                             keyColumns, dataRecord, 2);
                        if (checkMissingRecords) {
                            failedCount++;
                        } else {
                            // Synchronization is disabled therefore failedtCount
                            // should be zero.
                            logRecord("Skip update record from source with [{0}] = '{1}' in the cache.",
                                 keyColumns, dataRecord, 2);

                        }
                    }

                }

                // Remove the cache record from the hashtable because it is already
                // found in the data source and compared.
                cacheRecords.remove(recordKey);
            } else {
                // The data source record cannot be found in cache table, needs to
                // be inserted into cache.
                logRecord("Record from source with [{0}] = '{1}' could not be found in the cache.",
                     keyColumns, dataRecord, 2);
                if (checkMissingRecords) {
                    // Keep track of missing records in order to insert them in
                    // cache when syncing is done.
                    missingRecords.add(dataRecord);
                    failedCount++;
                } else {
                    // Synchronization is disabled therefore totalRowCount should
                    // be zero.
                    logRecord("Skip insert record from source with [{0}] = '{1}' in the cache.",
                         keyColumns, dataRecord, 2);
                }
            }

        }

        // All cache records in the hashtable are deleted from data source.
        // It's time to delete them from cache also.
        if (cacheRecords.size() > 0) {
            keys = cacheRecords.keys();
            while (keys.hasMoreElements()) {
                CacheRecord r = cacheRecords.get(keys
                        .nextElement());
                // Stale rows are queued whether or not deletes are enabled; execute skips them
                // when deletes are disabled.
                staleCacheRecords.add(r);
                logRecord("Record from cache with [{0}] = '{1}' could not be found in the data source.",
                     keyColumns, r, 2);
                if (checkStaleCache) {
                    failedCount++;
                } else {
                    logRecord("Skip delete record from cache with [{0}] = '{1}' in the cache.",
                         keyColumns, r, 2);
                }
            }
        }
        return failedCount;
    }

    /** Returns an INSERT query that copies the record with the given key values
     * from the data source table into the cache table.
     * @param cacheTable Object representing the cache table.
     * @param dataTable Object representing the data source table.
     * @param keyColumns key columns
     * @return a string SQL query string
     * @throws Exception an error has occurred
     */
    private String buildMatchQuery(TableSource cacheTable,
                                   TableSource dataTable,
                                   CloneableList<NamedTypeBase> keyColumns)
            throws Exception {
        // Builds INSERT INTO cache SELECT * FROM source WHERE key = @p0 AND ..., so one
        // parameterized string serves every row.
        SelectQuery existsQuery = new SelectQuery(null);
        existsQuery.setTable(dataTable);
        CloneableList<NamedTypeBase> columns = new CloneableList<NamedTypeBase>();

        // Select all columns of the matching data source record.
        columns.add(new NotNullCriteria());
        existsQuery.setColumns(columns);
        existsQuery.setWhere(buildKeyCondition(keyColumns));

        InsertStatement fromQuery = new InsertStatement(null);
        fromQuery.setTable(cacheTable);
        fromQuery.setSource(existsQuery);
        DatabaseDriver sqlWriter = DatabaseDriver.create(session.getInfo());
        sqlWriter.write(fromQuery);
        return sqlWriter.getSql();
    }

    /** Constructs a string DELETE SQL for a table with specified key columns,
     * this method has to construct the SQL in order to prevent multiple prepared statements
     * from being created.
     * @param table the table to delete from
     * @param keyColumns key columns
     * @return DELETE SQL statement for the table.
     * @throws Exception error has occurred
     */
    private String buildDeleteSql(TableSource table,
                                  CloneableList<NamedTypeBase> keyColumns)
            throws Exception {
        // Parameters are named @p0, @p1, ... in key order, matching the values set on each record.
        DeleteStatement deleteStatement = new DeleteStatement(null);
        deleteStatement.setTable(table);
        deleteStatement.setWhere(buildKeyCondition(keyColumns));
        DatabaseDriver sqlWriter = DatabaseDriver.create(session.getInfo());
        sqlWriter.write(deleteStatement);
        return sqlWriter.getSql();

    }

    /** Insert records into cache table.
     * @param cacheTable object representing the cache table
     * @param dataTable object representing the data source table
     * @param keyColumns key columns
     * @param records records to be inserted into cache table
     * @return the number of inserted records.
     * @throws Exception an error has occurred
     */
    private int insertRecords(TableSource cacheTable,
                              TableSource dataTable,
                              CloneableList<NamedTypeBase> keyColumns,
                              ArrayList<CacheRecord> records)
            throws Exception {
        int totalRowCount = 0;
        int rowCount = 0;
        BaseStatement queryExecutor;
        SqlParameterList parameters = new SqlParameterList();
        // Don't parse the query everytime.
        String sql = buildMatchQuery(cacheTable, dataTable, keyColumns);

        for (int i = 0; i < keyColumns.size(); i++) {
            // One parameter per key column; each record's first values, in key order, are bound to
            // them in turn.
            parameters.add(new SqlParameter("p" + i, null));
        }
        CacheRecord r;
        for (int k = 0; k < records.size(); k++) {
            r = records.get(k);
            for (int j = 0; j < parameters.size(); j++) {
                parameters.get(j).setValue((Object) r.values[j]);
            }
            StatementBuilder builder = new StatementBuilder();
            // A new executor is built for each record, although the SQL text is built once.
            queryExecutor = builder.resolveColumn(session, 1, sql);
            if (queryExecutor instanceof CacheStatement) {
                ((CacheStatement) queryExecutor).options.prefix = "cdata_cc_temp";
            }
            ResultRowCursor result = null;
            try {
                result = queryExecutor.execute(parameters);
                rowCount = result.getRowCount();
                totalRowCount = totalRowCount + rowCount;
            } finally {
                if (result != null) {
                    result.close();
                }
            }
        }
        return totalRowCount;
    }

    /** Removes records from cache that could no longer be found in the data source
     * table.
     *
     * @param cacheTable object representing the cache table
     * @param dataTable object representing the data source table
     * @param keyColumns key columns
     * @param records cache records that could not be found in the data source
     * @return always zero.
     * @throws Exception an error has occurred
     */
    private int updateRecords(TableSource cacheTable,
                              TableSource dataTable,
                              CloneableList<NamedTypeBase> keyColumns,
                              ArrayList<CacheRecord> records)
            throws Exception {
        // Never incremented, so the method always returns zero.
        int totalRowCount = 0;

        BaseStatement queryExecutor;
        SqlParameterList parameters = new SqlParameterList();
        // Don't cache the query for later, parse now.
        String sql = buildMatchQuery(cacheTable, dataTable,
                 keyColumns);
        String updateSql = buildDeleteSql(cacheTable, keyColumns);
        for (int i = 0; i < keyColumns.size(); i++) {
            parameters.add(new SqlParameter("p" + i, null));
        }
        int updateCount;
        CacheRecord r;
        StatementBuilder builder = new StatementBuilder();

        // Use a single session for all update statements.
        ProviderConnection updateSession = session.openSession(false);
        for (int k = 0; k < records.size(); k++) {
            r = records.get(k);
            for (int j = 0; j < parameters.size(); j++) {
                parameters.get(j).setValue((Object) r.values[j]);
            }

            queryExecutor = builder.resolveColumn(session, 1, sql);
            if (queryExecutor instanceof CacheStatement) {
                ((CacheStatement) queryExecutor).options.prefix = "cdata_cc_temp";
            }

            updateCount = -1;
            ResultRowCursor result = null;
            try {
                result = queryExecutor.execute(parameters);
                // A row count of zero means the source no longer holds this key.
                updateCount = result.getRowCount();
            } finally {
                if (result != null) {
                    result.close();
                }
            }
            // Record was not found in the data source, need to delete them
            // from cache table.
            if (updateCount == 0) {
                StatementHandle handle = null;
                try {
                    // The delete runs on the single cache connection with the same key parameters
                    // used for the lookup.
                    handle = updateSession.prepareStatement(new NamedHandle(
                             SqlStatement.parse(updateSql),
                             1));

                    result = updateSession.fetchRows(handle, parameters, 0);
                } finally {
                    if (result != null) {
                        result.close();
                    }
                    if (handle != null) {
                        handle.close();
                    }
                }
            }
        }
        return totalRowCount;
    }

    /** Builds the WHERE portion of a SQL statement that could be used to test
     * if the key column values exist in a table or not.
     * @param keyColumns key columns of the data source table
     * @return the WHERE clause for the SQL statement.
     */
    private AbstractUpdateCommand buildKeyCondition(CloneableList<NamedTypeBase> keyColumns) {
        AbstractUpdateCommand whereClause = null;
        AbstractUpdateCommand conditionClause;
        NamedTypeBase column;
        for (int i = 0; i < keyColumns.size(); i++) {
            column = keyColumns.get(i);
            conditionClause = new ComparisonCondition(column, CompareOp.EQUAL,
                     new NamedValueRef("@p" + i));
            if (whereClause == null) {
                whereClause = conditionClause;
            } else {
                whereClause = new AndCondition(
                         whereClause,
                         LogicalOp.And,
                         conditionClause);
            }
        }

        return whereClause;
    }

    /** Logs a record value.
     * @param message message format
     * @param keyColumns key columns
     * @param record logged record
     * @param level logging level
     */
    private void logRecord(String message, CloneableList<NamedTypeBase> keyColumns,
                           CacheRecord record, int level) {
        // Level -1 is always logged; any other level is logged only up to the session's verbosity.
        if (level != -1
                && level > session.getLogVerbosity()) {
            return;
        }

        String values = "";
        String key = "";
        for (int i = 0; i < keyColumns.size(); i++) {
            if (key.length() > 0) {
                key = key + ",";
                values = values + ",";
            }
            key = key + keyColumns.get(i).getName();
            // Values are printed in key-column order, e.g. keys Id,Code with values 7,X give
            // "Id,Code" and "7,X".
            values = values + record.values[i];
        }
        session.getLogger().logMessage(level, Messages.LOG_CATEGORY,
             StringUtil.format(message, new String[] { key, values }));
    }

    /**
     * Returns null when no bound was given; a literal is parsed as a date/time and a function must
     * evaluate to a DateTime, otherwise an error is thrown.
     */
    private DateTime evaluateTimestamp(AbstractNode clause) throws Exception {
        if (clause == null) {
            return null;
        } else {
            DateTime value = null;
            FunctionCallExpr f = null;
            if (clause instanceof NamedValueRef) {
                value = DateTime.parse(clause.getValue().getValue().toString());
                } else if (clause instanceof FunctionCallExpr) {
                f = (FunctionCallExpr) clause;
                EvalContext ctx = session.getEvalContext();
                Object result = ExpressionConverter.INSTANCE.apply(clause).evaluate(ctx, null);
                if (result instanceof DateTime) {
                    value = (DateTime) result;
                } else {
                    throw JdbcMessages.createException("",
                            "The method '{0}' is not supported yet.",
                            new Object[] {
                         f.getFunctionName()});
                }
            } else {
                String tokenVal = clause.hasValue()
                        ? clause.getValue().getValue().toString()
                        : "";
                throw JdbcMessages.createException("",
                        "Unexpected token encountered: [{0}].",
                        new Object[] {
                     tokenVal});
            }
            return value;
        }
    }

    /**
     * Holds the key values of one row and, when a timestamp column is used, its timestamp, which
     * defaults to epoch zero.
     */
    class CacheRecord {
        /** The key column values of the record.*/
        public String[] values = null;

        /** A timestamp associated with the object.*/
        public DateTime timestamp = new DateTime(0L);
    }
    /**
     * These lists persist for the life of the instance and are filled by compareRecords.
     */
    private ArrayList<CacheRecord> missingRecords = new ArrayList<CacheRecord>();
    private ArrayList<CacheRecord> staleCacheRecords = new ArrayList<CacheRecord>();
    private ArrayList<CacheRecord> outOfDateRecords = new ArrayList<CacheRecord>();

    /** Creates a new instance of this class.
     * @param session2 The database session object.
     */
    public CacheChecker(CacheConnectionBase session2) {
        this.session = session2;
    }
}
