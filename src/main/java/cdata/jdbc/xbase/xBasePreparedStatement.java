/*
 * PreparedStatement for this package whose constructor forwards the SQL text, connection,
 * result-set settings and generatedKeys flag unchanged to AbstractPreparedStatement, adding
 * nothing else.
 */
package cdata.jdbc.xbase;

import SelveVik.AbstractConnection;
import SelveVik.AbstractPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class xBasePreparedStatement extends AbstractPreparedStatement implements PreparedStatement {

  public xBasePreparedStatement(String sql, AbstractConnection connection, int type, int concurrency, int holdability, int generatedKeys) throws SQLException {
    super(sql, connection, type, concurrency, holdability, generatedKeys);
  }
  
}
