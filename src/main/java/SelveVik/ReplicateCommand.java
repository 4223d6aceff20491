package SelveVik;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

/** Implements the REPLICATE and CACHE statements. */
class ReplicateCommand extends BaseStatement
{
    // Marks a cache target that has no usable time check column.
    private static NamedColumn NO_COLUMN = new NamedColumn(null);

    public static String STATUS_DB_FILE = "examplesoft_sync_status.db";
    /**
     * Set in onExecute and null until then, which is why every logging site in this class and its
     * targets checks it first.
     */
    private ConnectionLogger log;
    /**
     * Built by createCaches in onExecute and processed in array order by executeQuery; the same
     * array serves both the upgrade-only and the replicate path.
     */
    private CacheTarget[] tables;
    /**
     * Parsed from options.replicateStartDate and left null when that option is empty; getStartDate
     * hands it only to targets that have a time column.
     */
    private DateTime replicateStart;
    /**
     * Upper bound for every window: the parsed end date option, or the current time when the
     * option is empty, so clampEnd and TimeRange.advance never produce a window that ends after
     * it.
     */
    private DateTime replicateEnd;
    /**
     * Totals added from each target only after it replicates without error; executeQuery resets
     * both to 0 before the table loop and wrapResult reports them.
     */
    private int rowsInserted;
    private int rowsDeleted;
    /**
     * Status table store; stays null when options.ignoreUsingStatusTable is set, and then
     * CacheTarget.replicate loads no history and never calls recordResult.
     */
    private SyncStatusStore lastModifiedTracker;
    /**
     * Destination connection opened lazily by getConnection; init reaches it through loadSysInfo,
     * so it is normally set before any CacheStatement is configured with it.
     */
    private SessionOptions connection;
    /**
     * NAME/VALUE pairs read once from SYS_SQLINFO by loadSysInfo and reused on later calls.
     */
    private Hashtable<String, String> sysInfo;
    /**
     * Failure caught during init, so init itself does not throw; onExecute rethrows it before
     * options is used, since options may still be null after such a failure.
     */
    private Exception error;
    /**
     * Created on first use by getQueryBuilder from the status store's own connection and shared by
     * the upgrade check and runTimeCheck.
     */
    private SyncStatusManager queryBuilder;
    /**
     * Merged options for the run; each CacheTarget copies this reference in its constructor, and
     * targets are only built in onExecute, after init has filled it.
     */
    public CacheOptions options;
    /**
     * Minimum time since the last run before a table is replicated again.
     * 0 means no limit.
     */
    public int cacheTolerance;
    /** True for REPLICATE, false for CACHE. */
    private boolean replicate;
    /** When executeQuery started, for the elapsed time in the completion log line. */
    private long startTime;

    /** Initializes a new instance of the ReplicateCommand class. */
    public ReplicateCommand()
    {
        // The no-argument form runs in REPLICATE mode.
        this(true);
    }

    /**
     * Initializes a new instance of the ReplicateCommand class.
     *
     * @param replicate True if executing REPLICATE, false if executing CACHE.
     */
    public ReplicateCommand(boolean replicate)
    {
        this.replicate = replicate;
    }

    /** Initializes a command. */
    @Override
    public void init()
    {
        super.init();

        try
        {
            // getConnection opens the destination connection here if it is not open yet, so this
            // call also decides which session the cache commands use later.
            Hashtable<String, String> sysInfo = loadSysInfo(getConnection());
            // SYS_SQLINFO preferences become the defaults for parseOptions below; a destination
            // whose SQL_CAP list lacks DELETE already has deletes marked as skipped at this point.
            CacheOptions prefs = optionsFromSysInfo(sysInfo);
            SyncCriteria opts = statement.asReplicate();

            // Option names from the statement are lower-cased as map keys; a statement with no
            // options yields null here, which parseOptions receives instead of an empty map.
            Hashtable<String, String> tableMap = toTableMap(opts.getValues());
            // Values from the connection string and the statement are parsed over the preferences,
            // so the statement can override what SYS_SQLINFO suggests.
            options = CacheOptions.parseOptions(session.getConnectionString(), tableMap,
                prefs);

            // An empty temp table suffix falls back to the fixed default so the write options in
            // applySettings always carry a suffix.
            if (StringUtil.isEmpty(options.tempTableSuffix))
                options.tempTableSuffix = "examplesoft_r_temp";

            // MergeAlways is taken from the driver settings only and assigned unconditionally,
            // replacing whatever the statement or the preferences set; it later becomes
            // opts.ignoreErrors.
            options.mergeAlways = Settings.instance.getBoolean(
                DriverProperty.MergeAlways,
                false);
        }
        catch (Exception e)
        {
            error = e;
        }

        // Zero makes needsReplicate return true at once, so every run replicates unless a caller
        // changes this public field between init and execution.
        cacheTolerance = 0;
    }

    /** Starts execution for the Command. */
    @Override
    public void validateStatement() throws Exception
    {
        super.validateStatement();

        // Only REPLICATE is checked for the permission; CACHE goes through with the base
        // validation alone.
        if (replicate)
            checkPermission(64, "REPLICATE");
    }

    /** Set up for execution. */
    @Override
    protected void onExecute() throws Exception
    {
        // Surfaces the failure captured in init before any option is read.
        if (error != null)
            throw error;

        log = session.getLogger();
        // Targets are built here rather than in init because createCaches reads
        // options.tableNamePrefix and each target copies the options reference in its constructor.
        tables = createCaches(statement.asReplicate());

        // Upgrade-only runs need just the status store for runTimeCheck; no dates are parsed and
        // the read-only adjustments below are not applied.
        if (options.upgradeOnly)
        {
            if (!options.ignoreUsingStatusTable)
            {
                lastModifiedTracker = SyncStatusStore.create(
                    session,
                    options);
            }
        }
        else
        {
            // Cleared first so an executed-again command does not keep the start date of an
            // earlier run when the option is now empty.
            replicateStart = null;

            if (!StringUtil.isEmpty(options.replicateStartDate))
            {
                try
                {
                    // A parse failure is wrapped into a statement error whose text combines a
                    // summary and the offending value, keeping the original exception as the
                    // cause.
                    replicateStart = DateTime.parse(options.replicateStartDate);
                }
                catch (Exception ex)
                {
                    String summary = JdbcMessages.format(
                        "Failed to parse ReplicateStartDate.");
                    String detail = JdbcMessages.format(
                        "Error parsing date value [{0}].",
                        options.replicateStartDate);

                    throw ErrorBuilder.createFromException(
                        ErrorCategory.STMT,
                        ex,
                        summary + detail,
                        new Object[0]);
                }
            }

            if (StringUtil.isEmpty(options.replicateEndDate))
            {
                // Without an end date every window stops at the moment this statement began
                // executing, so rows changed during the run are left for the next one.
                replicateEnd = DateTime.now();
            }
            else
            {
                try
                {
                    replicateEnd = DateTime.parse(options.replicateEndDate);
                }
                catch (Exception ex)
                {
                    String summary = JdbcMessages.format(
                        "Failed to parse ReplicateEndDate.");
                    String detail = JdbcMessages.format(
                        "Error parsing date value [{0}].",
                        options.replicateEndDate);

                    throw ErrorBuilder.createFromException(
                        ErrorCategory.STMT,
                        ex,
                        summary + detail,
                        new Object[0]);
                }
            }

            // When the destination connection is read-only, deleted rows are never fetched, just
            // as when the destination lacks DELETE.
            if (getConnection().getSettings().readOnly)
            {
                options.skipDeleted = true;
                options.deletionBehavior = "SkipDelete";
            }

            // The status store and its version check apply only when the status table is in use;
            // with ignoreUsingStatusTable no history is read or written.
            if (!options.ignoreUsingStatusTable)
            {
                lastModifiedTracker = SyncStatusStore.create(
                    session,
                    options);

                // getQueryBuilder opens the store's connection, so the store must already be
                // created just above; an old status table version stops the run with a statement
                // error.
                if (getQueryBuilder().needsUpgrade())
                {
                    throw ErrorBuilder.create(
                        ErrorCategory.STMT,
                        "The status table is the old version. "
                        + "Please run the upgrade statement first.");
                }
            }
        }
    }

    /** Logs a message indicating that the statement is being executed. */
    @Override
    protected void preExecute() throws Exception
    {
        super.preExecute();

        if (log != null)
        {
            // Logged before the run starts; the matching completion line with counts and elapsed
            // time comes from wrapResult.
            log.logMessage(
                2,
                Messages.EXEC.threadId(session.getUserConnectionId()),
                MessageBundle.format(
                    "Executing query: [{0}]",
                    statement.getText()));
        }
    }

    /** Runs replicate/cache. */
    @Override
    public ResultRowCursor executeQuery() throws Exception
    {
        // Captured before the mode check so the elapsed time in wrapResult covers the upgrade path
        // as well as a full replication.
        startTime = System.currentTimeMillis();
        ResultRowCursor result;

        // In upgrade-only mode the result only reports, as its row count, the sum of the rows each
        // target's status sync touched.
        if (options.upgradeOnly)
        {
            // Upgrade the status table for each table query.
            int rowCount = 0;
            for (CacheTarget target : tables)
            {
                // runTimeCheck builds a result set per target; only its row count is used here and
                // the set itself is not returned.
                rowCount += runTimeCheck(target.tableQuery).getRowCount();
            }

            result = new ResultSetBuilder(session, null).fetchLimit(rowCount).getResultSet();
            return result;
        }

        // entryId stays null if registerEntry throws, and that null is what the finally block then
        // passes to removeEntry.
        String entryId = null;
        rowsInserted = 0;
        rowsDeleted = 0;

        try
        {
            // Registering the run lets CacheTarget.replicate poll EntryRegistry.isRunning before
            // each window and stop with an interruption error when it no longer reports running.
            entryId = EntryRegistry.registerEntry(this, DateTime.now());
            EntryRegistry.setRunning(entryId, true);

            // replicate or cache each table in the list
            for (CacheTarget target : tables)
            {
                // Null until the lock is taken, so unlock in the finally block does nothing when
                // lockTable itself failed.
                ProtocolHandler handle = null;
                try
                {
                    // lock the table so other connections don't try to modify
                    // it during replication.
                    handle = lockTable(target.getTargetTable());

                    // process all replication operations for this table
                    target.replicate(entryId, getParams());
                }
                catch (ReplicationBusyException ex)
                {
                    // A table whose lock is busy is skipped with a warning; the finally block
                    // still runs and its counts are not added to the totals.
                    if (log != null)
                    {
                        log.logMessage(
                            4,
                            Messages.SQL_CACHE.threadId(session.getUserConnectionId())
                            .detail("Warning"),
                            MessageBundle.format(
                                "The [{0}] cache table is locked.",
                                target.getTargetTable().getName()));
                    }

                    continue;
                }
                catch (Exception e)
                {
                    // Every failure is logged here first, whether the loop then continues with the
                    // next table or rethrows.
                    if (log != null)
                    {
                        log.logMessage(
                            1,
                            Messages.SQL_CACHE.threadId(session.getUserConnectionId()),
                            MessageBundle.format(
                                "Cache failed: {0}",
                                StringUtil.getMessage(e)));
                    }

                    // continue with the remaining tables if requested
                    if (options.continueOnError && tables.length > 1)
                        continue;

                    throw e;
                }
                finally
                {
                    // Released in finally so a failing or skipped table does not keep holding its
                    // named lock.
                    unlock(handle);
                }

                // Reached only when replicate returned normally; skipped and continued tables add
                // nothing, so the totals count only completed tables.
                rowsInserted += target.getInserted();
                rowsDeleted += target.getDeleted();
            }

            // The result carries rowsInserted as its row count; deleted rows appear only in the
            // wrapResult log line.
            result = new ResultSetBuilder(session, null).fetchLimit(rowsInserted).getResultSet();
            return result;
        }
        catch (Exception ex)
        {
            // An error escaping the loop, including one rethrown for a single table, is logged
            // once more at this level before it propagates.
            if (log != null)
            {
                log.logMessage(
                    0,
                    Messages.INFO.threadId(session.getUserConnectionId()),
                    "Replication Failed. Error: {0}",
                    CodedException.messageOf(ex));
            }

            throw ex;
        }
        finally
        {
            // Runs on both success and failure so the registry entry for this run is removed
            // either way.
            EntryRegistry.removeEntry(entryId);
        }
    }

