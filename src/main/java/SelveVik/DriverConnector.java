package SelveVik;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * The connection dialog's link to the driver: a JDBC connection of this driver over the connection
 * string the dialog builds, opened on first use, and the tables, views, columns, procedures and
 * queries the data model panel shows. In config-only mode the connection is opened with the
 * "config:" URL, which sets the driver up without connecting to the data source.
 */
class DriverConnector {
  private static final String URL_PREFIX = "jdbc:xbase:";
  private static final String CONFIG_URL_PREFIX = "jdbc:cdata:xbase:config:";

  private String connectionString = "";
  private boolean configOnly;
  private Connection connection;
  private Exception error;
  private volatile boolean canceled;
  private volatile Statement running;

  public void setConnectionString(String connectionString) {
    this.connectionString = connectionString;
    this.error = null;
  }

  /**
   * A connection open in the other mode is closed, so the next call opens one in this mode.
   */
  public void setConfigOnly(boolean configOnly) {
    if (this.configOnly != configOnly) {
      close();
    }
    this.configOnly = configOnly;
  }

  /**
   * The error of the last failed connect; null when it succeeded or none was tried since the
   * connection string was set.
   */
  public Exception getError() {
    return error;
  }

  /**
   * Opens a connection over the given connection string, closing the one open before. A connect
   * canceled while it runs is closed as soon as it returns.
   */
  public void connect(String connectionString) throws Exception {
    close();
    this.connectionString = connectionString;
    this.canceled = false;
    try {
      Connection con = new XBaseDriver().connect((configOnly ? CONFIG_URL_PREFIX : URL_PREFIX) + connectionString, new Properties());
      if (canceled) {
        con.close();
        throw new SQLException("The connection was canceled.");
      }
      this.connection = con;
      this.error = null;
    } catch (Exception e) {
      this.error = e;
      throw e;
    }
  }

  /**
   * Stops a connect or a statement in progress; the connection is closed.
   */
  public void cancel() {
    canceled = true;
    Statement stmt = running;
    if (stmt != null) {
      try {
        stmt.cancel();
      } catch (SQLException ignore) {
      }
    }
    close();
  }

