package cdata.jdbc.xbase;

import SelveVik.AbstractConnection;
import SelveVik.AbstractStatement;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class xBaseStatement extends SelveVik.AbstractStatement implements Statement {

public xBaseStatement(AbstractConnection connection, int type, int concurrency, int holdability) throws SQLException {
  // The 2 is a fixed value passed to AbstractStatement ahead of the caller's settings.
  super(connection, 2 ,type, concurrency, holdability);
}

/**
 * Always reports forward-only, whatever type was requested in the constructor.
 */
public int getResultSetType() throws SQLException {
  return (ResultSet.TYPE_FORWARD_ONLY);
}

}
