package SelveVik;

abstract class AbstractDatabaseResolver implements ItemFactory {
    protected final RemotingLogger catalog;

    protected SystemVariables connection;

    protected final SchemaNameResolver metadataCache;

    /**
     * The plain OK reply (no rows, no info), shared by every resolver.
     */
    protected static final OkPacketInfo sharedLock = new OkPacketInfo(0, 0, 0, "");

    protected AbstractDatabaseResolver(SystemVariables connection, RemotingLogger catalog) {
        this.connection = connection;
        this.catalog = catalog;
        metadataCache = new SchemaNameResolver(this.connection);
    }

    protected AbstractDatabaseDriver getDatabase(String virtualName)
            throws Exception {
        // Any name that is not registered causes an "Unknown database" error.
        Endpoint existingCustodian = connection.getWriter().find(virtualName);
        if (existingCustodian != null) {
            return existingCustodian.getDriver();
        }
        else {
            throw SqlExceptions.wrap(new ErrorDetails(
                    MessageCatalog.formatMessage("Unknown database '{0}'.", new Object[] {virtualName})));
        }
    }

    protected AbstractDatabaseDriver getDatabaseFor(String[] parts)
            throws Exception {
        // A query on more than one database needs the shared driver.
        if (parts.length > 1) {
            if (connection.getQueryState().sharedDriver == null) {
                throw new TextException(RemotingMessages.format(
                        "The Query on multiple databases is not supported."));
            }
            else {

                return connection.getQueryState().sharedDriver;
            }
        }
        String virtualName;
        if (parts.length == 0) {
            // If no database is specified, use the currently selected one.
            if (connection.hasCurrentDatabase()) {
                parts = new String[] {connection.getCurrentDatabase()};
            }
            else {
                // With no current database, INFORMATION_SCHEMA is used by default, so the lookup
                // below always has a name.
                parts = new String[] {"INFORMATION_SCHEMA"};
            }
        }
        virtualName = parts[0];
        Endpoint existingCustodian = connection.getWriter().find(virtualName);
        if (existingCustodian == null) {
            throw SqlExceptions.wrap(new ErrorDetails(
                    MessageCatalog.formatMessage("Unknown database '{0}'.",
                                                            new Object[] {virtualName})));
        }
        // System schemas always use their own driver.
        if (StringUtil.equalsIgnoreCase("INFORMATION_SCHEMA", virtualName)
                || StringUtil.equalsIgnoreCase("mysql", virtualName)
                || StringUtil.equalsIgnoreCase("CData", virtualName)) {
            return existingCustodian.getDriver();
        }
        else if (connection.getQueryState().sharedDriver != null) {
            // A shared driver takes precedence.
            return connection.getQueryState().sharedDriver;
        }
        return existingCustodian.getDriver();
    }

    protected void addDatabaseFilter(SqlStatement statement, String[] parts) {
        // Nothing to do for more than one database or without a query.
        if (parts.length > 1 || statement.getTree() == null) {
            return;
        }
        String virtualName;
        // If no database is specified, use the currently selected one.
        if (parts.length == 0) {
            if (connection.hasCurrentDatabase()) {
                parts = new String[] {connection.getCurrentDatabase()};
            }
            else {
                parts = new String[] {"INFORMATION_SCHEMA"};
            }
        }

        virtualName = parts[0];

        // System schemas are left unchanged.
        if (StringUtil.equalsIgnoreCase("INFORMATION_SCHEMA", virtualName)
                || StringUtil.equalsIgnoreCase("mysql", virtualName)) {
            return;
        }

        ErrorTrappingHandler scanner;
        // Mode 1 is used without a shared driver; mode 3 also sets the schema to the database
        // name.
        if (connection.getQueryState().sharedDriver == null) {
            scanner = new TableQualifierRewriter(null, 1);
        }
        else {
            scanner = new TableQualifierRewriter(null, 3);
            ((TableQualifierRewriter) scanner).setSchema(virtualName);
        }
        scanner.runWithFallback(statement.getTree(), null,
                           StatementScope.create(statement.getTree()));

    }

}
