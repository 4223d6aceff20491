package SelveVik;

/**
 * The DB2 dialect under another JDBC driver class.
 */
class Db2DriverInfo extends Db2Dialect
{
    public String getDriverClassName()
    {
        return "cdata.jdbc.db2.DB2Driver";
    }

    public SqlValue createDialect()
    {
        return new Db2DriverInfo();
    }
}
