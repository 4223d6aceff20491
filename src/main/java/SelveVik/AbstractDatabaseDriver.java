package SelveVik;

import java.util.HashMap;

/**
 * The base class of database driver.
 */
public abstract class AbstractDatabaseDriver {
    protected String url;
    protected final String name;
    private final HashMap<String, Object> properties = new HashMap<String, Object>();

    /**
     * Constructor
     *
     * @param url
     * @param name
     */
    protected AbstractDatabaseDriver(String url, String name) {
        this.url = url;
        this.name = name;
    }

    /**
     * Opens connection
     *
     * @throws Exception
     */
    public abstract void open() throws Exception;

    /**
     * Closes connection
     *
     * @throws Exception
     */
    public abstract void close() throws Exception;

    /**
     * Get imported keys.
     *
     * @param catalog   Catalog.
     * @param schema    Schema
     * @param name      Table name.
     * @return
     * @throws Exception
     */
    public abstract Table[] getImportedKeys(String catalog, String schema, String name) throws Exception;

    /**
     * Get exported keys.
     *
     * @param catalog   Catalog.
     * @param schema    Schema
     * @param name      Table name.
     * @return
     * @throws Exception
     */
    public abstract Table[] getExportedKeys(String catalog, String schema, String name) throws Exception;

    /**
     * Get all keys.
     *
     * @param catalog   Catalog.
     * @param schema    Schema
     * @param name      Table name.
     * @return
     * @throws Exception
     */
    public Table[] getAllKeys(String catalog, String schema, String name) throws Exception {
        // Imported keys are added before exported ones, then buildIndex returns the combined
        // result.
        TableMetaDataList all = new TableMetaDataList();
        all.addElements(getImportedKeys(catalog, schema, name));
        all.addElements(getExportedKeys(catalog, schema, name));
        return all.buildIndex();
    }

    /**
     * Get index
     *
     * @param catalog
     * @param schema
     * @param name
     */
    public abstract ColumnDescriptor[] getIndexes(String catalog, String schema, String name) throws Exception;

    /** The columns of a table: what getIndexes gives (see MySqlInfoSchemaProvider). */
    public ColumnDescriptor[] getTableColumns(String catalog, String schema, String name) throws Exception {
        return getIndexes(catalog, schema, name);
    }

    /**
     * Get triggers.
     *
     * @param catalog
     * @param schema
     * @param name
     * @return
     * @throws Exception
     */
    public abstract ProcedureColumn[] getTriggers(String catalog, String schema, String name) throws Exception;

    /**
     * Get procedures.
     *
     * @param catalog
     * @param schema
     * @return
     * @throws Exception
     */
    public abstract RoutineMetadata[] getProcedures(String catalog, String schema) throws Exception;

    /**
     * Executes query.
     *
     * @param stmt
     * @param parameters
     * @param maxResults
     * @return
     * @throws Exception
     */
    public abstract ResultRowCursor executeQuery(SqlStatement stmt, SqlParameterList parameters, int maxResults) throws Exception;

    /**
     * Executes update
     *
     * @param stmt
     * @param parameters
     * @return
     * @throws Exception
     */
    public abstract int executeUpdate(SqlStatement stmt, SqlParameterList parameters) throws Exception;

    /**
     * Executes query with raw SQL.
     *
     * @param sql
     * @param parameters
     * @return
     * @throws Exception
     */
    public abstract ResultRowCursor executeRawQuery(final String sql, final SqlParameterList parameters) throws Exception;

    /**
     * Creates prepared context
     *
     * @param stmt SQL statement.
     * @return The prepared context.
     */
    public OperationContext prepare(SqlStatement stmt) throws Exception {
        // Prepared statements are refused by default; drivers that support them override both
        // prepare and executePrepared.
        throw SqlExceptions.create(new ErrorDetails(ErrorCategory.STMT, 0, "The prepare is not supported yet."));
    }

    /**
     * Executes prepared context
     *
     * @param context    SQL statement.
     * @param parameters The parameters.
     * @return The result cursor.
     */
    public ResultRowCursor executePrepared(OperationContext context, SqlParameterList parameters) throws Exception {
        throw SqlExceptions.create(new ErrorDetails(ErrorCategory.STMT, 0, "The prepare is not supported yet."));
    }

    /**
     * Rewrites the SQL statement base on the statement type.
     *
     * @param stmt       The SQL statement to be rewritten.
     * @param parameters The parameters.
     * @return The rewritten SQL statement
     */
    public abstract SqlStatement rewriteStatement(final SqlStatement stmt, final SqlParameterList parameters) throws Exception;

    /**
     * Set the observer of the driver.
     *
     * @param routine The observer.
     */
    public void setObserver(Routine routine) {
    }

    /**
     * Gets columns of the table.
     *
     * @param catalog The catalog.
     * @param schema  The schema.
     * @param table   The table.
     * @param column
     * @return
     * @throws Exception
     */
    public ForeignKeyInfo[] getColumns(String catalog, String schema, String table, int column) throws Exception {
        // By default no columns or privileges are reported, as empty arrays rather than null.
        return new ForeignKeyInfo[0];
    }

    /**
     * Gets the table privileges metadata.
     *
     * @param catalog
     * @param schema
     * @param table
     * @return
     * @throws Exception
     */
    public PrimaryKeyInfo[] getTablePrivileges(String catalog, String schema, String table) throws Exception {
        return new PrimaryKeyInfo[0];
    }
}
