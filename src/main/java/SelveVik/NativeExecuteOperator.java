/*
 * Runs a native statement. fetchRows takes the statement tree from the handle and requires it to
 * be a NativeStatement. It parses the native text into a new SqlStatement and executes that
 * through a PassThroughStatement at root level 1 with the given parameters. The context has to be
 * a CacheConnectionBase for the cast to succeed.
 */
package SelveVik;

public class NativeExecuteOperator extends DelegatingStore
{
    public NativeExecuteOperator(final ConnectionView metadataSource3, final ProviderConnection metadataConnection2) {
        super(metadataSource3, metadataConnection2);
    }
    
    @Override
    public ResultRowCursor fetchRows(final StatementHandle sessionHandle2, final SqlParameterList list, final int n) throws Exception {
        final ResultNode statement = sessionHandle2.getStatistics().getSource().getTree();
        if (!(statement instanceof NativeStatement)) {
            throw ErrorBuilder.create(ErrorCategory.CORE, "Expect a SqlNativeExecuteStatement.");
        }
        final SqlStatement query = SqlStatement.parse(((NativeStatement)statement).getNativeStatement());
        final PassThroughStatement handler = new PassThroughStatement();
        handler.setConnBase((CacheConnectionBase)this.context);
        handler.setQuery(query);
        handler.setRootLevel(1);
        return handler.execute(list);
    }
}
