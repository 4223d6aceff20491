/*
 * Gives query processing one view of its session: the session itself, settings, catalog, metadata
 * and caches, cursor and result access, table registration and lookup, isolation, auto-commit and
 * timeout. Implementers supply the abstract methods. getHandle and getRequest are derived from
 * getSession, and isCaseSensitive from isCaseInsensitive.
 */
package SelveVik;

import java.util.Hashtable;

public interface QueryExecutionContext
{
  public SchemaSource getSession();

  /** The statement session handle, as the tracer and the request factories take it (= getSession). */
  default SchemaSource getHandle() {
    return getSession();
  }
  public ConnectionContext getSettings();

  /** The statement the context runs (the session's query). */
  default NamedHandle getRequest() {
    // getSession must not return null here, because its result is dereferenced directly.
    return getSession().getStatistics();
  }
  public SqlParameterList getCatalog();
  public int getIsolationLevel();
  public ClausePlacer getStatementCache();
  
  public TreeWalker getSchema();
  public SqlParameter prepareStatement(String sql)
    throws Exception;
  public TableSource getMetaData();
  public TableMetaCache getTableMetaCache();
  public QueryOptions getQueryOptions();
  public DatabaseValueConverter openCursor(boolean includeSystem);
  public ValueAccessor getResultSet(boolean includeSystem);
  
  public boolean isClosed();
  public LifecycleComparator getRowComparator();
  public boolean isCaseInsensitive();
  /**
   * Always the inverse of isCaseInsensitive, so an implementation decides case handling in one
   * place.
   */
  default boolean isCaseSensitive() { return !isCaseInsensitive(); }
  public boolean isReadOnly();
  public void setAutoCommit(boolean autoCommit);
  public Hashtable<String, Object> getProperties();
  
  public void registerTable(String name, SourceWrapper qn, 
    InFilterOperator offset);

  public boolean hasTable(String name)
    throws Exception;
  public void dropTable(String name)
    throws Exception;
  
  public boolean isReservedName(String identifier); 
  public int resolveType(int index)
    throws Exception;
  
  public void flush();
  
  public void setTimeout(int timeout);
  
  boolean isCompatible(SelectItem sd, SelectItem sd0);
}
