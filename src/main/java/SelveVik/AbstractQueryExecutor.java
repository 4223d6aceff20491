package SelveVik;

import java.util.HashMap;
import java.util.Vector;
import java.sql.Types;

/**
 * Base class for executors that run a parsed query against the metadata session of a cache connection and hand
 * the resulting rows to a subclass through {@link #processResult(ResultRowCursor)}.
 */
public abstract class AbstractQueryExecutor implements Resolvable {

    protected SqlStatement query;
    protected SysScriptConnection queryHelper;
    protected ProviderConnection session;

    protected ScriptContext context;
    protected CacheConnectionBase connection;
    protected SqlParameterList parameters;

    public String getName() {
        return null;
    }

    /**
     * This method is called to process the result of the parsed SQL query and must be implemented by all subclasses.
     *
     * @param rs - the <class>ResultRowCursor</class> that holds the resulting data.
     */
    protected abstract void processResult(ResultRowCursor rs) throws Exception;

    /**
     * Initializes the executor from the given context, runs the query and passes the result to
     * {@link #processResult(ResultRowCursor)}.
     *
     * @param ctx - the <class>ScriptContext</class> related to where the sql is being executed
     */
    public void visit(ScriptContext ctx) throws CodedException2 {
        StatementHandle session = null;
        ResultRowCursor rs = null;
        // Order matters: initialize sets the fields that prepare and executeQueries read, and
        // every table referenced by the query must exist in the session before the main statement
        // is prepared.
        initialize(ctx);
        prepare();
        // execute queries
        executeQueries();
        try {
            // The local names session and query shadow the fields; this.query and this.session
            // refer to the executor's state.
            NamedHandle query = new NamedHandle(this.query, 1);
            // execute the resulting query against the extracted data
            session = this.session.prepareStatement(query);
            // Parameters come from the context attribute "parameters" and may be null if the
            // context never set it.
            rs = this.session.fetchRows(session, parameters, 0);
            // process results
            processResult(rs);
        } catch (Exception ex) {
            // Any failure while preparing, fetching or processing is rethrown as a
            // coded exception in the CORE category.
            throw ErrorBuilder.createFromException(ex, ErrorCategory.CORE);
        } finally {
            // Cleanup failures are swallowed so that an error from the query or processResult is
            // the one that reaches the caller.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            if (session != null) {
                try {
                    session.reset();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * This method is in place so that subclasses can override to add any batching or prepare stages before running the
     * enclosed query. By default does nothing
     */
    protected void prepare() throws CodedException2 {
    }

    /**
     * This method in turn should initialize all the varibles and objects available to subclasses.
     */
    protected void initialize(ScriptContext ctx) throws CodedException2 {
        context = ctx;
        // The casts fail with ClassCastException if the context holds another type under these
        // keys; a missing key yields null and fails later on first use.
        connection = (CacheConnectionBase) ctx.getAttribute("connection");
        query = (SqlStatement) ctx.getAttribute("query");
        parameters = (SqlParameterList) ctx.getAttribute("parameters");
        queryHelper = new SysScriptConnection(connection, null);
        try {
            // A failure to open the metadata session is rethrown as a coded exception, so
            // prepare and executeQueries never run on a half-initialized executor.
            session = connection.openMetadataConnection(false);
        } catch (Exception ex) {
            throw ErrorBuilder.createFromException(ex, ErrorCategory.CORE);
        }
    }

    /**
     * This method is called to execute the parsed query from the SQL and can be overriden by subclasses to support
     * things like batching.
     */
    protected void executeQueries() throws CodedException2 {
        ResultNode tree = query.getTree();
        // For a select, each FROM item is checked on its own; any other tree is checked through
        // its root node only.
        if (tree instanceof SelectQuery) {
            CloneableList<TableSource> fromItems = ((SelectQuery) tree).getFromItems();
            for (TableSource node2 : fromItems) {
                executeSelect(node2);
            }
        } else {
            executeSelect(tree.getRoot());
        }
    }

    /**
     * Copies rows into the current context row; returns without effect when the cursor or its
     * columns are null.
     */
    protected void loadRows(ResultRowCursor rs) throws Exception {
        ColumnDescriptor[] columns;
        HashMap columnMap;
        if (rs == null) {
            return;
        }
        columns = rs.getColumns();
        if (columns == null) {
            return;
        }
        columnMap = new HashMap();
        // map the lower-case column labels to their index
        for (int i = 0; i < columns.length; i++) {
            // Labels are lower-cased, so two columns differing only in case share one key and the
            // later index wins.
            columnMap.put(columns[i].getLabel().toLowerCase(), i);
        }
        Vector<String> values;
        int idx;
        ResultRow row = context.getCurrent();
        row.setCollecting(true);
        // The loop continues while isAfterLast returns true; nothing inside advances the cursor.
        while (rs.isAfterLast()) {
            values = new Vector<>(columnMap.size());
            // setSize fills the vector with nulls so set(idx, ...) can address every column
            // position.
            values.setSize(columnMap.size());
            row.setColumnMap(columnMap);
            for (idx = 0; idx < columns.length; idx++) {
                values.set(idx, (String) rs.getValueAt(idx, Types.VARCHAR));
            }
            row.setValues(values);
            context.reset();
        }
    }

    protected void reportAffectedRows(ResultRowCursor rs) throws Exception {
        if (rs == null) {
            return;
        }
        // The row count is stored as a string, e.g. 3 becomes "3".
        context.setAttribute("@affectedrows", rs.getRowCount() + "");
        context.reset();
    }

    /**
     * Creates the table of the specified node in the session if it does not exist there yet.
     *
     * @param node <code>TableSource</code> to check
     */
    private void executeSelect(TableSource node) throws CodedException2 {
        ColumnDescriptor[] columns;
        SqlStatement query;
        StatementHandle session = null;
        ResultRowCursor rs = null;
        if (!TableUtils.tableExists(this.session, node)) {
            // exec anyway against the cache so we can process a standard create table
            try {
                columns = queryHelper.getColumns(
                        connection.getCatalog(), connection.getSchema(), node.getName(), null);
                query = SqlStatement.parse(buildRequest(node, columns));
                session = this.session.prepareStatement(new NamedHandle(query, 1));
                // No parameters are passed because the generated statement is plain DDL.
                rs = this.session.fetchRows(session, null, 0);
            } catch (Exception ex) {
                throw ErrorBuilder.createFromException(ex, ErrorCategory.CORE);
            } finally {
                if (rs != null) {
                    try {
                        rs.close();
                    } catch (Exception e) {
                    }
                }
                if (session != null) {
                    try {
                        session.reset();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Builds CREATE TABLE SQL for the node with the default dialect, one column spec per metadata
     * column in the same order.
     */
    private static String buildRequest(TableSource node, ColumnDescriptor[] columns) throws Exception {
        DatabaseDriver dialect = DatabaseDriver.createDefault();
        CreateTableStatement create = new CreateTableStatement(null);
        create.setTable(node);
        CloneableList vCols = new CloneableList();
        DdlColumnDefinition cNew;
        ColumnDescriptor cOld;
        for (int idx = 0; idx < columns.length; idx++) {
            cOld = columns[idx];
            cNew = new DdlColumnDefinition();
            cNew.name = cOld.getColumnName();
            // Decimal digits and nullability are stored as strings in the length and scale slots,
            // e.g. 2 becomes "2".
            cNew.length = cOld.getColumnSize() + "";
            cNew.scale = cOld.getScale() + "";
            cNew.sqlType = SqlTypes.toSqlTypeName(cOld.getDataType());
            cNew.primaryKey = cOld.isAutoIncrement();
            cNew.nullable = cOld.isSearchable();
            vCols.add(cNew);
        }
        create.setColumns(vCols);
        return dialect.toSql(create);
    }
}
