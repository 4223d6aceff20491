/*
 * Loads rows into a target table through a staging table, in three transactions run while holding
 * the session connection's lock. First a temp table is created, either cloned from the target or
 * built from the column list. Rows are then inserted into it, and the target is either refreshed
 * from the temp table or replaced by renaming the temp table. When the session returns a
 * result-set wrapper, addBatchRow buffers rows in pendingRows and executeBatch hands them to the
 * wrapper in bulk instead of to the prepared statement. buildSql supplies the parameterized INSERT
 * the base class prepares.
 */
package SelveVik;

import java.sql.PreparedStatement;
import java.util.Vector;

class TempTableInsertMode extends AbstractBatchLoader
{
    /**
     * Rows buffered between addBatchRow and executeBatch when a wrapper is active; created on
     * first use and cleared after each flush.
     */
    private Vector<Vector> pendingRows;

    public TempTableInsertMode(AbstractDbDataAccess session, ConnectionLogger handler, int flags)
    {
        super(session, handler, flags);
    }

    @Override
    public UpdateCounts transfer(ResultRowCursor rows, TableSource targetTable, ColumnDescriptor[] columns, Integer[] valueOrdinals,
                               CacheWriteOptions options) throws Exception
    {
        PreparedStatement ps = null;

        String prefix = options.prefix;

        if (StringUtil.isEmpty(prefix))
            prefix = "cdata_d_temp";

        String part1 = null;

        // For table "sales", name "orders" and the default prefix, the temp name is
        // "sales_orders_cdata_d_temp"; without a table part it is "orders_cdata_d_temp".
        if (StringUtil.isEmpty(targetTable.getTable()))
            part1 = targetTable.getName() + "_" + prefix;
        else
            part1 = targetTable.getTable() + "_" + targetTable.getName() + "_" + prefix;

        TableSource tempTable = TableSource.builderOf(targetTable.getSchema(), targetTable.getTable(), part1).build();

        UpdateCounts result = null;

        try
        {
            if (logger != null)
                logger.logMessage(5, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"),
                        "Begin to transfer rows into the table {0}.", targetTable.toDelimitedName('[', ']'));

            // Locking the connection keeps the create, load and sync phases from interleaving with
            // other work on the same connection object.
            synchronized (session.getConnection())
            {
                // The value captured here is handed back to DbUtils.setAutoCommit in the finally
                // block after each phase.
                boolean reconnect = session.isConnected();

                TableSource tts = null;

                try
                {
                    DbUtils.beginTransaction(session, true, options.autoCommit, logger);

                    // tts may differ from tempTable, because cloning returns the session's
                    // normalized name; every later step uses tts.
                    tts = prepareTempTable(targetTable, tempTable, columns, true, options);

                    DbUtils.commitTransaction(session, true, options.autoCommit, logger);
                }
                catch (Exception e)
                {
                    DbUtils.rollbackTransaction(session, true, options.autoCommit, logger, e);
                    throw e;
                }
                finally
                {
                    DbUtils.setAutoCommit(session, reconnect);
                }

                // The insert statement is prepared against the temp table, not the target.
                ps = prepare(tts, columns, valueOrdinals, options);

                CacheWriteOptions options2 = options.copy();

                // Negative fetch sizes are raised to 0 only for transferRows; every other call
                // still receives the original options.
                if (options2.fetchSize < 0)
                    options2.fetchSize = 0;

                // A non-null wrapper switches addBatchRow and executeBatch to buffered bulk copy
                // for this transfer.
                wrapper = session.getResultSetInfo(options.timeoutSeconds, options.maxRows);

                if (wrapper != null)
                {
                    wrapper.setTable(tts);
                    wrapper.setColumns(DbUtils.selectColumns(columns, valueOrdinals));

                    if (logger != null)
                        logger.logMessage(5, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"),
                                "Use the BulkCopy mode to insert data to temporary table {0}", wrapper.getTable());
                }

                reconnect = session.isConnected();

                try
                {
                    DbUtils.beginTransaction(session, false, options.autoCommit, logger);

                    try
                    {
                        // finishTable runs before rows are sent, and prepareTable runs afterwards
                        // even when transferRows throws.
                        session.finishTable(tts, options);
                        result = transferRows(ps, rows, columns, valueOrdinals, options2);
                    }
                    finally
                    {
                        session.prepareTable(tts, options);
                    }

                    DbUtils.commitTransaction(session, false, options.autoCommit, logger);
                }
                catch (Exception e)
                {
                    DbUtils.rollbackTransaction(session, true, options.autoCommit, logger, e);
                    throw e;
                }
                finally
                {
                    DbUtils.setAutoCommit(session, reconnect);
                }

                if (logger != null)
                    logger.logMessage(5, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"),
                            "{0} row(s) is inserted into the temporary table {1}",
                            result == null ? "0" : result.count + "", tts.toDelimitedName('[', ']'));

                reconnect = session.isConnected();

                try
                {
                    DbUtils.beginTransaction(session, true, options.autoCommit, logger);

                    // The row source's columns, not the prepared column list, drive any schema
                    // change on the target.
                    syncTargetTable(tts, targetTable, rows.getColumns(), options);

                    if (logger != null)
                        logger.logMessage(5, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"),
                                "{0} row(s) is inserted into the table {1}.",
                                result == null ? "0" : result.count + "", targetTable.toDelimitedName('[', ']'));

                    if (tts != null)
                    {
                        try
                        {
                            // After a rename the temp table no longer exists under its own name,
                            // so the existence check stops a failing drop.
                            if (DbUtils.tableExists(session, tts))
                                DbUtils.dropTable(session, tts);

                            if (logger != null)
                                logger.logMessage(5, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"),
                                        "The temporary table {0} is deleted.", tts.toDelimitedName('[', ']'));
                        }
                        catch (Exception e)
                        {
                            // A failed drop is only logged and does not roll back the data already
                            // moved into the target.
                            if (logger != null)
                                logger.logMessage(2, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"),
                                        "Unable to delete the temporary table: {0}. Error: {1}",
                                        tts.toDelimitedName('[', ']'), StringUtil.getMessage(e));
                        }
                    }

                    DbUtils.commitTransaction(session, true, options.autoCommit, logger);
                }
                catch (Exception e)
                {
                    DbUtils.rollbackTransaction(session, true, options.autoCommit, logger, e);
                    throw e;
                }
                finally
                {
                    DbUtils.setAutoCommit(session, reconnect);
                }
            }
        }
        catch (Exception e)
        {
            if (logger != null)
                logger.logMessage(5, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"),
                        "Unable to transfer rows. " + StringUtil.getMessage(e));

            throw e;
        }
        finally
        {
            // The prepared statement is closed on both success and failure.
            if (ps != null)
                ps.close();
        }

        // Callers never get null; an empty UpdateCounts stands for no rows transferred.
        if (result == null)
            result = new UpdateCounts();

        return result;
    }

