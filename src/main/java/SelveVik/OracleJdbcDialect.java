/*
 * Adapts the generic SqlValue dialect to Oracle with one shared SYNTAX visitor. renderSql passes
 * the statement, dialect kind and that visitor to the static buildPagedSql. buildPagedSql renders
 * through a DatabaseDriver set up with both, then adds row bounds when the statement carries them.
 * createDialect returns a fresh instance that keeps the same driver class name. buildUpsertSql
 * quotes every column through quoteIdentifier, which upper-cases names before applying the quote
 * format.
 */
package SelveVik;

import java.sql.SQLException;
import java.util.List;
import java.sql.Types;

/**
 * Oracle dialect of SqlValue: booleans are sent as 0/1, ROWNUM wraps paged queries, and MERGE
 * covers upserts.
 */
class OracleJdbcDialect extends SqlValue
{
  /**
   * One visitor instance shared by every OracleJdbcDialect; getTypeMapping returns it, and
   * renderSql passes it on as the rendering info.
   */
  public static final SqlNodeVisitor SYNTAX = new OracleDialect();

  /**
   * Only per-instance state; createDialect copies it into the new instance.
   */
  private String driverClassName;

  public OracleJdbcDialect(String oracleDriverClassName)
  {
    driverClassName = oracleDriverClassName;
  }

  public OracleJdbcDialect()
  {
    this("oracle.jdbc.OracleDriver");
  }

  @Override
  public SqlNodeVisitor getTypeMapping()
  {
    return SYNTAX;
  }

  @Override
  public String getParameterMarker()
  {
    return "?";
  }

  @Override
  public boolean supportsLimitOffset()
  {
    return true;
  }

  @Override
  public boolean supportsCatalogs()
  {
    return false;
  }

  @Override
  public boolean supportsSequences()
  {
    return false;
  }

  @Override
  public boolean supportsBatch()
  {
    return false;
  }

  @Override
  public Object convertValue(Object value, int columnType)
      throws SQLException
  {
    if (value instanceof Boolean)
    {
      // Boolean.TRUE becomes the Integer 1 and FALSE becomes 0. Every other value goes to the base
      // conversion.
      return (Boolean) value ? 1 : 0;
    }
    return super.convertValue(value, columnType);
  }

  @Override
  public int mapSqlType(int dataType)
  {
    switch (dataType)
    {
      // JDBC type 16 (BOOLEAN) is reported as 4 (INTEGER), in line with the 0/1 values sent by
      // convertValue.
      case Types.BOOLEAN:
        return Types.INTEGER;
    }
    return dataType;
  }

  @Override
  public SqlValue createDialect()
  {
    return new OracleJdbcDialect(driverClassName);
  }

  @Override
  public String renderSql(SqlStatement root) throws Exception
  {
    return buildPagedSql(root, getDialectKind(), getTypeMapping());
  }

  // Oracle paging: wrap the query and filter on ROWNUM
  static String buildPagedSql(SqlStatement root, DatabaseInfo flags, SqlNodeVisitor info)
      throws
      Exception
  {
    // A null result means the statement has no row bounds, so rendering falls through to the plain
    // SQL at the end.
    BoundedRowSet lt = root.asSelect();

    DatabaseDriver gen = DatabaseDriver.create(info);
    gen.setOptions(flags);

    if (lt != null)
    {
      // {0} is the inner query, aliased "SQL". ROWNUM is exposed as "ROW_NUMBER" in a middle query
      // so the outer WHERE can filter on an already numbered column.
      String result = "SELECT * FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM ({0}) \"SQL\" ) WHERE \"ROW_NUMBER\" {1}";
      if (lt.getUpperIndex() > 0 && lt.getLowerIndex() > 0)
      {
        // The upper index is a row count added to the offset. With lower 20 and upper 10 the
        // condition is "> 20 and "ROW_NUMBER" <= 30", which selects rows 21 to 30.
        String cr = "> " + lt.getLowerIndex() + " and \"ROW_NUMBER\" <= " + (
            lt.getUpperIndex() + lt.getLowerIndex());
        return StringUtil.formatMessage(result,
                                       new String[]
                                       {
                                       gen.toSql(root.getTree()), cr});
      }
      else if (lt.getUpperIndex() > 0 || lt.getLowerIndex() > 0)
      {
        // Only one bound is positive. Lower 20 alone gives "> 20", and upper 10 alone gives "<=
        // 10".
        if (lt.getLowerIndex() > 0)
        {
          String cr = "> " + lt.getLowerIndex();
          return StringUtil.formatMessage(result,
                                         new String[]
                                         {
                                         gen.toSql(root.getTree()), cr});
        }
        else if (lt.getUpperIndex() > 0)
        {
          String cr = "<= " + lt.getUpperIndex();
          result = StringUtil.formatMessage(result,
                                           new String[]
                                           {
                                           gen.toSql(root.getTree()), cr});

        }
        return result;
      }
    }
    // Reached with no bounds at all, or when both indexes are zero or negative.
    return gen.toSql(root.getTree());
  }

