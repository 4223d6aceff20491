/*
 * Database dialect built on StandardDriver that supplies its own type catalogue, query rewriter,
 * driver loading and cache-table plumbing. createTempTable normalizes the temp table name,
 * optionally drops the table, and creates a global temporary table from the source table's
 * columns. mergeTable normalizes the name the same way, reads the source columns and hands them to
 * mergeInto, which builds and runs one MERGE statement keyed on the key columns. buildSqlText
 * renders a statement through the parent data access when one exists and otherwise through its own
 * rewriter. Column type changes go through the inner ColumnTypeAlterer returned by
 * createTransferService.
 */
package SelveVik;

import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Vector;

public class TeradataDialect extends StandardDriver {
  public TeradataDialect(ConnectionView sourceInfo) {
    super(sourceInfo);
  }

  @Override
public DataAccessCapabilities getSettings() {
    DataAccessCapabilities settings = super.getSettings();
    settings.enabled = true;
    return settings;
  }

  @Override
protected Vector createDataTypes() throws SQLException {
    // Entries are appended in a fixed order, and the same typeName can occur more than once:
    // VARCHAR and CLOB each appear twice with different typeCode values.
    Vector list = new Vector<>();
    NativeDataType ti = new NativeDataType();
    ti.typeName = "VARCHAR";
    ti.typeCode = Types.VARCHAR;
    ti.columnSize = 32000;
    ti.createFormat = "VARCHAR";
    ti.createParams = "length";
    ti.jdbcTypeName = "VARCHAR";
    ti.useSsl = false;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    // The first VARCHAR entry and the CHAR entry both list uuid under nativeTypeNames; apart from
    // these, only the FLOAT entry sets nativeTypeNames.
    ti.nativeTypeNames = new String[] { "uuid" };
    list.add(ti);

    ti = new NativeDataType();
    // First of two CLOB entries: this one carries the VARCHAR code and the second carries the CHAR
    // code. Both use the CLOB({0}) create format with a length parameter and Integer.MAX_VALUE as
    // the column size.
    ti.typeName = "CLOB";
    ti.typeCode = Types.VARCHAR;
    ti.columnSize = Integer.MAX_VALUE;
    ti.createFormat = "CLOB({0})";
    ti.createParams = "length";
    ti.jdbcTypeName = "VARCHAR";
    ti.useSsl = false;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    list.add(ti);

    ti = new NativeDataType();
    ti.typeName = "CHAR";
    ti.typeCode = Types.CHAR;
    ti.columnSize = 32000;
    ti.createFormat = "CHAR";
    ti.createParams = "length"; // size
    ti.jdbcTypeName = "CHAR";
    ti.useSsl = false;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    ti.nativeTypeNames = new String[] { "uuid" };
    list.add(ti);

    // Unlike the other entries this one also sets reportedTypeCode, here 12, while its typeCode is 1.
    ti = new NativeDataType();
    ti.typeName = "CLOB";
    ti.reportedTypeCode = Types.VARCHAR;
    ti.typeCode = Types.CHAR;
    ti.columnSize = Integer.MAX_VALUE;
    ti.createFormat = "CLOB({0})";
    ti.createParams = "length";
    ti.jdbcTypeName = "CHAR";
    ti.useSsl = false;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    list.add(ti);

    ti = new NativeDataType();
    ti.typeName = "BYTEINT";
    ti.typeCode = Types.BOOLEAN;
    ti.columnSize = 1;
    ti.createFormat = "BYTEINT";
    ti.createParams = null;
    ti.jdbcTypeName = "BYTEINT";
    ti.useSsl = true;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    list.add(ti);

    ti = new NativeDataType();
    ti.typeName = "BYTE";
    ti.typeCode = Types.BINARY;
    ti.columnSize = 64000;
    ti.createFormat = "BYTE({0})";
    ti.createParams = "length"; // size
    ti.jdbcTypeName = "BINARY";
    ti.useSsl = false;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    list.add(ti);

    ti = new NativeDataType();
    ti.typeName = "VARBYTE";
    ti.typeCode = Types.VARBINARY;
    ti.columnSize = 64000;
    ti.createFormat = "VARBYTE({0})";
    ti.createParams = "length"; // size
    ti.jdbcTypeName = "VARBINARY";
    ti.useSsl = false;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    list.add(ti);

    ti = new NativeDataType();
    ti.typeName = "BIGINT";
    ti.typeCode = Types.BIGINT;
    ti.columnSize = 19;
    ti.createFormat = "BIGINT";
    ti.createParams = null;
    ti.jdbcTypeName = "BIGINT";
    ti.useSsl = true;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    list.add(ti);

    ti = new NativeDataType();
    ti.typeName = "INTEGER";
    ti.typeCode = Types.INTEGER;
    ti.columnSize = 0;
    ti.createFormat = "INTEGER";
    ti.createParams = null;
    ti.jdbcTypeName = "INTEGER";
    ti.useSsl = true;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    list.add(ti);

    ti = new NativeDataType();
    ti.typeName = "SMALLINT";
    ti.typeCode = Types.SMALLINT;
    ti.columnSize = 5;
    ti.createFormat = "SMALLINT";
    ti.createParams = null;
    ti.jdbcTypeName = "SMALLINT";
    ti.useSsl = true;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    list.add(ti);

    ti = new NativeDataType();
    ti.typeName = "FLOAT"; // float, double, real
    ti.typeCode = Types.FLOAT;
    ti.columnSize = 24;
    ti.createFormat = "FLOAT";
    ti.createParams = null;
    ti.jdbcTypeName = "FLOAT";
    ti.useSsl = true;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    ti.nativeTypeNames = new String[] { "float", "double", "real" };
    list.add(ti);

    ti = new NativeDataType();
    ti.typeName = "DECIMAL";
    ti.typeCode = Types.DECIMAL;
    ti.columnSize = 38;
    ti.createFormat = "DECIMAL({0},{1})"; // precision, scale
    ti.createParams = "precision, scale";
    ti.jdbcTypeName = "DECIMAL";
    ti.useSsl = true;
    ti.autoCommit = false;
    // DECIMAL is the only entry with scale bounds, kept as strings from 0 to 38, and the only
    // entry with autoCommit set to false.
    ti.maxScale = "38";
    ti.minScale = "0";
    list.add(ti);

    ti = new NativeDataType();
    ti.typeName = "DATE";
    ti.typeCode = Types.DATE;
    ti.columnSize = 3;
    ti.createFormat = "DATE";
    ti.createParams = null;
    ti.jdbcTypeName = "DATE";
    ti.useSsl = true;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    list.add(ti);

    ti = new NativeDataType();
    ti.typeName = "TIME";
    ti.typeCode = Types.TIME;
    ti.columnSize = 5;
    ti.createFormat = "TIME";
    ti.createParams = null;
    ti.jdbcTypeName = "TIME";
    ti.useSsl = true;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    list.add(ti);

    ti = new NativeDataType();
    ti.typeName = "TIMESTAMP";
    ti.typeCode = Types.TIMESTAMP;
    ti.columnSize = 8;
    ti.createFormat = "TIMESTAMP";
    ti.createParams = null;
    ti.jdbcTypeName = "TIMESTAMP";
    ti.useSsl = true;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    list.add(ti);

    ti = new NativeDataType();
    ti.typeName = "VARCHAR"; // typeName
    // This entry also sets reportedTypeCode to 12 next to a typeCode outside the usual type codes.
    ti.typeCode = 66647;
    ti.reportedTypeCode = Types.VARCHAR;
    ti.columnSize = 16;
    ti.createFormat = "VARCHAR";
    ti.createParams = "length"; // size
    ti.jdbcTypeName = "VARCHAR";
    ti.useSsl = false;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    list.add(ti);

    ti = new NativeDataType();
    ti.typeName = "timestamp with time zone";
    ti.typeCode = 132184;
    // Sets reportedTypeCode to 93, the TIMESTAMP code noted beside it, while typeCode holds a value outside
    // the usual type codes.
    ti.reportedTypeCode = Types.TIMESTAMP;
    ti.columnSize = 8;
    ti.createFormat = "timestamp with time zone";
    ti.createParams = null;
    ti.jdbcTypeName = "TIMESTAMP_TZ";
    ti.useSsl = true;
    ti.autoCommit = true;
    ti.maxScale = null;
    ti.minScale = null;
    list.add(ti);

    return list;
  }

