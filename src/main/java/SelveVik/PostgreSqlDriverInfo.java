/*
 * A PostgresDialect fixed to one driver class name, set in the constructor and returned by
 * getDriverClassName.
 */
package SelveVik;

class PostgreSqlDriverInfo extends PostgresDialect {
    public PostgreSqlDriverInfo() {
        super.setDriverName("cdata.jdbc.postgresql.PostgreSQLDriver");
    }

    @Override
    public String getDriverClassName() {
        return "cdata.jdbc.postgresql.PostgreSQLDriver";
    }

    @Override
    public SqlValue createDialect() {
        // Each call yields a fresh instance carrying the same driver name.
        return new PostgreSqlDriverInfo();
    }
}
