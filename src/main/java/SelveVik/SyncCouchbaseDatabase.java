/*
 * Adapts the standard driver to a SyncCouchbase source by recognising its driver names, flagging
 * it as a family driver, using no temporary keyword and declaring six native column types. A table
 * is dropped only after a column lookup shows it exists, and the drop is built as a node, rendered
 * to SQL by a default driver, parsed and executed here.
 */
package SelveVik;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

public class SyncCouchbaseDatabase extends StandardDriver
{

  public SyncCouchbaseDatabase(ConnectionView metadata)
  {
    super(metadata);
  }

  @Override
  public String getDbName()
  {
    return "SyncCouchbase";
  }

  public static boolean isSyncCouchbaseDriver(String className)
  {
    // Null or empty names give false before any name comparison.
    if (StringUtil.isEmpty(className))
      return false;
    // Accepts either the short name SyncCouchbase or the full CData driver class name.
    return StringUtil.equalsIgnoreCaseDefault(className, "SyncCouchbase") || StringUtil.equalsIgnoreCaseDefault(className, "cdata.jdbc.couchbasesync.CouchbaseSyncDriver");
  }

  @Override
  public DataAccessCapabilities getSettings()
  {
    DataAccessCapabilities settings = super.getSettings();
    // Starts from the base settings and changes only the familyDriver flag.
    settings.familyDriver = true;
    return settings;
  }

  @Override
  public String getTemporaryKeyword(boolean isLocalTable) throws Exception
  {
    // The same empty keyword is returned for local and non-local tables.
    return "";
  }

  @Override
  protected Vector createDataTypes() throws SQLException
  {
    // Entries are added in the order VARCHAR, BIT, INTEGER, DATE, TIME, TIMESTAMP, and BIT is
    // reported with the JDBC BOOLEAN type code.
    Vector dataTypes = new Vector();
    NativeDataType s = new NativeDataType();
    s.typeName = "VARCHAR";
    s.typeCode = Types.VARCHAR;
    // VARCHAR is the only entry with a create parameter and a placeholder in its create format,
    // and it allows sizes up to Integer.MAX_VALUE.
    s.columnSize = Integer.MAX_VALUE;
    s.createFormat = "VARCHAR({0})";
    s.createParams = "length";
    s.jdbcTypeName = "VARCHAR";
    s.useSsl = false;
    s.autoCommit = true;
    s.maxScale = null;
    s.minScale = null;
    dataTypes.add(s);
    s = new NativeDataType();
    s.typeName = "BIT";
    s.typeCode = Types.BOOLEAN;
    s.columnSize = 1;
    s.createFormat = "BIT";
    s.createParams = null;
    s.jdbcTypeName = "BIT";
    s.useSsl = true;
    s.autoCommit = true;
    s.maxScale = null;
    s.minScale = null;
    dataTypes.add(s);
    s = new NativeDataType();
    s.typeName = "INTEGER";
    s.typeCode = Types.INTEGER;
    s.columnSize = 10;
    s.createFormat = "INTEGER";
    s.createParams = null;
    s.jdbcTypeName = "INTEGER";
    s.useSsl = true;
    s.autoCommit = true;
    s.maxScale = null;
    s.minScale = null;
    dataTypes.add(s);
    s = new NativeDataType();
    s.typeName = "DATE";
    s.typeCode = Types.DATE;
    s.columnSize = 3;
    s.createFormat = "DATE";
    s.createParams = null;
    s.jdbcTypeName = "DATE";
    s.useSsl = true;
    s.autoCommit = true;
    s.maxScale = null;
    s.minScale = null;
    dataTypes.add(s);
    s = new NativeDataType();
    s.typeName = "TIME";
    s.typeCode = Types.TIME;
    s.columnSize = 5;
    s.createFormat = "TIME";
    s.createParams = null;
    s.jdbcTypeName = "TIME";
    s.useSsl = true;
    s.autoCommit = true;
    s.maxScale = null;
    s.minScale = null;
    dataTypes.add(s);
    s = new NativeDataType();
    s.typeName = "TIMESTAMP";
    // Only this entry sets reportedTypeCode as well as typeCode, keeping the JDBC TIMESTAMP code in reportedTypeCode.
    s.typeCode = 132184;
    s.reportedTypeCode = Types.TIMESTAMP;
    s.columnSize = 8;
    s.createFormat = "TIMESTAMP";
    s.createParams = null;
    s.jdbcTypeName = "TIMESTAMP_TZ";
    s.useSsl = true;
    s.autoCommit = true;
    s.maxScale = null;
    s.minScale = null;
    dataTypes.add(s);
    return dataTypes;
  }

  @Override
  public void dropTable(TableSource table, boolean truncate) throws Exception
  {
    boolean exists = false;
    try
    {
      // Existence is judged by whether any column metadata comes back, and an exception here is
      // swallowed, so the table counts as absent and no drop is attempted.
      ColumnDescriptor[] tableColumns = getColumns(table.getSchema(), table.getTable(), table.getName(), null);
      if (tableColumns != null && tableColumns.length > 0)
        exists = true;
    }
    catch (Exception e)
    {
    }
    if (exists)
    {
      DropTableNode cts = new DropTableNode(null);
      cts.setRoot(table);
      // The default driver turns the drop node into SQL text, which is then parsed and executed on
      // this connection.
      DatabaseDriver dd = DatabaseDriver.createDefault();
      dd.applyStatement(cts);
      NamedHandle qc = new NamedHandle(SqlStatement.parse(dd.getGeneratedSql()), 1);
      execute(qc, null, 0);
    }
  }
}