  @Override
protected SchemaQualifyingRewriter createQueryProcessor() {
    // The rewriter is bound to this dialect; buildSqlText runs it on each statement when there is
    // no parent data access.
    return new SchemaQualifyingRewriter(this, false, true);
  }

  @Override
public TableSource createTempTable(
      TableSource sourceName, TableSource tempTable, boolean deleteTempTable, CacheWriteOptions options)
      throws Exception {
    // The name, schema and table parts are all passed through normalizeIdentifier and rebuilt into
    // a new TableSource, so the drop, the create and the returned value all use the normalized
    // form.
    String tn = normalizeIdentifier(tempTable.getName());

    tempTable = TableSource.builderOf(normalizeIdentifier(tempTable.getSchema()), normalizeIdentifier(tempTable.getTable()), tn).build();

    if (deleteTempTable) {
      String ftn = tempTable.toPlainName();
      // Drop Table
      String query = StringUtil.formatMessage("DROP TABLE {0} ALL", ftn);
      SqlStatement qti = new SqlStatement(query, null, OpType.UNKNOWN);
      try {
        // A failed drop is logged at level 2 and swallowed, so table creation still goes ahead.
        execute(new NamedHandle(qti, 1), null, 0);
      } catch (Exception ex) {
        log(2,"Unable to drop the temp table[{0}],"
                    + " error: {1}",
                new Object[] {ftn, StringUtil.getMessage(ex)});
      }
    }

    try {
      // The checks run inside the try, so they surface as the wrapped data access exception naming
      // the temp table, just like a failure from getColumns or createTable.
      if (sourceName == null
          || StringUtil.isEmpty(sourceName.getName())
          || tempTable == null
          || StringUtil.isEmpty(tempTable.getName())) {
        throw new Exception("Lack of the original table name or temp table name.");
      }
      // get columns information
      ColumnDescriptor[] cis = getColumns(sourceName.getSchema(), sourceName.getTable() , sourceName.getName(), (String) null);
      // A source with no columns aborts before any DDL is issued; otherwise createTable builds a
      // GLOBAL TEMPORARY table with the PRESERVE option from those columns.
      if (cis == null || cis.length < 1) {
        throw new Exception("Lack of the column information.");
      }
      // create table
      DbUtils.createTable(
          this, tempTable, cis, "GLOBAL TEMPORARY", "PRESERVE", options);
    } catch (Exception ex) {
      String name = tempTable == null ? "" : tempTable.toPlainName();
      throw DataAccessMessages.createException(
          getDbName(),
          "Failed to create the temp table '{0}'. Error message: [{1}].",
          new Object[] {name, StringUtil.getMessage(ex)});
    }
    // Callers should use this returned TableSource rather than the one they passed in, because its
    // name parts have been normalized.
    return tempTable;
  }

