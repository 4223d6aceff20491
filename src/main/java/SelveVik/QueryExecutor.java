/*
 * Runs a query directly. executeQuery builds a named handle from the statement and root level,
 * opens a session on the meta connection and stores it in prepared. It then fetches rows with the
 * current parameters and flags. The pre-execute hook does nothing and the result cursor is
 * returned unwrapped.
 */
package SelveVik;

class QueryExecutor extends BaseStatement
{
    @Override
    protected void preExecute() throws Exception 
    {
    }

    @Override
    protected ResultRowCursor wrapResult(ResultRowCursor cursor) throws Exception 
    {
        return cursor;
    }

    @Override
    public ResultRowCursor executeQuery() throws Exception
    {
        NamedHandle tag = new NamedHandle(this.statement,this.rootLevel,null,null);
        this.prepared = this.createSession(this.getMetaConnection(),tag);
        return this.getMetaConnection().fetchRows(this.prepared,this.params,this.flags);
    }
}
