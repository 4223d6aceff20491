/*
 * Updates target-table rows that match each input row's key values, using one generated UPDATE
 * statement. buildWhereClause makes the SQL, with a @p-index parameter for each used column.
 * transfer maps each statement parameter to a source column, then binds and runs the statement
 * once per input row. All of this happens inside one transaction while holding the session
 * connection's lock. The total of the affected row counts is returned.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Updates the rows of a target table that match the key values of each input row.
 */
class DuplicateRowUpdater extends AbstractBatchLoader {

  /**
   * Initialize a new instance of DuplicateRowUpdater class.
   *
   * @param session Transaction context for operation.
   * @param logger Message logger.
   * @param sqlType Passed on to the base loader.
   */
  public DuplicateRowUpdater(AbstractDbDataAccess session, ConnectionLogger logger, int sqlType) {
    // The sqlType is only handed to the base loader and is not used in this class.
    super(session, logger, sqlType);
  }

  /**
   * Runs one prepared UPDATE statement for each row of the input.
   *
   * @param reader Input rows.
   * @param destination Target table name.
   * @param columns Columns of the table to send.
   * @param keyIndexes Indexes of the columns that are bound as statement parameters.
   * @param dataTransfer Properties controlling DataTransfer.
   * @return UpdateCounts Information about rows updated.
   */
  @Override
  public UpdateCounts transfer(ResultRowCursor reader, TableSource destination,
                              ColumnDescriptor[] columns, Integer[] keyIndexes, CacheWriteOptions dataTransfer)
                              throws Exception {
    // count grows by the rows each per-row statement affects.
    UpdateCounts result = new UpdateCounts();

    // The lock on the shared connection keeps other users of that connection from running
    // statements in the middle of this transaction.
    synchronized (session.getConnection()) {
      SqlStatement queryObject = SqlStatement.parse(buildWhereClause(destination, columns, keyIndexes));
      SqlParameterList parameters = new SqlParameterList();
      DatabaseInfo databaseInfo = session.getDatabaseInfo();
      boolean useLabel = session.getSettings().namedParameters;
      List paramlabels = new ArrayList();

      // The filter values come in statement order, and that order fixes parameter order: each
      // label is kept for matching below. The bound name is either the label or the value
      // formatted for this database, depending on the namedParameters setting.
      for (NamedValueRef item : queryObject.getTree().getFilters()) {
        paramlabels.add(item.getLabel());
        parameters.add(new SqlParameter(useLabel ? item.getLabel() : item.formatValue(databaseInfo), null));
      }

      ColumnDescriptor[] sourceColumns = reader.getColumns();
      int[] parameterIndexes = new int[parameters.size()];
      for (int i = 0; i < parameters.size(); i++) {
        String parameterName = (String) paramlabels.get(i);
        parameterIndexes[i] = -1;

        for (int j = 0; j < keyIndexes.length; j++) {
          // This matches a label such as @p7 with the keyIndexes entry 7, comparing from the
          // label's second character. Example: keyIndexes {4, 7} and label @p7 give j = 1. A label
          // with no match keeps -1.
          if (StringUtil.regionMatches(parameterName, 1, "p" + keyIndexes[j], 0)) {
            parameterIndexes[i] = j;
            break;
          }
        }
      }

      int[] outputOrder = new int[columns.length];
      for (int column = 0; column < columns.length; column++) {
        // For each target column, this stores the position of the same-named reader column, found
        // by DbUtils.indexOfColumn under strictMode.
        outputOrder[column] = DbUtils.indexOfColumn(reader.getColumns(), columns[column].getColumnName(), dataTransfer.strictMode);
      }

      // One handle wraps the parsed statement and is prepared again for every row.
      NamedHandle queryContext = new NamedHandle(queryObject, 1);
      // The value saved here is handed back to DbUtils.setAutoCommit in the finally block, whether
      // the transfer succeeds or fails.
      boolean autoCommit = session.isConnected();
      try {
        DbUtils.beginTransaction(session, true, dataTransfer.autoCommit, logger);
        // finishTable runs once before any row is sent, and prepareTable runs once after the last
        // row and before the commit.
        session.finishTable(destination, dataTransfer);

        while (reader.moveToPrevious()) {
          StatementHandle preparedStatement = null;
          ResultRowCursor qResult = null;
          try {
            StringBuilder parametersLog = null;

            for (int parameterIndex = 0; parameterIndex < parameterIndexes.length; parameterIndex ++) {
              SqlParameter param = parameters.get(parameterIndex);
              // This resolves three levels: parameter to keyIndexes slot, slot to target column,
              // target column to reader column. Example: slot 1 gives keyIndexes[1] = 7, and
              // outputOrder[7] gives the reader position.
              int readerIndex = outputOrder[keyIndexes[parameterIndexes[parameterIndex]]];

              Object value = null;
              ColumnDescriptor readerColumnDescriptor = null;
              // When the target column has no reader column, the parameter is bound as null and
              // logged as unknown.
              if (readerIndex != -1) {
                readerColumnDescriptor = sourceColumns[readerIndex];
                value = reader.getObject(readerIndex);
              }
              param.setValue(value);
              // The SQL type comes from the target column, not from the source column.
              param.setSqlType(columns[keyIndexes[parameterIndexes[parameterIndex]]].getDataType());

              if (logger != null) {
                if (parametersLog == null) {
                  parametersLog = new StringBuilder();
                }
                else {
                  parametersLog.append(", ");
                }

                if (readerColumnDescriptor == null) {
                  parametersLog.append(DataAccessMessages.format("[Parameter Column:{0}, DataType:{1}, Value:{2}]",
                      new Object[]{param.getName(), "<UNKNOWN>", "<NULL>"}));
                }
                else {
                  parametersLog.append(DataAccessMessages.format("[Parameter Column:{0}, DataType:{1}, Value:{2}]",
                      new Object[]{readerColumnDescriptor.getColumnName(), Integer.valueOf(readerColumnDescriptor.getDataType()), (value == null ? "<NULL>" : value)}));
                }
              }
            }

            if (logger != null) {
              logger.logMessage(5, LogCategory.SQL.forConnection(session.getUserConnectionId()), DataAccessMessages.format(
                      "Prepared Parameters: {0}.", new Object[]{parametersLog.toString()}));
            }

            // The statement is prepared and run once per row, and the affected row count of each
            // run is added to the total.
            preparedStatement = session.prepareStatement(queryContext);
            qResult = session.fetchRows(preparedStatement, parameters, 0);
            result.count += qResult.getRowCount();
          }
          catch (Exception e) {
            if (logger != null) {
              logger.logMessage(2, LogCategory.SQL.forConnection(session.getUserConnectionId()), "Updating duplicate row is failed. Error:{0}", StringUtil.getMessage(e));
            }
            // Rethrowing sends the error to the outer catch, which rolls the whole transaction
            // back.
            throw e;
          }
          finally {
            // The per-row result is closed and the statement reset even when binding or running
            // fails.
            if (qResult != null) {
              qResult.close();
            }

            if (preparedStatement != null) {
              preparedStatement.reset();
            }
          }
        }

        session.prepareTable(destination, dataTransfer);
        DbUtils.commitTransaction(session, true, dataTransfer.autoCommit, logger);
      }
      catch(Exception e) {
        // Any failure, including one from commit, rolls back before being rethrown.
        DbUtils.rollbackTransaction(session, true, dataTransfer.autoCommit, logger, e);
        throw e;
      }
      finally
      {
        DbUtils.setAutoCommit(session, autoCommit);
      }

      if (logger != null) {
        // This success message is written only after the commit.
        logger.logMessage(5, LogCategory.SQL.forConnection(session.getUserConnectionId()), "Updating duplicate row is successful. Effected Row: {0}", Integer.valueOf(result.count));
      }
    }
    return (result);
  }

