package SelveVik;

/**
 * A simple adapter for using the JDBC/SQL driver.
 */
class SqlDriverAdapter extends SqlServerDialect {

    public SqlDriverAdapter() {
        super();
        // The same driver class name is also returned by getDriverName.
        setJdbcDriverClassName("cdata.jdbc.sql.SQLDriver");
    }

    @Override
    public String getDriverName() {
        return "cdata.jdbc.sql.SQLDriver";
    }

    @Override
    public Connection2 newInstance2() {
        // Each call returns a new, independent adapter.
        return new SqlDriverAdapter();
    }

}