    /**
     * Logs the statement text, the deleted and inserted totals and the milliseconds since
     * executeQuery began, then returns the cursor unchanged; the totals are whatever the last
     * executeQuery left in the fields.
     */
    @Override
    protected ResultRowCursor wrapResult(ResultRowCursor rc)
    throws Exception
    {
        if (log != null)
        {
            String message = MessageBundle.format(
                "Executed  query: [{0}].  Success: {1} rows deleted {2}  rows inserted/updated ({3} ms).",
                statement.getText(),
                rowsDeleted,
                rowsInserted,
                System.currentTimeMillis() - startTime);

            log.logMessage(
                1,
                Messages.INFO.threadId(session.getUserConnectionId()),
                message);
        }

        return rc;
    }

    /** Closes the command and frees all of its resources. */
    @Override
    public void close() throws Exception
    {
        // Only a connection opened through the branch that calls open() is closed here.
        if (connection != null && connection.getSettings().useDefaults)
        {
            // Closed only when its settings flag is set, the same condition under which
            // getConnection called open(); the field is cleared so a later getConnection opens a
            // fresh one.
            connection.closeConnection();
            connection = null;
        }

        super.close();
    }

    /**
     * Lazily returns the destination connection; newCommand and applyReplicate read the field
     * directly, so they rely on this having been called, as init does through loadSysInfo.
     */
    public SessionOptions getConnection()
    throws Exception
    {
        // Opens the connection lazily; session.openSession(true) is kept only when its settings flag is set,
        // otherwise session.openSession(false) is used instead.
        if (connection == null)
        {
            SessionOptions cnn = session.openSession(true);

            if (cnn.getSettings().useDefaults)
            {
                connection = cnn;
                // Only this branch calls open(), and close() checks the same settings flag before
                // closing, so open and close stay paired.
                connection.open();
            }
            else
            {
                connection = session.openSession(false);
            }
        }

        return connection;
    }

    /**
     * Protected so a subclass can change how one CacheStatement is executed; runAndRecord calls it
     * for every delete pass and every replicate pass.
     */
    protected ResultRowCursor runQuery(CacheStatement command, SqlParameterList ps)
    throws Exception
    {
        return command.execute(ps);
    }

    /**
     * Writes one status row per pass. On success the stored modified time is the window end if
     * there is one, else the newest record time the cache reported, else the run start but only
     * when this pass affected rows and the target has a time column; on error only status E and
     * the message are written, with no modified time. Example: an open-ended load with no reported
     * record time and 5 affected rows stores runTime.
     */
    private void recordResult(
        SyncCriteria query,
        int rowsAffected,
        int affectedRows,
        DateTime runTime,
        DateTime endTime,
        DateTime lastRecordTime,
        String error,
        NamedTypeBase timeColumn)
    throws Exception
    {
        DateTime lastModifiedTime = null;
        String status;

        if (StringUtil.isEmpty(error))
        {
            if (endTime != null)
                lastModifiedTime = endTime;

            if (lastModifiedTime == null && lastRecordTime != null)
                lastModifiedTime = lastRecordTime;

            if (lastModifiedTime == null && timeColumn != NO_COLUMN)
            {
                if (affectedRows > 0)
                    lastModifiedTime = runTime;
            }

            status = "S";
            // The message field is reused on success for the cumulative row count, e.g. "Records
            // affected: 120" after three windows of 40 rows each.
            error = "Records affected: " + rowsAffected;
        }
        else
        {
            status = "E";
        }

        lastModifiedTracker.upsert(
            query,
            lastModifiedTime,
            runTime,
            status,
            error,
            rowsAffected,
            "");
    }

    /**
     * Builds the targets in one of four ways: every table from metadata, the tables the statement
     * names, a query with a target name, or the statement's single table. Tables get a prefixed
     * QueryCache when tableNamePrefix is set, otherwise a TableCache. Every target is then reset,
     * after which statement exclusions of tables and columns are applied.
     */
    private CacheTarget[] createCaches(SyncCriteria query)
    throws Exception
    {
        List<CacheTarget> tables = new ArrayList<CacheTarget>();
        String prefix = options.tableNamePrefix;

        if (query.isAllTables())
        {
            // Catalog and schema are kept on each generated name only when the session reports
            // support for several of them, so single-catalog sources get names without those
            // parts.
            boolean useCatalogs = session.isSettingEnabled(
                DriverProperty.SupportsMultipleCatalogs);

            boolean useSchemas = session.isSettingEnabled(
                DriverProperty.SupportsMultipleSchemas);

            for (Table table : session.getTableMetaData(null, null, null).toArray())
            {
                TableSource.Builder builder = TableSource.builderOf(
                    useCatalogs ? table.getCatalog() : null,
                    useSchemas ? table.getSchema() : null,
                    table.getName());

                TableSource tableQuery = builder.build();

                if (!StringUtil.isEmpty(prefix))
                    tables.add(createPrefixedCache(tableQuery, prefix));
                else
                    tables.add(new TableCache(this, tableQuery));
            }

            for (Table table : session.getTableMetaDataByType(null, null, null).toArray())
            {
                TableSource.Builder builder = TableSource.builderOf(
                    useCatalogs ? table.getCatalog() : null,
                    useSchemas ? table.getSchema() : null,
                    table.getName());

                TableSource tableQuery = builder.build();

                if (!StringUtil.isEmpty(prefix))
                    tables.add(createPrefixedCache(tableQuery, prefix));
                else
                    tables.add(new TableCache(this, tableQuery));
            }

            // Names from the ReplicationSkipTables setting are parsed as SQL names and removed
            // before reset, unlike the statement's own exclusions, which are applied after it.
            String[] skipTables = Settings.instance.getValues(
                DriverProperty.ReplicationSkipTables);

            if (skipTables != null && skipTables.length > 0)
            {
                for (String skipTable : skipTables)
                {
                    // exclude the table from the list
                    SqlTokenReader tr = new SqlTokenReader(skipTable);
                    TableSource tableExpr = RoutineParser.parseName(tr);

                    excludeTable(
                        tables,
                        TableSource.builderOf(
                            tableExpr.getSchema(),
                            tableExpr.getTable(),
                            tableExpr.getName()).build());
                }
            }
        }
        else if (query.getTables().size() > 0)
        {
            for (TableSource tableName : query.getTables())
            {
                if (!StringUtil.isEmpty(prefix))
                    tables.add(createPrefixedCache(tableName, prefix));
                else
                    tables.add(new TableCache(this, tableName));
            }
        }
        else if (query.getQuery() != null)
        {
            // A query source keeps the statement's own SyncCriteria as its status key, assigned by
            // the CacheTarget constructor.
            tables.add(new QueryCache(this, query.getTargetName(), query.getQuery()));
        }
        else if (query.getQuery() == null)
        {
            // The query is known to be null here, so this branch is the fallback for a statement
            // that names one table.
            tables.add(new TableCache(this, query.getTable()));
        }

        // reset loads column metadata and builds the column lists, and must run before the
        // exclusions below because TableCache.removeColumn works on the columns it builds.
        for (CacheTarget table : tables)
            table.reset();

        // Statement exclusions are matched case-insensitively by findCache; a name that matches no
        // target only logs a warning.
        if (query.getExcludedTables().size() > 0)
        {
            for (TableSource skipTable : query.getExcludedTables())
                excludeTable(tables, skipTable);
        }

        if (query.getExcludedColumns().size() > 0)
        {
            for (NamedTypeBase column : query.getExcludedColumns())
            {
                TableSource sourceNode = column.getSourceNode();
                // A column exclusion needs a table qualifier to know which target it belongs to,
                // so a bare column name is rejected with a statement error.
                if (sourceNode == null || StringUtil.isEmpty(sourceNode.getName()))
                {
                    throw ErrorBuilder.create(
                        ErrorCategory.STMT,
                        "The column '{0}' in the include expression must contain a table name, such as Table1.Column1",
                        column.getName());
                }

                // Columns of tables that are not targets are ignored, and QueryCache targets
                // ignore removals entirely because their removeColumn is empty.
                CacheTarget targetTable = findCache(tables, sourceNode);
                if (targetTable != null)
                    targetTable.removeColumn(column.getName());
            }
        }

        return tables.toArray(new CacheTarget[tables.size()]);
    }

    /**
     * Column metadata for one table, loaded by TableCache.reset on each reset.
     */
    private ColumnList getTableInfo(TableSource table) throws Exception
    {
        return session.getColumnIndex(
            table.getSchema(),
            table.getTable(),
            table.getName(),
            true);
    }

    /**
     * Maps each table referenced in the query tree, keyed by its lower-cased name, to its column
     * metadata; QueryCache.getColumnInfo looks tables up by the same key, and a later table with
     * the same name replaces an earlier one in the map.
     */
    private Hashtable<String, ColumnList> getTableInfos(ResultNode root)
    throws Exception
    {
        Hashtable<String, ColumnList> infos = new Hashtable<String, ColumnList>();

        for (TableSource tableExpr : SqlTypes.collectStatements(root))
        {
            infos.put(
                tableExpr.getName().toLowerCase(),
                session.getColumnIndex(
                    tableExpr.getSchema(),
                    tableExpr.getTable(),
                    tableExpr.getName(),
                    true));
        }

        return infos;
    }

