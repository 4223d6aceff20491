/*
 * Declares what a database session subclass must supply: choosing a database, listing tables and
 * columns, wrapping results, an open check, authorizing or revoking a query against a row set, and
 * validating a name.
 */
package SelveVik;

abstract class AbstractDatabaseSession {
    public abstract void selectDatabase(String database);
    public abstract String[] listTables(String catalog) throws Exception;
    public abstract ColumnDescriptor[] listColumns(String catalog, String schema, String table) throws Exception;
    public abstract TableSource wrapResult(TableSource result, boolean updateLog) throws Exception;
    public abstract boolean isOpen();
    public abstract boolean authorize(String query, BoundedRowSet aliases) throws Exception;
    public abstract boolean unauthorize(String query, BoundedRowSet aliases) throws Exception;
    public abstract boolean isValidName(String temp) throws Exception;
}
