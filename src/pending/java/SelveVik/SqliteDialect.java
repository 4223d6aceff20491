package SelveVik;

import java.sql.SQLException;

class SqliteDialect extends Connection2
{

    /**
     * The name doubles as the driver class name and is copied on copy().
     */
    public SqliteDialect(String name)
    {
        this.name = name;
    }

    public String getDriverClassName()
    {
        return name;
    }

    public String formatSql(QueryObject queryobject)
        throws Exception
    {
        // SQL comes from the generic Sqlite driver, not from this class's format pattern.
        DatabaseDriver dbdriver = DatabaseDriver.createByName("Sqlite");
        dbdriver.setOptions(getOptions());
        return dbdriver.generateSql(queryobject.getTree());
    }

    public int convertInt(int i)
    {
        return i;
    }

    public Object convertValue(Object object, int i)
        throws SQLException
    {
        return object;
    }

    public boolean supportsBatch()
    {
        return true;
    }

    public boolean supportsLobs()
    {
        return true;
    }

    public boolean supportsArrays()
    {
        return true;
    }

    public String getFormatPattern()
    {
        return "[%s]";
    }

    public Connection2 copy()
    {
        return new SqliteDialect(name);
    }

    public ConnectionInfo getValueMapper()
    {
        return null;
    }

    private String name;
}
