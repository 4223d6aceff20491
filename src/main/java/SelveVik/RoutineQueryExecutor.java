package SelveVik;

public class RoutineQueryExecutor extends BaseStatement {
    @Override
    public ResultRowCursor executeQuery() throws Exception {
        // Prepares the statement and keeps the prepared handle on this instance before fetching rows.
        NativeExecuteOperator executor = new NativeExecuteOperator(this.session, getMetaConnection());
        this.prepared = createSession(executor, new NamedHandle(this.statement, this.rootLevel, null, null));
        return executor.fetchRows(this.prepared, this.params, this.flags);
    }
}
