/*
 * Walks a result tree using the inherited StatementRewriter traversal without changing it, and
 * records whether three kinds of node occur: an enabled BoundedRowSet, an ExistsSubqueryCondition
 * and a CriticalExtensionNode. The flags are set but never cleared, so several walkColumns calls
 * on one scanner accumulate their findings; read them through the has getters after walking.
 */
package SelveVik;

class ClauseScanner extends StatementRewriter {

    private boolean foundValueNode = false;

    private boolean foundCriticalExtension = false;

    private boolean foundBoundedRowSet = false;

    public void walkColumns(ResultNode element) throws CodedException2 {
        try {
            walkElement(element);

        } catch (Exception e) {
            // Any failure from the walk, checked or unchecked, reaches the caller only as the
            // wrapped CodedException2.
            throw SqlExceptions.wrap((Throwable) e);
        }
    }

    @Override
    protected boolean walkElement(final ResultNode value) throws Exception {
        // record whether an enabled bounded row set occurs

        if ((value instanceof BoundedRowSet) && ((BoundedRowSet) value).isEnabled()) {
            foundBoundedRowSet = true;
        }

        super.walkElement(value);

        // Returns false whatever the node is; the base walk above still runs for every node.
        return false;
    }

    @Override
    protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand condition) throws Exception {
        // Only this condition type sets the flag that hasValueNode reports.
        if (condition instanceof ExistsSubqueryCondition)
            foundValueNode = true;

        if (condition instanceof CriticalExtensionNode)
            foundCriticalExtension = true;

        return super.rewriteCondition(condition);
    }

    public boolean hasValueNode() {
        return foundValueNode;
    }

    public boolean hasCriticalExtension() {
        return foundCriticalExtension;
    }

    public boolean hasBoundedRowSet() {
        return foundBoundedRowSet;
    }
}
