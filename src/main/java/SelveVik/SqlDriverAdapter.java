package SelveVik;

/**
 * A simple adapter for using the JDBC/SQL driver.
 */
class SqlDriverAdapter extends SqlServerDialect {

    public SqlDriverAdapter() {
        super();
        // The same driver class name is also returned by getDriverClassName.
        setDriverName("cdata.jdbc.sql.SQLDriver");
    }

    @Override
    public String getDriverClassName() {
        return "cdata.jdbc.sql.SQLDriver";
    }

    @Override
    public SqlValue createDialect() {
        // Each call returns a new, independent adapter.
        return new SqlDriverAdapter();
    }

}