  @Override
public void mergeTable(TableSource sourceName, TableSource tempTable, CacheWriteOptions options)
      throws Exception {
    // Missing names are rejected before any normalization or database call, with UNKNOWN in both
    // name slots of the message.
    if (sourceName == null
        || StringUtil.isEmpty(sourceName.getName())
        || tempTable == null
        || StringUtil.isEmpty(tempTable.getName())) {
      throw DataAccessMessages.createException(
          getDbName(),
          "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
          new Object[] {
            "UNKNOWN",
            "UNKNOWN",
            "Both the source table name and the temp table name are" + " required."
          });
    }
    ColumnDescriptor[] columns = null;
    Exception ex = null;
    String tn = normalizeIdentifier(tempTable.getName());

    tempTable = TableSource.builderOf(normalizeIdentifier(tempTable.getSchema()), normalizeIdentifier(tempTable.getTable()), tn).build();

    // A getColumns exception is held in ex rather than thrown, so the finally block can report it
    // in the shared merge error message; when getColumns returns normally, ex stays null.
    try {
      columns = getColumns(sourceName.getSchema(), sourceName.getTable(), sourceName.getName(), (String) null);
    } catch (Exception e) {
      ex = e;
    } finally {
      // Null or empty columns both end the merge here. The message uses the caught exception's
      // text when there was one, and otherwise a fixed schema-retrieval text.
      if (columns == null || columns.length == 0) {
        throw DataAccessMessages.createException(
            getDbName(),
            "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
            new Object[] {
              sourceName.toPlainName(),
              getFullTableName(tempTable),
              (ex == null ? "Failed to retrieve the source table schema" : StringUtil.getMessage(ex))
            });
      }
    }

    try {
      // mergeInto gets sourceName as its source and the temp table as its target, so the MERGE
      // writes into the table passed as tempTable using rows of sourceName; any failure is
      // rewrapped with both table names.
      mergeInto(this, sourceName, columns, tempTable, options);
    } catch (Exception e) {
      throw DataAccessMessages.createException(
          getDbName(),
          "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].",
          new Object[] {sourceName.toPlainName(), getFullTableName(tempTable), StringUtil.getMessage(e)});
    }
  }

