package SelveVik;

/**
 * The SQL Server dialect under another JDBC driver class.
 */
class JtdsDriverInfo extends SqlServerDialect {

    @Override
    public String getDriverClassName() {
        return "net.sourceforge.jtds.jdbc.Driver";
    }

    @Override
    public SqlValue createDialect() {
        return new JtdsDriverInfo();
    }
}
