/*
 * Builds each JDBC object the driver hands out for the xBase package: every method constructs the
 * matching class from this package with its arguments passed through unchanged, wraps it in a
 * SelveVik proxy or wrapper, and returns that wrapper under the standard java.sql interface. The
 * factory has no fields, so its methods share no state and can be called in any order. A
 * SQLException thrown by any constructor reaches the caller as is.
 */
package cdata.jdbc.xbase;

import SelveVik.ColumnDescriptor;
import SelveVik.ColumnList;
import SelveVik.ColumnIndexResolver;
import SelveVik.ResultNode;
import SelveVik.AbstractConnection;
import SelveVik.CallableStatementProxy;
import SelveVik.DatabaseMetaDataWrapper;
import SelveVik.SqlParameter;
import SelveVik.ParameterMetaDataProxy;
import SelveVik.ResultRowCursor;
import SelveVik.ResultSetMetaDataProxy;
import SelveVik.ResultSetWrapper;
import SelveVik.StatementFactory;
import SelveVik.StatementProxy;
import SelveVik.TracingPreparedStatement;

import java.sql.CallableStatement;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class xBaseJDBCClassFactory implements StatementFactory {

/**
 * Callers get the StatementProxy, not the xBaseStatement inside it.
 */
public Statement createStatement(AbstractConnection connection, int type, int concurrency, int holdability) throws SQLException {
  return new StatementProxy(new xBaseStatement(connection, type, concurrency, holdability));
}
/**
 * The SQL text and the generatedKeys flag are fixed when the statement is created, and the caller
 * gets the TracingPreparedStatement around it.
 */
public PreparedStatement createPreparedStatement(String sql, AbstractConnection connection, int type, int concurrency, int holdability, int generatedKeys) throws SQLException {
  return new TracingPreparedStatement(new xBasePreparedStatement(sql, connection, type, concurrency, holdability, generatedKeys));
}
public ResultSet createResultSet(ResultRowCursor cursor, AbstractConnection connection) throws SQLException {
  return new ResultSetWrapper(new xBaseResultSet(cursor, connection));
}
/**
 * Differs from createResultSet only in the inner class, xBaseSPResultSet built on BaseResultSet
 * instead of AbstractResultSet; since both return a ResultSetWrapper, callers cannot tell them
 * apart by type.
 */
public ResultSet createSPResultSet(ResultRowCursor cursor, AbstractConnection connection) throws SQLException {
  return new ResultSetWrapper(new xBaseSPResultSet(cursor, connection));
}
public CallableStatement createCallableStatement(String sql, AbstractConnection connection, int type, int concurrency, int holdability) throws SQLException {
  return new CallableStatementProxy(new xBaseCallableStatement(sql,connection, type, concurrency, holdability));
}
public DatabaseMetaData createDatabaseMetaData(AbstractConnection connection) throws SQLException {
  return new DatabaseMetaDataWrapper(new xBaseDatabaseMetaData(connection));
}
/**
 * The column descriptors and the underlying command go to xBaseResultSetMetaData together,
 * unchanged.
 */
public ResultSetMetaData createResultSetMetaData(AbstractConnection connection, ColumnDescriptor[] resultSetDescriptors, ResultNode underlyingCommand) throws SQLException {
  return new ResultSetMetaDataProxy(new xBaseResultSetMetaData(connection, resultSetDescriptors, underlyingCommand));
}
/**
 * Prepared parameter metadata needs the parameter list and a column lookup.
 */
public ParameterMetaData createPreparedParameterMetaData(List<SqlParameter> extensions, ColumnList columnIndexLookup) throws SQLException {
  return new ParameterMetaDataProxy(new xBasePreparedParameterMetaData(extensions, columnIndexLookup));
}
/**
 * Callable parameter metadata takes only a resolver, yet comes back in the same
 * ParameterMetaDataProxy.
 */
public ParameterMetaData createCallableParameterMetaData(ColumnIndexResolver columnIndexLookupResolver) throws SQLException {
  return new ParameterMetaDataProxy(new xBaseCallableParameterMetaData(columnIndexLookupResolver));
}
}
