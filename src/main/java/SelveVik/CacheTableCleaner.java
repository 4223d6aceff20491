/*
 * Clears cached metadata tables on the connection's session according to the "CacheType" name. ALL
 * or an empty value drops all four sys_ tables, TABLES and PROCEDURES each drop one, and
 * TABLECOLUMNS and PROCEDUREPARAMETERS either drop their table or delete only the rows that match
 * a "Name" value. visit stores the connection and its logger in fields first, because both helpers
 * use them for logging. Each helper checks that the table exists through its column metadata, runs
 * one statement, and logs success at level 3 or failure at level 1. It then closes the cursor and
 * resets the statement on every path.
 */
package SelveVik;

import java.sql.Types;

final class CacheTableCleaner implements Resolvable
{
  private DatabaseMetaDataImpl connection;
  private ConnectionLogger logger;

  @Override
  public String getName()
  {
    return null;
  }

  @Override
  public void visit(ScriptContext context) throws CodedException2
  {
    String cacheType = context.lookupName("CacheType");

    // The connection field must be set here, before getLogger and before any helper logs with the
    // connection id.
    this.connection = (DatabaseMetaDataImpl)
        context.getAttribute("connection");

    this.logger = connection.getLogger();

    SessionOptions cleaner = null;
    try
    {
      // If the session cannot be opened, the error is wrapped with the METADATA category and no
      // table is touched.
      cleaner = ((CacheConnectionBase) connection).openSession(false);
    }
    catch (Exception error)
    {
      throw ErrorBuilder.createFromException(
          error, ErrorCategory.METADATA);
    }

    // Names are matched without regard to case, and a cache type that matches none of the branches
    // drops or deletes nothing.
    if(StringUtil.equalsIgnoreCase("ALL", cacheType) ||
        StringUtil.isEmpty(cacheType))
    {
      this.dropTable(cleaner, "sys_tables");
      this.dropTable(cleaner, "sys_sps");
      this.dropTable(cleaner, "sys_tablecolumns");
      this.dropTable(cleaner, "sys_spparams");
    }
    else if(StringUtil.equalsIgnoreCase("TABLES", cacheType))
    {
      this.dropTable(cleaner, "sys_tables");
    }
    else if(StringUtil.equalsIgnoreCase("PROCEDURES", cacheType))
    {
      this.dropTable(cleaner, "sys_sps");
    }
    else if(StringUtil.equalsIgnoreCase("TABLECOLUMNS", cacheType))
    {
      // An empty Name drops the whole table. Otherwise only matching rows go: Name "Orders" gives
      // DELETE FROM [sys_tablecolumns] WHERE [TableName] = @p1, with p1 bound to "Orders".
      String name = context.lookupName("Name");
      if(StringUtil.isEmpty(name))
        this.dropTable(cleaner, "sys_tablecolumns");
      else
        this.deleteRows(cleaner,"sys_tablecolumns","TableName",name);
    }
    else if(StringUtil.equalsIgnoreCase("PROCEDUREPARAMETERS", cacheType))
    {
      String name = context.lookupName("Name");
      if(StringUtil.isEmpty(name))
        this.dropTable(cleaner, "sys_spparams");
      else
        this.deleteRows(cleaner,"sys_spparams","ProcedureName",name);
    }
  }

  /**
   * A table counts as present only when getColumns returns at least one column. Any exception
   * counts as absent, so the callers skip the table without logging.
   */
  private boolean tableExists(
      ProviderConnection cleaner,
      String table)
  {
    try
    {
      ColumnDescriptor[] columns = cleaner.getColumns(
          null, null, table, null);

      return (columns != null && columns.length > 0);
    }
    catch (Exception ex) {}

    return false;
  }

  /**
   * If the column name or the value is empty, the WHERE clause is left out and every row is
   * deleted. The value is bound as the VARCHAR parameter p1, while the table and column names are
   * put into the text inside brackets.
   */
  private void deleteRows(
      ProviderConnection cleaner,
      String table,
      String columnName,
      String columnValue)
  {
    if(!this.tableExists(cleaner, table))
      return;

    ResultRowCursor reader = null;
    StatementHandle stmt = null;
    StringBuilder expr = new StringBuilder();

    try
    {
      SqlParameterList params = new SqlParameterList();
      expr.append("DELETE FROM [").append(table).append("]");
      if(!StringUtil.isEmpty(columnName) && !StringUtil.isEmpty(columnValue))
      {
        expr.append(" WHERE ").append("[").append(columnName).append("] = @p1");
        params.add(new SqlParameter("p1", Types.VARCHAR, columnValue));
      }

      stmt = cleaner.prepareStatement(new NamedHandle(
          SqlStatement.parse(expr.toString()),
          1));

      // The statement is run through fetchRows even though it returns no rows, and the success
      // message is logged only after that call returns.
      reader = cleaner.fetchRows(stmt, params, 0);

      if(this.logger != null)
        logger.logMessage(3,
            LogCategory.CACHE.forConnection(this.connection.getConnectionId()),
            "Cleared the cache table '{0}'.", table);
    }
    catch (Exception terminated)
    {
      // The failure is logged with the query text and not rethrown, so in the ALL branch one
      // failing table does not stop the drops that follow.
      if(this.logger != null)
        logger.logMessage(1,
        LogCategory.CACHE.forConnection(this.connection.getConnectionId()),
        "Unable to delete rows from the cache table '{0}'. Query:'{1}', Error: '{2}'",
        table, expr.toString(), StringUtil.getMessage(terminated));
    }
    finally
    {
      // A failed close is swallowed so that the statement reset below still runs.
      if(reader != null)
      {
        try
        {
          reader.close();
        }
        catch (Exception ex) { /* intentionally empty */ }
      }

      if(stmt != null)
      {
        try
        {
          stmt.reset();
        }
        catch (Exception ex) { /* intentionally empty */ }
      }
    }
  }

  /**
   * Follows the same pattern as deleteRows with an empty parameter list. The existence check and
   * IF EXISTS both guard against a missing table.
   */
  private void dropTable(
      ProviderConnection cleaner,
      String table)
  {
    if(!this.tableExists(cleaner, table))
      return;

    ResultRowCursor reader = null;
    StatementHandle stmt = null;
    StringBuilder expr = new StringBuilder();

    try
    {
      SqlParameterList params = new SqlParameterList();
      expr.append("DROP TABLE IF EXISTS [").append(table).append("]");

      stmt = cleaner.prepareStatement(new NamedHandle(
          SqlStatement.parse(expr.toString()),
          1));

      reader = cleaner.fetchRows(stmt, params, 0);

      if(this.logger != null)
        logger.logMessage(3,
            LogCategory.CACHE.forConnection(this.connection.getConnectionId()),
            "Dropped the cache table '{0}'.", table);
    }
    catch (Exception terminated)
    {
      if(this.logger != null)
        logger.logMessage(1,
        LogCategory.CACHE.forConnection(this.connection.getConnectionId()),
        "Unable to drop the cache table '{0}'. Query:'{1}', Error: '{2}'",
        table, expr.toString(), StringUtil.getMessage(terminated));
    }
    finally
    {
      if(reader != null)
      {
        try
        {
          reader.close();
        }
        catch (Exception ex) { /* intentionally empty */ }
      }

      if(stmt != null)
      {
        try
        {
          stmt.reset();
        }
        catch (Exception ex) { /* intentionally empty */ }
      }
    }
  }
}
