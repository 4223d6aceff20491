/*
 * Serves queries against built-in metadata tables on top of a delegating store. Tables are created
 * on first use by a shared factory and kept in a static list, so every instance in the process
 * sees the same table objects. Column lookups and row fetches go through findSystemTable, with
 * mode settings copied from the current connection by applyConfig. Only SELECT statements are run,
 * and results come back as in-memory row sets.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MetadataConnection extends DelegatingStore
  implements QueryVisitor2
{
  private DatabaseMetaDataImpl connection;
  private static Object syncLock = new Object();
  private static SystemTableFactory systemTableFactory = null;
  private static List<AbstractSystemTable> systemTables = new ArrayList<>();
  
  /**
   * Error level and upper-case setting copied from the connection and passed on when a table is
   * created.
   */
  private ModeHolder modeHolder = new ModeHolder();
  
  /**
   * Only sources that are the connection class are kept and configured; others leave connection
   * null.
   */
  public MetadataConnection(ConnectionView sourceConn) {
    super(sourceConn, null);
    if ((sourceConn instanceof DatabaseMetaDataImpl)) {
      connection = ((DatabaseMetaDataImpl)sourceConn);
      applyConfig((DatabaseMetaDataImpl)sourceConn);
    }
  }
  
  @Override
  public void visitNode(ConnectionView newConnection) {
    // Only a connection of the expected class replaces the stored one, but the settings are
    // reapplied either way, from whichever connection is stored.
    if ((newConnection instanceof DatabaseMetaDataImpl))
      connection = ((DatabaseMetaDataImpl)newConnection);
    applyConfig(connection);
  }
  
  @Override
  public RequestContext visitQuery(NamedHandle query)
    throws Exception
  {
    return visitTableRef(new QueryStatement(connection, query));
  }
  
  @Override
  public RequestContext visitTableRef(StatementHandle tableRef) throws Exception
  {
    return new PushdownAnalyzer(tableRef.getStatistics());
  }
  
  @Override
  public RequestContext visitQueryRef(NamedHandle queryRef) throws Exception
  {
    return new ParseResultInfo(CompletionState.None);
  }
  
  public ConnectionView getSourceConnection()
  {
    return connection;
  }
  
  @Override
  public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String column) throws Exception
  {
    // Only the table argument selects the system table, matched by name or alias; column is not
    // used.
    return findSystemTable(catalog, schema, table, modeHolder).getColumns(this);
  }
  
  @Override
  public ResultRowCursor fetchRows(StatementHandle stmt, SqlParameterList params, int fecthSize)
    throws Exception
  {
    SqlStatement statement = stmt.getStatistics().getSource();
    if (statement.asSelect() == null) {
      throw ErrorMessages.createExceptionWithDetail(400, JdbcMessages.localize("Only SELECT queries can be executed on metadata tables."));
    }
    
    // Parameters are bound into the statement before the table is read, using the connection's
    // date formats.
    ParameterBinder.bind(statement, params, connection.getDateFormats());
    
    BoundedRowSet mt = statement.asSelect();
    TableSource table = mt.getRoot();
    // Column metadata is keyed by the lowercased table name, and only when the query names a
    // table.
    Hashtable columnInfoByTable = new Hashtable();
    if ((table != null) && (!StringUtil.isEmpty(table.getName()))) {
      ColumnDescriptor[] tableInfo = getColumns(table.getSchema(), table.getTable(), table.getName(), null);
      if (!StringUtil.isEmpty(mt.getTableName())) {
        columnInfoByTable.put(mt.getTableName().toLowerCase(), new ColumnList(tableInfo));
      }
    }
    
    // Only the result's structure is requested, no rows
    if (CommandTypes.isSchemaQueryType(fecthSize)) {
      MemoryRowSet rs = new MemoryRowSet(connection, mt, new ArrayList());
      rs.initialize(columnInfoByTable);
      return rs;
    }
    
    List data = findSystemTable(table.getSchema(), table.getTable(), table.getName(), modeHolder).getRows(this, mt, params);
    
    // Row counts are added to the connection's counter only for user tables.
    if (SchemaTypeUtils.isUserTable(mt.getTableName())) {
      ((CacheConnectionBase) connection).getCounter().add(data.size());
    }
    MemoryRowSet rs = new MemoryRowSet(connection, mt, data);
    rs.initialize(columnInfoByTable);
    return rs;
  }
  
  @Override
  public StatementHandle prepareStatement(NamedHandle statement)
    throws Exception
  {
    StatementHandle retVal = null;
    // The delegate gets the first chance; a local statement is built only when there is none or it
    // returns null.
    if (delegate != null)
      retVal = delegate.prepareStatement(statement);
    if (retVal == null)
      retVal = new QueryStatement(connection, statement);
    return retVal;
  }
  

  private void applyConfig(DatabaseMetaDataImpl connProps)
  {
    // A null connection resets to no error level and no upper-casing.
    if (connProps != null) {
      modeHolder.errorLevel = ((CacheConnectionBase) connProps).getErrorLevel();
      modeHolder.upperCase = connProps.getBooleanSetting("UpperCaseIdentifiers", false);
    } else {
      modeHolder.errorLevel = ErrorLevel.None;
      modeHolder.upperCase = false;
    }
  }
  
  private static SystemTableFactory getSharedCache() {
    // Double-checked lazy creation: the unlocked read skips the lock once the factory exists.
    if (systemTableFactory != null) {
      return systemTableFactory;
    }
    synchronized (syncLock) {
      if (systemTableFactory == null) {
        systemTableFactory = new SystemTableFactory();
      }
    }
    return systemTableFactory;
  }
  
  // Looks up a cached system table by name or alias, creating it on first use
  private static AbstractSystemTable findSystemTable(String host, String port, String schema, ModeHolder database)
    throws Exception
  {
    AbstractSystemTable retVal = null;
    // A table matches by name ignoring case or by alias, checked in list order, so the first match
    // wins.
    for (int i = 0; i < systemTables.size(); i++) {
      AbstractSystemTable st = systemTables.get(i);
      if (st != null) {
        if (StringUtil.equalsIgnoreCase(st.name, schema))
        {
          retVal = st;
          break;
        }
        String[] aliases = st.getAliases();
        if ((aliases != null) && (StringUtil.containsString(aliases, schema, true)))
        {
          retVal = st;
          break;
        }
      }
    }
    if (retVal != null) {
      return retVal;
    }
    // The first scan runs without the lock; this one repeats it under the list's lock, so a table
    // another thread added in between is found instead of created twice.
    synchronized (systemTables) {
      for (int i = 0; i < systemTables.size(); i++) {
        AbstractSystemTable st = systemTables.get(i);
        if ((st != null) && (StringUtil.equalsIgnoreCase(st.name, schema)))
        {
          retVal = st;
          break;
        }
        String[] aliases = st.getAliases();
        if ((aliases != null) && (StringUtil.containsString(aliases, schema, true)))
        {
          retVal = st;
          break;
        }
      }
      if (retVal == null) {
        retVal = getSharedCache().createSystemTable(host, port, schema, database);
        systemTables.add(retVal);
      }
      return retVal;
    }
  }
}