    /**
     * Tries the normal table metadata first, then the listing by type, and returns the first entry
     * found; when both lists are empty it throws a statement error naming the table rather than
     * returning null.
     */
    private Table findTable(TableSource table) throws Exception
    {
        TableMetaDataList tables = session.getTableMetaData(
            table.getSchema(),
            table.getTable(),
            table.getName());

        if (tables != null && tables.size() > 0)
            return tables.getTable(0);

        tables = session.getTableMetaDataByType(
            table.getSchema(),
            table.getTable(),
            table.getName());

        if (tables != null && tables.size() > 0)
            return tables.getTable(0);

        throw ErrorBuilder.create(
            ErrorCategory.STMT,
            "A table could not be found that matches {0}.",
            table.toPlainName());
    }

    private void excludeTable(List<CacheTarget> tables, TableSource skipTable)
    throws Exception
    {
        // determine if the table is in the list of tables to replicate
        // and remove it if found.
        CacheTarget table = findCache(tables, skipTable);
        if (table != null)
        {
            // Only the first matching target is removed, since findCache stops at the first match.
            tables.remove(table);
            if (log != null)
            {
                log.logMessage(
                    4,
                    Messages.INFO.threadId(session.getUserConnectionId()),
                    "Exclude the table '{0}'",
                    skipTable.toDelimitedName('[', ']'));
            }
        }
        else
        {
            if (log != null)
            {
                log.logMessage(
                    2,
                    Messages.INFO.threadId(session.getUserConnectionId())
                    .detail("Warning"),
                    "Unable to exclude the table '{0}'. No such table included in the current Replication.",
                    skipTable.toDelimitedName('[', ']'));
            }
        }
    }

    /**
     * Wraps a table in a query whose only entry is a NotNullCriteria, the same entry TableCache
     * uses when no columns are excluded, and gives it its own SyncCriteria on the prefixed name.
     * Example: prefix REPL_ and table Orders give a status key and target table built from
     * REPL_Orders, while findCache still matches exclusions against Orders.
     */
    private CacheTarget createPrefixedCache(
        TableSource tableName,
        String prefix)
    throws Exception
    {
        SelectQuery sourceQuery = new SelectQuery(new SqlCustomCompareDialect());
        CloneableList<NamedTypeBase> columns = new CloneableList<NamedTypeBase>();

        columns.add(new NotNullCriteria());
        sourceQuery.setRoot(tableName);
        sourceQuery.attachEntries(columns);

        QueryCache result = new QueryCache(this, tableName.getName(), sourceQuery);
        SyncCriteria tableQuery = new SyncCriteria(null);

        tableQuery.setTable(
            TableSource.builder(
                prefix + tableName.getName()).build());

        tableQuery.setQuery(sourceQuery);
        // Replaces the statement-level SyncCriteria that the CacheTarget constructor assigned, so
        // each prefixed table has its own status entry and QueryCache.reset derives its target
        // from it.
        result.tableQuery = tableQuery;
        return result;
    }

    /**
     * Used only when there is neither a recorded modified time nor a start date; returns null when
     * every source fails, which TimeRange leaves as no start and so as a load without time
     * conditions.
     */
    private DateTime getLastModified(CacheTarget target)
    {
        NamedTypeBase timeColumn = target.getTimeColumn();
        if (timeColumn == NO_COLUMN)
            return null;

        // First try the configured min-date query.
        DateTime min = getMinFromQuery(target, timeColumn);
        if (min == null)
        {
            // If that fails then ask the data source for the smallest
            // value through the configured "Min" function.
            min = getMinFromFunction(target, timeColumn);
        }

        if (min == null)
        {
            // If that fails, then fall back to the ReplicationStartDate
            // setting.
            min = getStartDateOption();
        }

        return min;
    }

    /**
     * Reads the ReplicationStartDate driver setting; an unparsable value is logged and treated as
     * absent instead of failing the run.
     */
    private DateTime getStartDateOption()
    {
        String minValue = Settings.instance.getString(
            DriverProperty.ReplicationStartDate,
            (String) null);

        if (StringUtil.isEmpty(minValue))
            return null;

        DateTime maxTime = null;
        try
        {
            maxTime = DateTime.parse(minValue);
        }
        catch (Exception ex)
        {
            if (log != null)
            {
                log.logMessage(
                    2,
                    Messages.INFO.threadId(session.getUserConnectionId()),
                    StringUtil.getMessage(ex));
            }
        }

        return maxTime;
    }

    /**
     * Builds a select of the configured function over the time column, named "Min", from the
     * target's source root, formats it to SQL, parses it again and runs it through runCached; the
     * first column of the result becomes the start time. Any error is logged and yields null so
     * getLastModified can fall back further.
     */
    private DateTime getMinFromFunction(
        final CacheTarget target,
        NamedTypeBase timeColumn)
    {
        DateTime maxTime = null;
        String functionName = Settings.instance.getString(
            DriverProperty.ReplicationMinFunction,
            (String) null);

        if (StringUtil.isEmpty(functionName))
            return null;

        CriteriaSelectPlan command = null;
        ResultRowCursor cursor = null;

        try
        {
            CloneableList<AbstractNode> params = new CloneableList<AbstractNode>();

            params.add(new NamedColumn(timeColumn.getName()));

            CloneableList<NamedTypeBase> entries = new CloneableList<NamedTypeBase>();

            entries.add(
                new FunctionCallExpr(
                    functionName,
                    "Min",
                    params));

            final SelectQuery tableQuery = new SelectQuery(null);

            tableQuery.setRoot(target.getSource().getRoot());
            tableQuery.attachEntries(entries);

            DatabaseDriver formatter = DatabaseDriver.create();
            formatter.write(tableQuery);

            command = new CriteriaSelectPlan();
            command.setConnBase(this.session);
            command.setQuery(SqlStatement.parse(formatter.getGeneratedSql()));

            command.setRootLevel(1);
            command.init();
            cursor = runCached(command);

            // Only Timestamp and DateTime values are accepted; any other type, or no value read,
            // leaves the result null.
            if (cursor.isAfterLast())
            {
                Object value = cursor.getValueAt(
                    0,
                    Types.TIMESTAMP);

                if (value instanceof Timestamp)
                    maxTime = new DateTime((Timestamp) value);
                else if (value instanceof DateTime)
                    maxTime = (DateTime) value;
            }
        }
        catch (Exception ex)
        {
            if (log != null)
            {
                log.logMessage(
                    2,
                    Messages.INFO.threadId(session.getUserConnectionId()),
                    StringUtil.getMessage(ex));
            }
        }
        finally
        {
            // Close failures are ignored so they cannot replace the value already read or the
            // error already logged.
            try
            {
                if (cursor != null) cursor.close();
            } catch (Exception ignored) {}

            try
            {
                if (command != null) command.close();
            } catch (Exception ignored) {}
        }

        return maxTime;
    }

    /**
     * Takes a configured query text containing the variables table and time_check_column, fills
     * them with the formatted source table and the formatted time column, and runs it like
     * getMinFromFunction; an empty setting returns null at once without building a command.
     */
    private DateTime getMinFromQuery(
        final CacheTarget target,
        NamedTypeBase timeColumn)
    {
        DateTime maxTime = null;
        String queryText = Settings.instance.getString(
            DriverProperty.ReplicationMinDateQuery,
            (String) null);

        if (StringUtil.isEmpty(queryText))
            return null;

        CriteriaSelectPlan command = null;
        ResultRowCursor cursor = null;

        try
        {
            final DatabaseDriver formatter = DatabaseDriver.create();

            CloneableList<NamedTypeBase> params = new CloneableList<NamedTypeBase>();

            params.add(timeColumn);

            HashMap<String, Object> values = new HashMap<String, Object>();

            values.put(
                "table",
                formatter.toSql(
                    target.getSourceTable()));

            values.put(
                "time_check_column",
                formatter.getGeneratedSql(params));

            SqlStatement query = SqlStatement.parse(StringUtil.replaceVariables(
                queryText,
                values));

            command = new CriteriaSelectPlan();
            command.setConnBase(this.session);
            command.setQuery(query);

            command.setRootLevel(1);
            command.init();
            cursor = runCached(command);

            if (cursor.isAfterLast())
            {
                Object value = cursor.getValueAt(
                    0,
                    Types.TIMESTAMP);

                if (value instanceof Timestamp)
                    maxTime = new DateTime((Timestamp) value);
                else if (value instanceof DateTime)
                    maxTime = (DateTime) value;
            }
        }
        catch (Exception ex)
        {
            if (log != null)
            {
                log.logMessage(
                    2,
                    Messages.INFO.threadId(session.getUserConnectionId()),
                    StringUtil.getMessage(ex));
            }
        }
        finally
        {
            try
            {
                if (cursor != null) cursor.close();
            } catch (Exception ignored) {}

            try
            {
                if (command != null) command.close();
            } catch (Exception ignored) {}
        }

        return maxTime;
    }

    /**
     * Returns a value indicating whether a specific query needs to be
     * run during replication so that the data cache stays in synch.
     *
     * @param lastUpdate The date and time of the last run.
     *
     * @return true if the query needs to run again.
     */
    private boolean needsReplicate(DateTime lastUpdate)
    {
        // If there is no cache tolerance, then always cache.
        if (cacheTolerance == 0)
            return true;

        // If the replicate/cache specifies "DROP EXISTING" or "WITH TRUNCATE",
        // then always cache.
        if (options.dropExisting || options.withTruncate)
            return true;

        // If the lastUpdate time is null, then always cache.
        if (lastUpdate == null)
            return true;

        // Check to see if enough time has elapsed since the lastUpdate.
        try
        {
            // The elapsed time since lastUpdate, in the unit chosen by the argument, must reach
            // cacheTolerance; with a tolerance of 30 an elapsed value of 29.5 skips the table and
            // 30 runs it, and a failing diff counts as needing replication.
            double elapsed = DateTime.now().diff(
                lastUpdate,
                3);

            if (elapsed >= cacheTolerance)
                return true;

            return false;
        }
        catch (Exception ignored)
        {
            return true;
        }
    }

    private DateTime getStartDate(CacheTarget target) throws Exception
    {
        // Without a time column there is no start date to apply.
        if (target.getTimeColumn() == NO_COLUMN)
            return null;

        // The same statement-wide start date is applied to every target that has a time column.
        return replicateStart;
    }

