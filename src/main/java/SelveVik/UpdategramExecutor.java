/*
 * Runs an updategram by splitting the statement's XML into sync blocks and executing each block's
 * rows. A one-row block is rendered for the session's driver and run as a prepared query. A block
 * with several rows is parsed row by row and run through one batch executor made from its first
 * row. Failures are collected per block and per batch row rather than stopping the loop, then
 * thrown together at the end. Otherwise the summed affected row count becomes the fetch limit of
 * the returned result set.
 */
package SelveVik;

import java.util.List;

/**
 * Executes updategrams.
 *
 */
class UpdategramExecutor extends BaseStatement {

    /**
     * No setup is done before execution, and wrapResult returns the cursor unchanged.
     */
    @Override
    protected void preExecute() throws Exception {
    }

    @Override
    protected ResultRowCursor wrapResult(ResultRowCursor result) throws Exception {
        return result;
    }

    /**
     * Executes the statement.
     * @throws Exception if there is an error.
     */
    @Override
    public ResultRowCursor executeQuery() throws Exception {
        BatchStatementExecutor stmtExecutor = null;
        XmlUpdategramNode before = statement.asXml();

        ChangeSetParser changeSetParser = new ChangeSetParser(before.getName());

        // currentSync is 1-based and labels each collected error as Sync[n].
        int currentSync = 1;
        StringBuilder syncErrors = new StringBuilder();
        SyncBlock[] syncGroupList = changeSetParser.getRows();
        // This check runs before any block executes, so a rejected updategram changes nothing.
        if (syncGroupList.length > 1 && !isMultipleSyncsEnabled()) {
            throw ErrorBuilder.create(ErrorCategory.STMT, "Multiple sync blocks were detected but EnableMultipleSyncs was set to false.");
        }

        int totalRowCount = 0;
        DatabaseValueConverter dataContext = this.connection.getValueConverter();
        for (SyncBlock syncGroup : syncGroupList) {
            try {

                // simple case where there's only one row in the sync block
                if (syncGroup.size() == 1) {

                    RelativeOrderClause rrt = syncGroup.get(0);
                    // The single-row path renders with a driver built from the session info, while
                    // the multi-row path below calls render() with no driver.
                    String query = rrt.render(DatabaseDriver.create(session.getInfo()));
                    List items = rrt.params;
                    // A new parameter list is built for each row from that row's values.
                    SqlParameterList params = new SqlParameterList();
                    for (Object p : items) {
                        OrderItem param = (OrderItem) p;
                        int typeCode = SchemaTypeUtils.typeCodeFor(param.type);
                        // Each parameter value is converted by the connection's value converter to
                        // the type code mapped from its declared type.
                        Object typedValue = (dataContext.convert((Object) param.value, typeCode, 0));
                        params.add(new SqlParameter(param.name, typedValue));
                    }

                    ResultRowCursor rs = null;
                    try {
                        rs = runQuery(query, params);
                        // Only positive row counts are added, so a zero or negative count leaves
                        // the total unchanged.
                        if (rs.getRowCount() > 0) {
                            totalRowCount += rs.getRowCount();
                        }
                    } finally {
                        // The cursor is closed even when the query throws, and the exception still
                        // reaches the block's catch.
                        if (rs != null) rs.close();
                    }
                } else {
                    // several rows in the sync block, processed as an updategram chunk
                    for (int i = 0; i < syncGroup.size(); i++) {
                        RelativeOrderClause rrt = syncGroup.get(i);
                        String row = rrt.render();
                        SqlStatement qo = SqlStatement.parse(row);

                        // The executor is built from the first row's tree and reused for every
                        // later row of the block.
                        if (stmtExecutor == null) {
                            stmtExecutor = this.connBase.createBatchExecutor(qo.getTree());
                        }

                        List items = syncGroup.get(i).params;
                        SqlParameterList params = new SqlParameterList();
                        for (Object p : items) {
                            OrderItem param = (OrderItem) p;
                            int typeCode = SchemaTypeUtils.typeCodeFor(param.type);
                            Object typedValue = (dataContext.convert((Object) param.value, typeCode, 0));
                            params.add(new SqlParameter(param.name, typedValue));
                        }

                        stmtExecutor.executeWithParameters(null, qo, params);
                    }
                }
            } catch (Exception ex) {
                // Messages are separated by the line.separator system property, with CRLF as the
                // fallback value.
                if (syncErrors.length() > 0) {
                    syncErrors.append(StringUtil.getSystemProperty("line.separator", "\r\n"));
                }

                syncErrors.append("Sync[" + currentSync + "]: " + StringUtil.getMessage(ex));

            }

            // This runs even after a failed block and reads per-row results from the block's
            // executor; rows with an error are reported, and the others add their update counts.
            if (stmtExecutor != null) {
                // getLengths gives one count per batch row, and a row with an error adds its
                // message instead of its count. For example, counts [1, 0, 1] with an error on row
                // 1 add 2 to the total and one Sync line.
                int[] updatedCounts = stmtExecutor.getLengths();
                if (updatedCounts != null) {
                    for (int i = 0; i < updatedCounts.length; i++) {
                        Exception ex = stmtExecutor.getError(i);
                        if (ex != null) {
                            if (syncErrors.length() > 0) {
                                syncErrors.append(StringUtil.getSystemProperty("line.separator", "\r\n"));
                            }

                            syncErrors.append("Sync[" + currentSync + "]: " + StringUtil.getMessage(ex));
                        } else {
                            totalRowCount += updatedCounts[i];
                        }
                    }
                }
                // Clearing the executor makes the next multi-row block build its own from that
                // block's first row.
                stmtExecutor = null;
            }
            currentSync++;
        }

        // Any collected error fails the whole call, even though the blocks that succeeded have
        // already run.
        if (syncErrors.length() > 0) {
            throw ErrorBuilder.create(ErrorCategory.STMT, "Updategrams error: {0}", new Object[]{syncErrors.toString()});
        }

        return new ResultSetBuilder(this.connBase, null)
                .fetchLimit(totalRowCount)
                .getResultSet();
    }

    private ResultRowCursor runQuery(String query, SqlParameterList params) throws Exception {
        return new StatementBuilder()
                .prepare(connection, 1, query)
                .execute(params);
    }

    /**
     * Defaults to true when the property is missing or empty. Otherwise the value is parsed
     * strictly with false as the fallback, so an unparsable value disables multiple syncs.
     */
    private Boolean isMultipleSyncsEnabled() throws CodedException2 {
        boolean multiSyncsEnabled = true;
        String propVal = connection.getProperty("enablemultiplesyncs");
        if (propVal != null && propVal.length() > 0) {
            multiSyncsEnabled = StringUtil.parseBooleanStrict(propVal, false);
        }
        return multiSyncsEnabled;
    }
}
