/*
 * Evaluates a query tree by opening one reader per table source at session level 0, chaining the
 * readers as peers, setting row limits on the first and sending it to the session. The generic
 * evaluateBase, evaluateWith and setup overrides cast their argument and forward to typed
 * versions. evaluateWith returns null and setup does nothing. The head channel is kept in result
 * for getResult.
 */
package SelveVik;

import java.util.List;

public class ResultEvaluator extends AbstractEvaluator {
    private SessionApi ownerTable;
    private ReliableChannel result;
    private DataAccessModel dataAccessModel;

    public ReliableChannel getResult() {
        return this.result;
    }

    ResultEvaluator(QueryExecutionContext execContext, DataAccessModel dataAccessModel, SessionApi sessionApi) {
        super(execContext);
        this.dataAccessModel = dataAccessModel;
        this.ownerTable = sessionApi;
    }

    private ReliableChannel evaluateTree(TreeNode<QueryExecutionContext> treeNode) throws Exception {
        try {
            this.result = buildCursor((TreeNode) treeNode);
            // result is assigned before sendPacket, so getResult returns the channel even when
            // sending throws.
            this.result.sendPacket(this.ownerTable, 0, null);
            return this.result;
        } catch (Exception e) {
            throw e;
        }
    }

    private void applyLimits(ReliableChannel resultCursor, TreeNode<QueryExecutionContext> treeNode) throws Exception {
        // An unlimited request kind forces the first row to 1 and ignores the node's offset; the
        // upper limit, depth and timeout apply either way. For example, lower index 10 gives first
        // row 11, or 1 when unlimited.
        resultCursor.configure(QueryUtils.isUnlimited(this.ownerTable.getRequest().getKind()) ? 1 : offsetOf(treeNode), limitOf(treeNode), this.dataAccessModel.getConfig().getDepth(), this.dataAccessModel.getConfig().getTimeout());
    }

    protected ReliableChannel buildCursor(TreeNode<QueryExecutionContext> treeNode) throws Exception {
        ReliableChannel cursor;
        // Level 0 must hold at least one source, since get(0) throws on an empty list.
        List sources = this.ownerTable.getNodesAt(0);
        TableSource queryNode2 = (TableSource) sources.get(0);
        Argument filter = queryNode2.getFilter();
        ReliableChannel openReader = openReader(treeNode.getContext(), treeNode.getValue(), queryNode2, JoinType.NONE);
        ReliableChannel lastCursor = openReader;
        for (int i = 1; i < sources.size(); i++) {
            // Each source takes its join type from the filter of the source before it, so the
            // first source's filter decides how the second one joins.
            JoinType joinType = filter.getJoinType();
            TableSource queryNode22 = (TableSource) sources.get(i);
            cursor = openReader(treeNode.getContext(), treeNode.getValue(), queryNode22, joinType);
            lastCursor.setPeer(cursor);
            lastCursor = cursor;
            filter = queryNode22.getFilter();
        }
        // Limits are set on the head reader only, and the head is what the caller receives.
        applyLimits(openReader, treeNode);
        return openReader;
    }

    // The channel takes the 1-based first row; the OFFSET is the number of rows skipped.
    protected int offsetOf(TreeNode<QueryExecutionContext> treeNode) {
        return ((BoundedRowSet) treeNode.getContext()).getLowerIndex() + 1;
    }

    protected int limitOf(TreeNode<QueryExecutionContext> treeNode) {
        return ((BoundedRowSet) treeNode.getContext()).getUpperIndex();
    }

    private ReliableChannel openReader(ResultNode resultNode, QueryExecutionContext execContext, TableSource queryNode2, JoinType joinType) throws Exception {
        return this.dataAccessModel.openReader(resultNode, execContext, queryNode2, joinType);
    }

    protected ReliableChannel evaluateBase(TreeNode<QueryExecutionContext> treeNode, QueryExecutionContext execContext) throws Exception {
        return evaluateTree(treeNode);
    }

    protected ReliableChannel evaluateWith(Chain<QueryExecutionContext> chain, QueryExecutionContext execContext) throws Exception {
        return null;
    }

    protected void setup(QueryExecutionContext execContext) {
    }

    @Override
    protected void setup(Object obj) {
        setup((QueryExecutionContext) obj);
    }

    @Override
    protected Object evaluateBase(TreeNode treeNode, Object obj) throws Exception {
        return evaluateBase(treeNode, (QueryExecutionContext) obj);
    }

    @Override
    protected Object evaluateWith(Chain chain, Object obj) throws Exception {
        return evaluateWith(chain, (QueryExecutionContext) obj);
    }
}