    /**
     * Window end is start plus the interval, capped at replicateEnd; null, which means an
     * open-ended window, comes back when the interval is 0 or less, when start is null, or, with
     * no replicateEnd, when the end would not lie before the current time. Example: start 10:00
     * and interval 60 give 10:30 with replicateEnd 10:30 and 11:00 with replicateEnd 12:00.
     */
    private DateTime clampEnd(DateTime start, int minutesToLoad)
    {
        if (minutesToLoad <= 0 || start == null)
            return null;

        DateTime newMax = new DateTime(start.getJavaDate());
        newMax.addMinutes(minutesToLoad);

        if (replicateEnd != null)
        {
            if (newMax.compareTo(replicateEnd) < 0)
                return newMax;

            return replicateEnd;
        }

        if (newMax.compareTo(DateTime.now()) < 0)
            return newMax;

        return null;
    }

    /**
     * Built once from the status store's own connection and reused, so the upgrade check in
     * onExecute and later runTimeCheck calls share one manager.
     */
    private SyncStatusManager getQueryBuilder() throws Exception
    {
        if (queryBuilder == null)
        {
            queryBuilder = new SyncStatusManager(
                session,
                lastModifiedTracker.openConnection(),
                options);
        }

        return queryBuilder;
    }

    /**
     * Syncs one statement's status entry between the store's source and destination names, and
     * reports the number of rows synced as the row limit of a result set built for the session.
     */
    private ResultRowCursor runTimeCheck(SyncCriteria query)
    throws Exception
    {
        SyncStatusManager statusManager = getQueryBuilder();

        int rows = statusManager.sync(
            query,
            lastModifiedTracker.getSourceName(),
            lastModifiedTracker.getDestinationName());

        return new ResultSetBuilder(session, null).fetchLimit(rows).getResultSet();
    }

    /**
     * Runs a helper select with start and finish log lines; ViewQueryBase commands have their
     * cache mode set first. Errors are logged and rethrown, and the min-date helpers that call
     * this turn them into null.
     */
    private ResultRowCursor runCached(BaseStatement command)
    throws Exception
    {
        ResultRowCursor results;

        try
        {
            if (log != null)
            {
                log.logMessage(
                    1,
                    Messages.SQL_CACHE.threadId(session.getUserConnectionId()),
                    MessageBundle.format(
                        "Executing cache query: [{0}]",
                        command.getQuery().getText()));
            }

            long start = System.currentTimeMillis();

            if (command instanceof ViewQueryBase)
                ((ViewQueryBase)command).setCacheMode(1);

            results = command.execute(new SqlParameterList());

            if (log != null)
            {
                log.logMessage(
                    1,
                    Messages.INFO.threadId(session.getUserConnectionId()),
                    MessageBundle.format(
                        "Success: ({0} ms)",
                        System.currentTimeMillis() - start));
            }
        }
        catch (Exception ex)
        {
            if (log != null)
            {
                log.logMessage(
                    1,
                    Messages.INFO.threadId(session.getUserConnectionId()),
                    MessageBundle.format(
                        "Error: {0}", StringUtil.getMessage(ex)));
            }

            throw ex;
        }

        return results;
    }

    /**
     * Runs one pass, copies the status columns of its result into the ReplicateQuery and returns
     * the pass's affected rows; the cursor is closed in every case, and a close failure is
     * ignored.
     */
    private int runAndRecord(CacheStatement cmd, ReplicateQuery query)
    throws Exception
    {
        ResultRowCursor cursor = null;

        try
        {
            cursor = runQuery(cmd, query.buildParams());

            ResultReader reader = new ResultReader(cursor);
            reader.readResult();

            // These fields feed replicate, which throws when error is non-empty, and recordResult,
            // which uses lastTime and rows.
            query.lastTime = reader.lastRecordTime;
            query.rows = reader.affectedRows;
            query.error = reader.errorMessage;
        }
        catch (Exception ex)
        {
            if (log != null)
            {
                log.logMessage(
                    1,
                    Messages.SQL_CACHE.threadId(session.getUserConnectionId()),
                    StringUtil.getMessage(ex));
            }

            throw ex;
        }
        finally
        {
            if (cursor != null)
            {
                try
                {
                    cursor.close();
                } catch (Exception ignored) {}
            }
        }

        return query.rows;
    }

    /**
     * Takes a named lock on the target table's plain name and waits for it up to the
     * ReplicateWaitTime session property, falling back to 1200000 when that property is missing or
     * unparsable.
     */
    private ProtocolHandler lockTable(TableSource table) throws Exception
    {
        ProtocolHandler handle = ProtocolHandler.create(table.toPlainName(), 0);
        handle.handle(StringUtil.parseInt(session.getProperty("ReplicateWaitTime"), 1200000));
        return handle;
    }

    private void unlock(ProtocolHandler handle) throws Exception
    {
        if (handle != null)
            handle.close();
    }

    /**
     * One command is created per replicate call and reused for every delete and replicate pass of
     * that target; applyReplicate and applyDelete reconfigure it before each run.
     */
    private CacheStatement newCommand() throws Exception
    {
        CacheStatement cmd = new CacheStatement(false);

        if (connection != null)
            cmd.setDataContext(connection);

        return cmd;
    }

    /**
     * Loaded once per command; only connections whose settings mark them as family drivers are
     * queried, others get an empty table. Query errors are swallowed, leaving whatever pairs were
     * read before the failure.
     */
    private Hashtable<String, String> loadSysInfo(SessionOptions cnn)
    {
        if (sysInfo == null)
        {
            sysInfo = new Hashtable<String, String>();

            if (cnn.getSettings().familyDriver)
            {
                SqlStatement query = SqlStatement.parse("SELECT [NAME], [VALUE] FROM [SYS_SQLINFO]");
                StatementHandle statement = null;
                ResultRowCursor cursor = null;

                try
                {
                    statement = cnn.prepareStatement(new NamedHandle(query, 1));
                    cursor = cnn.fetchRows(statement, null, 0);

                    while (cursor.isAfterLast())
                    {
                        String name = (String) cursor.getValueAt(0, Types.VARCHAR);
                        String value = (String) cursor.getValueAt(1, Types.VARCHAR);

                        // Hashtable rejects null values, so rows with a null VALUE are skipped
                        // rather than stored.
                        if (value != null)
                            sysInfo.put(name, value);
                    }
                }
                catch (Exception ignored)
                {
                }
                finally
                {
                    if (cursor != null)
                    {
                        try
                        {
                            cursor.close();
                        } catch (Exception ignored) {}
                    }

                    if (statement != null)
                    {
                        try
                        {
                            statement.close();
                        } catch (Exception ignored) {}
                    }
                }
            }
        }

        return sysInfo;
    }

    /**
     * PREFERRED_CACHE_OPTIONS holds an option string parsed into default options; SQL_CAP is a
     * comma list of the destination's capabilities, and a non-empty list without DELETE sets
     * deletes to be skipped. Example: SQL_CAP "SELECT,INSERT,UPDATE" sets skipDeleted and
     * SkipDelete, while an empty SQL_CAP changes nothing.
     */
    private static CacheOptions optionsFromSysInfo(Hashtable<String, String> sysInfo)
    throws Exception
    {
        CacheOptions prefs;

        if (sysInfo.containsKey("PREFERRED_CACHE_OPTIONS"))
        {
            Hashtable<String, String> values = new Hashtable<String, String>();
            String text = sysInfo.get("PREFERRED_CACHE_OPTIONS");

            if (!StringUtil.isEmpty(text))
                CacheOptions.parseOptionString(text, values);

            prefs = CacheOptions.parseOptions("", values, null);
        }
        else
        {
            prefs = new CacheOptions();
        }

        if (sysInfo.containsKey("SQL_CAP"))
        {
            String caps = sysInfo.get("SQL_CAP");

            // the destination can't delete rows
            if (!StringUtil.isEmpty(caps)
                && StringUtil.indexOf(StringUtil.split(caps, ','), "DELETE") == -1)
            {
                prefs.skipDeleted = true;
                prefs.deletionBehavior = "SkipDelete";
            }
        }

        return prefs;
    }

    /**
     * A target matches when its base table has the same name and, for each schema or table part
     * the search name carries, the same part as well, all ignoring case; a null part in the search
     * matches anything. Example: a search for an unqualified Orders matches a target for any
     * qualified Orders.
     */
    private static CacheTarget findCache(List<CacheTarget> tables, TableSource table)
    throws Exception
    {
        for (CacheTarget target : tables)
        {
            TableSource baseTable = target.baseTable;

            if (table.getSchema() != null && !StringUtil.equalsIgnoreCase(table.getSchema(), baseTable.getSchema())
                || table.getTable() != null && !StringUtil.equalsIgnoreCase(table.getTable(), baseTable.getTable())
                || !StringUtil.equalsIgnoreCase(table.getName(), baseTable.getName()))
            {
                continue;
            }

            return target;
        }

        return null;
    }

    /**
     * Option names are lower-cased and values read as strings; a null or empty list gives null
     * instead of an empty map.
     */
    private static Hashtable<String, String> toTableMap(CloneableList<NamedExpression> entries)
    {
        if (entries != null && entries.size() > 0)
        {
            Hashtable<String, String> map = new Hashtable<String, String>();

            for (NamedExpression entry : entries)
                map.put(entry.getName().toLowerCase(), entry.getExpression().getValue().asString(""));

            return map;
        }

        return null;
    }

    /**
     * Reads LAST_RECORD_MAX_TIME, AFFECTED_ROWS and LAST_ERROR_MESSAGE from a cache result; a
     * column that is absent leaves its field at the default of null, 0 or null.
     */
    class ResultReader
    {
        public DateTime lastRecordTime;
        public int affectedRows;
        public String errorMessage;
        private ResultRowCursor result;

        public ResultReader(ResultRowCursor result)
        {
            this.result = result;
        }

        public void readResult() throws Exception
        {
            // Fields are read only when isAfterLast returns true, and from that one row only.
            if (result.isAfterLast())
            {
                // read the info fields to check for an error
                ColumnList resultInfo = new ColumnList(result.getColumns());

                int index;
                Object value;

                index = resultInfo.indexOfColumn("LAST_RECORD_MAX_TIME", null);
                if (index > -1)
                {
                    value = result.getValueAt(
                        index,
                        Types.TIMESTAMP);

                    if (value != null)
                    {
                        if (value instanceof Timestamp)
                            this.lastRecordTime = new DateTime((Timestamp) value);
                        else if (value instanceof DateTime)
                            this.lastRecordTime = (DateTime) value;
                    }
                }

                index = resultInfo.indexOfColumn("AFFECTED_ROWS", null);
                if (index > -1)
                {
                    value = result.getValueAt(
                        index,
                        Types.INTEGER);

                    // The value is cast to Integer, so the cursor must return an Integer for
                    // Types.INTEGER here.
                    if (value != null)
                        this.affectedRows = (Integer)value;
                }

                index = resultInfo.indexOfColumn("LAST_ERROR_MESSAGE", null);
                if (index > -1)
                {
                    value = result.getValueAt(
                        index,
                        Types.VARCHAR);

                    this.errorMessage = (String)value;
                }
            }
        }
    }

