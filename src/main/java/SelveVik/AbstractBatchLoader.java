package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Base for loaders that copy rows from a source cursor into a target table through one prepared
 * statement, either batched or executed row by row.
 */
abstract class AbstractBatchLoader {
	protected AbstractDbDataAccess session;
	protected ConnectionLogger logger;
	protected int logLevel;
	protected TableSchemaSync handler;
	protected HashMap<String, Object> seenKeys;
	protected StreamHelper wrapper;
	protected DatabaseValueConverter localeContext;

	protected AbstractBatchLoader(AbstractDbDataAccess dbSession, ConnectionLogger logHandler, int loggingLevel) {
		this.session = dbSession;
		this.logger = logHandler;
		this.logLevel = loggingLevel;
	}

	public abstract UpdateCounts transfer(ResultRowCursor resultCursor, TableSource query, ColumnDescriptor[] columns, Integer[] mapping, CacheWriteOptions parseOptions) throws Exception;

	public void setHandler(TableSchemaSync syncHandler) {
		handler = syncHandler;
	}

	/**
	 * Copies every cursor row into the statement. Parameters are bound in mapping order, skipping
	 * entries equal to -1, so paramValues index k is the count of mapped entries seen so far. On
	 * failure the error is logged, a rollback is tried when autoCommit is set, and the wrapped
	 * exception is rethrown.
	 */
	protected UpdateCounts transferRows(PreparedStatement preparedStatement, ResultRowCursor resultCursor, ColumnDescriptor[] targetColumns, Integer[] mapping, CacheWriteOptions parseOptions) throws Exception {
		UpdateCounts result = new UpdateCounts();
		int maxRows = parseOptions.maxRows;
		int fetchSize = parseOptions.fetchSize;
		// A positive fetchSize below maxRows is raised to maxRows, so transaction commits never
		// happen more often than batch executions. For example, maxRows 500 with fetchSize 100
		// becomes 500; fetchSize 0 stays 0 and disables periodic commits.
		if (fetchSize > 0 && fetchSize < maxRows) {
			fetchSize = maxRows;
		}
		ColumnDescriptor[] cursorColumns = resultCursor.getColumns();
		boolean detectLobStreams = parseOptions.hasFormatFlag(2)
				&& targetColumns != null && targetColumns.length > 0 && this.session.getDriver().supportsLob();

		session.setQueryTimeout(preparedStatement, parseOptions.timeoutSeconds);
		// Records whether auto-commit was actually switched off, so the finally block only
		// restores it when this call changed it.
		boolean autoCommitSuspended = false;
		if (parseOptions.autoCommit)
			autoCommitSuspended = this.suspendAutoCommit();

		// Counts the mapped columns, which sizes the per-row parameter arrays. Three mapping
		// entries with one -1 give two parameters.
		int paramCount = 0;
		for (int i = 0; i < mapping.length; i++) {
			if (mapping[i] != -1) paramCount++;
		}
		Object[] paramValues = new Object[paramCount];
		int[] cursorTypes = new int[paramCount];
		int[] targetTypes = new int[paramCount];
		boolean[] truncationLogged = null;
		// A fresh map per transfer, so duplicate detection never spans two calls.
		this.seenKeys = new HashMap<String, Object>();
		int transferCount = 0;
		StringBuilder keyBuilder = null;
		boolean isLob = hasLobParams(targetColumns);
		if (parseOptions.quoted && isLob) {
			keyBuilder = new StringBuilder();
		}
		// This array is sized by the target columns but filled by the mapping indexes, so mapping
		// must not be longer than targetColumns.
		Integer[] columnIndex = new Integer[targetColumns.length];
		for (int i = 0; i < mapping.length; i++) {
			columnIndex[i] = DbUtils.indexOfColumn(resultCursor.getColumns(), targetColumns[i].getColumnName(), parseOptions.strictMode);
		}

		ValueTransformer[] valueTransformers = new ValueTransformer[mapping.length];
		for (int i = 0; i < mapping.length; i++) {
			if (mapping[i] != -1) {
				valueTransformers[i] = ColumnConverterFactory.createConverter(cursorColumns[columnIndex[mapping[i]]], targetColumns[mapping[i]], parseOptions, this.getLocaleContext(parseOptions.columnName));
			}
		}

		// Read once per cursor column so the per-row loop only does array lookups.
		boolean[] unsigned = new boolean[cursorColumns.length];
		for (int i = 0; i < cursorColumns.length; i++) {
			unsigned[i] = StringUtil.parseBooleanStrict(cursorColumns[i].getAttribute("isUnsigned"), false);
		}
		boolean[] isLocalDateTime = new boolean[cursorColumns.length];
		if (parseOptions.ascending) {
			for (int i = 0; i < cursorColumns.length; i++) {
				isLocalDateTime[i] = StringUtil.parseBooleanStrict(cursorColumns[i].getAttribute("IsLocalDateTime"), false);
			}
		}

		try {
			long readTime = 0, processTime = 0, commitTime = 0;
			long totalReadTime = 0, totalProcessTime = 0, totalCommitTime = 0;
			long startTime = System.currentTimeMillis();
			while (resultCursor.isAfterLast()) {
				long endTime = System.currentTimeMillis();
				readTime += (endTime - startTime);
				startTime = endTime;

				transferCount++;
				// Checks every 100th row, starting with the first: rows 1, 101, 201. If the
				// catalog entry is no longer enabled, the transfer stops with an exception.
				if (parseOptions.catalogName != null && (transferCount - 1) % 100 == 0 && !EntryRegistry.isRunning(parseOptions.catalogName))
					throw new Exception("Operation interrupted.");
				StringBuilder sbLogMessage = null;
				int keyLength = 0;
				int k = 0;
				for (int i = 0; i < mapping.length; i++) {
					if (mapping[i] != -1) {
						ColumnDescriptor sourceColumn = cursorColumns[columnIndex[mapping[i]]];
						Object value = null;
						// Types are captured from the first row and reused for every later row.
						if (transferCount == 1) {
							cursorTypes[k] = sourceColumn.getDataType();
							targetTypes[k] = targetColumns[mapping[i]].getDataType();
						}
						if (unsigned[columnIndex[mapping[i]]]) {
							value = resultCursor.getValueAt(columnIndex[mapping[i]], DbUtils.mapJdbcType(cursorTypes[k]));
						} else if (isLocalDateTime[columnIndex[mapping[i]]]) {
							// local date-time columns are read with a dedicated type code
							value = resultCursor.getValueAt(columnIndex[mapping[i]], 132183);
						} else {
							value = resultCursor.getValueAt(columnIndex[mapping[i]], cursorTypes[k]);
						}
						if (valueTransformers[i] != null) {
							value = valueTransformers[i].transform(value, parseOptions);
						} else {
							try {
								value = this.convertValue(value, sourceColumn, parseOptions);
							} catch (Exception Ex) {
								if (this.logger != null && this.logLevel >= 1) {
									this.logger.logMessage(1,
													LogCategory.TRANSFER.forConnection(session.getUserConnectionId()),
													DataAccessMessages.format("The value [{0}] for column [{1}] is not suitable for type: [{2}].",
															new Object[]{String.valueOf(value == null ? "<NULL>" : value + ""),
															sourceColumn.getColumnName(), sourceColumn.getTypeName()}));
								}
								// A value that fails conversion is bound as SQL NULL instead of
								// aborting the row; it is logged only at level 1 or above.
								value = null;
							}
						}

						if (detectLobStreams && value != null && (cursorTypes[k] == java.sql.Types.VARCHAR || cursorTypes[k] == java.sql.Types.CHAR) && !sourceColumn.isLob()) {
							ColumnDescriptor targetColumn = targetColumns[mapping[i]];
							String strValue = value.toString();
							boolean[] keyTruncated = new boolean[1];
							keyTruncated[0] = false;
							// A decimal digits value of -1 or 0 means no length limit is applied.
							// Parse bit 2 decides whether the truncated string replaces the value
							// or the call only reports truncation.
							if (targetColumn.getColumnSize() != -1 && targetColumn.getColumnSize() != 0) {
								if (parseOptions.hasParseBit(2))
									value = this.session.truncateIdentifier(strValue, targetColumn.getColumnSize() / parseOptions.level, keyTruncated);
								else
									this.session.truncateIdentifier(strValue, targetColumn.getColumnSize() / parseOptions.level, keyTruncated);
							}

							if (keyTruncated[0]) {
								if (this.logger != null) {
									// Created lazily and indexed by mapping position, so each
									// column warns at most once per transfer.
									if (truncationLogged == null) truncationLogged = new boolean[targetColumns.length];
									if (!truncationLogged[i]) {
										truncationLogged[i] = true;
										if (this.logLevel >= 2) {
											this.logger.logMessage(2,
													LogCategory.TRANSFER.forConnection(session.getUserConnectionId()),
													"Warning: The size of data for the column '" + targetColumn.getColumnName() + "' with size '" + strValue.length() + "' is too large and " + (keyTruncated[0] ? "is" : "may be") + " truncated to '" + targetColumn.getColumnSize() + "'.");
										}
									}
								}

								// Without truncation enabled, option bit 1 turns an oversize value
								// into a hard failure.
								if (!parseOptions.hasParseBit(2) && parseOptions.hasOptionBit(1))
									throw new Exception("Warning: The size of string data for the column '" + targetColumn.getColumnName() + "' with size '" + strValue.length() + "' is too large.");
							}
						} else if (value != null && (cursorTypes[k] == java.sql.Types.BINARY || cursorTypes[k] == java.sql.Types.VARBINARY || cursorTypes[k] == java.sql.Types.LONGVARBINARY) && !sourceColumn.isLob()) {
							ColumnDescriptor targetColumn = targetColumns[mapping[i]];
							if (targetColumn.getColumnSize() != -1 && targetColumn.getColumnSize() != 0) {
								if (value instanceof byte[]) {
									byte[] bytes = (byte[]) value;
									if (bytes.length > targetColumn.getColumnSize()) {
										if (this.logger != null) {
											if (truncationLogged == null) truncationLogged = new boolean[targetColumns.length];
											if (!truncationLogged[i]) {
												truncationLogged[i] = true;
												if (this.logLevel >= 2) {
													this.logger.logMessage(2,
															LogCategory.TRANSFER.forConnection(session.getUserConnectionId()),
															"Warning: The size of data for the column '" + targetColumn.getColumnName() + "' with size '" + bytes.length + "' is too large and may be truncated to '" + targetColumn.getColumnSize() + "'.");
												}
											}
										}

										if (!parseOptions.hasParseBit(8) && parseOptions.hasOptionBit(1))
											throw new Exception("Warning: The size of binary data for the column '" + targetColumn.getColumnName() + "' with size '" + bytes.length + "' is too large.");

										// With parse bit 8, a byte array is cut to the column
										// size. For example, 12 bytes into a size of 8 keeps the
										// first 8.
										if (parseOptions.hasParseBit(8))
											value = Arrays.copyOf(bytes, targetColumn.getColumnSize());
									}
								} else if (value instanceof Blob) {
									Blob blob = (Blob) value;
									if (blob.length() > targetColumn.getColumnSize()) {
										if (this.logger != null) {
											if (truncationLogged == null) truncationLogged = new boolean[targetColumns.length];
											if (!truncationLogged[i]) {
												truncationLogged[i] = true;
												if (this.logLevel >= 2) {
													this.logger.logMessage(2,
															LogCategory.TRANSFER.forConnection(session.getUserConnectionId()),
															"Warning: The size of data for the column '" + targetColumn.getColumnName() + "' with size '" + blob.length() + "' is too large and may be truncated to '" + targetColumn.getColumnSize() + "'.");
												}
											}
										}

										if (!parseOptions.hasParseBit(8) && parseOptions.hasOptionBit(1))
											throw new Exception("Warning: The size of binary data for the column '" + targetColumn.getColumnName() + "' with size '" + blob.length() + "' is too large.");

										if (parseOptions.hasParseBit(8))
											value = new LimitedBlob(blob, targetColumn.getColumnSize());
									}
								} else if (value instanceof ByteArrayInputStream && parseOptions.hasParseBit(8)) {
									value = new LimitedInputStream((ByteArrayInputStream) value, targetColumn.getColumnSize());
								}
							}
						}

						// LOB key columns build a key used to skip duplicate rows
						if (sourceColumn.isLob() && keyBuilder != null) {
							// A NUL character separates the key parts, so the values "a","bc" and
							// "ab","c" produce different keys. A null value adds nothing but still
							// counts toward keyLength.
							if (value != null) keyBuilder.append(value.toString()).append((char) 0);
							keyLength++;
						}

						if (this.logger != null && this.logLevel >= 5) {
							if (sbLogMessage == null)
								sbLogMessage = new StringBuilder();
							else
								sbLogMessage.append(", ");

							sbLogMessage.append(DataAccessMessages.format("[Parameter Column:{0}, DataType:{1}, Value:{2}]",
									new Object[]{sourceColumn.getName(), cursorTypes[k], (value == null ? "<NULL>" : DbUtils.formatValue(value, "yyyy-MM-dd'T'HH:mm:ss.SSSZ"))}));
						}
						paramValues[k++] = value;
					}
				}

				if (keyBuilder != null && keyBuilder.length() > 0) {
					String keyValue = keyBuilder.toString();
					keyBuilder.setLength(0);
					if (seenKeys.containsKey(keyValue)) {
						// A duplicate row is not counted, so the batch and commit modulo checks
						// only see rows that were actually sent.
						transferCount--;
						if (paramValues.length > keyLength) {
							// The last duplicate's parameters are kept only when the row has
							// columns beyond the key parts.
							seenKeys.put(keyValue, paramValues.clone());
						}

						if (this.logger != null && this.logLevel >= 2) {
							this.logger.logMessage(2,
									LogCategory.TRANSFER.forConnection(session.getUserConnectionId()),
									"The current row with key = '" + keyValue + "' is a duplicate.");
						}
						continue;
					} else {
						seenKeys.put(keyValue, null);
					}
				}
				// When validate is set, rows are queued and sent every maxRows rows. Otherwise
				// each row executes immediately.
				if (parseOptions.validate)
					addBatchRow(preparedStatement, paramValues, targetTypes);
				else
					result.merge(this.executeRow(preparedStatement, paramValues, targetTypes));
				if (parseOptions.catalogName != null) EntryRegistry.addUsage(parseOptions.catalogName, 1L);
				if (this.logger != null && this.logLevel >= 5) {
					// sbLogMessage is non-null here only if at least one column was mapped, since
					// it is built inside the column loop.
					this.logger.logMessage(5, LogCategory.TRANSFER.forConnection(session.getUserConnectionId()), DataAccessMessages.format("Prepared Parameters: {0}.", new Object[]{sbLogMessage.toString()}));
				}

				// With maxRows 0, nothing is sent until the final executeBatch after the loop.
				if (parseOptions.validate && maxRows > 0 && transferCount % maxRows == 0) {
					long commitStartTime = System.currentTimeMillis();
					if (this.logger != null) this.logger.logMessage(2, LogCategory.TRANSFER.forConnection(session.getUserConnectionId()).forConnection(session.getUserConnectionId()), String.valueOf(transferCount) + " rows are being committed.");
					result.merge(this.executeBatch(preparedStatement));
					long commitEndTime = System.currentTimeMillis();
					commitTime = commitEndTime - commitStartTime;
					// Resets the start time so that commit time is not counted again as process
					// time.
					startTime = commitEndTime;
					if (this.logger != null) this.logger.logMessage(2, LogCategory.TRANSFER.forConnection(session.getUserConnectionId()), String.valueOf(transferCount) + " rows are committed. Elapsed time: " + (readTime + processTime + commitTime) + "ms, Next time: " + readTime + "ms, Process time: " + processTime + "ms, Commit time: " + commitTime + "ms");
					totalReadTime += readTime;
					totalProcessTime += processTime;
					totalCommitTime += commitTime;
					readTime = 0;
					processTime = 0;
				}

				if (parseOptions.autoCommit && fetchSize > 0 && transferCount % fetchSize == 0) {
					this.commit();
					if (this.logger != null && this.logLevel >= 5) {
						this.logger.logMessage(5, LogCategory.TRANSFER.forConnection(session.getUserConnectionId()), DataAccessMessages.format("Ended transaction"));
					}
				}

				endTime = System.currentTimeMillis();
				processTime += (endTime - startTime);
				startTime = endTime;
			}

			// Sends the remaining queued rows. This runs even if zero rows are left.
			if (parseOptions.validate) {
				startTime = System.currentTimeMillis();
				if (this.logger != null) this.logger.logMessage(2, LogCategory.TRANSFER.forConnection(session.getUserConnectionId()), String.valueOf(transferCount) + " rows are being committed.");
				result.merge(this.executeBatch(preparedStatement));
				long commitEndTime = System.currentTimeMillis();
				commitTime = commitEndTime - startTime;
				if (this.logger != null) this.logger.logMessage(2, LogCategory.TRANSFER.forConnection(session.getUserConnectionId()), String.valueOf(transferCount) + " rows are committed. Elapsed time: " + (readTime + processTime + commitTime) + "ms, Next time: " + readTime + "ms, Process time: " + processTime + "ms, Commit time: " + commitTime + "ms");
				totalReadTime += readTime;
				totalProcessTime += processTime;
				totalCommitTime += commitTime;
			}
			if (parseOptions.autoCommit)
				this.commit();

			if (this.logger != null) {
				this.logger.logMessage(2, LogCategory.TRANSFER.forConnection(session.getUserConnectionId()), "The transfer is finished. Elapsed time: " + (totalReadTime + totalProcessTime + totalCommitTime) + "ms, Next time: " + totalReadTime + "ms, Process time: " + totalProcessTime + "ms, Commit time: " + totalCommitTime + "ms");
			}
		} catch (Exception Ex) {
			StringBuilder logBuilder = new StringBuilder();
			StringBuilder errorBuilder = new StringBuilder();
			if (Ex instanceof BatchUpdateException) {
				// The affected count adds the rows from earlier batches to the per-statement
				// counts reported by the failed batch.
				int affected = sumUpdateCounts(((BatchUpdateException) Ex).getUpdateCounts()) + result.count;
				logBuilder.append(StringUtil.formatMessage("Updating Row is failed. ERROR: {0}, AffectedCount: {1} ", new String[]{Ex.getMessage(), String.valueOf(affected)}));
				errorBuilder.append(StringUtil.formatMessage("Updating Row is failed. ERROR: {0}, AffectedCount: {1} ", new String[]{Ex.getMessage(), String.valueOf(affected)}));
			} else if (!StringUtil.isEmpty(session.getConnectionInfo())) {
				logBuilder.append(session.getConnectionInfo()).append(StringUtil.getSystemProperty("line.separator", "\r\n"));
				errorBuilder.append(session.getConnectionInfo());
			} else {
				logBuilder.append("Failed to cache row [").append(transferCount).append("] ").append(StringUtil.getMessage(Ex)).append(StringUtil.getSystemProperty("line.separator", "\r\n"));
				errorBuilder.append("Failed to cache row [").append(transferCount).append("] ").append(Ex.getMessage());
			}

			logBuilder.append("StackTrace:\r\n").append(StringUtil.getStackTraceString(Ex));
			Throwable innerEx = Ex.getCause();
			while (innerEx != null) {
				logBuilder.append("\r\n").append(innerEx).append("\r\n");
				logBuilder.append("StackTrace:\r\n").append(StringUtil.getStackTraceString(innerEx));
				innerEx = innerEx.getCause();
			}

			// Kept on the result as well as thrown.
			result.error = new Exception(errorBuilder.toString(), Ex);
			if (parseOptions.autoCommit) {
				try {
					this.rollback();
				} catch (Exception RBEx) {
					logBuilder.append("Failed to rollback transaction ").append(StringUtil.getMessage(RBEx)).append(StringUtil.getSystemProperty("line.separator", "\r\n"));
				}
			}

			if (this.logger != null)
				this.logger.logMessage(0, LogCategory.TRANSFER.forConnection(session.getUserConnectionId()), logBuilder.toString());
			throw result.error;
		} finally {
			// Runs on both success and failure, so auto-commit is restored even after a rethrow.
			if (parseOptions.autoCommit && autoCommitSuspended)
				this.resumeAutoCommit();
		}
		return result;
	}

