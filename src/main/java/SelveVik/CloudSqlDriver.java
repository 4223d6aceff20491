/*
 * MySQL dialect that names the Cloud SQL JDBC driver and creates copies of itself.
 */
package SelveVik;

class CloudSqlDriver extends MySqlDialect
{
  @Override
  public String getDriverClassName()
  {
    return "com.google.cloud.sql.Driver";
  }

  @Override
  public SqlValue createDialect() { return new CloudSqlDriver(); }

}
