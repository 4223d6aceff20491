/*
 * PostgresDialect variant that names the Amazon Redshift JDBC driver class and returns a new
 * instance of itself from createDialect.
 */
package SelveVik;

class RedshiftDriverInfo extends PostgresDialect
{
    @Override
    public String getDriverClassName()
    {
        return "com.amazon.redshift.jdbc.Driver";
    }

    @Override
    public SqlValue createDialect()
    {
        return new RedshiftDriverInfo();
    }
}
