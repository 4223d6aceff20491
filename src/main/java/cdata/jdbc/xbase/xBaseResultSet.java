/*
 * ResultSet for ordinary queries that hands its row cursor and connection to AbstractResultSet;
 * its package-private constructor keeps creation inside this package.
 */
package cdata.jdbc.xbase;

import SelveVik.AbstractConnection;
import SelveVik.ResultRowCursor;
import SelveVik.AbstractResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

public class xBaseResultSet extends AbstractResultSet implements ResultSet {

  xBaseResultSet(ResultRowCursor cursor, AbstractConnection connection) throws SQLException {
    super(cursor, connection);
  }
  
}
