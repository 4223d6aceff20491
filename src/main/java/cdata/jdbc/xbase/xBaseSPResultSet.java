/*
 * ResultSet that the factory's createSPResultSet path creates; it extends BaseResultSet and passes
 * the cursor and connection straight to it.
 */
package cdata.jdbc.xbase;

import SelveVik.AbstractConnection;
import SelveVik.ResultRowCursor;
import SelveVik.BaseResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

public class xBaseSPResultSet extends BaseResultSet implements ResultSet {

xBaseSPResultSet(ResultRowCursor cursor, AbstractConnection connection) throws SQLException {
  super(cursor, connection);
}

}