    /**
     * One pass's SQL and time window, plus the results runAndRecord writes back into lastTime,
     * rows and error.
     */
    class ReplicateQuery
    {
        public final SqlStatement query;
        public final DateTime startTime;
        public final DateTime endTime;
        public DateTime lastTime;
        public int rows;
        public String error;
        public SqlParameterList params;

        public ReplicateQuery(
            SqlStatement query,
            DateTime start,
            DateTime end,
            SqlParameterList params)
        {
            this.query = query;
            startTime = start;
            endTime = end;
            lastTime = null;
            rows = 0;
            error = null;
            this.params = params;
        }

        /**
         * Copies the caller's parameters, then adds replparam1 for the start and replparam2 for
         * the end; the end is added only when there is a start, matching buildQuery, which adds
         * the end condition only inside its start check.
         */
        public SqlParameterList buildParams()
        {
            SqlParameterList outParams = new SqlParameterList();

            if (params != null)
            {
                for (SqlParameter value : params)
                    outParams.add(value);
            }

            if (startTime != null)
            {
                outParams.add(
                    new SqlParameter(
                        "replparam1",
                        Types.TIMESTAMP,
                        startTime));

                if (endTime != null)
                {
                    outParams.add(
                        new SqlParameter(
                            "replparam2",
                            Types.TIMESTAMP,
                            endTime));
                }
            }

            return outParams;
        }
    }

    /**
     * Target for a query source: column metadata comes from every table the query references, and
     * column removal is ignored.
     */
    class QueryCache extends CacheTarget
    {
        private ResultNode source;
        private Hashtable<String, ColumnList> columnInfos;

        public QueryCache(
            ReplicateCommand cmd,
            String resultView,
            ResultNode source)
        {
            // The target view name becomes the base table, so findCache matches exclusions against
            // it.
            super(cmd,
                TableSource.builder(resultView).build());

            this.source = source;
        }

        @Override
        public void reset()
        throws Exception
        {
            // Metadata is reloaded on each reset, and the columns are clones of the query's
            // entries adjusted for identifier case, so the source query's own entries are not
            // changed.
            columnInfos = owner.getTableInfos(source);
            columns = new CloneableList<NamedTypeBase>();

            for (NamedTypeBase column : source.createEntries())
                columns.add(adjustColumn((NamedTypeBase)column.clone()));

            this.targetTable = adjustTable(
                this.tableQuery.getRoot());

            // The base reset runs last so the cached time column is cleared and found again
            // against the fresh metadata.
            super.reset();
        }

        @Override
        public void removeColumn(String column)
        throws Exception
        {
        }

        /**
         * A query joining several tables has no single source table, and the null returned here
         * makes buildDeleteQuery skip deletes.
         */
        @Override
        public TableSource getSourceTable()
        {
            if (source instanceof SelectQuery)
            {
                SelectQuery srcQuery = (SelectQuery)source;
                if (srcQuery.getFromItems().size() > 1)
                    return null;
            }

            return source.getRoot();
        }

        @Override
        public ResultNode getSource() { return source; }

        @Override
        public TableSource getTargetTable() { return targetTable; }

        /**
         * Resolved once and cached. For each source table the candidate names from
         * getTimeCheckColumns are tried in order: a pseudo column is used by its base name, a
         * selected column by its result name, and an unselected one only when a NotNullCriteria
         * entry covers the table; a single-table query leaves the name unqualified.
         */
        @Override
        public NamedTypeBase getTimeColumn()
        {
            if (timeColumn == null)
            {
                ResultNode src = getSource();
                CloneableList<TableSource> tables;

                if (src instanceof SelectQuery)
                {
                    tables = ((SelectQuery)src).getFromItems();
                }
                else
                {
                    tables = new CloneableList<TableSource>();
                    tables.add(src.getRoot());
                }

                for (TableSource table : tables)
                {
                    ColumnList columnInfo = getColumnInfo(table);

                    for (String column : getTimeCheckColumns(
                        owner.session,
                        table,
                        columnInfo))
                    {
                        // Candidates missing from this table's metadata are skipped; the first
                        // candidate present decides the outcome for this table, since every path
                        // below ends the inner loop.
                        if (!columnInfo.containsColumn(column))
                            continue;

                        boolean isPseudo = false;
                        try
                        {
                            String pseudoCol = columnInfo.getColumnProperty(
                                column,
                                "IsPseudoColumn");

                            isPseudo = StringUtil.parseBooleanStrict(pseudoCol, false);
                        }
                        catch (Exception e)
                        {
                            if (logger != null)
                            {
                                logger.logMessage(
                                    2,
                                    Messages.INFO.threadId(owner.session.getUserConnectionId()),
                                    StringUtil.getMessage(e));
                            }
                        }

                        if (isPseudo)
                        {
                            try
                            {
                                // use this column as the time column.
                                String baseCol = columnInfo.getColumnNameByKey(column);

                                timeColumn = new NamedColumn(
                                    // only the SelectQuery can have multiple
                                    // tables. If we are processing a single-table
                                    // query, then we use a name without a table
                                    // prefix.
                                    tables.size() > 1 ? table : null,
                                    baseCol);

                                break;
                            }
                            catch (CodedException2 ex)
                            {
                                if (logger != null)
                                {
                                    logger.logMessage(
                                        2,
                                        Messages.INFO.threadId(owner.session.getUserConnectionId()),
                                        StringUtil.getMessage(ex));
                                }

                                break;
                            }
                        }

                        // A non-pseudo column is usable directly only when the query selects it,
                        // and then its result name is used.
                        NamedTypeBase resultColumn = src.findEntry(
                            table.getNamespace(),
                            column);

                        if (resultColumn != null)
                        {
                            timeColumn = new NamedColumn(resultColumn.getName());
                            break;
                        }
                        else
                        {
                            // An unselected column can still serve when the select list has a
                            // NotNullCriteria entry for this table or an unqualified one.
                            if (matchesSourceTable(src, table))
                            {
                                try
                                {
                                    // use this column as the time column.
                                    String baseCol = columnInfo.getColumnNameByKey(column);

                                    timeColumn = new NamedColumn(
                                        // only the SelectQuery can have multiple
                                        // tables. If we are processing a single-table
                                        // query, then we use a name without a table
                                        // prefix.
                                        tables.size() > 1 ? table : null,
                                        baseCol);
                                }
                                catch (CodedException2 ex)
                                {
                                    if (logger != null)
                                    {
                                        logger.logMessage(
                                            2,
                                            Messages.INFO.threadId(owner.session.getUserConnectionId()),
                                            StringUtil.getMessage(ex));
                                    }
                                }
                            }
                        }

                        break;
                    }
                }

                // none of the columns can be used for incremental replicate.
                if (timeColumn == null)
                    timeColumn = NO_COLUMN;
            }

            return timeColumn;
        }

        @Override
        protected ColumnList getColumnInfo(TableSource table)
        {
            // Keys follow getTableInfos, which lower-cases names; a table not in the map gives
            // null.
            String key = table.getName().toLowerCase();
            if (columnInfos.containsKey(key))
                return columnInfos.get(key);

            return null;
        }

