/*
 * SQL dialect whose driver class name is given by the caller. SQL is rendered by a "Sqlite"
 * DatabaseDriver from the statement's tree. Types and values pass through unchanged, LIMIT/OFFSET,
 * sequences and catalogs are supported, and identifiers are quoted in brackets.
 */
package SelveVik;

import java.sql.SQLException;

class SqliteDialect extends SqlValue
{

    /**
     * The name doubles as the driver class name and is copied on createDialect().
     */
    public SqliteDialect(String name)
    {
        this.name = name;
    }

    public String getDriverClassName()
    {
        return name;
    }

    public String renderSql(SqlStatement queryobject)
        throws Exception
    {
        // A new driver is created on each call and given this dialect's kind before it generates
        // from the tree.
        DatabaseDriver dbdriver = DatabaseDriver.createByName("Sqlite");
        dbdriver.setOptions(getDialectKind());
        return dbdriver.generateSql(queryobject.getTree());
    }

    public int mapSqlType(int i)
    {
        return i;
    }

    public Object convertValue(Object object, int i)
        throws SQLException
    {
        return object;
    }

    public boolean supportsLimitOffset()
    {
        return true;
    }

    public boolean supportsSequences()
    {
        return true;
    }

    public boolean supportsCatalogs()
    {
        return true;
    }

    public String getQuoteFormat()
    {
        return "[%s]";
    }

    public SqlValue createDialect()
    {
        return new SqliteDialect(name);
    }

    public SqlNodeVisitor getTypeMapping()
    {
        // Returns null, so no type mapping is supplied for this dialect.
        return null;
    }

    private String name;
}