	protected abstract String buildSql(TableSource query, ColumnDescriptor[] targetColumns, Integer[] mapping, CacheWriteOptions parseOptions) throws Exception;

	protected PreparedStatement prepare(TableSource query, ColumnDescriptor[] columns, Integer[] mapping, CacheWriteOptions parseOptions) throws Exception {
		String sql = this.buildSql(query, columns, mapping, parseOptions);
		if (this.logger != null) {
			this.logger.logMessage(4,
					LogCategory.SQL.forConnection(session.getUserConnectionId()),
					"Preparing statement: [{0}].", sql);
		}
		return session.getConnection().prepareStatement(sql);
	}

	protected void addBatchRow(PreparedStatement preparedStatement, Object[] paramValues, int[] cursorTypes) throws Exception {
		for (int i = 0; i < paramValues.length; i++) {
			if (paramValues[i] == null) {
				preparedStatement.setNull(i + 1, cursorTypes[i]);
			} else if (paramValues[i] instanceof InputStream) {
				preparedStatement.setBinaryStream(i + 1, (InputStream) paramValues[i]);
			} else {
				preparedStatement.setObject(i + 1, paramValues[i]);
			}
		}
		preparedStatement.addBatch();
	}

	protected UpdateCounts executeBatch(PreparedStatement preparedStatement) throws Exception {
		UpdateCounts result = new UpdateCounts();
		int[] executionResult = null;
		try {
			executionResult = preparedStatement.executeBatch();

		} catch (BatchUpdateException ex) {
			throw ex;
		} finally {
			// Clears the batch even when execution throws, so a failed batch is not resent by the
			// next call.
			preparedStatement.clearBatch();
		}
		result.count = sumUpdateCounts(executionResult);

		return result;
	}