  @Override
public String buildSqlText(ResultNode params) throws Exception {
    // When this dialect sits under a parent data access, the SQL text comes from the parent and
    // the local rewriter is not used.
    AbstractDbDataAccess dbInfo = getParent();
    if (dbInfo != null) {
      return dbInfo.buildSqlText(params);
    }

    SqlStatement qti = new SqlStatement(params);

    if (queryProcessor != null) {
      queryProcessor.rewrite(qti);
    }
    // After the rewrite, a fresh DatabaseDriver over DefaultSqlDialect renders the statement's
    // tree.
    DatabaseDriver manager = DatabaseDriver.create(new DefaultSqlDialect());
    return manager.getSqlFromOtb(qti.getTree());
  }

  public static boolean parseList(String className) {
    // True only for a non-empty class name that matches the fixed driver class name, as decided by
    // StringUtil.equalsIgnoreCaseDefault.
    return !StringUtil.isEmpty(className)
        && StringUtil.equalsIgnoreCaseDefault(className, "cdata.jdbc.teradata.TeradataDriver");
  }

  @Override
protected SqlValue createDriver(String dbName, String locale, HashMap<String, String> config)
      throws Exception {
    // dbName, locale and config are not used; the driver is always created from the fixed class
    // name.
    return SqlValue.createForName("cdata.jdbc.teradata.TeradataDriver");
  }

  @Override
protected PlanFactory createTransferService() {
    // Each call creates a new alterer tied to this dialect and its logger.
    return new ColumnTypeAlterer(this, getLogger());
  }

  class ColumnTypeAlterer extends TableSchemaSync {
    public ColumnTypeAlterer(AbstractDbDataAccess ci, ConnectionLogger logger) {
      super(ci, logger, 1);
    }

    /**
     * Builds one DdlColumnDefinition from newColumn under the old column's name and widens it by
     * type. It then renders an ALTER TABLE with an AddColumnCommand through the default
     * DatabaseDriver, parses the generated text back into a statement, logs it at level 4 and runs
     * it.
     */
    @Override
protected void changeColumnType(
        TableSource table, ColumnDescriptor oldColumn, ColumnDescriptor newColumn, int scale)
        throws Exception {
      if (table == null || oldColumn == null || newColumn == null) {
        throw new Exception(
            "Lack of the table name or the column"
                + " information for changing column data type or column size or"
                + " scale.");
      }
      CloneableList<DdlColumnDefinition> list = new CloneableList<>();
      DdlColumnDefinition newCol = TableUtils.toColumnInfo(newColumn);
      // The name is taken from oldColumn, so the generated statement uses the existing column's
      // name even if newColumn carries another one.
      newCol.name = oldColumn.getColumnName();

      // For VARCHAR and CHAR the new length is the column size multiplied by scale; for example,
      // size 100 with scale 2 gives length 200.
      if (newColumn.getDataType() == Types.VARCHAR || newColumn.getDataType() == Types.CHAR) {
        // size
        newCol.length = "" + newColumn.getColumnSize() * scale;

      } else if (newColumn.getDataType() == Types.DECIMAL) {
        // DECIMAL never shrinks: with old precision 18 and new precision 10 the length stays 18,
        // and scale works the same way; when the new value is not smaller, the value from
        // toColumnInfo is kept.
        if (oldColumn.getPrecision() > newColumn.getPrecision()) {
          newCol.length = "" + oldColumn.getPrecision();
        }
        if (oldColumn.getScale() > newColumn.getScale()) {
          newCol.scale = "" + oldColumn.getScale();
        }
      }

      list.add(newCol);
      AddColumnCommand add = new AddColumnCommand(list, false, false);
      AlterTableStatement sql = new AlterTableStatement(false, add);
      sql.setTable(table);
      DatabaseDriver manager = DatabaseDriver.createDefault();
      manager.generate(sql);
      NamedHandle stmti = new NamedHandle(SqlStatement.parse(manager.getGeneratedSql()), 1);

      logQuery(logger, 4, stmti.getSource(), null);

      StatementHandle select = null;
      ResultRowCursor rs = null;
      try {
        select = database.prepareStatement(stmti);
        rs = database.fetchRows(select, new SqlParameterList(), 0);
      } finally {
        if (rs != null) {
          try {
            rs.close();
          } catch (Exception ex) {
          }
        }
        if (select != null) {
          try {
            select.reset();
          } catch (Exception ex) {
          }
        }
      }
    }
  }