  /**
   * Builds the UPDATE statement: key columns form the filter, the other columns are set.
   * Every value is bound as a parameter named @p followed by the column index.
   */
  protected String buildWhereClause(TableSource destination, ColumnDescriptor[] updateColumns, Integer[] keyColumns) throws Exception {
    // Every used column gets a parameter named @p plus its index in updateColumns. Example:
    // keyColumns {0, 2}, where ID at 0 is a key and NAME at 2 is not, gives SET NAME = @p2 WHERE
    // ID = @p0.
    UpdateStatement queryObject = new UpdateStatement(null);
    CloneableList targetColumns = new CloneableList();

    AbstractUpdateCommand fileterCondition = null;
    for (int column = 0; column < keyColumns.length; column ++) {
      // Entries of -1 are skipped, so those columns are neither filtered nor set.
      if (keyColumns[column] != -1) {
        ColumnDescriptor updateColumn = updateColumns[keyColumns[column]];
        if (updateColumn.isKey()) {
          AbstractUpdateCommand condition = new ComparisonCondition(new NamedColumn(updateColumn.getColumnName()), CompareOp.EQUAL, new NamedValueRef("@p" + keyColumns[column]));
          if (fileterCondition == null) {
            fileterCondition = condition;
          }
          else {
            // Each further key column is joined to the filter so far with AND, so a row must match
            // every key.
            fileterCondition = new AndCondition(fileterCondition, LogicalOp.And, condition);
          }
        } else {
          // Non-key columns become SET targets instead of conditions.
          targetColumns.add(new NamedColumn(updateColumn.getColumnName(), new NamedValueRef("@p" + keyColumns[column])));
        }
      }
    }

    queryObject.attachEntries(targetColumns);
    queryObject.setRoot(destination);
    queryObject.attachFallback(fileterCondition);

    // The default driver turns the statement tree into SQL text, which transfer then parses back
    // into a tree.
    DatabaseDriver translator = DatabaseDriver.createDefault();
    return (translator.toSql((ResultNode)queryObject));
  }

  /**
   * Not used by this loader; the statement is built by buildWhereClause.
   *
   * @return String Always null.
   */
  @Override
  protected String buildSql(TableSource tableName, ColumnDescriptor[] columns, Integer[] keys, CacheWriteOptions dataTransfer) throws Exception {
    // transfer never calls this method.
    return (null);
  }
}
