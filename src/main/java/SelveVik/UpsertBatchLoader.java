/*
 * Writes rows from a cursor into a table using the session's upsert statement, inside one
 * transaction. It holds the connection's monitor for the whole transfer. prepare gets the
 * statement from session.prepareUpsert, and addBatchRow binds and queues each row. The inherited
 * transferRows moves rows from the cursor into the batch. buildSql returns null, because the
 * statement comes from the session.
 */
package SelveVik;

import java.sql.PreparedStatement;

/**
 * Upserts data into the database.
 */
class UpsertBatchLoader extends AbstractBatchLoader {

    public UpsertBatchLoader(AbstractDbDataAccess context, ConnectionLogger logger, int level) {
        super(context, logger, level);
    }

    @Override
    public UpdateCounts transfer(final ResultRowCursor cursor,
                                 final TableSource tableSpec,
                                 final ColumnDescriptor[] columns,
                                 final Integer[] dataOffsets,
                                 final CacheWriteOptions configuration) throws Exception {

        PreparedStatement ps = null;
        UpdateCounts rowsAffected = null;

        try {
            // Other threads that synchronize on the same connection cannot interleave their
            // statements with this transaction.
            synchronized (session.getConnection()) {

                ps = prepare(tableSpec, columns, dataOffsets, configuration);

                // The copy confines the fetchSize change to the options passed to transferRows.
                // For example, the default -1 becomes 0 there, while the caller's object is left
                // as it was. The other calls receive the original options.
                CacheWriteOptions configuration2 = configuration.copy();
                if (configuration2.fetchSize < 0) {
                    configuration2.fetchSize = 0;
                }

                // Recorded before the transaction starts and passed to setAutoCommit in the
                // finally block below, on success and on failure.
                boolean wasConnected = session.isConnected();

                try {
                    DbUtils.beginTransaction(session, false, configuration.autoCommit, logger);

                    try {
                        // finishTable runs before the rows are written. prepareTable follows in a
                        // finally block, so it also runs when the transfer throws, before
                        // rollback.
                        session.finishTable(tableSpec, configuration);
                        rowsAffected = transferRows(ps, cursor, columns, dataOffsets, configuration2);
                    } finally {
                        session.prepareTable(tableSpec, configuration);
                    }

                    DbUtils.commitTransaction(session, false, configuration.autoCommit, logger);
                } catch (Exception ea) {

                    // Rolls back and then rethrows the original exception. The connection restore
                    // in the finally block still runs afterwards.
                    DbUtils.rollbackTransaction(session, true, configuration.autoCommit, logger, ea);
                    throw ea;
                } finally {

                    DbUtils.setAutoCommit(session, wasConnected);
                }

            }
        } finally {
            // The statement is closed whether the transaction committed or failed. It is null only
            // when prepare itself threw.
            if (ps != null) {
                ps.close();
            }
        }

        if (rowsAffected == null) {
            // When transferRows returned null, the caller gets an empty UpdateCounts instead of
            // null.
            rowsAffected = new UpdateCounts();
        }

        return rowsAffected;
    }

    @Override
    protected String buildSql(final TableSource tableSpec,
                               final ColumnDescriptor[] columns,
                               final Integer[] dataOffsets,
                               final CacheWriteOptions configuration) throws Exception {
        return null;
    }

    @Override
    protected PreparedStatement prepare(final TableSource tableSpec,
                                         final ColumnDescriptor[] columns,
                                         final Integer[] dataOffsets,
                                         final CacheWriteOptions configuration) throws Exception {
        if (logger != null) {
            logger.logMessage(4, LogCategory.TRANSFER.format(session.getUserConnectionId()),
                    "Preparing upsert statement.");
        }
        return session.prepareUpsert(tableSpec, columns, dataOffsets);
    }

    @Override
    protected void addBatchRow(PreparedStatement ps, Object[] rowData,
                               int[] rejected) throws Exception {
        // Rows are only bound and queued here; this class never executes the batch itself.
        session.setUpsertParams(ps, rowData);
        ps.addBatch();
    }
}