	protected void commit() throws Exception {
		session.resetSession();
	}

	protected void rollback() throws Exception {
		session.abort();
	}

	protected Object convertValue(Object value, ColumnDescriptor metaData, CacheWriteOptions parseOptions) throws Exception {
		int parseOptionFlags = 0;
		// Parse bit 4 sets flag 1, and the presence of a wrapper adds flag 4. Both can be
		// combined, giving 5.
		if (parseOptions.hasParseBit(4))
			parseOptionFlags = 1;
		if (this.wrapper != null)
			parseOptionFlags |= 4;
		return session.convertValue(value, metaData.getDataType(), parseOptionFlags);
	}

	protected UpdateCounts executeRow(PreparedStatement preparedStatement, Object[] paramValues, int[] cursorTypes) throws SQLException {
		for (int i = 0; i < paramValues.length; i++) {
			if (paramValues[i] == null)
				preparedStatement.setNull(i + 1, cursorTypes[i]);
			else
				preparedStatement.setObject(i + 1, paramValues[i]);
		}
		UpdateCounts result = new UpdateCounts();
		// execute() returns true only when the first result is a result set, so this count
		// reflects that and not the number of rows updated.
		result.count = (preparedStatement.execute() ? 1 : 0);
		return result;
	}

	protected HashMap<String, Object> getSeenKeys() {
		return seenKeys;
	}