  public void close() {
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException ignore) {
      }
      connection = null;
    }
  }

  /**
   * The driver's own connection behind the JDBC one; null while none is open.
   */
  public DriverConnection getConnection() {
    if (connection instanceof AbstractConnection) {
      return ((AbstractConnection) connection).getSession();
    }
    return null;
  }

  /**
   * Each table as catalog, schema, name, type and description.
   */
  public List<String[]> getTables() throws Exception {
    List<String[]> list = new ArrayList<String[]>();
    ResultSet rs = open().getMetaData().getTables(null, null, "%", null);
    try {
      while (rs.next()) {
        list.add(new String[] { rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"),
            rs.getString("TABLE_TYPE"), rs.getString("REMARKS") });
      }
    } finally {
      rs.close();
    }
    return list;
  }

  /**
   * Each view as catalog, schema and name.
   */
  public List<String[]> getViews() throws Exception {
    List<String[]> list = new ArrayList<String[]>();
    ResultSet rs = open().getMetaData().getTables(null, null, "%", new String[] { "VIEW" });
    try {
      while (rs.next()) {
        list.add(new String[] { rs.getString("TABLE_CAT"), rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME") });
      }
    } finally {
      rs.close();
    }
    return list;
  }

  /**
   * Each column of the table as name, type, size, key, read-only and description, from
   * sys_tablecolumns. An empty catalog or schema does not restrict the list.
   */
  public List<String[]> getColumns(String catalog, String schema, String table) throws Exception {
    StringBuilder sql = new StringBuilder("SELECT ColumnName, DataTypeName, Length, IsKey, IsReadOnly, Description FROM sys_tablecolumns WHERE TableName = ?");
    List<String> values = new ArrayList<String>();
    values.add(table);
    if (!StringUtil.isEmpty(catalog)) {
      sql.append(" AND CatalogName = ?");
      values.add(catalog);
    }
    if (!StringUtil.isEmpty(schema)) {
      sql.append(" AND SchemaName = ?");
      values.add(schema);
    }

    List<String[]> list = new ArrayList<String[]>();
    PreparedStatement ps = open().prepareStatement(sql.toString());
    try {
      for (int i = 0; i < values.size(); i++) {
        ps.setString(i + 1, values.get(i));
      }
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        list.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6) });
      }
      rs.close();
    } finally {
      ps.close();
    }
    return list;
  }

  /**
   * The procedures that define a table schema (the CreateSchemaProcedures of the connection):
   * for each, its sys_procedureparameters rows as maps, with the procedure's description added
   * as ProcedureDescription, the form ProcedureMetadata.fromMaps reads.
   */
  public List<HashMap[]> getProcedures() throws Exception {
    List<HashMap[]> list = new ArrayList<HashMap[]>();
    for (String name : getSchemaProcedures()) {
      String description = null;
      PreparedStatement ps = open().prepareStatement("SELECT Description FROM sys_procedures WHERE ProcedureName = ?");
      try {
        ps.setString(1, name);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          description = rs.getString(1);
        }
        rs.close();
      } finally {
        ps.close();
      }

      List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
      ps = open().prepareStatement("SELECT * FROM sys_procedureparameters WHERE ProcedureName = ?");
      try {
        ps.setString(1, name);
        ResultSet rs = ps.executeQuery();
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
          HashMap<String, Object> row = new HashMap<String, Object>();
          for (int i = 1; i <= meta.getColumnCount(); i++) {
            String column = meta.getColumnLabel(i);
            if ("Direction".equalsIgnoreCase(column)) {
              row.put("Direction", Integer.valueOf(rs.getInt(i)));
            } else if ("IsRequired".equalsIgnoreCase(column) || "SupportsStreams".equalsIgnoreCase(column)) {
              row.put(column, Boolean.valueOf(rs.getBoolean(i)));
            } else {
              row.put(column, rs.getString(i));
            }
          }
          row.put("ProcedureDescription", description);
          rows.add(row);
        }
        rs.close();
      } finally {
        ps.close();
      }
      list.add(rows.toArray(new HashMap[rows.size()]));
    }
    return list;
  }

  /**
   * Runs the procedure with the named input values. True when it returned a result.
   */
  public boolean execute(String procedure, List<StringPair3> parameters) throws Exception {
    CallableStatement cs = open().prepareCall(procedure);
    running = cs;
    try {
      for (StringPair3 parameter : parameters) {
        cs.setObject(parameter.getName(), parameter.getValue());
      }
      return cs.execute();
    } finally {
      running = null;
      cs.close();
    }
  }

  public void commit() throws Exception {
    open().commit();
  }

  /**
   * Defines a user defined view of the given name over the query.
   */
  public void createItem(String name, String query) throws Exception {
    String quote = Settings.instance.getString(DriverProperty.IdentifierOpenQuote, "\"");
    String quoteClose = Settings.instance.getString(DriverProperty.IdentifierCloseQuote, "\"");
    Statement stmt = open().createStatement();
    running = stmt;
    try {
      stmt.execute("CREATE LOCAL VIEW " + quote + name.replace(quoteClose, quoteClose + quoteClose) + quoteClose + " AS " + query);
    } finally {
      running = null;
      stmt.close();
    }
  }

  /**
   * The rows of the query; closing the cursor closes its statement.
   */
  public ResultRowCursor executeQuery(String query) throws Exception {
    PreparedStatement ps = open().prepareStatement(query);
    running = ps;
    try {
      if (ps.execute()) {
        return new DbQueryResultSet(ps, ps.getResultSet(), -1, null);
      }
      return new DbQueryResultSet(ps, null, ps.getUpdateCount(), null);
    } finally {
      running = null;
    }
  }

  /**
   * Whether the data model has views to show: the connection's metadata lists a VIEW table type.
   */
  public boolean getModelInfo() {
    try {
      ResultSet rs = open().getMetaData().getTableTypes();
      try {
        while (rs.next()) {
          if ("VIEW".equalsIgnoreCase(rs.getString(1))) {
            return true;
          }
        }
      } finally {
        rs.close();
      }
    } catch (Exception e) {
      error = e;
    }
    return false;
  }

  /**
   * Whether new tables and views can be defined: the connection names procedures that define a
   * table schema.
   */
  public boolean isModelEditable() {
    try {
      return getSchemaProcedures().length > 0;
    } catch (Exception e) {
      error = e;
      return false;
    }
  }

  private String[] getSchemaProcedures() throws Exception {
    open();
    String[] names = ((CacheConnectionBase) getConnection()).getStringArraySetting(DriverProperty.CreateSchemaProcedures, null);
    return names == null ? new String[0] : names;
  }

  private Connection open() throws Exception {
    if (connection == null) {
      connect(connectionString);
    }
    return connection;
  }
}
