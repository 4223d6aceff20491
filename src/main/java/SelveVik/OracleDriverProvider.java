/*
 * Oracle dialect that names the Oracle JDBC driver class; createDialect returns a new instance of
 * this class.
 */
package SelveVik;

class OracleDriverProvider extends OracleJdbcDialect {
    @Override
    public String getDriverClassName() {
        return "oracle.jdbc.driver.OracleDriver";
    }

    @Override
    public SqlValue createDialect() {
        return new OracleDriverProvider();
    }
}
