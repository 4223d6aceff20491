/*
 * Presents user defined views as tables. A subclass fills the parallel arrays viewNames and
 * viewQueries in ensureLoaded, which every lookup calls first. listColumns runs a view's query
 * once to learn its columns and caches them per view index. wrapResult turns a table reference
 * that names a view into a nested query built from the view's SQL. authorize, unauthorize and
 * isValidName all go through the abstract checkAccess, with operation codes 0, 1 and 2.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.TreeMap;

abstract class UserDefinedViewBase extends AbstractDatabaseSession {
    public UserDefinedViewBase(CacheConnectionBase connection) {
        this.context = connection;
    }

    @Override
    public void selectDatabase(String database) {
        // The stored name is what listColumns and wrapResult compare database names against.
        this.schemaName = database;
    }

    @Override
    public String[] listTables(String catalog) throws Exception {
        this.ensureLoaded();
        return this.viewNames;
    }

    @Override
    public ColumnDescriptor[] listColumns(String catalog, String database, String table) throws Exception {
        this.ensureLoaded();
        if (StringUtil.isEmpty(table)) {
            return null;
        }
        // Databases are compared ignoring case; a database other than the selected one gives null.
        if (!StringUtil.equalsIgnoreCase(database, this.schemaName)) {
            return null;
        }
        // The index found here also selects the view's query in viewQueries and its slot in
        // columnCache, so the arrays must stay aligned by position.
        int index = StringUtil.indexOfIgnoreCase(this.viewNames, table);
        if (index < 0) {
            return null;
        }
        // The cache is created on first use with one slot per view name.
        if (this.columnCache == null) {
            this.columnCache = new ColumnDescriptor[this.viewNames.length][];
        }
        ColumnDescriptor[] columns = this.columnCache[index];
        // A null slot means the view's columns have not been fetched yet. The first call runs the
        // view query, and later calls reuse the stored copies. Those copies keep the catalog,
        // database and table spelling of the first call, even when a later call matches with
        // different case.
        if (columns == null) {
            String query = this.viewQueries[index];
            ColumnDescriptor[] cols = this.fetchViewColumns(query);
            columns = new ColumnDescriptor[cols.length];
            // With upperCaseIdentifiers set, the names are upper-cased: for example, table
            // "orders" and column "id" become "ORDERS" and "ID".
            boolean fc = this.context.configLoader.upperCaseIdentifiers;
            if (fc) {
                catalog = StringUtil.toUpperCase(catalog);
                database = StringUtil.toUpperCase(database);
                table = StringUtil.toUpperCase(table);
            }
            for (int j = 0; j < cols.length; ++j) {
                ColumnDescriptor col = cols[j];
                String colName = col.getColumnName();
                if (fc) {
                    colName = StringUtil.toUpperCase(colName);
                }
                // Each copy keeps the fetched column's type, size and flags and replaces only its
                // naming. The table and column names are each passed twice.
                columns[j] = ColumnDescriptor.copyWith(col,
                        col.getOrdinal(),
                        catalog,
                        database,
                        table,
                        table,
                        colName,
                        colName,
                        col.getDataType(),
                        col.getSize(),
                        col.getColumnSize(),
                        col.getPrecision(),
                        col.getScale(),
                        col.isAutoIncrement(),
                        col.isCaseSensitive(),
                        col.isSearchable(),
                        col.isSigned(),
                        col.isReadOnly(),
                        col.isWritable(),
                        col.getTypeName(),
                        col.getRemarks(),
                        col.getDefaultValue());
            }
            this.columnCache[index] = columns;
        }
        return columns;
    }

    @Override
    public TableSource wrapResult(TableSource result, final boolean anySchema) throws Exception {
        this.ensureLoaded();
        // With anySchema false, a reference whose table part differs, ignoring case, from the
        // selected database is returned unchanged.
        if (!anySchema && !StringUtil.equalsIgnoreCase(result.getTable(), this.schemaName)) {
            return result;
        }
        int index = StringUtil.indexOfIgnoreCase(this.viewNames, result.getName());
        if (index < 0) {
            return result;
        }
        String query = this.viewQueries[index];
        // The view query is parsed again on each call. The new source is named "NESTED_QUERY"
        // followed by the view name, and takes the alias, filter, parent, value, applied function
        // and condition from the original reference.
        SqlStatement queryObject = this.parseViewQuery(query);
        TableSource.Builder builder = TableSource.builderOf(result.getSchema(), result.getTable(), "NESTED_QUERY" + result.getName());
        return builder.setAlias(result.getAlias())
                .setFilter(result.getFilter())
                .setParent(result.getParent())
                .setNestedQuery(queryObject.asSelect())
                .setValue(result.getValue())
                .setAppliedFunction(result.getAppliedFunction())
                .setCondition(result.getCondition())
                .build();
    }

    public void execute() throws Exception {
    }

    @Override
    public boolean isOpen() {
        // This class never assigns initialized; it stays false unless a subclass sets it.
        return this.initialized;
    }

    @Override
    public boolean authorize(String operation, BoundedRowSet databaseName) throws Exception {
        return this.checkAccess(0, operation, databaseName);
    }

    @Override
    public boolean unauthorize(String operation, BoundedRowSet databaseName) throws Exception {
        return this.checkAccess(1, operation, databaseName);
    }

    @Override
    public boolean isValidName(String name) throws Exception {
        return this.checkAccess(2, name, null);
    }

    protected abstract void ensureLoaded() throws Exception;

    protected abstract boolean checkAccess(final int operation, final String name, final BoundedRowSet set) throws Exception;

    protected void validateViewNames() throws CodedException2 {
        if (this.viewNames != null) {
            // Because the map ignores case, "Sales" and "SALES" count as duplicates. Null names
            // are skipped, and the first duplicate found raises the error naming it.
            TreeMap map = new TreeMap(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < this.viewNames.length; ++i) {
                String name = this.viewNames[i];
                if (name != null) {
                    if (map.containsKey(name)) {
                        String message = "Invalid User Defined View configuration. There are multiple views with the name: {0}";
                        throw SqlExceptions.wrapPlain(
                                new ErrorDetails(ErrorCategory.METADATA, 0, JdbcMessages.format(message, name)), null);
                    }
                    map.put(name, name);
                }
            }
        }
    }

    private ColumnDescriptor[] fetchViewColumns(String queryText) throws Exception {
        SqlStatement queryObject = this.parseViewQuery(queryText);
        // The session itself is the only decorator. If applying the rules changes the query
        // snapshot, the query refers to another view and is rejected, so one view cannot be built
        // on another.
        ArrayList decorators = new ArrayList();
        decorators.add(this);
        RuleApplier migrator = new RuleApplier(true, false);
        migrator.applyRules(decorators, queryObject);
        if (migrator.isSnapshotChanged()) {
            throw ErrorBuilder.create(ErrorCategory.CORE, "The query \"{0}\" is an invalid user defined view's query. The query contains other user defined views.", new Object[]{queryText});
        }
        CriteriaSelectPlan plan = null;
        ResultRowCursor result = null;
        try {
            plan = new CriteriaSelectPlan();
            plan.setConnBase(this.context);
            plan.setQuery(queryObject);
            plan.setRootLevel(0x1);
            plan.init();
            plan.setFlags(2);
            SqlParameterList args = new SqlParameterList();
            // The plan runs the view query with an empty parameter list, and only the result's
            // column descriptors are kept.
            result = plan.execute(args);
            return result.getColumns();
        } catch (CodedException2 e) {
            // Only CodedException2 is wrapped with the retrieval message; other exceptions pass
            // through unchanged.
            throw ErrorBuilder.create(ErrorCategory.CORE, "Retrieving view columns failed.", e);
        } finally {
            // The result is closed before the plan, whether execution succeeded or failed.
            if (result != null) {
                result.close();
            }
            if (plan != null) {
                plan.close();
            }
        }
    }

    private SqlStatement parseViewQuery(final String text) throws Exception {
        if (text == null) {
            throw ErrorBuilder.create(ErrorCategory.CORE, "The defined query is null.");
        }
        SqlStatement query = SqlStatement.parse(text);
        // Parse errors come back on query.error rather than as an exception, so they are checked
        // here. A statement that is not a select is also refused, so callers only ever receive a
        // parsed select.
        if (query.error != null) {
            throw ErrorBuilder.create(ErrorCategory.CORE, "Invalid view query. Query:{0}, Error:{1}", new Object[]{query.getText(), StringUtil.getMessage(query.error)});
        }
        if (query.asSelect() == null) {
            throw ErrorBuilder.create(ErrorCategory.CORE, "The view query must be a select query. Query:{0}.", new Object[]{query.getText()});
        }
        return query;
    }

    protected String[] viewNames;
    protected String[] viewQueries;
    /**
     * Holds one column array per view index, filled lazily by listColumns.
     */
    protected ColumnDescriptor[][] columnCache;
    protected CacheConnectionBase context;
    protected String schemaName;
    protected boolean initialized;
}
