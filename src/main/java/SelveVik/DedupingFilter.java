package SelveVik;

/**
 * Returns only rows that appear both before and after an iteration reset.
 */
class DedupingFilter extends UnionQuery {
    private UniqueRowSet pending;
    private UniqueRowSet seen;
    /**
     * Rows go to pending until onIterationReset switches this to seen.
     */
    private UniqueRowSet current; // Which one of the two above are we writing to currently
    private boolean drained;

    DedupingFilter(TopOfChainOperator parent, DataAccessModel session, CompositeSelect sql, JoinType type, QueryCancelFlag breaker,
                  boolean setCache, QueryExecutionContext reuseConnection) throws Exception {
        super(parent, session, sql, type, breaker, setCache, reuseConnection);
        pending = new UniqueRowSet(reuseConnection);
        seen = new UniqueRowSet(reuseConnection);
        current = pending;
        drained = false;
    }

    /**
     * Checks membership in seen only.
     */
    protected boolean isSeen(ElementList row) {
        return seen.contains(row);
    }

    @Override
    protected void onIterationReset() {
        // From now on rows are collected into the seen set
        current = seen;
    }

    @Override
    protected void markReplaced(ResultRowCursor replacements) throws Exception {
        super.markReplaced(replacements);

        // Reset current fields
        pending.clear();
        // Both sets are emptied and drained is reset so the replacement result is read from the
        // start.
        seen.clear();

        current = pending;
        drained = false;
    }

    // Collects all rows of the result into the current set once, then returns
    // the pending rows that are also in the seen set.
    @Override
    protected ElementList appendColumns(ResultRowCursor result, ElementList row) throws Exception {
        // The whole result is read once. Later calls only hand out what is left in pending.
        if (!drained) {
            ElementList next = super.appendColumns(result, row);
            while (next != null) {
                // When the current bucket is the seen bucket only rows that
                // also exist in pending are added.
                if (current != seen || pending.containsRow(next))
                    current.addRowData(next);
                // This loop reads until the result returns null.
                next = super.appendColumns(result, row);
            }
            // The result is exhausted.
            drained = true;
        }

        // Now it's time to return unique rows back up to the caller
        while (pending.size() > 0) {
            ElementList next = pending.pollRow();
            if (isSeen(next))
                return next;
        }
        // Null means pending is exhausted.
        return null;
    }

    @Override
    protected void markReplaced(Object sql) throws Exception {
        // Assumes sql is a ResultRowCursor; any other type throws ClassCastException.
        markReplaced((ResultRowCursor) sql);
    }
}
