package cdata.jdbc.xbase;

import SelveVik.AbstractConnection;
import SelveVik.CallableStatementImpl;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * All callable statement behaviour comes from CallableStatementImpl; this class only fixes the
 * driver's type.
 */
public class xBaseCallableStatement extends CallableStatementImpl implements CallableStatement {

  public xBaseCallableStatement(String sql, AbstractConnection connection, int type, int concurrency, int holdability) throws SQLException {
    super(sql, connection, type, concurrency, holdability);
  }

}
