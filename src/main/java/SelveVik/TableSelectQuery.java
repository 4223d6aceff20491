package SelveVik;

/**
 * A statement on a virtual table, named "Name#TEMP" (the connection's temporary tables) or
 * "Name#CACHE" (the cache). It runs on the store that BulkRowsManager resolves the target name to,
 * not on the data source; a name without either suffix resolves to the default store.
 */
class TableSelectQuery extends BaseStatement {

    @Override
    public ResultRowCursor executeQuery() throws Exception {
        ProviderConnection store = connection.getRowsManager().getTable(statement.getTree().getLabel());
        // The handle is kept in the inherited field, as the other statements do.
        prepared = createSession(store, new NamedHandle(statement, rootLevel, null, null));
        return store.fetchRows(prepared, params, flags);
    }
}
