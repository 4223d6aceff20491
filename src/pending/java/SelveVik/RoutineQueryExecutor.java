package SelveVik;

public class RoutineQueryExecutor extends BaseStatement {
    @Override
    public ResultCursor3 executeQuery() throws Exception {
        // Prepares against the current catalog and schema and keeps the prepared statement on this
        // instance before fetching rows.
        NativeExecuteOperator executor = new NativeExecuteOperator(this.session, getStatementConfig());
        this.prepared = executor.prepare(new NamedHandle(this.catalog, getSchema(), null, null));
        return executor.fetchRows(this.prepared, this.filter, getFetchSize());
    }
}
