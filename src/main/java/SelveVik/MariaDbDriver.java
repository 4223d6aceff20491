/*
 * A MySQL dialect that reports the MariaDB JDBC driver and creates new instances of itself.
 */
package SelveVik;

class MariaDbDriver extends MySqlDialect
{
  @Override
  public String getDriverClassName()
  {
    return "org.mariadb.jdbc.Driver";
  }

  @Override
  public SqlValue createDialect()
  {
    return new MariaDbDriver();
  }
}
