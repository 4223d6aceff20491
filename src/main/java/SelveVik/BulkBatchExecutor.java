/*
 * Collects the parameter rows of INSERT, UPDATE, DELETE and UPSERT statements into one memory
 * table per target and then runs one set-based statement per target to apply them all. handle()
 * can fix a single prepared BatchStatement. Each executeWithParameters() call turns its parameters
 * into rows through a BatchStatement, binds those rows into the temp table of the statement's
 * BatchTarget and records one ResultHolder. getLengths() processes the targets grouped by
 * operation, reads the shared results table to spread per-row outcomes over the recorded holders,
 * and returns their states in call order. reset(), finish() and clearResults() decide which temp
 * tables, cached statements and read results survive into the next batch.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.sql.Types;

/**
 * executes a batch of SQL requests
 */
public class BulkBatchExecutor implements RangeCallback,
        Listener,
        ResultProvider,
        BatchStatementExecutor 
{

    private CacheConnectionBase database;
    /**
     * Targets are keyed by the upper-cased, bracket-delimited temp table name, so statements on
     * the same table with the same operation share one target and one temp table.
     */
    private Hashtable<String, BatchTarget> batchTargets;
    /**
     * Prepared statements keyed by query text, taken after the optional normalization; this cache
     * is used only while handle() has not fixed a current statement.
     */
    private Hashtable<String, BatchStatement> statementCache;
    /**
     * Holds one holder per executeWithParameters() call, in call order. getLengths() turns this
     * list into the returned counts, and getFieldType() and getError() index into it.
     */
    private List<ResultHolder> results;
    /**
     * Set once getLengths() succeeds. While it is true, getLengths() returns an empty array and
     * the next executeWithParameters() resets the batch first.
     */
    private boolean executed;
    /**
     * Incremented after every getLengths() run, whether it succeeds or fails. It is passed as the
     * cursor name of each generated command and to BulkQueryHelper.canExecuteBatch().
     */
    private int attempt = 1;
    private CachingConnection sessionManager;
    /**
     * Set by handle() and cleared by finish(). While it is set, every execution reuses it and
     * reset() keeps the targets instead of dropping them.
     */
    private BatchStatement currentStatement;
    /**
     * Parameter flag offsets supplied through onPair() and handed over when a statement is
     * prepared, so a change affects only statements prepared after it.
     */
    private int insertOffset;
    private int updateOffset;
    private Locale locale;
    /**
     * listItems() returns null while this is false; setActive() is the only writer and always sets
     * it to true.
     */
    private boolean rowsAvailable = true;
    /**
     * True once prepareSession() has recreated the results table. clearResults() clears it, so the
     * next getLengths() recreates the table.
     */
    private boolean prepared;
    /**
     * Number of results-table rows already consumed. One getLengths() run shares that table across
     * all operations and targets, so each processOperations() pass skips this many rows and then
     * stores the new position.
     */
    private int rowIndex;
    /**
     * Rows cached by listItems() until clearResults() drops them.
     */
    private List<ResultRow> rows;
    private ConnectionLogger log;
    /**
     * Read once at construction. The connection property takes precedence, with the driver setting
     * as its default, and that setting in turn defaults to true.
     */
    private final boolean disableAutoCommit;
    /**
     * Passed to setNormalizeEnabled() on each generated command.
     */
    private boolean retainResults = true;
    private Hashtable<String, String> properties;
    /**
     * Chooses SelectBatch instead of ValuesBatch. It is recomputed in handle() and reused by
     * resolveStatement() for statements built later.
     */
    private boolean legacyBinding = false;
    /**
     * Enabled when a logger exists and the log level is at least 4, the level at which the per-row
     * messages are written.
     */
    private boolean debugLogging = false;

    public BulkBatchExecutor( CacheConnectionBase connection )
    {
        database = connection;
        batchTargets = new Hashtable<String, BatchTarget>();
        statementCache = new Hashtable<String, BatchStatement>();
        results = new ArrayList<ResultHolder>();
        executed = false;
        // This store holds every temp table and is also used to read the results table.
        sessionManager = database.getCacheManager().getStore();
        insertOffset = 0;
        updateOffset = 0;
        locale = database.getConversionSettings().getLocale();
        disableAutoCommit = database.getBooleanProperty("DisableAutoCommitInBatch", database.getBooleanSetting(DriverProperty.DisableAutoCommitInBatch, true));
        log = database.getLogger();
        if (log != null && database.getLogLevel() >= 4)
            debugLogging = true;
    }

    /**
     * prepares the current batch statement for the query
     */
    @Override
    public void handle( SqlStatement query ) throws Exception
    {
        // Only the first handle() call after construction or after finish() prepares a statement;
        // later calls keep the existing one.
        if (currentStatement == null)
        {
            // When canExecuteBatch() refuses the query for the current attempt, the SelectBatch
            // path is taken, which runs a SELECT with the statement's condition to produce the
            // bound rows.
            legacyBinding = !BulkQueryHelper.canExecuteBatch(query, database, attempt);
            BatchStatement statement;
            if (legacyBinding)
                statement = new SelectBatch(database, database.getDateFormat(), locale);
            else
                statement = new ValuesBatch(database.getDateFormat(), locale);

            try
            {
                // Preparing registers a BatchTarget for the statement's table and operation in
                // batchTargets, or reuses the one already there.
                statement.prepare(query.getTree(), batchTargets, insertOffset, updateOffset);
            }
            catch (Exception e)
            {
                // Any preparation failure, including an unsupported statement type, is rethrown as
                // a bulk error that quotes the query text.
                throw ErrorBuilder.createFromException(ErrorCategory.BULK, e, "The query cannot be executed: {0} is not supported.", new Object[]
                {
                        query.getText()
                });
            }
            // Assigned only after prepare() succeeds, so a failing query leaves currentStatement
            // null and a later handle() call can try again.
            currentStatement = statement;

            if (debugLogging)
            {
                StringBuilder msg = new StringBuilder();
                msg.append("Inserting data into memory table ").append(statement.getTarget().tempTable.toPlainName()).append(".");
                msg.append(" Query:").append(query.getTree().toString()).append(".");
                database.getLogger().logMessage(4, Messages.BATCH, msg.toString());
            }
        }
    }

    /**
     * notification method, marks the result rows as available
     * 
     * @param active
     */
    @Override
    public void setActive( boolean active )
    {
        rowsAvailable = true;
    }

    @Override
    public void clearResults()
    {
        // Dropping the cache makes the next listItems() reread the results table. Clearing
        // prepared makes the next getLengths() drop and recreate that table.
        rows = null;
        prepared = false;
    }

    @Override
    public List<ResultRow> listItems() throws Exception
    {
        // Returns null while rows are marked unavailable. Otherwise the rows are read once from
        // the results table and cached until clearResults(). A missing table yields an empty list.
        if (!rowsAvailable)
            return null;
        if (rows == null)
        {
            ColumnIndexMap entry = sessionManager.getEntry(BulkRowsManager.LAST_RESULT_INFO_TABLE, false);
            rows = new ArrayList<ResultRow>();
            if (entry != null)
            {
                for (Iterator<ResultRow> iter = entry.getEntryList().iterator(); iter.hasNext();)
                    rows.add(iter.next());
            }
        }

        return rows;
    }

    /**
     * drops the current statement and resets the batch
     */
    @Override
    public void finish() throws Exception
    {
        // Clearing the statement first makes reset() take the branch that removes the temp tables
        // and forgets every target and cached statement.
        currentStatement = null;
        reset();
    }

    /**
     * execute the query
     * 
     * @param statement
     *            StatementHandle
     * @param query
     *            SqlStatement
     */
    @Override
    public void execute( StatementHandle statement, SqlStatement query ) throws Exception
    {
        executeWithParameters(statement, query, null);
    }

    @Override
    public void executeWithParameters( StatementHandle statement, SqlStatement query, SqlParameterList params ) throws Exception
    {
        // A batch that was already executed is cleared before new rows are added, so the counts
        // from one getLengths() run never mix with the next batch.
        if (executed)
            reset();

        // Without a statement from handle(), each query text gets its own cached statement.
        // Different texts on the same table and operation still share one target.
        BatchStatement batch = currentStatement;
        if (batch == null)
        {
            batch = resolveStatement(query);
            if (debugLogging)
            {
                StringBuilder msg = new StringBuilder();
                msg.append("Inserting data into memory table ").append(batch.getTarget().tempTable.toPlainName()).append(".");
                msg.append(" Query:").append(query.getTree().toString()).append(".");
                database.getLogger().logMessage(4, Messages.BATCH, msg.toString());
            }
        }

        BatchTarget target = batch.getTarget();
        // getTable() creates the temp table entry on first use and keeps it on the target;
        // buildSql() relies on that having happened.
        ColumnIndexMap tempResults = target.getTable(sessionManager);

        // Column names reach bindRows() only in prepared mode. Otherwise null is passed, and
        // buildRows() maps the columns onto the temp table's existing layout because columnsExists
        // is true.
        ArrayList columnNames = null;
        List data;
        if (currentStatement != null)
        {
            columnNames = batch.getColumnNames();
            data = batch.buildRows(tempResults, params, false);
        }
        else
        {
            data = batch.buildRows(tempResults, params, true);
        }

        // The holder is created with the number of rows just built. It goes both to the target,
        // whose holders are matched in order against the results-table rows, and to the batch-wide
        // list that getLengths() reports.
        ResultHolder holder = new ResultHolder(null, data.size());
        target.addResult(holder);
        results.add(holder);

        for (int i = 0; i < data.size(); i++)
        {
            Vector rowData = (Vector) data.get(i);
            // Each row is bound separately with a count of 1, using the statement's columns as the
            // column list.
            sessionManager.bindRows(tempResults, batch.getParams(), columnNames, rowData, 1);

            if (debugLogging)
            {
                StringBuilder msg = new StringBuilder();
                msg.append("Inserted data. Parameters:");
                for (int j = 0; j < rowData.size(); j++)
                {
                    if (j != 0)
                        msg.append(",");
                    // Tells the explicit-null marker apart from an unset slot; a slot stays null
                    // when buildRows() leaves that column unfilled.
                    if (ProviderBase.nullMarker.equals(rowData.get(j)))
                        msg.append("EXPLICIT_NULL");
                    else if (rowData.get(j) == null)
                        msg.append("[null]");
                    else
                        msg.append(rowData.get(j));
                }
                msg.append(".");
                database.getLogger().logMessage(4, Messages.BATCH, msg.toString());
            }
        }
    }

    @Override
    public void reset()
    {
        // Without a prepared statement, the temp tables are removed from the store and all targets
        // and cached statements are forgotten. With one, the targets stay tied to it and only
        // their holders and temp rows are cleared.
        if (currentStatement == null)
        {
            try
            {
                if (batchTargets != null)
                {
                    for (Enumeration<String> e = batchTargets.keys(); e.hasMoreElements();)
                    {
                        String key = e.nextElement();
                        BatchTarget trgt = batchTargets.get(key);
                        if (trgt != null)
                        {
                            ColumnIndexMap nr = sessionManager.getEntry(trgt.tempTable, false);
                            if (nr != null)
                                sessionManager.removeEntry(nr);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // ignore;
            }
            finally
            {
                // These clears run in finally, so the maps are emptied even when removing a table
                // throws; the exception itself is discarded.
                statementCache.clear();
                batchTargets.clear();
            }
        }
        else
        {
            try
            {
                if (batchTargets != null)
                {
                    for (Enumeration<String> e = batchTargets.keys(); e.hasMoreElements();)
                    {
                        String key = e.nextElement();
                        BatchTarget trgt = batchTargets.get(key);
                        if (trgt != null)
                        {
                            // clear the results for each BatchTarget
                            trgt.getResults().clear();
                            // clear the data in the temp tables.
                            ColumnIndexMap nr = sessionManager.getEntry(trgt.tempTable, false);
                            if (nr != null)
                                nr.clearEntries();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // ignore;
            }
        }

        // Both branches end by dropping the batch-wide holders and allowing execution again.
        // prepared and rowIndex are left unchanged, so the results table and the read position
        // carry over until clearResults().
        results.clear();
        executed = false;
    }

    /**
     * execute the batches
     */
    @Override
    public int[] getLengths() throws Exception
    {
        // A second call without new executions returns an empty array instead of repeating the
        // previous counts.
        if (executed)
            return new int[0];

        if (!prepared)
            prepareSession();

        boolean flag = false;
        try
        {
            // Autocommit is switched off only when the setting asks for it and the metadata
            // connection reports that it is connected. flag is true only when setAutoCommit()
            // actually changed it, and only then are commit, rollback and the restore done. A
            // failure here is logged and the batch runs without a transaction.
            if (disableAutoCommit && isBatchAutoCommit())
                flag = setAutoCommit(false);
        }
        catch (Exception e)
        {
            database.getLogger().logMessage(2, Messages.BATCH, e.getMessage());
        }

        try
        {
            // The order is fixed as inserts, upserts, updates, deletes. rowIndex advances through
            // the shared results table in that same order.
            processOperations(BulkBatchExecutor.INSERT);
            processOperations(BulkBatchExecutor.UPSERT);
            processOperations(BulkBatchExecutor.UPDATE);
            processOperations(BulkBatchExecutor.DELETE);

            if (flag)
                database.commit();

            // counts[i] is the state of the holder recorded by the i-th executeWithParameters()
            // call since the last reset.
            int rc = 0;
            if (results != null)
                rc = results.size();

            int[] counts = new int[rc];
            for (int i = 0; i < rc; i++)
                counts[i] = results.get(i).getState();

            executed = true;
            return counts;
        }
        catch (Exception e)
        {
            // Rollback errors are only logged, so the original failure is the one that gets
            // wrapped and rethrown.
            try
            {
                if (flag)
                    database.rollback();
            }
            catch (Exception ex)
            {
                if (log != null)
                    log.logMessage(1, Messages.BATCH, ex.getMessage());
            }
            throw ErrorBuilder.wrap(e, ErrorCategory.BULK);
        }
        finally
        {
            // attempt grows even after a failure, so the next run uses a new cursor name and
            // passes a higher attempt to canExecuteBatch().
            attempt++;
            if (flag)
                setAutoCommit(true);
        }
    }

    @Override
    public int getFieldType( int r )
    {
        // An index outside the holder list yields 0 here and null in getError().
        if (r > -1 && r < results.size())
        {
            ResultHolder holder = results.get(r);
            return holder.getState();
        }

        return 0;
    }

    @Override
    public Exception getError( int r )
    {
        if (r > -1 && r < results.size())
        {
            ResultHolder holder = results.get(r);
            return holder.getError();
        }

        return null;

    }

    @Override
    public int getCount()
    {
        return results.size();
    }

    @Override
    public void onPair( int index, int offset )
    {
        // Only the INSERT and UPDATE indexes are recorded; any other index is ignored.
        if (BulkBatchExecutor.INSERT == index)
            insertOffset = offset;
        else if (BulkBatchExecutor.UPDATE == index)
            updateOffset = offset;
    }

    public void setRetainResults( boolean retainResults )
    {
        this.retainResults = retainResults;
    }

    /**
     * Operation codes stored in BatchTarget.operation and in BatchStatement's kind;
     * processOperations(), onPair() and buildSql() compare against them.
     */
    private static final int INSERT = 1;
    private static final int UPDATE = 2;
    private static final int DELETE = 3;
    private static final int UPSERT = 4;

    /**
     * Runs the generated statement for each target of one operation, then maps the rows of the
     * results table onto that target's holders in call order.
     */
    private void processOperations( int operation ) throws Exception
    {
        // used to check if we need to log some info
        int level = database.getLogLevel();

        // The targets come from a Hashtable enumeration, so their order within one operation is
        // not fixed.
        List targets = findTargets(operation);
        for (int i = 0; i < targets.size(); i++)
        {
            BatchTarget bt = (BatchTarget) targets.get(i);

            ColumnIndexMap entry = bt.getTable(sessionManager);
            // A target without bound rows is skipped with a warning, and its holders keep their
            // current state.
            if (entry.entryCount() == 0)
            {
                database.getLogger().logMessage(2, Messages.BATCH, "There is no rows to update/delete in the advanced batch mode!");
                continue;
            }

            BaseStatement command = null;

            try
            {
                String sql;
                try
                {
                    sql = bt.buildSql();
                    command = new StatementBuilder().resolveColumn(database, 1, sql);
                    // The cursor name is the attempt number as text, for example "1" on the first
                    // getLengths() run.
                    command.setCursorName(attempt + "");
                    command.setTrackParams(false);
                    command.setCacheEnabled(false);
                    command.setNormalizeEnabled(retainResults);
                    command.setSessionVars(properties);
                    command.setParams(SqlParameterList.EMPTY);
                }
                catch (Exception e)
                {
                    if (level > 0)
                        database.getLogger().logMessage(0, Messages.BATCH, CodedException.messageOf(e));
                    // Build errors are logged at level 0 when logging is enabled and then
                    // rethrown, so getLengths() rolls back and wraps them.
                    throw e;
                }

                List brs = bt.getResults();
                int size = brs.size();

                ResultHolder br = null;

                // This local name hides the results field. It refers to the results table that the
                // executed command writes.
                ColumnIndexMap results = sessionManager.getEntry(BulkRowsManager.LAST_RESULT_INFO_TABLE, false);
                // When the results table is missing, every holder of this target gets state 0 and
                // the method returns without touching the remaining targets.
                if (results == null)
                {
                    for (int j = 0; j < size; j++)
                    {
                        br = (ResultHolder) brs.get(j);
                        br.setState(0);
                    }
                    return;
                }

                String desc;
                String code;
                String msg;
                FunctionException ex = null;
                int affectedRows;
                int retryCount = 0;
                int totalAffected = 0;
                boolean success;
                int iSuc = -1;
                int iMessage = -1;
                int iDesc = -1;
                int iCode = -1;
                int iAffected = -1;
                int rowNumber = 0;

                FieldSource src = new RecordLookup(results);
                // Column positions are looked up by name once, before any row is read.
                iSuc = src.indexOfName("Success");
                iMessage = src.indexOfName("ErrorMessage");
                iDesc = src.indexOfName("ErrorDescription");
                iCode = src.indexOfName("ErrorStatusCode");
                iAffected = src.indexOfName("AffectedRows");

                int index = 0; // brs index
                int updated = 0; // increment the updated value base on the row count

                while (src.isReady())
                {
                    // Rows already read by earlier targets or operations in this run are skipped,
                    // because all of them share one results table.
                    if (rowNumber++ < rowIndex)
                        continue;
                    ex = null;
                    // The defaults passed are 1 affected row and failure; they are used when the
                    // cell gives no parsable value.
                    affectedRows = StringUtil.parseInt(src.nameAt(iAffected), 1);
                    success = StringUtil.parseBooleanStrict(src.nameAt(iSuc), false);
                    if (!success)
                    {
                        // A failed row gets an exception built from its status code (default
                        // "BatchException") and its message, with the description appended after "
                        // : " when present. A blank message gives a generic text instead.
                        code = StringUtil.orDefault(src.nameAt(iCode), "BatchException");
                        msg = src.nameAt(iMessage);
                        desc = src.nameAt(iDesc);
                        if (StringUtil.isEmpty(msg))
                            ex = FunctionErrorMessages.newException(code, "An unknown exception occurred.", new Object[0]);
                        else
                        {
                            if (StringUtil.isEmpty(desc))
                                ex = FunctionErrorMessages.newException(code, msg, new Object[0]);
                            else
                                ex = FunctionErrorMessages.newException(code, msg + " : " + desc, new Object[0]);
                        }
                    }

                    // A row reporting 0 or fewer affected rows still fills one slot, so every
                    // results row advances the matching by at least one slot.
                    int rows = affectedRows > 0 ? affectedRows : 1;
                    for (int j = 0; j < rows; j++)
                    {
                        // Holders whose getMaxRetries() is 0 are closed with state 0 without
                        // consuming a slot.
                        while (index < size && ((ResultHolder) brs.get(index)).getMaxRetries() == 0)
                        {
                            ((ResultHolder) brs.get(index)).setState(0);
                            index++;
                        }
                        if (index >= size)
                            break;
                        br = (ResultHolder) brs.get(index);
                        // updated grows by one per slot of a successful row that affected at least
                        // one row; it counts slots, not the affected-row number itself.
                        if (success)
                            updated += affectedRows < 1 ? 0 : 1;

                        // Only the first error seen for a holder is kept.
                        if (br.getError() == null)
                            br.setError(ex);
                            
                        // A holder closes once it has received getMaxRetries() slots. Example:
                        // holders A with 2 and B with 1, and rows success/1, success/1, failure. A
                        // closes with state 2; B closes with state 0 and keeps the failure's
                        // exception. A successful row with AffectedRows 3 fills three slots,
                        // possibly across holders.
                        retryCount++;
                        if (br.getMaxRetries() == retryCount)
                        {
                            br.setState(updated);
                            updated = 0;
                            retryCount = 0;
                            index++;
                        }
                    }
                }

                // Stores the read position so the next target or operation starts after these
                // rows.
                rowIndex = rowNumber;

                // The summary is built only at log level 2 or higher. totalAffected sums the
                // holder states, and failedCount counts the holders that carry an error.
                if (level >= 2)
                {
                    String opName = "UNKNOWN";
                    switch (operation)
                    {
                        case INSERT:
                            opName = "INSERT";
                            break;
                        case UPDATE:
                            opName = "UPDATE";
                            break;
                        case DELETE:
                            opName = "DELETE";
                            break;
                        case UPSERT:
                            opName = "UPSERT";
                            break;
                    }
                    int failedCount = 0;
                    for (Iterator iter = brs.iterator(); iter.hasNext();)
                    {
                        ResultHolder result = (ResultHolder) iter.next();
                        totalAffected += result.getState();
                        if (result.getError() != null)
                        {
                            database.getLogger().logMessage(1, Messages.BATCH, "Executing batch failed. Error: " + StringUtil.toDisplayString(result.getError()));
                            failedCount++;
                        }
                    }
                    String dbgMessage = RemotingMessages.format("Executed batch {0} on [{1}]. Operations: {2}. Affected rows: {3}. Failures: {4}.", opName, bt.target.toPlainName(),
                            size, totalAffected, failedCount);
                    database.log(2, Messages.BATCH, dbgMessage);
                }

            }
            finally
            {
                // The command is closed whether the pass succeeded or threw.
                if (command != null)
                    command.close();
            }
        }
    }

    /**
     * findTargets
     * 
     * @param operation
     *            int
     * @return List
     */
    private List<BatchTarget> findTargets( int operation )
    {
        // Collects the targets whose operation code matches. An empty list makes
        // processOperations() do nothing.
        List<BatchTarget> rc = new ArrayList<BatchTarget>();
        if (batchTargets != null)
        {
            for (Enumeration<String> e = batchTargets.keys(); e.hasMoreElements();)
            {
                String key = e.nextElement();
                BatchTarget target = batchTargets.get(key);
                if (target.operation == operation)
                {
                    rc.add(target);
                }
            }
        }

        return rc;
    }

    private BatchStatement resolveStatement( SqlStatement query ) throws Exception
    {
        // With NormalizeBatchStatement set, UPDATE and DELETE queries are rewritten before the
        // cache lookup, so the cache key is the rewritten text.
        if (database.getBooleanProperty("NormalizeBatchStatement", false))
        {
            ResultNode tree = query.getTree();
            if (tree instanceof UpdateStatement || tree instanceof DeleteStatement)
                query = normalizeStatement(query);
        }

        String key = query.getText();

        // A cache hit skips preparing, so the statement keeps the offsets and binding mode it had
        // when it was first prepared.
        if (statementCache.containsKey(key))
            return statementCache.get(key);

        BatchStatement bs = null;
        // Uses the binding mode last set by handle(). Without any handle() call the mode is false
        // and ValuesBatch is built.
        if (legacyBinding)
            bs = new SelectBatch(database, database.getDateFormat(), locale);
        else
            bs = new ValuesBatch(database.getDateFormat(), locale);
        bs.prepare(query.getTree(), batchTargets, insertOffset, updateOffset);
        statementCache.put(key, bs);

        return bs;
    }

    private SqlStatement normalizeStatement( SqlStatement query ) throws Exception
    {
        ResultNode command = query.getTree();
        // The visitor, built from the command's column index map and its root table, rewrites the
        // query in place, and the same object is returned.
        Hashtable metaData = database.getColumnIndexes(command);
        InvisibleColumnPruner visitor = new InvisibleColumnPruner(metaData, command.getRoot());
        visitor.rewrite(query);
        return query;
    }

    private boolean isBatchAutoCommit() throws Exception
    {
        // Reports the metadata connection's connected state. Without a metadata connection it
        // returns false, and getLengths() leaves autocommit untouched.
        ProviderConnection context = database.getMetadataConnection();
        if (context != null)
            return context.isConnected();

        return false;
    }

    private boolean setAutoCommit( boolean value ) throws Exception
    {
        // Returns true only when a metadata connection existed to change. getLengths() uses that
        // result to decide whether to commit, roll back and restore.
        ProviderConnection context = database.getMetadataConnection();
        if (context != null)
        {
            context.setAutoCommit(value);
            return true;
        }

        return false;
    }

    protected void prepareSession() throws Exception
    {
        // Opens the bulk session and drops any existing results table before creating a new one,
        // so rows from earlier runs are not read again. rowIndex restarts at 0 to match the empty
        // table.
        database.openBulkSession();
        BulkRowsManager manager = database.getBulkRowsManager();
        if (manager.tableExists(BulkRowsManager.LAST_RESULT_INFO_TABLE))
            manager.dropTable(BulkRowsManager.LAST_RESULT_INFO_TABLE);

        manager.createResultsTable();

        prepared = true;
        rowIndex = 0;
    }

    /**
     * prepared statement target table
     */
    class BatchTarget
    {

        /**
         * The table that the generated statement writes to.
         */
        public final TableSource target;
        public final TableSource tempTable;
        public final int operation;
        /**
         * Holders of the executions that wrote into this target, in call order;
         * processOperations() sets their states and errors.
         */
        private List<ResultHolder> pending;
        /**
         * Set by getTable() on first use and reused afterwards, including by buildSql() for the
         * column list.
         */
        private ColumnIndexMap cachedTable;

        public BatchTarget( TableSource node, TableSource storage, int operation )
        {
            pending = new ArrayList<ResultHolder>();
            this.target = node;
            this.tempTable = storage;
            this.operation = operation;
        }

        public ColumnIndexMap getTable( CachingConnection sessionManager ) throws Exception
        {
            // Unlike the lookups elsewhere, which pass false and may receive null, this call
            // passes true; the entry is cached for later calls.
            if (cachedTable == null)
                cachedTable = sessionManager.getEntry(tempTable, true);

            return cachedTable;
        }

        public void addResult( ResultHolder result )
        {
            pending.add(result);
        }

        /**
         * Builds one set-based statement from the temp table's columns. getTable() must have run
         * first, because cachedTable supplies the column list.
         */
        public String buildSql() throws Exception
        {
            StringBuilder selectList = new StringBuilder();
            // Each column name is escaped and bracketed, so columns Id and Qty give "[Id], [Qty]"
            // if escaping leaves those names unchanged.
            ColumnDescriptor[] meta = cachedTable.toEntryArray();
            for (int i = 0; i < meta.length; i++)
            {
                if (selectList.length() > 0)
                    selectList.append(", ");
                selectList.append("[").append(NameResolver.escape(meta[i].getName())).append("]");
            }

            String dest = quoteName(target, '[', ']');
            // The source name is the temp table's name plus "#Temp", for example
            // "Orders@INSERT#Temp" for a table named Orders.
            String temp = tempTable.getName() + "#Temp";
            TableSource sourceNode = TableSource.builderOf(tempTable.getSchema(), tempTable.getTable(), temp).build();
            String src = quoteName(sourceNode, '[', ']');

            // For a table with only a name part, an insert reads roughly "INSERT INTO [Orders]
            // ([Id], [Qty]) SELECT [Id], [Qty] FROM [Orders@INSERT#Temp]".
            if (operation == INSERT)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("INSERT INTO ").append(dest).append(" (").append(selectList.toString()).append(") ");
                sb.append("SELECT ").append(selectList.toString()).append(" FROM ").append(src);
                return sb.toString();
            }
            else if (operation == UPDATE)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("UPDATE ").append(dest).append(" (").append(selectList.toString()).append(") ");
                sb.append("SELECT ").append(selectList.toString()).append(" FROM ").append(src);
                return sb.toString();
            }
            else if (operation == DELETE)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("DELETE FROM ").append(dest).append(" ");
                sb.append("WHERE EXISTS SELECT ").append(selectList.toString()).append(" FROM ").append(src);
                return sb.toString();
            }
            else if (operation == UPSERT)
            {
                StringBuilder sb = new StringBuilder();
                sb.append("UPSERT INTO ").append(dest).append(" (").append(selectList.toString()).append(") ");
                sb.append("SELECT ").append(selectList.toString()).append(" FROM ").append(src);
                return sb.toString();
            }

            // Any other operation code is rejected with a bulk error that names the destination.
            throw ErrorBuilder.create(ErrorCategory.BULK, "Invalid query [{0}].", new Object[]
            {
                    dest
            });
        }

        public List<ResultHolder> getResults()
        {
            return pending;
        }

        /**
         * Joins the non-empty schema, table and name parts, each escaped and wrapped in the given
         * brackets, with dots only between parts that are present. When all parts are empty it
         * returns an empty string.
         */
        private String quoteName( TableSource node, char open, char close )
        {
            StringBuilder sb = new StringBuilder();
            String schema = node.getSchema();
            if (!StringUtil.isEmpty(schema))
                sb.append(open).append(NameResolver.escape(schema)).append(close);

            String table = node.getTable();
            if (!StringUtil.isEmpty(table))
            {
                if (sb.length() != 0)
                    sb.append('.');
                sb.append(open).append(NameResolver.escape(table)).append(close);
            }

            String name = node.getName();
            if (!StringUtil.isEmpty(name))
            {
                if (sb.length() != 0)
                    sb.append('.');
                sb.append(open).append(NameResolver.escape(name)).append(close);
            }

            return sb.toString();
        }

    }

    class ValuesBatch extends BatchStatement
    {

        public ValuesBatch( DateFormatSpec dateFormatter, Locale locale )
        {
            super(dateFormatter, locale);
        }

        @Override
        protected void initStatement( ResultNode command ) throws Exception
        {
            // Columns come from two places: the statement's own entries through copyParams(), then
            // column-to-value comparisons in its condition. A WHERE column therefore becomes one
            // more bound column, and only those condition columns go into columnNames.
            columns = new CloneableList<NamedTypeBase>();
            paramValues = new ArrayList<Object>();
            columnNames = new ArrayList<String>();

            copyParams(command.createEntries(), columns, paramValues);
            collectParams(command.getFallback(), columns, paramValues, columnNames);
        }

        /**
         * Walks AND trees recursively. Each comparison contributes one column when one side is a
         * column, with the value taken from the other side; other condition types add nothing.
         */
        private void collectParams( AbstractUpdateCommand condition, CloneableList<NamedTypeBase> columns, ArrayList<Object> values, ArrayList<String> columnNames ) throws Exception
        {
            if (condition instanceof ComparisonCondition)
            {
                ComparisonCondition comparisonCondition = (ComparisonCondition) condition;

                String columnName = null;
                NamedValueRef paramValue = null;
                TypedValue value = null;

                // The left side is inspected first. A parameter on the right replaces one found on
                // the left, and the column or literal may come from either side.
                if (comparisonCondition.isLeftParameter())
                {
                    paramValue = (NamedValueRef) comparisonCondition.getLeft();
                }
                else
                {
                    if (comparisonCondition.getLeft() instanceof NamedColumn)
                    {
                        NamedColumn col = (NamedColumn) comparisonCondition.getLeft();
                        columnName = col.getLocalName();
                    }
                    else if (comparisonCondition.getLeft() instanceof NamedValueRef)
                    {
                        NamedValueRef lit = (NamedValueRef) comparisonCondition.getLeft();
                        value = lit.getValue();
                    }
                    else if (comparisonCondition.getLeft() instanceof FunctionCallExpr)
                    {
                        FunctionCallExpr mle = (FunctionCallExpr) comparisonCondition.getLeft();
                        value = mle.getValue();
                    }
                }

                if (comparisonCondition.isRightParameter())
                {
                    paramValue = (NamedValueRef) comparisonCondition.getRight();
                }
                else
                {
                    if (comparisonCondition.getRight() instanceof NamedColumn)
                    {
                        NamedColumn col = (NamedColumn) comparisonCondition.getRight();
                        columnName = col.getLocalName();
                    }
                    else if (comparisonCondition.getRight() instanceof NamedValueRef)
                    {
                        NamedValueRef lit = (NamedValueRef) comparisonCondition.getRight();
                        value = lit.getValue();
                    }
                    else if (comparisonCondition.getRight() instanceof FunctionCallExpr)
                    {
                        FunctionCallExpr mle = (FunctionCallExpr) comparisonCondition.getRight();
                        value = mle.getValue();
                    }
                }

                // Comparisons without a column are ignored. The stored value is a parameter
                // reference to resolve later, null for a NULL literal, or the literal as text.
                if (!StringUtil.isEmpty(columnName))
                {
                    columns.add(new NamedColumn(columnName));
                    columnNames.add(columnName);
                    if (paramValue != null)
                        values.add(paramValue);
                    else if (value.getValueType() == ValueType.NULL)
                        values.add(null);
                    else
                        values.add(value.asString((String) null));
                }
            }
            else if (condition instanceof AndCondition)
            {
                AndCondition and = (AndCondition) condition;

                if (and.getLeftOperand() instanceof AbstractUpdateCommand)
                    collectParams((AbstractUpdateCommand) and.getLeftOperand(), columns, values, columnNames);

                if (and.getRightOperand() instanceof AbstractUpdateCommand)
                    collectParams((AbstractUpdateCommand) and.getRightOperand(), columns, values, columnNames);
            }
        }

        /**
         * Produces one row per call. With columnsExists, each column is placed at its index in the
         * existing temp table and unknown columns are appended after the last one. Example: table
         * columns A, B, C and statement columns B, D give indices 1 and 3 and a four-slot row.
         */
        @Override
        public List<Vector> buildRows( ColumnIndexMap tempResults, SqlParameterList params, boolean columnsExists ) throws Exception
        {
            int fullColumns;
            int paramCount = columns.size();
            int[] columnIndices = new int[paramCount];
            if (columnsExists)
            {
                fullColumns = tempResults.size();
                for (int i = 0; i < paramCount; i++)
                {
                    columnIndices[i] = tempResults.indexOf(columns.get(i).getLocalName());
                    if (columnIndices[i] < 0)
                        columnIndices[i] = fullColumns++;
                }
            }
            else
            {
                fullColumns = paramCount;
                for (int i = 0; i < paramCount; i++)
                    columnIndices[i] = i;
            }

            // setSize() fills the row with nulls, so set() succeeds at any computed index; slots
            // for table columns that this statement does not use stay null.
            Vector rowData = new Vector(fullColumns);
            rowData.setSize(fullColumns);
            for (int i = 0; i < paramCount; i++)
            {
                Object value = paramValues.get(i);
                // A parameter reference is replaced by the value of the matching parameter. The
                // offsets passed to regionMatches() skip a leading "@" on the label and on the
                // parameter name.
                if (value instanceof NamedValueRef)
                {
                    String paramName = ((NamedValueRef) value).getLabel();
                    SqlParameter param = null;
                    boolean startsWithAt = paramName.startsWith("@");
                    for (int j = 0; j < params.size(); j++)
                    {
                        param = params.get(j);
                        String name = param.getName();
                        boolean hasAt = name.startsWith("@");
                        if (param != null && StringUtil.regionMatches(paramName, startsWithAt ? 1 : 0, name, hasAt ? 1 : 0))
                        {
                            param = params.get(j);
                            break;
                        }
                        else
                            param = null;
                    }
                    // An unmatched reference fails the whole call with a bulk error that names the
                    // label.
                    if (param == null)
                        throw ErrorBuilder.create(ErrorCategory.BULK, "Unable to bind the parameter: {0}.", new Object[]
                        {
                                ((NamedValueRef) value).getLabel()
                        });

                    int type = param.getSqlType();
                    // Binary values stay raw; every other value is formatted to text using the
                    // date format and locale.
                    if (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY)
                        value = param.getValue();
                    else
                    {
                        value = TypedValue.format(param.getValue(), null, dialect, locale);
                    }
                }
                // the flags which corresponds to this entry
                int paramFlag = paramIndex;
                // The same flag index, set from the insert or update offset in prepare(), is
                // applied to every value of this statement.
                value = BulkQueryHelper.applyNullEmptyFlags(value, paramFlag);
                rowData.set(columnIndices[i], value);
            }
            List<Vector> rc = new ArrayList<Vector>();
            rc.add(rowData);
            return rc;
        }
    }

    class SelectBatch extends BatchStatement
    {

        /**
         * The source statement's condition, reused as the WHERE clause of the generated SELECT.
         */
        private AbstractUpdateCommand fallback;
        /**
         * Used for service lookups, column metadata and the value converter.
         */
        private CacheConnectionBase database;

        public SelectBatch( CacheConnectionBase database, DateFormatSpec dateFormatter, Locale locale )
        {
            super(dateFormatter, locale);
            this.database = database;
        }

        @Override
        protected void initStatement( ResultNode command ) throws Exception
        {
            // Columns are the statement's own entries followed by the columns that
            // collectColumns() chooses. Only the latter go into columnNames and therefore into the
            // SELECT list.
            columns = new CloneableList<NamedTypeBase>();
            paramValues = new ArrayList<Object>();
            columnNames = new ArrayList<String>();

            fallback = command.getFallback();

            copyParams(command.createEntries(), columns, paramValues);
            collectColumns(command, columns, columnNames);
        }

        @Override
        public List<Vector> buildRows( ColumnIndexMap tempResults, SqlParameterList params, boolean columnsExists ) throws Exception
        {
            List<Vector> rc = new ArrayList<Vector>();

            int fullColumns;
            int paramCount = columns.size();
            int[] columnIndices = new int[paramCount];
            if (columnsExists)
            {
                fullColumns = tempResults.size();
                for (int i = 0; i < paramCount; i++)
                {
                    columnIndices[i] = tempResults.indexOf(columns.get(i).getLocalName());
                    if (columnIndices[i] < 0)
                        columnIndices[i] = fullColumns++;
                }
            }
            else
            {
                fullColumns = paramCount;
                for (int i = 0; i < paramCount; i++)
                    columnIndices[i] = i;
            }

            Vector rowData = new Vector(fullColumns);
            rowData.setSize(fullColumns);
            // Only the first paramValues.size() columns get values here; the remaining slots are
            // filled from the SELECT result below.
            for (int i = 0; i < paramValues.size(); i++)
            {
                Object value = paramValues.get(i);
                if (value instanceof NamedValueRef)
                {
                    String paramName = ((NamedValueRef) value).getLabel();
                    SqlParameter param = null;
                    for (int j = 0; j < params.size(); j++)
                    {
                        param = params.get(j);
                        // Matching passes offset 1 for the label and 0 for the parameter name,
                        // whereas ValuesBatch checks each name for a leading "@".
                        if (param != null && StringUtil.regionMatches(paramName, 1, param.getName(), 0))
                        {
                            param = params.get(j);
                            break;
                        }
                        else
                            param = null;
                    }
                    if (param == null)
                        throw ErrorBuilder.create(ErrorCategory.BULK, "Unable to bind the parameter: {0}.", new Object[]
                        {
                                ((NamedValueRef) value).getLabel()
                        });

                    int type = param.getSqlType();
                    if (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY)
                        value = param.getValue();
                    else
                    {
                        value = TypedValue.format(param.getValue(), null, dialect, locale);
                    }
                }
                // the flags which correspond to this entry
                int paramFlag = paramIndex;
                value = BulkQueryHelper.applyNullEmptyFlags(value, paramFlag);
                rowData.set(columnIndices[i], value);
            }

            ResultRowCursor result = null;
            try
            {
                result = runSelect(params);

                DatabaseValueConverter formatter = database.getValueConverter();
                while (result.isAfterLast())
                {
                    // Each result row copies the base row and writes its columns into the slots
                    // that follow the copied entries: result column i goes to
                    // columnIndices[paramValues.size() + i], converted to text.
                    int idx = paramValues.size();
                    Vector clone = (Vector) rowData.clone();
                    for (int i = 0; i < result.getColumns().length; i++, idx++)
                    {
                        Object value = result.getObject(i);
                        clone.set(columnIndices[idx], formatter.toText(value));
                    }
                    rc.add(clone);
                }
            }
            finally
            {
                // The cursor is closed even when reading or conversion throws.
                if (result != null)
                    result.close();
            }

            return rc;
        }

        private void collectColumns( ResultNode command, CloneableList<NamedTypeBase> columns, ArrayList<String> columnNames ) throws Exception
        {
            // UPDATE takes its columns from the ExecutorFactory plan and DELETE from the
            // KeyColumnProvider. Any other statement takes the table's non-hidden columns from its
            // column index.
            if (command instanceof UpdateStatement)
            {

                List<NamedTypeBase> columns2 = ((ExecutorFactory) database.getService(ExecutorFactory.class)).plan(database, new CachingMetadataConnection(database), command);
                for (Iterator<NamedTypeBase> iter = columns2.iterator(); iter.hasNext();)
                {
                    NamedTypeBase col = iter.next();
                    columnNames.add(col.getLocalName());
                    columns.add(col);
                }
            }
            else if (command instanceof DeleteStatement)
            {
                List<NamedTypeBase> columns2 = ((KeyColumnProvider) database.getService(KeyColumnProvider.class)).execute(database, new CachingMetadataConnection(database), command);
                for (Iterator<NamedTypeBase> iter = columns2.iterator(); iter.hasNext();)
                {
                    NamedTypeBase col = iter.next();
                    columnNames.add(col.getLocalName());
                    columns.add(col);
                }
            }
            else
            {
                TableSource node = table;
                ColumnList index = database.getColumnIndex(node.getSchema(), node.getTable(), node.getName());

                for (int i = 0; i < index.count(); i++)
                {
                    ColumnDescriptor col = index.getColumn(i);
                    if (!col.isHidden())
                    {
                        columnNames.add(col.getName());
                        columns.add(new NamedColumn(col.getName()));
                    }
                }
            }
        }

        private ResultRowCursor runSelect( SqlParameterList params ) throws Exception
        {
            // Parses the generated SELECT text and runs it through a CriteriaSelectPlan at root
            // level 1 with the batch parameters, so parameters in the condition are bound there.
            SqlStatement query = SqlStatement.parse(buildSelectSql());
            CriteriaSelectPlan plan = new CriteriaSelectPlan();
            plan.setConnBase(database);
            plan.setQuery(query);
            plan.setRootLevel(1);
            plan.openSession();
            return plan.execute(params);
        }

		private String buildSelectSql() throws Exception {
			// Selects columnNames from the statement's table under the statement's condition,
			// rendered as SQL by the default driver.
			SelectQuery query = new SelectQuery(null);
			query.attachEntries(toColumnList());
			query.setRoot(table);
			query.attachFallback(fallback);
			return DatabaseDriver.createDefault().toSql(query);
        }

        private CloneableList<NamedTypeBase> toColumnList()
        {
            CloneableList<NamedTypeBase> rc = new CloneableList<NamedTypeBase>();
            for (int i = 0; i < columnNames.size(); i++)
            {
                String colName = columnNames.get(i);
                rc.add(new NamedColumn(colName));
            }
            return rc;
        }

    }

    abstract class BatchStatement
    {

        /**
         * The shared target found or created in prepare().
         */
        protected BatchTarget target;
        /**
         * Columns in value order. The leading entries run in parallel with paramValues.
         */
        protected CloneableList<NamedTypeBase> columns;
        /**
         * Each value is a NamedValueRef resolved per call, a literal as text, or null.
         */
        protected ArrayList<Object> paramValues;
        protected ArrayList<String> columnNames;
        protected TableSource table;
        /**
         * Flag offset copied from insertOffset or updateOffset in prepare(); it stays 0 for DELETE
         * and UPSERT.
         */
        protected int paramIndex = 0;
        protected DateFormatSpec dialect;
        protected Locale locale;
        private int kind;
        private TableSource cacheTable;
        private String cacheKey;

        protected BatchStatement( DateFormatSpec dateFormatter, Locale locale )
        {
            this.dialect = dateFormatter;
            this.locale = locale;
        }

        /**
         * Must run before the other methods. It sets kind, the flag offset, the table and the
         * target, and then calls initStatement().
         */
        public void prepare( ResultNode command, Hashtable<String, BatchTarget> batchTargets, int insertOffset, int updateOffset ) throws Exception
        {
            String suffix = null;
            if (command instanceof InsertStatement)
            {
                kind = INSERT;
                suffix = "@INSERT";
            }
            else if (command instanceof UpdateStatement)
            {
                kind = UPDATE;
                suffix = "@UPDATE";
            }
            else if (command instanceof DeleteStatement)
            {
                kind = DELETE;
                suffix = "@DELETE";
            }
            else if (command instanceof UpsertStatement)
            {
                kind = UPSERT;
                suffix = "@UPSERT";
            }
            else
            {
                throw ErrorBuilder.create(ErrorCategory.BULK, "Unsupported statement type.");
            }

            // The offsets are copied at prepare time, so an onPair() call made afterwards does not
            // affect this statement.
            if (INSERT == kind)
                paramIndex = insertOffset;
            else if (UPDATE == kind)
                paramIndex = updateOffset;

            String schema = null;
            String table = null;
            String name = null;
            TableSource node = command.getRoot();
            if (!StringUtil.isEmpty(node.getSchema()))
                schema = node.getSchema();

            if (!StringUtil.isEmpty(node.getTable()))
                table = node.getTable();

            // The suffix goes on the name part only, so an update on Orders uses Orders@UPDATE
            // with the same schema and table parts. An empty name part gets no suffix.
            if (!StringUtil.isEmpty(node.getName()))
                name = node.getName() + suffix;

            this.table = node;
            this.cacheTable = TableSource.builderOf(schema, table, name).build();
            // Because the key is upper-cased, table names that differ only in letter case share
            // one target and one temp table.
            String key = getCacheKey();
            if (batchTargets.containsKey(key))
                target = batchTargets.get(key);
            else
            {
                target = new BatchTarget(this.table, cacheTable, kind);
                batchTargets.put(key, target);
            }

            initStatement(command);
        }

        public BatchTarget getTarget()
        {
            return target;
        }

        public CloneableList<NamedTypeBase> getParams()
        {
            return columns;
        }

        public ArrayList<String> getColumnNames()
        {
            return columnNames;
        }

        public abstract List<Vector> buildRows( ColumnIndexMap tempResults, SqlParameterList params, boolean columnsExists ) throws Exception;

        protected abstract void initStatement( ResultNode command ) throws Exception;

        /**
         * Adds one column per entry. Simple entries keep getParentType() as their value, which
         * buildRows() resolves if it is a NamedValueRef; other entries store their literal as
         * text, or null for a NULL value.
         */
        protected void copyParams( CloneableList<NamedTypeBase> source, CloneableList<NamedTypeBase> columns, ArrayList<Object> paramValues )
        {
            for (int i = 0, size = source.size(); i < size; i++)
            {
                NamedTypeBase ntb = source.get(i);
                columns.add(new NamedColumn(ntb.getLocalName()));
                if (ntb.isSimple())
                    paramValues.add(ntb.getParentType());
                else
                {
                    TypedValue value = ntb.getDataType();
                    if (value.getValueType() == ValueType.NULL)
                        paramValues.add(null);
                    else
                        paramValues.add(value.asString(""));
                }
            }
        }

        private String getCacheKey()
        {
            // Computed once per statement, after prepare() has fixed cacheTable.
            if (cacheKey == null)
                cacheKey = formatTableName(cacheTable);
            return cacheKey;
        }

        private String formatTableName( TableSource node )
        {
            return node.toDelimitedName('[', ']').toUpperCase();
        }

    }

}