	/**
	 * Returns false when the session is not connected or the switch fails, and logs the failure
	 * instead of throwing.
	 */
	protected boolean suspendAutoCommit() {
		try {
			if (!session.isConnected())
				return false;
			session.setAutoCommit(false);
			return true;
		} catch (Exception Ex) {
			if (this.logger != null) {
				this.logger.logMessage(2,
						LogCategory.TRANSACTION.forConnection(session.getUserConnectionId()),
						"Unable to suspend the AutoCommit.");
			}
			return false;
		}
	}

	protected void resumeAutoCommit() {
		try {
			session.setAutoCommit(true);
		} catch (Exception Ex) {
			if (this.logger != null) {
				this.logger.logMessage(2,
						LogCategory.TRANSACTION.forConnection(session.getUserConnectionId()),
						"Unable to resume the AutoCommit.");
			}
		}
	}

	/**
	 * Positive counts are added. SUCCESS_NO_INFO counts as one row. Zero and EXECUTE_FAILED add
	 * nothing. For example, {2, -2, -3} gives 3.
	 */
	private int sumUpdateCounts(int[] updateCounts) {
		int sum = 0;

		if (updateCounts != null) {
			for (int count : updateCounts) {
				if (count > 0)
					sum += count;
				else if (count == java.sql.Statement.SUCCESS_NO_INFO)
					sum++;
			}
		}

		return sum;
	}

	private boolean hasLobParams(ColumnDescriptor[] columns) {
		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].isLob()) return true;
			}
		}

		return false;
	}

	/**
	 * The locale is fixed by the first call; any later localId is ignored because the cached
	 * instance is returned.
	 */
	private DatabaseValueConverter getLocaleContext(String localId) {
		if (localeContext == null) {
			localeContext = DatabaseValueConverter.instance.copy();
			localeContext.setLocale(new Locale(localId));
		}
		return localeContext;
	}
}
