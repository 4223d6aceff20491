/*
 * A MySQL dialect that names the MariaDB JDBC driver class and creates itself.
 */
package SelveVik;

class MariaDbDriverInfo extends MySqlDialect
{
  @Override
  public String getDriverClassName()
  {
    return "cdata.jdbc.mariadb.MariaDBDriver";
  }

  @Override
  public SqlValue createDialect()
  {
    return new MariaDbDriverInfo();
  }
}
