/*
 * Loads rows from a source cursor into a destination table in two phases: rows go first into a
 * temporary table named after the destination, then, if any arrived, are merged into it through
 * applyChanges. The whole run holds the connection's monitor, and each create, insert, merge and
 * drop step runs in its own begin, commit or rollback block followed by setAutoCommit with a saved
 * value. When the session supplies a result-set wrapper, addBatchRow buffers rows and executeBatch
 * bulk-loads them through it instead of the prepared statement. The temporary table is dropped in
 * a finally block whether or not the transfer succeeds.
 */
package SelveVik;

import java.sql.PreparedStatement;
import java.util.Vector;

class TempTableTransfer extends AbstractBatchLoader {

	/**
	 * Rows buffered for bulk copy, each a Vector of column values in row order; created on the
	 * first buffered row and emptied by executeBatch.
	 */
	private Vector<Vector> pendingRows;

	public TempTableTransfer(AbstractDbDataAccess session, ConnectionLogger logger, int commitInterval) {
		super(session, logger, commitInterval);
	}

	@Override
	public UpdateCounts transfer(ResultRowCursor resultSet, TableSource table, ColumnDescriptor[] columns, Integer[] columnIndexes, CacheWriteOptions options)
			throws Exception
	{

		PreparedStatement insertStmt = null;
		TableSource tempTable = null;
		UpdateCounts result = null;

		try {

			// Transfer rows in the temporary table mode.
			//
			// The first step transfers all rows to a temporary table.
			// The second step merges the rows from the temporary table into the destination table.
			//
			if (logger != null)
				logger.logMessage(
						5,
						LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Temporary Table Mode]"),
						"Begin to transfer rows into the table {0}.",
						table.toDelimitedName('[', ']'));

			// Locking on the connection object keeps other threads that synchronize on the same
			// connection out while the temp table is built, filled and merged.
			synchronized (session.getConnection()) {

				// Create a dummy temporary table name
				//
				String tempTablePrefix = options.prefix;
				// An empty prefix option falls back to the fixed suffix acme_d_temp.
				if (StringUtil.isEmpty(tempTablePrefix))
					tempTablePrefix = "acme_d_temp";

				String tableName = null;
				// e.g. a table part "sales", name "orders" and prefix "tmp" give
				// "sales_orders_tmp"; without a table part the result is "orders_tmp".
				if (StringUtil.isEmpty(table.getTable()))
					tableName = table.getName() + "_" + tempTablePrefix;
				else
					tableName = table.getTable() + "_" + table.getName() + "_" + tempTablePrefix;

				tempTable = TableSource.builderOf(table.getSchema(), table.getTable(), tableName)
						.build();

				// The adjusted source returned by the session is the one created, filled and later
				// dropped.
				tempTable = session.truncateTableName(tempTable, true);

				// In readOnly mode the temp table's columns come from the source cursor's
				// metadata, converted to this session's types; otherwise the session derives the
				// table from the destination.
				if (options.readOnly) {

					// Create temporary table by source metadata
					//
					ColumnDescriptor[] srcColumns = DbUtils.convertColumnTypes(resultSet.getColumns(), session);
					// The value captured here is handed back to setAutoCommit in the finally, so
					// the setting after each step is the one taken before it, whatever the
					// outcome.
					boolean autoCommitEnabled = session.isConnected();
					try {
						// The second argument is true for the create and drop steps and false for
						// the row inserts; each commit and rollback repeats the flag of its begin.
						DbUtils.beginTransaction(session, true, options.autoCommit, logger);
						tempTable = recreateTempTable(tempTable, srcColumns, options);
						DbUtils.commitTransaction(session, true, options.autoCommit, logger);
					} catch (Exception ex) {
						DbUtils.rollbackTransaction(session, true, options.autoCommit, logger, ex);
						// A failure is rolled back and rethrown, so the outer catch logs it and
						// the outer finally still tries to drop the temp table.
						throw ex;
					} finally {
						DbUtils.setAutoCommit(session, autoCommitEnabled);
					}

					if (logger != null)
						logger.logMessage(
								2,
								LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Temporary Table Mode]"),
								"The temporary table {0} was created by source metadata. ",
								tempTable.toDelimitedName('[', ']'));

					// hasLobParams returns the identity mapping 0..n-1, so every source column
					// binds to the temp column at the same position.
					insertStmt = prepare(tempTable, srcColumns, hasLobParams(srcColumns), options);

					// Transfer all data to the temporary table
					//
					CacheWriteOptions tempOptions = options.copy();
					// A negative fetch size is replaced in the copied options used only for the
					// insert phase, e.g. maxRows 10 gives 5000.
					if (tempOptions.fetchSize < 0)
						tempOptions.fetchSize = tempOptions.maxRows * 500;

					// Try bulk copy
					//
					wrapper = session.getResultSetInfo(options.timeoutSeconds, options.maxRows);

					if (wrapper != null) {
						wrapper.setTable(tempTable);
						wrapper.setColumns(srcColumns);
						if (logger != null)
							logger.logMessage(
									5,
									LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Temporary Table Mode]"),
									"Use the BulkCopy mode to insert data to temporary table {0}",
									wrapper.getTableName());
					}

					// Insert rows into the temporary table.
					// If the database support result set converter, will try to use bulk copy mode to load data.
					//
					autoCommitEnabled = session.isConnected();
					try {
						DbUtils.beginTransaction(session, false, options.autoCommit, logger);
						try {
							// finishTable and prepareTable bracket the row transfer, the latter in
							// a finally so it runs even when transferRows fails.
							session.finishTable(tempTable, options);
							result = transferRows(insertStmt, resultSet, srcColumns, hasLobParams(srcColumns), tempOptions);
						} finally {
							session.prepareTable(tempTable, options);
						}
						DbUtils.commitTransaction(session, false, options.autoCommit, logger);
					} catch (Exception ex) {
						DbUtils.rollbackTransaction(session, false, options.autoCommit, logger, ex);
						throw ex;
					} finally {
						DbUtils.setAutoCommit(session, autoCommitEnabled);
					}

				} else {

					boolean autoCommitEnabled = session.isConnected();
					try {
						DbUtils.beginTransaction(session, true, options.autoCommit, logger);
						tempTable = session.createTempTable(table, tempTable, true, options);
						DbUtils.commitTransaction(session, true, options.autoCommit, logger);
					} catch (Exception ex) {
						DbUtils.rollbackTransaction(session, true, options.autoCommit, logger, ex);
						throw ex;
					} finally {
						DbUtils.setAutoCommit(session, autoCommitEnabled);
					}
					if (logger != null)
						logger.logMessage(
								2,
								LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Temporary Table Mode]"),
								"The temporary table {0} was created by destination metadata. ",
								tempTable.toDelimitedName('[', ']'));

