/*
 * Statement whose query marks a registered entry as not running, then returns a result built with
 * a fetch limit of 0; reset does nothing.
 */
package SelveVik;

class CachedQueryStatement extends BaseStatement {

    // nothing to reset
    protected void reset() throws Exception {
    }

    // return the result unchanged
    protected ResultRowCursor passThrough(ResultRowCursor rs) throws Exception {
        return rs;
    }

    public ResultRowCursor executeQuery() throws Exception {
        // disable the entry
        String oid = statement.asKill().getQuery();
        // With an empty or missing entry identifier, the registry is left alone.
        if (!StringUtil.isEmpty(oid)) {
            EntryRegistry.setRunning(oid, false);
        }

        return new ResultSetBuilder(connBase, null).fetchLimit(0).getResultSet();
    }
}