  /**
   * Builds a single MERGE statement with target alias D and source alias S. Every column goes into
   * the INSERT and VALUES lists. Key columns, as judged by DbUtils.isKeyColumn, form the ON
   * condition, while non-key columns form both a fallback ON condition and the UPDATE SET list.
   */
  private void mergeInto(
      AbstractDbDataAccess ci, TableSource sourceTable, ColumnDescriptor[] columns,
      TableSource target, CacheWriteOptions options) throws Exception {
    String sourceTableFull = ci.getFullTableName(sourceTable);
    String sourceStr = "S";

    String targetTableFull = ci.getFullTableName(target);
    String targetStr = "D";
    StringBuilder on = new StringBuilder();
    StringBuilder peculiarOnBuffer = new StringBuilder();
    StringBuilder updateSet = new StringBuilder();
    StringBuilder insertFiled = new StringBuilder();
    StringBuilder insertValue = new StringBuilder();

    for (ColumnDescriptor c : columns) {
      String fieldName = ci.quoteIdentifier(c.getColumnName());
      String targetField = targetStr + "." + fieldName;
      String sourceField = sourceStr + "." + fieldName;

      // Example with key id and non-key name: ON gets D.id=S.id, the fallback gets D.name=S.name,
      // SET gets name=S.name, and both columns enter INSERT (id, name) VALUES (S.id, S.name), with
      // the names written as quoteIdentifier returns them.
      if (DbUtils.isKeyColumn(c, options)) {
        if (on.length() > 0) {
          on.append(" AND ");
        }
        on.append(targetField).append("=").append(sourceField);

      } else {
        if (peculiarOnBuffer.length() > 0) {
          peculiarOnBuffer.append(" AND ");
        }
        peculiarOnBuffer.append(targetField).append("=").append(sourceField);

        if (updateSet.length() > 0) {
          updateSet.append(", ");
        }
        updateSet.append(fieldName).append("=").append(sourceField);
      }

      if (insertFiled.length() > 0) {
        insertFiled.append(", ");
      }
      insertFiled.append(fieldName);

      if (insertValue.length() > 0) {
        insertValue.append(", ");
      }
      insertValue.append(sourceStr).append(".").append(fieldName);
    }
    // Without key columns, match on all non-key columns
    if (on.length() == 0) {
      // When no column is a key, rows match only if every non-key column is equal.
      on = peculiarOnBuffer;
    }
    // Merge Into
    StringBuilder query = new StringBuilder();
    query.append("MERGE INTO ").append(targetTableFull).append(" AS ").append(targetStr);
    query.append(" USING ").append(" ").append(sourceTableFull).append(" AS ").append(sourceStr);
    query.append(" ON (").append(on).append(")");
    // If every column is a key, the SET list is empty and the WHEN MATCHED clause is left out, so
    // matched rows are not updated.
    query.append(updateSet.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + updateSet : "");
    query.append(" WHEN NOT MATCHED THEN");
    query.append(" INSERT (").append(insertFiled).append(")");
    query.append(" VALUES (").append(insertValue).append(");");

    // The text is parsed into a statement and run through fetchRows; the cursor and statement are
    // cleaned up as in changeColumnType, with cleanup errors ignored.
    NamedHandle stmti = new NamedHandle(SqlStatement.parse(query.toString()), 1);
    StatementHandle select = null;
    ResultRowCursor rs = null;
    try {
      select = ci.prepareStatement(stmti);
      rs = ci.fetchRows(select, new SqlParameterList(), 0);
    } finally {
      if (rs != null) {
        try {
          rs.close();
        } catch (Exception e) {
        }
      }
      if (select != null) {
        try {
          select.reset();
        } catch (Exception e) {
        }
      }
    }
  }
}
