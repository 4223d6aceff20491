/*
 * Executes a statement by preparing a handle on the meta connection and fetching its rows, with
 * nothing done before execution and no wrapping of the result.
 */
package SelveVik;

/**
 * Query executor that returns the query result unchanged.
 *
 */
class NonTransactionalRollbackStatement
        extends BaseStatement {

    /** * {@inheritDoc} */
    @Override
    protected void preExecute()
            throws Exception {
    }

    /** * {@inheritDoc} */
    @Override
    protected ResultRowCursor wrapResult(final ResultRowCursor results)
            throws Exception {
        // Hands back the same cursor, so callers read the rows as fetched.
        return results;
    }

    /** * {@inheritDoc} */
    @Override
    public ResultRowCursor executeQuery()
            throws Exception {
        // The handle is stored in the inherited prepared field before rows are fetched through it.
        prepared = createSession(getMetaConnection(), new NamedHandle(statement, rootLevel, null, null));
        // Rows come from the same meta connection that prepared the handle.
        return getMetaConnection().fetchRows(prepared,
            params,
            flags);
    }
}