        /**
         * True when the select list has a NotNullCriteria entry that is unqualified or whose
         * table, resolved in the query, has the given table's name, ignoring case.
         */
        private boolean matchesSourceTable(ResultNode source, TableSource table)
        {
            for (NamedTypeBase criteria : source.createEntries())
            {
                if (criteria instanceof NotNullCriteria)
                {
                    TableSource columnTable = criteria.getSourceNode();
                    if (columnTable == null)
                        return true;

                    if (StringUtil.equalsIgnoreCase(
                            source.findTable(columnTable.getName()).getName(), table.getName()))
                    {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Target for one named table: it selects from that table with a single NotNullCriteria entry,
     * or, when the statement excludes columns, with an explicit list of the non-pseudo columns so
     * removeColumn has entries to drop.
     */
    class TableCache extends CacheTarget
    {
        private ColumnList columnInfo;
        private SelectQuery sourceQuery;

        public TableCache(ReplicateCommand cmd, TableSource tableName)
        {
            super(cmd, tableName);
            // A per-table SyncCriteria replaces the statement's one so each table gets its own
            // status row, while the statement's option values and column definitions are copied
            // onto it.
            this.tableQuery = new SyncCriteria(null);
            tableQuery.setTable(tableName);

            // copy the settings of the original statement.
            tableQuery.setValues(owner.getQuery().asReplicate().getValues());
            tableQuery.setColumnDefinitions(owner.getQuery().asReplicate().getColumnDefinitions());
        }

        @Override
        public void reset()
        throws Exception
        {
            columnInfo = owner.getTableInfo(baseTable);
            tableName = toPlainTable(baseTable);
            columns = new CloneableList<NamedTypeBase>();

            // Explicit columns are built only when exclusions exist, which is the only case in
            // which removeColumn is called.
            if (((SyncCriteria)owner.getQuery().getTree())
                .getExcludedColumns().isEmpty())
            {
                columns.add(adjustColumn(new NotNullCriteria()));
            }
            else
            {
                for (ColumnDescriptor col : columnInfo.buildIndex())
                {
                    String isPseudo = col.getProperty("IsPseudoColumn");

                    // Pseudo columns are left out of the explicit list.
                    if (!StringUtil.parseBooleanStrict(isPseudo, false))
                    {
                        columns.add(
                            adjustColumn(
                                new NamedColumn(
                                    toPlainTable(baseTable),
                                    col.getColumnName())));
                    }
                }
            }

            sourceQuery = new SelectQuery(null);

            sourceQuery.setRoot(tableName);
            sourceQuery.attachEntries(columns);

            // The target table is the base table's bare name without schema or table parts,
            // adjusted for identifier case.
            this.targetTable = adjustTable(TableSource.builder(
                baseTable.getName()).build());

            super.reset();
        }

        @Override
        public void removeColumn(String column) throws Exception
        {
            // Matched by name ignoring case; only the first match is removed and an unknown name
            // is ignored.
            NamedTypeBase value = findColumn(column);
            if (value != null)
                columns.remove(value);
        }

        @Override
        public TableSource getSourceTable() { return tableName; }

        @Override
        public ResultNode getSource() { return sourceQuery; }

        @Override
        public TableSource getTargetTable() { return targetTable; }

        @Override
        public NamedTypeBase getTimeColumn()
        {
            // Picks the first candidate present in the table metadata and uses it unqualified;
            // candidates come in the order getTimeCheckColumns returns them, flagged metadata
            // columns before configured names.
            if (timeColumn == null)
            {
                ColumnList columnInfo = getColumnInfo(null);

                // Look for each possible "time check" column.
                for (String column : getTimeCheckColumns(
                        owner.session,
                        baseTable,
                        columnInfo))
                {
                    if (columnInfo.containsColumn(column))
                    {
                        timeColumn = new NamedColumn(column);
                        break;
                    }
                }

                // none of the columns can be used for incremental replicate.
                if (timeColumn == null)
                    timeColumn = NO_COLUMN;
            }

            return timeColumn;
        }

        @Override
        protected ColumnList getColumnInfo(TableSource table)
        {
            // A single table, so the argument is ignored.
            return columnInfo;
        }

        private NamedTypeBase findColumn(String name)
        {
            for (NamedTypeBase column : columns)
            {
                if (StringUtil.equalsIgnoreCase(name, column.getName()))
                    return column;
            }

            return null;
        }
    }

    /**
     * Shared base of table and query targets: holds source, target, columns and counters, and runs
     * the windowed loop in replicate.
     */
    abstract class CacheTarget
    {
        /**
         * The name the target was created from; findCache compares exclusions against it.
         */
        public TableSource baseTable;
        /**
         * Key under which status rows are loaded and written for this target.
         */
        public SyncCriteria tableQuery;
        protected TableSource tableName;
        protected TableSource targetTable;
        protected CloneableList<NamedTypeBase> columns;
        protected ReplicateCommand owner;
        protected ConnectionLogger logger;
        protected CacheOptions options;
        protected int inserted;
        protected int deleted;
        /**
         * Null means not resolved yet and NO_COLUMN means none was found; reset sets it back to
         * null.
         */
        protected NamedTypeBase timeColumn;

        protected CacheTarget(ReplicateCommand owner, TableSource tableName)
        {
            this.owner = owner;
            this.baseTable = tableName;
            this.logger = this.owner.session.getLogger();
            // Copies the owner's options reference, so targets must be built after init has
            // created it.
            this.options = this.owner.options;
            // Defaults to the statement's own SyncCriteria; TableCache and createPrefixedCache
            // replace it with a per-table one.
            this.tableQuery = owner.getQuery().asReplicate();
        }

        public int getInserted() { return inserted; }
        public int getDeleted() { return deleted; }

        /**
         * Subclasses call this after rebuilding their metadata to clear the counters and force a
         * new time column lookup.
         */
        public void reset() throws Exception
        {
            inserted = 0;
            deleted = 0;
            timeColumn = null;
        }

        /**
         * Loads the last run from the status store and returns 0 when it lies within the cache
         * tolerance; otherwise runs one pass per time window, a delete pass first when the table
         * has history and then the replicate pass, recording status after each. Returns the rows
         * inserted across all windows.
         */
        public int replicate(String entryId, SqlParameterList parameters)
        throws Exception
        {
            DateTime startTime = DateTime.now();
            inserted = 0;
            deleted = 0;
            DateTime lastRunTime = null;
            DateTime lastModified = null;
            boolean hasLog = false;

            // With DROP EXISTING or WITH TRUNCATE the history is not loaded, so the table is fully
            // reloaded and no delete query is built.
            if (owner.lastModifiedTracker != null && !options.dropExisting && !options.withTruncate)
            {
                owner.lastModifiedTracker.load(tableQuery);
                if (owner.lastModifiedTracker.moveNext())
                {
                    // query is present in status table
                    hasLog = true;
                    lastRunTime = owner.lastModifiedTracker.getLastRunTime();
                    lastModified = owner.lastModifiedTracker.getLastModTime();
                }
            }

            // A recent run skips this table with counts at 0, and executeQuery then adds those
            // zeros to its totals.
            if (!owner.needsReplicate(lastRunTime))
            {
                if (logger != null)
                {
                    logger.logMessage(
                        2,
                        Messages.SQL_CACHE.threadId(owner.session.getUserConnectionId()),
                        "LastModifiedTime, '{0}' is within Cache Tolerance. Skipping Replicate command.",
                        lastModified == null ? "" : lastRunTime.toString());
                }

                return 0;
            }

            boolean first = true;
            // TimeRange picks the first window from the recorded modified time; a null start means
            // a load without time conditions.
            TimeRange timeRange = new TimeRange(this, lastModified);

            CacheStatement cmd = owner.newCommand();
            ReplicateQuery query = buildQuery(timeRange, parameters);
            ReplicateQuery deleteQuery = null;

            // Deletes are fetched only when a status row for this target exists.
            if (hasLog)
                deleteQuery = buildDeleteQuery(timeRange);

            try
            {
                // buildQuery returns null when the source has no columns, so then nothing runs and
                // 0 is returned.
                while (query != null)
                {
                    // stop if the session has been interrupted.
                    if (entryId != null &&
                        !EntryRegistry.isRunning(entryId))
                    {
                        throw ErrorBuilder.create(
                            ErrorCategory.STMT,
                            "Operation interrupted.");
                    }

                    if (deleteQuery != null)
                    {
                        try
                        {
                            applyDelete(cmd, entryId, deleteQuery);
                            owner.runAndRecord(cmd, deleteQuery);
                        }
                        catch (Exception ex)
                        {
                            // With replicateIgnoreDeletedErrors a failing delete pass is swallowed
                            // and the replicate pass for the window still runs.
                            if (!options.replicateIgnoreDeletedErrors)
                                throw ex;
                        }
                    }

                    applyReplicate(cmd, entryId, query);

                    // After applyReplicate has rebuilt the options, later windows clear the lowest
                    // bit of the format, schema-change and parse flags and turn writing back on,
                    // so first-pass settings apply to the first window only. Example: WITH
                    // TRUNCATE sets parse flags to 1, which become 0 from the second window on;
                    // schema-change flags 59 become 58.
                    if (!first)
                    {
                        // clear the first-pass flags on later passes.
                        if (!cmd.options.readOnly)
                            cmd.options.formatFlags &= ~1;

                        cmd.options.schemaChangeFlags &= ~1;
                        cmd.options.parseFlags &= ~1;
                        cmd.options.enabled = true;
                    }

                    // Adds this window's rows; a non-empty error read from the result row becomes
                    // a statement error, which the catch below records.
                    inserted += owner.runAndRecord(cmd, query);
                    if (!StringUtil.isEmpty(query.error))
                        throw ErrorBuilder.create(ErrorCategory.STMT, query.error);

                    // Status is written after every window with that window's end as the modified
                    // time, so a later run resumes from the last completed window.
                    if (owner.lastModifiedTracker != null)
                    {
                        owner.recordResult(
                            tableQuery,
                            inserted,
                            query.rows,
                            startTime,
                            query.endTime,
                            query.lastTime,
                            query.error,
                            timeColumn);
                    }

                    // advance returns false after an open-ended window or once the end has reached
                    // replicateEnd, ending the loop.
                    if (!timeRange.advance())
                        break;

                    query = buildQuery(timeRange, parameters);

                    if (hasLog) deleteQuery = buildDeleteQuery(timeRange);
                    // Each window's status row carries its own start time.
                    startTime = DateTime.now();
                    first = false;
                }
            }
            catch (Exception cex)
            {
                // A failure is recorded as status E with the exception message, counts so far and
                // the failing window, before it is rethrown.
                if (query != null)
                {
                    if (owner.lastModifiedTracker != null)
                    {
                        query.error = StringUtil.getMessage(cex);
                        owner.recordResult(
                            tableQuery,
                            inserted,
                            query.rows,
                            startTime,
                            query.endTime,
                            query.lastTime,
                            query.error,
                            timeColumn);
                    }
                }

                throw cex;
            }
            finally
            {
                try
                {
                    // The shared command is closed once, after all windows, and a close failure is
                    // ignored.
                    cmd.close();
                }
                catch (Exception ignored) {}
            }

            return inserted;
        }

        public abstract void removeColumn(String name)
            throws Exception;

        public abstract TableSource getSourceTable();

        public abstract ResultNode getSource();

        public abstract TableSource getTargetTable();

        public abstract NamedTypeBase getTimeColumn();

        protected abstract ColumnList getColumnInfo(TableSource table);

        /**
         * Rebuilds a table name from its schema, table and name parts only.
         */
        protected TableSource toPlainTable(TableSource node)
        {
            return TableSource.builderOf(
                node.getSchema(),
                node.getTable(),
                node.getName()).build();
        }

        /**
         * Orders key columns by their key sequence, which starts at 1. Example: B with sequence 2
         * and A with sequence 1 give [A, B]. Failures are logged and give null, which
         * applyReplicate then passes on as the key columns.
         */
        protected String[] getPrimaryKey(TableSource table)
        {
            String[] result = null;

            try
            {
                PrimaryKeyInfo[] cols = owner.session.getPrimaryKeys(
                    table.getSchema(),
                    table.getTable(),
                    table.getName());

                result = new String[cols.length];
                for (int index = 0; index < cols.length; index++)
                    result[cols[index].getKeySeq() - 1] = cols[index].getColumn();
            }
            catch (Exception ex)
            {
                if (logger != null)
                {
                    logger.logMessage(
                        2,
                        Messages.SQL_CACHE.threadId(owner.session.getUserConnectionId()),
                        "ErrorMessage.ERR_GET_PK"
                        + StringUtil.getMessage(ex));
                }
            }

            return result;
        }

        /**
         * When the destination stores identifiers in one case, rewrites the output name of a plain
         * column, or the alias of a function call or wrapped expression, in that case; upper case
         * wins when both flags are set and NotNullCriteria entries are left unchanged. Example:
         * column OrderDate with upper-case storage becomes a column over OrderDate with the output
         * name ORDERDATE.
         */
        protected NamedTypeBase adjustColumn(NamedTypeBase value)
        {
            boolean callerOwnsDatabase = options.storesUpperCaseIdentifiers;
            boolean useLowerCaseDatabase = options.storesLowerCaseIdentifiers;

            if (callerOwnsDatabase || useLowerCaseDatabase)
            {
                if ((value instanceof NamedColumn) &&
                    !(value instanceof NotNullCriteria))
                {
                    String cName = value.getName();

                    if (value.hasAlias())
                        cName = value.getAlias();

                    cName = applyCase(
                        cName,
                        callerOwnsDatabase,
                        useLowerCaseDatabase);

                    value = new NamedColumn(
                        value.getSourceNode(),
                        value.getName(),
                        cName,
                        value.getParentType(),
                        true);
                }
                else if (value instanceof FunctionCallExpr)
                {
                    FunctionCallExpr func = (FunctionCallExpr)value;
                    if (func.hasAlias())
                    {
                        String alias = applyCase(
                            value.getAlias(),
                            callerOwnsDatabase,
                            useLowerCaseDatabase);

                        if (value instanceof LabelledSearch)
                        {
                            value = new LabelledSearch(
                                func.getName(),
                                alias,
                                func.getArguments(),
                                true,
                                func.getExtraOptions(),
                                ((LabelledSearch)value).getLabel());
                        }
                        else
                        {
                            value = new FunctionCallExpr(
                                func.getName(),
                                alias,
                                func.getArguments(),
                                true,
                                func.getExtraOptions());
                        }
                    }
                }
                else if (value instanceof ExpressionWrapper)
                {
                    ExpressionWrapper entry = (ExpressionWrapper)value;
                    if (entry.hasAlias())
                    {
                        String alias = applyCase(
                            value.getAlias(),
                            callerOwnsDatabase,
                            useLowerCaseDatabase);

                        value = new ExpressionWrapper(
                            alias,
                            (NamedValueRef)entry.getOwnerType());
                    }
                }
            }

            return value;
        }

        /**
         * Applies the same case rule to the schema, table and name parts; with neither flag the
         * table is returned as given.
         */
        protected TableSource adjustTable(TableSource table)
        {
            boolean callerOwnsDatabase = options.storesUpperCaseIdentifiers;
            boolean useLowerCaseDatabase = options.storesLowerCaseIdentifiers;

            if (callerOwnsDatabase || useLowerCaseDatabase)
            {
                table = TableSource.builderOf(
                    applyCase(
                        table.getSchema(),
                        callerOwnsDatabase,
                        useLowerCaseDatabase),
                    applyCase(
                        table.getTable(),
                        callerOwnsDatabase,
                        useLowerCaseDatabase),
                    applyCase(
                        table.getName(),
                        callerOwnsDatabase,
                        useLowerCaseDatabase)).build();
            }

            return table;
        }

        /**
         * Candidate time columns: those flagged in the metadata first, then names from the
         * ReplicateTimeCheckColumns connection property and from the ReplicationTimeCheckColumns
         * setting, read from the connection when it is a CacheConnectionBase and from the global
         * settings otherwise.
         */
        protected String[] getTimeCheckColumns(
            ConnectionView connection,
            TableSource table,
            ColumnList tableColumns)
        {
            String inlineColumns = StringUtil.orDefault(
                connection.getProperty("ReplicateTimeCheckColumns"),
                "");

            String ancestorColumns = StringUtil.join(",",
                connection instanceof CacheConnectionBase
                ? ((CacheConnectionBase)connection).getStringArray(
                    DriverProperty.ReplicationTimeCheckColumns,
                    new String[] {""})
                : Settings.instance.getStrings(
                    DriverProperty.ReplicationTimeCheckColumns,
                    new String[] {""}));

            String[] customColumns = configuredTimeCheckColumns(
                table,
                inlineColumns,
                ancestorColumns);

            List<String> arrayList = getTimeCheckColumnNames(tableColumns);
            StringUtil.addAll(arrayList, customColumns);

            return arrayList.toArray(new String[arrayList.size()]);
        }

        /**
         * The column names of the comma separated lists, the connection's list first, each name
         * once (ignoring case). A name written as table.column counts only for that table.
         */
        private String[] configuredTimeCheckColumns(
            TableSource table,
            String inlineColumns,
            String ancestorColumns)
        {
            // Quote characters trimmed from table and column names, so [Orders].[Modified]
            // compares like Orders.Modified.
            final char[] quotes = "[]\"`".toCharArray();
            List<String> names = new ArrayList<String>();

            for (String list : new String[] { inlineColumns, ancestorColumns })
            {
                for (String entry : StringUtil.split(list, ","))
                {
                    String column = entry;
                    int dot = entry.lastIndexOf('.');

                    // A qualified entry applies only to a table with that name and is skipped for
                    // a null table. Example: Orders.Modified applies to Orders only, while
                    // Modified applies to every table.
                    if (dot > -1)
                    {
                        String tableName = StringUtil.trim(StringUtil.trim(entry.substring(0, dot)), quotes);
                        if (table == null || !StringUtil.equalsIgnoreCase(tableName, table.getName()))
                            continue;
                        column = entry.substring(dot + 1);
                    }

                    column = StringUtil.trim(StringUtil.trim(column), quotes);
                    // Duplicates are checked ignoring case against names already kept, so a name
                    // from the connection property keeps its place ahead of the same name from the
                    // setting.
                    if (!StringUtil.isEmpty(column) && StringUtil.indexOfIgnoreCase(StringUtil.toArray(names), column) == -1)
                        names.add(column);
                }
            }

            return StringUtil.toArray(names);
        }

        /**
         * Decides whether time windows apply: false when partial replicate is disabled or there is
         * no time column, true for multi-table queries, false for a first replication of a table
         * listed in IgnoreIntervalsOnInitialReplicate, and true otherwise. A false result makes
         * TimeRange load the whole source.
         */
        private boolean needsRefresh(DateTime lastModified) throws Exception
        {
            if (options.ignorePartialReplicate)
                return false;

            if (getTimeColumn() == NO_COLUMN)
                return false;

            ResultNode root = getSource();

            if (root instanceof SelectQuery)
            {
                SelectQuery srcQuery = (SelectQuery)root;
                if (srcQuery.getFromItems().size() > 1)
                    return true;
            }

            // If we have not used this table before, then this is
            // the first time we are replicating it.
            if (lastModified == null)
            {
                // Both sides are lower-cased, so the setting's table list matches regardless of
                // case.
                String name = root.getRoot().getName().toLowerCase();

                // Check to see if there is a list of table
                // names for which we should skip the intervals
                // the first time that they are replicated.
                String[] tables = Settings.instance.getValues(
                    DriverProperty.IgnoreIntervalsOnInitialReplicate);

                if (tables != null)
                {
                    for (String table : tables)
                    {
                        if (table.toLowerCase().equals(name))
                            return false;
                    }
                }
            }

            return true;
        }

        /**
         * Adds timeColumn compared with replparam1 and, when there is an end, with replparam2 to a
         * clone of the source, then formats a CacheQuery into the target and parses the SQL again.
         * The conditions go on the clone, so the source returned by getSource stays as it was for
         * later windows.
         */
        private ReplicateQuery buildQuery(TimeRange range, SqlParameterList params)
        throws Exception
        {
            if (getSource().createEntries().size() == 0)
                return null;

            CacheQuery spec = new CacheQuery((SqlNodeVisitor) null);
            spec.setTargetTable(getTargetTable());

            ResultNode sourceClone = (ResultNode)getSource().clone();

            NamedTypeBase timeColumn = getTimeColumn();
            if (timeColumn != NO_COLUMN)
            {
                // A user WHERE that compares the time column fails with a statement error, since
                // the window conditions are built on that column; only AND chains, wrappers and
                // comparisons are searched.
                checkWhere(getSource().getWhere(), timeColumn.getName());
                if (range.start != null)
                {
                    sourceClone.detachFallback(
                        new ComparisonCondition(
                            timeColumn,
                            range.startOp,
                            new NamedValueRef("@replparam1")));

                    if (range.end != null)
                    {
                        sourceClone.detachFallback(
                            new ComparisonCondition(
                                timeColumn,
                                range.endOp,
                                new NamedValueRef("@replparam2")));
                    }
                }
            }

            spec.setRootNode(sourceClone);

            DatabaseDriver formatter = DatabaseDriver.create();
            formatter.write(spec);

            SqlStatement cacheQuery = SqlStatement.parse(
                formatter.getGeneratedSql());

            return new ReplicateQuery(
                cacheQuery,
                range.start,
                range.end,
                params);
        }

        /**
         * Returns null in each case listed below, which skips deletes for every window; otherwise
         * selects from the plain source table over the same window and formats it as a CacheQuery
         * into the target, using only the window parameters.
         */
        private ReplicateQuery buildDeleteQuery(TimeRange range)
        throws Exception
        {
            // Handle the ReplicationSupportDeleted setting.
            if (!Settings.instance.getBoolean(DriverProperty.ReplicationSupportDeleted, false))
                return null;

            // If there is no start time, then we are loading the
            // full result set and there can be no deleted rows to fetch.
            if (range.start == null)
                return null;

            // Deleted rows are skipped by option or because the
            // destination doesn't support delete.
            if (options.skipDeleted ||
                StringUtil.equalsIgnoreCase(
                    options.deletionBehavior,
                    "SkipDelete"))
            {
                if (logger != null)
                {
                    logger.logMessage(
                        2,
                        Messages.SQL_CACHE.threadId(owner.session.getUserConnectionId()),
                        "The GetDeleted is skipped because the user specifies "
                        + "SKIP_DELETED or the destination provider doesn't support "
                        + "delete operation at all.");
                }

                return null;
            }

            // We can't delete rows from the table if we are going to
            // drop or truncate it during replication
            if (options.dropExisting || options.withTruncate)
                return null;

            // Without a time column the deleted rows can't be found.
            NamedTypeBase timeColumn = getTimeColumn();
            if (timeColumn == NO_COLUMN)
                return null;

            // Queries that span multiple tables have no single source table.
            TableSource table = getSourceTable();
            if (table == null)
                return null;

            // The table may not support GetDeleted.
            Table info = owner.findTable(table);
            // A table whose SupportGetDeleted property does not parse as a boolean keeps the
            // default of true.
            if (info != null)
            {
                boolean supportGetDeleted = StringUtil.parseBooleanStrict(
                    info.getProperty("SupportGetDeleted"),
                    true);

                if (!supportGetDeleted)
                    return null;
            }

            // Use the plain table name.
            if (table.isUserDefined())
            {
                table = TableSource.builderOf(
                    table.getSchema(),
                    table.getTable(),
                    table.getName()).build();
            }

            SelectStatement query = new SelectStatement(null);
            query.setRoot(table);
            query.attachFallback(
                new ComparisonCondition(
                    timeColumn,
                    range.startOp,
                    new NamedValueRef("@replparam1")));

            if (range.end != null)
            {
                query.detachFallback(
                    new ComparisonCondition(
                        timeColumn,
                        range.endOp,
                        new NamedValueRef("@replparam2")));
            }

            CacheQuery spec = new CacheQuery((SqlNodeVisitor) null);
            spec.setTargetTable(getTargetTable());
            spec.setRootNode(query);

            DatabaseDriver formatter = DatabaseDriver.create();

            SqlStatement sql = SqlStatement.parse(
                formatter.toSql(spec));

            return new ReplicateQuery(
                sql,
                range.start,
                range.end,
                null);
        }

        /**
         * Configures the shared command for a replicate pass: query, column definitions,
         * destination and options rebuilt from settings. Merge key columns come from the previous
         * options when they have any, otherwise from the source table's primary key.
         */
        private void applyReplicate(
            CacheStatement cmd,
            String entryId,
            ReplicateQuery query)
        {
            if (query != null)
            {
                cmd.setConnBase(owner.session);
                cmd.setQuery(query.query);
                cmd.setColumns(tableQuery.getColumnDefinitions());
                cmd.setRootLevel(1);
                cmd.setFilter(owner.session.getQueryEngine());
                cmd.setDataContext(owner.connection);

                CacheWriteOptions opts = new CacheWriteOptions();
                applySettings(opts);

                // Under DROP EXISTING or WITH TRUNCATE the first pass runs with writing disabled,
                // and replicate turns it back on for later windows.
                if (options.dropExisting || options.withTruncate)
                    opts.enabled = false;

                // The run's registry id is passed as the catalog name, replacing the null that
                // applySettings set.
                opts.catalogName = entryId;
                // Verbose only for a bounded window.
                opts.verbose = query.endTime != null;

                if (cmd.options != null && cmd.options.columns != null)
                {
                    opts.columns = cmd.options.columns;
                }
                else
                {
                    opts.columns = getPrimaryKey(getSourceTable());
                }

                cmd.options = opts;
                cmd.init();
            }
        }

        /**
         * Same setup as applyReplicate but without column definitions or key columns; the format
         * flags are set to 4 instead of 3 and verbose is always on.
         */
        private void applyDelete(
            CacheStatement cmd,
            String entryId,
            ReplicateQuery query)
        {
            if (query != null)
            {
                cmd.setConnBase(owner.session);
                cmd.setQuery(query.query);
                cmd.setRootLevel(1);
                cmd.setFilter(owner.session.getQueryEngine());
                cmd.setDataContext(owner.connection);

                CacheWriteOptions opts = new CacheWriteOptions();
                applySettings(opts);

                opts.formatFlags = 4;
                opts.catalogName = entryId;
                opts.verbose = true;

                cmd.options = opts;
                cmd.init();
            }
        }

        /**
         * Walks AND nodes and boolean wrappers down to comparisons and rejects any comparison that
         * names the column on either side; other node types are not searched.
         */
        private void checkWhere(AbstractNode expr, String column)
        throws Exception
        {
            if (expr != null)
            {
                if (expr instanceof AndCondition)
                {
                    AndCondition and = (AndCondition)expr;
                    checkWhere(and.getLeft(), column);
                    checkWhere(and.getRight(), column);
                }
                else if (expr instanceof BooleanExpressionWrapper)
                {
                    checkWhere(((BooleanExpressionWrapper)expr).getDelegate(), column);
                }
                else if (expr instanceof ComparisonCondition)
                {
                    ComparisonCondition comp = (ComparisonCondition)expr;
                    rejectColumn(comp.getLeft(), column);
                    rejectColumn(comp.getRight(), column);
                }
            }
        }

        private void rejectColumn(AbstractNode node, String column)
        throws CodedException2
        {
            // Only the bare name is compared, ignoring case, so a qualified reference to the
            // column is rejected too.
            if (node != null && (node instanceof NamedTypeBase))
            {
                if (StringUtil.equalsIgnoreCase(
                        ((NamedTypeBase)node).getName(),
                        column))
                {
                    throw ErrorBuilder.create(
                        ErrorCategory.STMT,
                        "The column [{0}] is not allowed in the WHERE clause of a replication",
                        column);
                }
            }
        }

        /**
         * Maps CacheOptions into write options. Schema change flags are 59 whenever dropExisting
         * is set, 58 with alterSchema alone and 0 otherwise. Parse flags are a bit set: truncate
         * without drop, string truncation, invalid dates as null, binary truncation; withTruncate
         * plus autoTruncateStrings gives 3.
         */
        private void applySettings(CacheWriteOptions opts)
        {
            CacheOptions configuration = this.options;
            opts.formatFlags = 3;

            if (configuration.alterSchema && configuration.dropExisting)
                opts.schemaChangeFlags = 59;
            else if (configuration.alterSchema && !configuration.dropExisting)
                opts.schemaChangeFlags = 58;
            else if (!configuration.alterSchema && configuration.dropExisting)
                opts.schemaChangeFlags = 59;
            else
                opts.schemaChangeFlags = 0;

            opts.parseFlags = 0;

            if (configuration.withTruncate && !configuration.dropExisting)
                opts.parseFlags |= 1;

            if (configuration.autoTruncateStrings)
                opts.parseFlags |= 2;

            if (configuration.replaceInvalidDatesWithNull)
                opts.parseFlags |= 4;

            if (configuration.autoTruncateBinary)
                opts.parseFlags |= 8;

            // Identifier case maps to a start offset of 1 for upper, 2 for lower and 0 otherwise,
            // with upper taking precedence.
            if (configuration.storesUpperCaseIdentifiers)
                opts.startOffset = 1;
            else if (configuration.storesLowerCaseIdentifiers)
                opts.startOffset = 2;
            else
                opts.startOffset = 0;

            // A DATA_TRUNCATE entry in the warnings treated as errors sets the lowest options bit;
            // other entries are ignored.
            if (configuration.treatWarningAsError != null)
            {
                for (int index = 0; index < configuration.treatWarningAsError.length; index++)
                {
                    String treatWarningAsError = configuration.treatWarningAsError[index];
                    if (StringUtil.equalsIgnoreCase(
                            treatWarningAsError,
                            "DATA_TRUNCATE"))
                    {
                        opts.options |= 1;
                    }
                }
            }

            // disableBackup selects a thread count of 0, otherwise 1.
            opts.threadCount = configuration.disableBackup ? 0 : 1;
            opts.maxRows = configuration.batchSize;
            opts.strictMode = false;
            opts.maxLength = configuration.columnNameMaxSize;
            opts.timeoutSeconds = configuration.commandTimeout;
            opts.autoCommit = true;
            opts.enabled = true;
            opts.maxResults = configuration.longTextSize;
            opts.rowLimit = configuration.longBinarySize;
            opts.level = configuration.bytesPerCharacter;
            // The time column name, or null when there is none, goes into schemaName;
            // getTimeColumn may resolve the column here for the first time.
            opts.schemaName = getTimeColumn() == NO_COLUMN
                ? null
                : getTimeColumn().getName();
            opts.fetchSize = configuration.transactionSize;
            opts.catalogName = null;
            // The remaining options are stored in fields whose names differ from the option names,
            // such as culture in columnName, so both sides of each pairing must change together.
            opts.useCache = !configuration.columnNameIncludeVowels;
            opts.prefix = configuration.tempTableSuffix;
            opts.ignoreErrors = configuration.mergeAlways;
            opts.tableName = configuration.customizedDatetimeFormat;
            opts.columnName = configuration.culture;
            opts.nullable = configuration.storeGmtDateTime;
            opts.comment = configuration.deletionBehavior;
            opts.readOnly = configuration.useSourceSchemaInMerge;
        }

        /**
         * Upper case wins when both flags are set; null or empty values come back unchanged.
         */
        private String applyCase(
            String value,
            Boolean callerOwnsDatabase,
            Boolean useLowerCaseDatabase)
        {
            String result = value;
            if (StringUtil.isEmpty(value))
                return value;

            if (callerOwnsDatabase)
                return result.toUpperCase();
            if (useLowerCaseDatabase)
                return result.toLowerCase();

            return result;
        }

        // Columns flagged as time check columns in the metadata.
        private List<String> getTimeCheckColumnNames(ColumnList tableColumns)
        {
            List<String> columns = new ArrayList<String>();

            for (int index = 0; index < tableColumns.getColumnCount(); index++)
            {
                try
                {
                    boolean isTimeCheck = StringUtil.parseBooleanStrict(
                        tableColumns.getExtraInfo(index, "other:IsTimeCheckColumn"),
                        false
                    );

                    // A column whose extra info cannot be read is logged and skipped, so one bad
                    // entry does not stop the scan.
                    if (isTimeCheck)
                        columns.add(tableColumns.getColumnName(index));
                }
                catch (CodedException2 ex)
                {
                    if (logger != null)
                    {
                        logger.logMessage(
                            2,
                            Messages.INFO.threadId(owner.session.getUserConnectionId()),
                            StringUtil.getMessage(ex));
                    }
                }
            }

            return columns;
        }

        /**
         * Holds the current window and its operators: the start is exclusive, except on a first
         * load that starts from the start date or the minimum, where it is inclusive; the end is
         * always inclusive.
         */
        class TimeRange
        {
            private CacheTarget parent;
            public DateTime start;
            public DateTime end;
            public CompareOp startOp;
            public CompareOp endOp;

            public TimeRange(CacheTarget parent, DateTime lastModified)
            throws Exception
            {
                this.parent = parent;
                this.startOp = CompareOp.BIGGER;
                this.endOp = CompareOp.SMALLER_EQUAL;

                // Without a refresh, start and end stay null and buildQuery adds no time
                // conditions, so the whole source is loaded in a single pass.
                if (parent.needsRefresh(lastModified))
                {
                    // Resumes from the last recorded modified time, using the exclusive operator
                    // set above.
                    this.start = lastModified;

                    if (start == null)
                    {
                        startOp = CompareOp.BIGGER_EQUAL;
                        start = parent.owner.getStartDate(parent);
                    }

                    if (start == null)
                        start = parent.owner.getLastModified(parent);

                    if (start != null)
                    {
                        // Example: start 08:00, a 30 minute interval and replicateEnd 09:10 give
                        // windows ending 08:30, 09:00 and 09:10, and advance stops after the last
                        // because its end has reached replicateEnd.
                        end = parent.owner.clampEnd(
                            start,
                            parent.options.intervalInMinutes());
                    }
                }
            }

            // moves the start time to the old end time and computes a new end time.
            public boolean advance()
            {
                // An open-ended window is always the last one.
                if (end == null)
                    return false;

                if (end != null &&
                    parent.owner.replicateEnd != null &&
                    end.compareTo(parent.owner.replicateEnd) >= 0)
                {
                    return false;
                }

                start = end;
                if (start != null)
                {
                    // Later windows exclude their start, which the previous window already
                    // included as its end.
                    startOp = CompareOp.BIGGER;

                    end = parent.owner.clampEnd(
                        start,
                        parent.options.intervalInMinutes());
                }

                return true;
            }
        }
    }
}
