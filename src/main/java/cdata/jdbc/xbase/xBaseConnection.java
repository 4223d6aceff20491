package cdata.jdbc.xbase;

import SelveVik.DataSourceConfig;
import SelveVik.LicensedConnection;

import java.sql.Connection;

/**
 * The connection the driver hands out: the licence-checked connection over the data source
 * configuration that the pool registry returns.
 */
public class xBaseConnection extends LicensedConnection implements Connection {

  public xBaseConnection(DataSourceConfig config) {
    super(config);
  }

}