    @Override
    protected String buildSql(TableSource name, ColumnDescriptor[] columns, Integer[] valueOrdinals, CacheWriteOptions options) throws Exception
    {
        CloneableList<NamedTypeBase> columnList = new CloneableList<NamedTypeBase>();

        // Columns whose ordinal is -1 are left out, but parameter names follow the loop index.
        // With valueOrdinals {0, -1, 2}, column 0 binds @p1 and column 2 binds @p3.
        for (int i = 0; i < columns.length; i++)
            if (valueOrdinals[i].intValue() != -1)
                columnList.add(new NamedColumn(columns[valueOrdinals[i].intValue()].getColumnName(), new NamedValueRef("@p" + (i + 1))));

        InsertStatement insert = new InsertStatement(null);
        insert.setTable(name);
        insert.attachEntries(columnList);

        return session.buildSqlText(insert);
    }

    @Override
    protected UpdateCounts executeBatch(PreparedStatement ps) throws Exception
    {
        // Without a wrapper, the prepared statement's batch runs as in the base class.
        if (wrapper == null)
            return super.executeBatch(ps);

        UpdateCounts result = new UpdateCounts();

        // An empty or missing buffer returns the fresh UpdateCounts as it was created.
        if (pendingRows != null && pendingRows.size() > 0)
        {
            // Buffered rows are handed to the bulk copy instead of the prepared statement
            ResultRowCursor results = new ResultSetBuilder((DatabaseMetaDataImpl) session.dataConnection, null)
                    .fetchRows(wrapper.getColumns(), pendingRows).getResultSet();

            CursorResultSet source = new CursorResultSet(results, session.dataConnection);
            wrapper.readResult(source);

            // The count reported is the number of rows flushed, taken before the buffer is
            // cleared.
            result.count = pendingRows.size();
            pendingRows.clear();
        }

        return result;
    }

