package SelveVik;

public class TopLevelExecutor extends AbstractMetadataProvider {
    public TopLevelExecutor(MetadataSource3 sourceStmt,
            MetadataConnection2 sourceConn) {
        super(sourceStmt, sourceConn);
    }

    /**
     * Tags the statement handle so code further down the chain can tell it was run from the top
     * executor. Statements without a handle run untagged.
     */
    public ResultCursor3 execute(BulkStatement stmt,
            Options2 optionMgr, int fetchSize)
            throws Exception {
        if ((stmt != null) && (stmt.getHandle() != null)) {
            stmt.getHandle().put("ExecutedFromTopOfChain", true);
        }
        return super.execute(stmt, optionMgr, fetchSize);
    }
}
