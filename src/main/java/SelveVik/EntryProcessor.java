/*
 * Handles each query result only by reporting the cursor's affected-row count.
 */
package SelveVik;

class EntryProcessor extends AbstractQueryExecutor {
    @Override
    protected void processResult(ResultRowCursor cursor) throws Exception {
        this.reportAffectedRows(cursor);
    }
}
