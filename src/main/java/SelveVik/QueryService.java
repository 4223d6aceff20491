package SelveVik;

/**
 * What the data model panel asks of its owner: the tables and views of the connection, their
 * columns, a query for a table, defining new tables and views, and running a query. Results and
 * errors are written into the object passed.
 */
interface QueryService {
    public void loadTables(ItemGroup tables);

    public void loadTableColumns(TableInfo table);

    public String getTableQuery(TableInfo table);

    public void loadViews(ItemGroup views);

    public void loadViewColumns(ViewInfo view);

    public void createTable(ObjectDefinition definition);

    public void createView(ObjectDefinition definition);

    public void executeQuery(QueryRequest request);
}