					// Destination mode prepares the insert with the caller's column mapping
					// instead of the identity mapping.
					insertStmt = prepare(tempTable, columns, columnIndexes, options);

					// Transfer all data to the temporary table
					//
					CacheWriteOptions tempOptions = options.copy();
					if (tempOptions.fetchSize < 0)
						tempOptions.fetchSize = tempOptions.maxRows * 500;

					// Try bulk copy
					//
					wrapper = session.getResultSetInfo(options.timeoutSeconds, options.maxRows);

					if (wrapper != null) {
						wrapper.setTable(tempTable);
						// The bulk wrapper receives only the columns selected by columnIndexes,
						// matching the prepared insert statement.
						wrapper.setColumns(DbUtils.selectColumns(columns, columnIndexes));
						if (logger != null)
							logger.logMessage(
									5,
									LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Temporary Table Mode]"),
									"Use the BulkCopy mode to insert data to temporary table {0}",
									wrapper.getTableName());
					}

					// Insert rows into the temporary table.
					// If the database support result set converter, will try to use bulk copy mode to load data.
					//
					autoCommitEnabled = session.isConnected();
					try {
						DbUtils.beginTransaction(session, false, options.autoCommit, logger);
						try {
							session.finishTable(tempTable, options);
							// transferRows is inherited and drives addBatchRow and executeBatch
							// below using tempOptions.
							result = transferRows(insertStmt, resultSet, columns, columnIndexes, tempOptions);
						} finally {
							session.prepareTable(tempTable, options);
						}
						DbUtils.commitTransaction(session, false, options.autoCommit, logger);
					} catch (Exception ex) {
						DbUtils.rollbackTransaction(session, false, options.autoCommit, logger, ex);
						throw ex;
					} finally {
						DbUtils.setAutoCommit(session, autoCommitEnabled);
					}
				}

				// The count logged here covers only the temp-table insert; a null result is shown
				// as 0.
				if (logger != null)
					logger.logMessage(
							5,
							LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Temporary Table Mode]"),
							"{0} row(s) is inserted into the temporary table {1}",
							result == null ? "0" : result.count + "",
							tempTable.toDelimitedName('[', ']'));

				// If there are new rows/changes in the source table, try to merge data
				// from temporary table to the destination table.
				//
				if (result != null && result.count > 0) {
					// Merging runs only when the insert phase reported at least one row;
					// shouldMerge, which returns false here, supplies the transaction flag for
					// this step.
					boolean isPermanent = shouldMerge(options);
					boolean autoCommitEnabled = session.isConnected();
					try {
						DbUtils.beginTransaction(session, isPermanent, options.autoCommit, logger);
						applyChanges(tempTable, table, options);
						DbUtils.commitTransaction(session, isPermanent, options.autoCommit, logger);
					} catch (Exception ex) {
						DbUtils.rollbackTransaction(session, isPermanent, options.autoCommit, logger, ex);
						throw ex;
					} finally {
						DbUtils.setAutoCommit(session, autoCommitEnabled);
					}

					if (logger != null)
						logger.logMessage(
								5,
								LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Temporary Table Mode]"),
								"Merge rows from table {0} to {1}",
								tempTable.toDelimitedName('[', ']'),
								table.toDelimitedName('[', ']'));
				} else {
					if (logger != null)
						logger.logMessage(
								5,
								LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Temporary Table Mode]"),
								"No changes found in source table. Skip merging rows.");
				}
			}

			// Rows were inserted into the table successfully.
			//
			if (logger != null)
				logger.logMessage(
						5,
						LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Temporary Table Mode]"),
						"{0} row(s) is inserted/updated into the table {1}.",
						result == null ? "0" : result.count + "",
						table.toDelimitedName('[', ']'));

		} catch (Exception ex) {
			// Failures are logged once here and rethrown unchanged, after which the finally block
			// still runs.
			if (logger != null)
				logger.logMessage(
						5,
						LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Temporary Table Mode]"),
						"Unable to transfer rows. " + StringUtil.getMessage(ex));
			throw ex;
		} finally {

			// Delete the temporary table.
			//
			if (tempTable != null) {
				// Drop failures are logged and swallowed, so they never replace an exception from
				// the transfer and never stop the insert statement from being closed.
				try {
					boolean autoCommitEnabled = session.isConnected();
					try {
						DbUtils.beginTransaction(session, true, options.autoCommit, logger);
						DbUtils.dropTable(session, tempTable);
						DbUtils.commitTransaction(session, true, options.autoCommit, logger);
					} catch (Exception ex) {
						DbUtils.rollbackTransaction(session, true, options.autoCommit, logger, ex);
						throw ex;
					} finally {
						DbUtils.setAutoCommit(session, autoCommitEnabled);
					}
					if (logger != null)
						logger.logMessage(
								5,
								LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Temporary Table Mode]"),
								"The temporary table {0} is deleted.",
								tempTable.toDelimitedName('[', ']'));
				} catch (Exception ex) {
					if (logger != null)
						logger.logMessage(
								2,
								LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Temporary Table Mode]"),
								"Unable to delete the temporary table: {0}. Error: {1}",
								tempTable.toDelimitedName('[', ']'),
								StringUtil.getMessage(ex));
				}
			}

			// Closed last, after the drop attempt has finished.
			if (insertStmt != null)
				insertStmt.close();
		}

		// A run whose transfer produced no counts returns an empty UpdateCounts rather than null.
		if (result == null)
			result = new UpdateCounts();

		return result;
	}

	@Override
	protected String buildSql(TableSource tempTableName, ColumnDescriptor[] columns, Integer[] columnIndexes, CacheWriteOptions options) throws Exception {

		// Create a dummy SQL command.
		//
		CloneableList dstColumns = new CloneableList();
		// One named parameter per mapped column, named by position i rather than by a running
		// count, so skipped entries leave gaps; e.g. indexes {2,-1,0} bind column 2 to @p1 and
		// column 0 to @p3.
		for (int i = 0; i < columns.length; i++) {
			if (columnIndexes[i] == -1)
				continue;

			dstColumns.add(new NamedColumn(
					columns[columnIndexes[i]].getColumnName(),
					new NamedValueRef("@p" + (i + 1))));
		}

		InsertStatement sql = new InsertStatement(null);
		sql.setTable(tempTableName);
		sql.attachEntries(dstColumns);

		// The session renders the statement as SQL text for its own database.
		return session.buildSqlText(sql);
	}

	@Override
	protected UpdateCounts executeBatch(PreparedStatement stmt) throws Exception {

		// Default batch update operation.
		//
		if (wrapper == null)
			return super.executeBatch(stmt);

		// Use custom Bulk Copy to load all rows.
		//
		UpdateCounts result = new UpdateCounts();

		// Without a wrapper the inherited batch execution is used; with one, buffered rows are
		// wrapped in a result set described by the wrapper's columns and passed to readResult in
		// one call, the count is the number of buffered rows and the buffer is emptied for the
		// next batch.
		if (pendingRows != null && pendingRows.size() > 0) {
			ResultRowCursor results = new ResultSetBuilder((DatabaseMetaDataImpl) session.dataConnection, null)
					.fetchRows(wrapper.getColumns(), pendingRows)
					.getResultSet();

			CursorResultSet rs = new CursorResultSet(results, session.dataConnection);

			wrapper.readResult(rs);

			result.count = pendingRows.size();
			pendingRows.clear();
		}

		return result;
	}

	@Override
	protected void addBatchRow(PreparedStatement stmt, Object[] row, int[] columnTypes) throws Exception {

		// Without a bulk wrapper the row is bound to the statement as usual; with one, its values
		// are copied into a new Vector and queued for executeBatch.
		if (wrapper == null) {
			super.addBatchRow(stmt, row, columnTypes);
			return;
		}

		if (pendingRows == null)
			pendingRows = new Vector<>();

		Vector item = new Vector();
		for (int i = 0; i < row.length; i++)
			item.add(row[i]);

		pendingRows.add(item);
	}

	/**
	 * Returns false here; the value becomes the begin, commit and rollback flag of the merge step.
	 */
	protected boolean shouldMerge(CacheWriteOptions options) throws Exception {
		return false;
	}

	protected void applyChanges(TableSource tempTable, TableSource destTable, CacheWriteOptions options) throws Exception {
		// The distinct option makes the merge fail with an exception; otherwise the session merges
		// the temp table into the destination.
		if (options.distinct == true)
			throw new Exception("History mode is no longer supported in Replicate version 1");
		else
			session.mergeTable(tempTable, destTable, options);
	}

	private TableSource recreateTempTable(TableSource tempTable, ColumnDescriptor[] tempColumns, CacheWriteOptions options) throws Exception {

		try {
			// Any existing table of the same name is dropped first; errors from the check or drop
			// are only logged, so creation is still attempted.
			if (DbUtils.tableExists((ProviderConnection) session, tempTable))
				DbUtils.dropTable(session, tempTable);

			if (logger != null)
				logger.logMessage(
						5,
						LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Temporary Table Mode]"),
						"The temporary table {0} was dropped.",
						tempTable.toDelimitedName('[', ']'));

		} catch (Exception ex) {
			// Ignore any error
			if (logger != null)
				logger.logMessage(
						2,
						LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Temporary Table Mode]"),
						"Unable to drop the temporary table {0}.",
						tempTable.toDelimitedName('[', ']'));
		}

		// The session's temporary keyword is passed only when options.indexed is set; otherwise an
		// empty string is passed.
		DbUtils.createTable(
				session,
				tempTable,
				tempColumns,
				options.indexed ? session.getTemporaryKeyword(false) : "",
				null,
				options);

		if (logger != null)
			logger.logMessage(
					5,
					LogCategory.DEFAULT.forConnection(session.getUserConnectionId()).withTag("[Temporary Table Mode]"),
					"The temporary table {0} was created.",
					tempTable.toDelimitedName('[', ']'));

		return tempTable;
	}

	private Integer[] hasLobParams(ColumnDescriptor[] columns) {

		// Returns the identity index array 0..n-1, e.g. three columns give {0,1,2}, so source
		// columns map straight onto the temp table.
		Integer[] columnIndexes = new Integer[columns.length];

		for (int i = 0; i < columns.length; i++)
			columnIndexes[i] = i;

		return columnIndexes;
	}
}
