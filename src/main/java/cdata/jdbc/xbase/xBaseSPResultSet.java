package cdata.jdbc.xbase;

import SelveVik.AbstractConnection;
import SelveVik.ResultCursor3;
import SelveVik.BaseResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Extends BaseResultSet, not AbstractResultSet as xBaseResultSet does.
 */
public class xBaseSPResultSet extends BaseResultSet implements ResultSet {

xBaseSPResultSet(ResultCursor3 cursor, AbstractConnection h) throws SQLException {
  super(cursor, h);
}

}