  @Override
  public String getDriverClassName()
  {
    return driverClassName;
  }

  @Override
  public String buildUpsertSql(String tableName, String stagingTable, List<String> pkColumnToUpdate,
                              int[] primaryKeyColumns) throws Exception
  {
    // pkColumnToUpdate lists every column, and primaryKeyColumns holds positions in that list. Key
    // columns build the ON clause, the other columns build UPDATE SET, and all columns go into the
    // INSERT list.
    StringBuilder where = new StringBuilder();
    StringBuilder update = new StringBuilder();
    StringBuilder cols = new StringBuilder();
    StringBuilder vals = new StringBuilder();
    for (int i = 0; i < pkColumnToUpdate.size(); i++)
    {
      String col = pkColumnToUpdate.get(i);
      if (cols.length() > 0)
      {
        cols.append(",");
      }
      cols.append(quoteIdentifier(col));
      boolean notPk = true;
      for (int j = 0; j < primaryKeyColumns.length; j++)
      {
        if (primaryKeyColumns[j] == i)
        {
          notPk = false;
          if (where.length() > 0)
          {
            where.append(" AND ");
          }
          where.append("A.").append(quoteIdentifier(col)).append("=B.")
              .append(quoteIdentifier(col));
          // Stops at the first matching position, so a repeated position adds the column to ON
          // only once.
          break;
        }
      }
      if (notPk)
      {
        if (update.length() > 0)
        {
          update.append(",");
        }
        update.append("A.").append(quoteIdentifier(col)).append("=B.").append(quoteIdentifier(col));
      }
      if (vals.length() > 0)
      {
        vals.append(",");
      }
      vals.append("B.").append(quoteIdentifier(col));
    }

    // For columns [id, name] and keys {0}, the statement reads MERGE INTO t A USING s B ON
    // (A.ID=B.ID) WHEN MATCHED THEN UPDATE SET A.NAME=B.NAME WHEN NOT MATCHED THEN INSERT
    // (ID,NAME) VALUES (B.ID,B.NAME), with the names quoted. If every column is a key, the WHEN
    // MATCHED part is left out. The table names are inserted as given, without quoting.
    String sql = "MERGE INTO " + tableName + " A" + " USING "
        + stagingTable + " B" + " ON ("
        + where.toString() + ")"
        + (update.length() > 0 ? " WHEN MATCHED THEN UPDATE SET " + update.toString() : "")
        + " WHEN NOT MATCHED THEN INSERT (" + cols.toString() + ") VALUES ("
        + vals.toString() + ")";

    return sql;
  }

  @Override
  public String getVersion() throws Exception
  {
    return "9.0.0";
  }

  @Override
  public String quoteIdentifier(String literal)
  {
    // Null or empty names are passed to the quote format unchanged.
    if (!StringUtil.isEmpty(literal))
    {
      literal = StringUtil.toUpperCase(literal);
    }
    return String.format(getQuoteFormat(), literal);
  }
}
