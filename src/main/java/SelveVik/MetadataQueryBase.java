/*
 * Base for metadata queries that holds the pattern, connection and table name. Each field stays
 * null until its setter runs, so subclasses need them set before querying.
 */
package SelveVik;

abstract class MetadataQueryBase {
    protected String pattern;
    protected AbstractDatabaseDriver connection;
    protected String tableName;

    public void setConnection(AbstractDatabaseDriver connection) {
        this.connection = connection;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
