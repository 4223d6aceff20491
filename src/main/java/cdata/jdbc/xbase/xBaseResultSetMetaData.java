/*
 * ResultSetMetaData built from a connection, column descriptors and the command behind the result,
 * all forwarded to NativeTypeLookup; its package-private constructor keeps creation inside this
 * package.
 */
package cdata.jdbc.xbase;

import SelveVik.AbstractConnection;
import SelveVik.ResultNode;
import SelveVik.NativeTypeLookup;
import SelveVik.ColumnDescriptor;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class xBaseResultSetMetaData extends NativeTypeLookup implements ResultSetMetaData {

xBaseResultSetMetaData(AbstractConnection connection, ColumnDescriptor[] resultSetDescriptors, ResultNode underlyingCommand) throws SQLException {
  super(connection, resultSetDescriptors, underlyingCommand);
}

}