    @Override
    protected void addBatchRow(PreparedStatement ps, Object[] data, int[] types) throws Exception
    {
        // With no wrapper, rows go straight to the prepared statement's batch.
        if (wrapper == null)
        {
            super.addBatchRow(ps, data, types);
        }
        else
        {
            if (pendingRows == null)
                pendingRows = new Vector<Vector>();

            // Each row is copied into its own Vector, and the types array is not used on this
            // path.
            Vector row = new Vector();

            for (int i = 0; i < data.length; i++)
                row.add(data[i]);

            pendingRows.add(row);
        }
    }

    /**
     * With force set, any existing temp table is dropped first; a drop failure is logged at level
     * 2 and creation still proceeds.
     */
    private TableSource prepareTempTable(TableSource targetTable, TableSource tempTable, ColumnDescriptor[] columns, boolean force, CacheWriteOptions options) throws Exception
    {
        if (force)
        {
            try
            {
                if (DbUtils.tableExists(session, tempTable))
                    DbUtils.dropTable(session, tempTable);

                if (logger != null)
                    logger.logMessage(5, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"),
                            "The temporary table {0} was dropped.", tempTable.toDelimitedName('[', ']'));
            }
            catch (Exception ex)
            {
                if (logger != null)
                    logger.logMessage(2, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"),
                            "Unable to drop the temporary table {0}.", tempTable.toDelimitedName('[', ']'));
            }
        }

        // The source table's DDL is cloned unless both format flag 1 and schema-change bit 1 are set;
        // in that case the table is built from the columns instead.
        if (session.getSettings().cloneSourceTable && (!options.hasFormatFlag(1) || !options.hasSchemaChangeFlag(1)))
            tempTable = session.createTempTable(targetTable, tempTable, true, options);
        else
            handler.createTable(tempTable, columns, options);

        if (logger != null)
            logger.logMessage(5, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"),
                    "The temporary table {0} was created.",
                    tempTable.toDelimitedName('[', ']'));

        // Returns the created table's name, which the clone path may have replaced with the
        // session's normalized form.
        return tempTable;
    }

    private void syncTargetTable(TableSource tempTable, TableSource targetTable, ColumnDescriptor[] rowColumns, CacheWriteOptions options) throws Exception
    {
        ColumnDescriptor[] tableColumns = null;

        try
        {
            // A failed column lookup is treated like a missing target table.
            tableColumns = session.getColumns(targetTable.getSchema(), targetTable.getTable(), targetTable.getName(), null);
        }
        catch (Exception ex)
        {
            tableColumns = null;
        }

        boolean exists = tableColumns != null && tableColumns.length > 0;

        if (exists)
        {
            // Format flag 1 with schema-change bit 1 drops and recreates the target; format flag 2
            // with parse bit 1 empties it but keeps its structure.
            if (options.hasFormatFlag(1) && options.hasSchemaChangeFlag(1))
            {
                DbUtils.dropTable(session, targetTable);
                exists = false;

                if (logger != null)
                    logger.logMessage(5, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), "Drop table {0}", targetTable.toDelimitedName('[', ']'));
            }
            else if (options.hasFormatFlag(2) && options.hasParseBit(1))
            {
                DbUtils.truncateTable(session, targetTable);

                if (logger != null)
                    logger.logMessage(5, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"), "Truncate table {0}", targetTable.toDelimitedName('[', ']'));
            }
        }

        // An existing target keeps its identity: with format flag 1 its schema is altered to the
        // row columns first, then the temp table's rows are copied in.
        if (exists)
        {
            if (options.hasFormatFlag(1))
                handler.alterTableSchema(targetTable, rowColumns, tableColumns, options);

            if (logger != null)
                logger.logMessage(5, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"),
                        "Ensure the schema for the table {0}", targetTable.toDelimitedName('[', ']'));

            DbUtils.createTableFromColumns(session, tempTable, targetTable);

            if (logger != null)
                logger.logMessage(5, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"),
                    "Copy table rows from table {0} to {1}",
                    tempTable.toDelimitedName('[', ']'), targetTable.toDelimitedName('[', ']'));
        }
        else
        {
            // A missing or just-dropped target is replaced by renaming the temp table, so no row
            // copy is needed.
            DbUtils.renameTable(session, tempTable, targetTable);

            if (logger != null)
                logger.logMessage(5, LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Insert Temporary Table Mode]"),
                    "Rename table {0} to {1}",
                    tempTable.toDelimitedName('[', ']'), targetTable.toDelimitedName('[', ']'));
        }
    }
}
