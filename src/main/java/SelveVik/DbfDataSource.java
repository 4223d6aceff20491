/*
 * Serves xBase tables from one directory. The path is normalized to end in a separator so table
 * names can simply be appended, and each opened RowSet is registered in openTables keyed by its
 * position. release() releases that map and drops it. Opening a table runs prepareOpen,
 * RowSet.open, registration, storage open and memo attachment, with finishOpen always last; a
 * failure unregisters the table and rethrows it wrapped as "Cannot open table."
 */
package SelveVik;

import java.io.File;

class DbfDataSource
  implements ColumnValue
{
  private static int instanceCount = 0;
  /**
   * Taken from a static counter at construction, so the first instance gets 1; getId and
   * getTimestamp both return it.
   */
  private int instanceId = ++instanceCount;
  
  private String path;
  PathRegistry tableFactory;
  private LongValueMap openTables;
  
  public static DbfDataSource create(String path, PathRegistry factory)
  {
    return new DbfDataSource(path, factory, -1);
  }
  
  private DbfDataSource(String path, PathRegistry tableFactory, int x)
  {
    // An empty path is kept as is; "data" becomes "data" plus File.separator, while "data/" is
    // left alone.
    if (path.length() > 0)
    {
      String last = path.substring(path.length() - 1);
      if ((!last.equals(File.separator)) && (!last.equals("/"))) {
        path = path + File.separator;
      }
    }
    this.path = path;
    this.tableFactory = tableFactory;
    this.openTables = new LongValueMap(this);
  }
  
  @Override
  public String getPath()
  {
    return this.path;
  }
  
  private void closeTables()
  {
    if (this.openTables != null) {
      this.openTables.release();
    }
    // Once the map is null, unregisterTable does nothing.
    this.openTables = null;
  }
  
  @Override
  public void release()
  {
    closeTables();
  }
  
  @Override
  public LockMode getInfo()
  {
    return LockMode.NONEXCLUSIVE_READ_ONLY;
  }
  
  public DbfTableCursor openTable(String name, boolean readOnly, boolean isReadOnlyMode)
    throws Exception
  {
    RowSet table = null;
    
    // OPEN_EXISTING requires the file to exist already; the access mode follows isReadOnlyMode,
    // while readOnly sets the separate flag passed as !readOnly.
    CachedFile.OpenOptions options = new CachedFile.OpenOptions(CachedFile.CreateMode.OPEN_EXISTING, !readOnly, false, 
      isReadOnlyMode ? CachedFile.AccessMode.READ : CachedFile.AccessMode.READ_WRITE, false, false, false);
    
    prepareOpen();
    try
    {
      table = RowSet.open(name, tableFactory, this);
      // Registered before the storage opens so the catch below can remove it again; table is still
      // null if RowSet.open itself threw, and unregisterTable ignores null.
      registerTable(table);
      
      table.getStorage().open(options, 0L);
      
      attachMemoFile(table);
    }
    catch (Exception exception)
    {
      unregisterTable(table);
      
      throw SqlExceptions.wrapException(new ErrorDetails("Cannot open table."), exception);
    }
    finally
    {
      finishOpen(true);
    }
    return table;
  }
  
  /**
   * Succeeds only when the path exists and is readable; both a failed check and an exception
   * during it become terminal METADATA errors naming the path.
   */
  public static File checkDataSource(String path) throws Exception {
    File file = new File(path);
    boolean canRead = false;
    try {
        if (StringUtil.fileExists(file))
            canRead = file.canRead();
    } catch (Exception exception) {
        throw SqlExceptions
                .wrapException(new ErrorDetails(ErrorCategory.METADATA, "Cannot access Data Source \"" + path + "\""), exception)
                .setTerminal(true);
    }
    if (!canRead)
        throw SqlExceptions
                .newChain(new ErrorDetails(ErrorCategory.METADATA, "Cannot access Data Source \"" + path + "\""))
                .setTerminal(true);
    return file;
  }
  
  private void attachMemoFile(RowSet table)
    throws Exception
  {
    table.attachMemoFile();
  }
  
  @Override
  public DbfTableCursor openTable(String name, boolean isReadOnly)
    throws Exception
  {
    // A bare name gets ".dbf", so "people" opens path + "people.dbf".
    String ext = PathRegistry.getExtension(name);
    if ((ext == null) || (ext.equals(""))) {
      name = name + ".dbf";
    }
    // Only the read-only case checks readability first; either way the table is opened with both
    // read-only flags true.
    if (isReadOnly) {
      checkDataSource(this.path + name);
    }
    return openTable(this.path + name, true, true);
  }
  
  @Override
  public long getTimestamp()
  {
    return this.instanceId;
  }
  
  @Override
  public long getId()
  {
    return this.instanceId;
  }
  
  @Override
  public String getName()
  {
    return this.path;
  }
  
  public void prepareOpen() {}
  
  public void finishOpen(boolean referentialFlags) {}
  
  private void registerTable(RowSet table)
  {
    this.openTables.put(table.getPosition(), table);
  }
  
  public void unregisterTable(DbfTableCursor table)
  {
    if ((table == null) || (this.openTables == null)) {
      return;
    }
    this.openTables.remove(Long.valueOf(table.getPosition()));
  }
  
  public void releaseTables(boolean a, boolean b, boolean c)
    throws Exception
  {}
  
  @Override
  public CharsetSpec getCharset()
    throws Exception
  {
    return this.tableFactory.getEnvironment();
  }
}
