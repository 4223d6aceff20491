/*
 * Inserts rows from a cursor into a table in one of two ways: through batches on a prepared
 * INSERT, or, when the session supplies a result set wrapper, by buffering the rows and handing
 * them to that wrapper as a built result set. transfer prepares the statement, picks the mode, and
 * runs transferRows inside a transaction bracketed by finishTable and prepareTable. addBatchRow
 * and executeBatch are the per-row and per-batch hooks, and both branch on the same wrapper. The
 * batchRows buffer is shared between those two hooks and emptied after each flush.
 */
package SelveVik;

import java.sql.PreparedStatement;
import java.util.Vector;

class BulkInsertStatement extends AbstractBatchLoader {

    /**
     * Rows buffered for the wrapper path, one Vector of column values per row; created on first
     * add and cleared after every non-empty flush.
     */
    private Vector<Vector> batchRows;

    public BulkInsertStatement(
        AbstractDbDataAccess session, ConnectionLogger logger, int logLevel) {
        super(session, logger, logLevel);
    }

    @Override
    public UpdateCounts transfer(
        ResultRowCursor rs, TableSource table, ColumnDescriptor[] columns,
        Integer[] preparedIndexes, CacheWriteOptions options
    ) throws Exception {
        PreparedStatement command = null;
        UpdateCounts theUpdateCount = null;
        try {
            // The whole transfer holds the connection's monitor, so other threads synchronizing on
            // the same connection wait until the statement is done.
            synchronized (session.getConnection()) {

                command = prepare(table, columns, preparedIndexes, options);

                // copy of the options with a non-negative fetch size
                CacheWriteOptions updateOptions = options.copy();
                // For example a fetch size of -1 becomes 0; only the copy passed to transferRows
                // changes, and the caller's options stay as they were.
                if ( updateOptions.fetchSize < 0 ) {
                    updateOptions.fetchSize = 0;
                }

                // bulk copy is used when the session provides a result set wrapper
                wrapper =
                    session.getResultSetInfo(
                        options.timeoutSeconds, options.maxRows);
                if (wrapper != null) {
                    wrapper.setTable(table);
                    wrapper.setColumns(DbUtils.selectColumns(columns, preparedIndexes));
                    if ( logger != null ) {
                        logger.logMessage(5, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Mode]"),
                            "Use the BulkCopy mode to insert data to table {0}", wrapper.getTableName());
                    }
                }

                boolean originalAutoCommitState = session.isConnected();
                try {
                    DbUtils.beginTransaction(
                        session, false, options.autoCommit, logger);
                    try {
                        session.finishTable(table, options);
                        theUpdateCount =
                            this.transferRows(
                                command, rs, columns, preparedIndexes,
                                updateOptions);
                    } finally {
                        // prepareTable runs in finally, so it follows finishTable even when
                        // transferRows throws, and it runs before the commit or rollback.
                        session.prepareTable(table, options);
                    }
                    DbUtils.commitTransaction(
                        session, false, options.autoCommit, logger);
                } catch (Exception e) {
                    // Any failure, including one from the commit, rolls back and is rethrown; the
                    // autocommit setting is restored in every case.
                    DbUtils.rollbackTransaction(
                        session, true, options.autoCommit, logger, e);
                    throw e;
                } finally {
                    DbUtils.setAutoCommit(session,
                        originalAutoCommitState);
                }
            }
        } finally {
            if (command != null) {
                command.close();
            }
        }
        // When no count was produced, an empty UpdateCounts is returned rather than null.
        if ( theUpdateCount == null) {
            theUpdateCount = new UpdateCounts();
        }
        return( theUpdateCount );
    }

    @Override
    protected String buildSql(TableSource table, ColumnDescriptor[] columns,
        Integer[] preparedIndexes, CacheWriteOptions options)
        throws Exception {

        // create the NamedColumns
        CloneableList names = new CloneableList();
        int i, length;
        for (i = 0, length = columns.length; i < length; i++) {
            // Entries equal to -1 are skipped, and preparedIndexes needs at least columns.length
            // entries. Parameter numbers follow the position i, not the count of kept columns:
            // preparedIndexes {2, -1, 0} maps columns[2] to @p1 and columns[0] to @p3, with no
            // @p2.
            if ( preparedIndexes[i].intValue() != -1 ) {
                names.add(
                    new NamedColumn(
                        columns[preparedIndexes[i].intValue()].getColumnName(), new NamedValueRef("@p" + (i + 1))));
            }
        }

        // build the insert Statement Node
        InsertStatement insViewNode = new InsertStatement(null);
        insViewNode.setTable(table);
        insViewNode.attachEntries(names);

        // The session turns the statement node into SQL text, so the final syntax comes from the
        // session.
        return( session.buildSqlText(insViewNode) );

    }

    @Override
    protected UpdateCounts executeBatch(PreparedStatement command)
        throws Exception {
        // Without a wrapper, the superclass's ordinary batch execution is used.
        if (wrapper == null) {
            return(super.executeBatch(command));
        } else {
            UpdateCounts theUpdateCount = new UpdateCounts();

            // An empty or not yet created buffer yields a fresh UpdateCounts without calling the
            // wrapper.
            if ( (batchRows != null) && (batchRows.size() > 0) ) {
                ResultSetBuilder rsBuilder =
                    new ResultSetBuilder((DatabaseMetaDataImpl) this.session.dataConnection,
                            null);
                ResultRowCursor thisResultCursor = rsBuilder.fetchRows(wrapper.getColumns(), batchRows).getResultSet();

                CursorResultSet thisResultSet =
                    new CursorResultSet(
                        thisResultCursor, this.session.getDataConnection());
                wrapper.readResult(thisResultSet);

                // The count is the number of buffered rows, for example 3 after three addBatchRow
                // calls; clearing afterwards keeps rows from being sent twice.
                theUpdateCount.count = batchRows.size();
                batchRows.clear();
            }

            return( theUpdateCount );
        }
    }

    @Override
    protected void addBatchRow(PreparedStatement command, Object[] columnValues, int[] columnTypes)
        throws Exception {
        if ( wrapper == null ) {
            super.addBatchRow(command, columnValues, columnTypes);
        } else {
            if (batchRows == null) {
                batchRows = new Vector<>();
            }

            // Each call copies the values into a new Vector, so later changes to the caller's
            // array do not alter buffered rows.
            Vector thisRow = new Vector();

            for ( int i=0 ; i<columnValues.length ; i++ ) {
                thisRow.add(columnValues[i]);
            }

            batchRows.add(thisRow);
        }
    }
}
