/*
 * Marks a fetched statement as run from the top of the chain by putting ExecutedFromTopOfChain
 * into its handle, then fetches the rows through DelegatingStore.
 */
package SelveVik;

public class TopLevelExecutor extends DelegatingStore {
    public TopLevelExecutor(ConnectionView sourceStmt,
            ProviderConnection sourceConn) {
        super(sourceStmt, sourceConn);
    }

    public ResultRowCursor fetchRows(StatementHandle stmt,
            SqlParameterList optionMgr, int fetchSize)
            throws Exception {
        // Without a statement or handle the flag is skipped, but the fetch still goes ahead.
        if ((stmt != null) && (stmt.getHandle() != null)) {
            stmt.getHandle().put("ExecutedFromTopOfChain", true);
        }
        return super.fetchRows(stmt, optionMgr, fetchSize);
    }
}
