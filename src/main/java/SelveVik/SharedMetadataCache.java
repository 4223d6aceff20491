/*
 * Caches database metadata for a connection's DatabaseMetaDataImpl so that a repeated lookup can
 * be answered from memory. Catalogs, schemas, tables, procedures and functions go into a
 * CatalogMetadataStore. Columns, indexes, routine parameters and key lists sit in separate
 * Hashtables keyed by the NUL-separated, upper-cased string from makeKey. Each put method takes
 * the catalog and schema from the entry itself, then from the request, then from the connection
 * defaults, and the get methods fill in the same defaults before looking up. isCached reports
 * expiry against the cache's generation, invalidate removes single keys by swapping in an edited
 * copy of a table under the shared lock, and getLock hands out per-scope lock objects for callers
 * to synchronize on.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SharedMetadataCache
{
  /**
   * Holds the catalog-level tree of catalogs, schemas, tables, procedures and functions. The
   * private copy constructor leaves it unset, and copy() assigns it right afterwards.
   */
  private CatalogMetadataStore store;
  /**
   * Each of these seven tables maps a makeKey string to a MetadataCacheEntry whose data is the
   * cached array. invalidate replaces a table reference with an edited clone rather than removing
   * in place, which is why these fields are reassigned and not final.
   */
  private Hashtable<String, MetadataCacheEntry> primaryKeyCache = new Hashtable();
  private Hashtable<String, MetadataCacheEntry> importedKeyCache = new Hashtable();
  private Hashtable<String, MetadataCacheEntry> exportedKeyCache = new Hashtable();
  private Hashtable<String, MetadataCacheEntry> indexCache = new Hashtable();
  private Hashtable<String, MetadataCacheEntry> columnCache = new Hashtable();
  private Hashtable<String, MetadataCacheEntry> spParameterCache = new Hashtable();
  private Hashtable<String, MetadataCacheEntry> functionParameterCache = new Hashtable();
  /**
   * Connection defaults, used to fill a missing catalog or schema in lookups, in puts and in lock
   * scopes.
   */
  private String defaultCatalog;
  private String defaultSchema;
  /**
   * getLock returns rootLock for MetadataType.Root, and getSharedLock returns metaLock for every
   * type. forConnection passes both on, so caches made from one another share them, while copy()
   * gives its result fresh ones.
   */
  private Object rootLock = new Object();
  private Object metaLock = new Object();
  /**
   * Lock objects created on demand, one per makeKey scope string. The key carries no metadata
   * type, so Columns and Indexes on the same table, for example, get the same lock.
   */
  private Hashtable<String, Object> keyLocks = new Hashtable();
  
  /**
   * Upper-cases a name and turns null into an empty string, so the result can be compared without
   * a null check.
   */
  public static String normalize(String name)
  {
    if (name == null) {
      return "";
    }
    return name.toUpperCase();
  }
  
  /**
   * Set by putColumns once non-empty columns are stored and config.names lists "Columns". After
   * that, getColumns answers a miss with an empty array instead of null.
   */
  private boolean columnsLimited = false;
  private MetadataCacheConfig config = null;
  /**
   * Counter changed by retain and release; every constructor starts it at 1.
   */
  private int refCount;
  /**
   * Builds a cache for another connection from that connection's metadata. The new cache has its
   * own empty tables and store but uses the same root and shared locks as this one. The per-key
   * locks in keyLocks are not shared.
   */
  public SharedMetadataCache forConnection(DatabaseMetaDataImpl metaData, int generation)
  {
    return new SharedMetadataCache(metaData, generation, this.rootLock, this.metaLock);
  }
  
  /**
   * Passed to store.isExpired and to MetadataCacheEntry.isExpired in isCached; copy() carries it
   * over unchanged.
   */
  private int generation;
  /**
   * The rootLock and metaLock fields get new objects at declaration. The last two assignments
   * replace them with the objects passed in, which is what makes forConnection share them.
   */
  private SharedMetadataCache(DatabaseMetaDataImpl metaData, int generation, Object rootLock, Object metaLock)
  {
    this.defaultCatalog = metaData.getDefaultCatalog();
    this.defaultSchema = metaData.getDefaultSchema();
    this.generation = generation;
    this.refCount = 1;
    this.config = new MetadataCacheConfig();
    this.config.expression = metaData.getNameListProvider();
    // The two flags below are taken from SupportsMultipleSchemas and
    // SupportsMultipleCatalogs. The get methods test those two flags to decide whether to put in
    // the defaults.
    this.config.names = ((String[])metaData.getProperty(DriverProperty.QueryFullMetadata));
    this.config.supportsMultipleSchemas = metaData.getBoolean(DriverProperty.SupportsMultipleSchemas, false);
    this.config.supportsMultipleCatalogs = metaData.getBoolean(DriverProperty.SupportsMultipleCatalogs, false);
    this.store = new CatalogMetadataStore(this.config);
    this.rootLock = rootLock;
    this.metaLock = metaLock;
  }
  
  /**
   * Builds a root cache with its own locks. It reads the defaults and the multi-catalog and
   * multi-schema flags from the connection metadata, and config.names is whatever the
   * QueryFullMetadata property holds, cast to a String array.
   */
  public SharedMetadataCache(DatabaseMetaDataImpl metaData, int generation)
  {
    this.defaultCatalog = metaData.getDefaultCatalog();
    this.defaultSchema = metaData.getDefaultSchema();
    this.generation = generation;
    this.refCount = 1;
    this.config = new MetadataCacheConfig();
    this.config.expression = metaData.getNameListProvider();
    this.config.names = ((String[])metaData.getProperty(DriverProperty.QueryFullMetadata));
    this.config.supportsMultipleSchemas = metaData.getBoolean(DriverProperty.SupportsMultipleSchemas, false);
    this.config.supportsMultipleCatalogs = metaData.getBoolean(DriverProperty.SupportsMultipleCatalogs, false);
    this.store = new CatalogMetadataStore(this.config);
  }
  
  /**
   * Called only by copy(). It copies the four config fields into a new MetadataCacheConfig, so
   * config.reset() on one cache, as invalidate does, leaves the other cache's config untouched. It
   * creates no store, and copy() sets one right after.
   */
  private SharedMetadataCache(int generation, String defaultCatalog, String defaultSchema, MetadataCacheConfig source)
  {
    this.defaultCatalog = defaultCatalog;
    this.defaultSchema = defaultSchema;
    this.generation = generation;
    this.refCount = 1;
    this.config = new MetadataCacheConfig();
    this.config.names = source.names;
    this.config.expression = source.expression;
    this.config.supportsMultipleSchemas = source.supportsMultipleSchemas;
    this.config.supportsMultipleCatalogs = source.supportsMultipleCatalogs;
  }
  
  // Builds an upper-case lookup key of NUL-terminated catalog, schema and table parts.
  public static String makeKey(String catalog, String schema, String table)
  {
    // Each of the three parts is followed by one NUL, and a null part adds nothing, so every key
    // has exactly three NULs. For example, makeKey("Sales", null, "orders") gives SALES, NUL, NUL,
    // ORDERS, NUL. A null part and an empty part therefore produce the same key.
    String key = null;
    if (catalog != null)
    {
      if (schema != null)
      {
        if (table != null) {
          key = catalog + "\0" + schema + "\0" + table + "\0";
        } else {
          key = catalog + "\0" + schema + "\0\0";
        }
      }
      else if (table != null) {
        key = catalog + "\0\0" + table + "\0";
      } else {
        key = catalog + "\0\0\0";
      }
    }
    else if (schema != null)
    {
      if (table != null) {
        key = "\0" + schema + "\0" + table + "\0";
      } else {
        key = "\0" + schema + "\0\0";
      }
    }
    else if (table != null) {
      key = "\0\0" + table + "\0";
    } else {
      key = "\0\0\0";
    }
    return key.toUpperCase();
  }
  
  /**
   * Wraps each CatalogEntry in a CatalogMetadataCache built with the shared config and stores it
   * under the entry's name. A null array throws NullPointerException when its length is read.
   */
  public void putCatalogs(CatalogEntry[] catalogs)
  {
    for (int i = 0; i < catalogs.length; i++) {
      this.store.put(MetadataType.Catalogs, catalogs[i].getName(), null, null, new CatalogMetadataCache(catalogs[i], this.config));
    }
  }
  
  /**
   * Returns null when the store lookup returns null, so a caller can tell "nothing cached" apart
   * from an empty array.
   */
  public CatalogEntry[] getCatalogs()
  {
    List list = this.store.lookup(MetadataType.Catalogs, null, null, null, null);
    if (list != null)
    {
      CatalogEntry[] catalogs = new CatalogEntry[list.size()];
      for (int i = 0; i < catalogs.length; i++) {
        catalogs[i] = ((CatalogEntry)list.get(i));
      }
      return catalogs;
    }
    return null;
  }
  
  /**
   * Each NameList's getName value is taken as its catalog, falling back to the requested catalog
   * and then to the default. getLabel supplies the schema name, passed to the store as the name
   * argument.
   */
  public void putSchemas(String catalog, NameList[] schemas)
  {
    for (int i = 0; i < schemas.length; i++)
    {
      NameList schemaInfo = schemas[i];
      String schemaCatalog = resolveCatalog(catalog, schemaInfo.getName());
      String schemaName = schemaInfo.getLabel();
      
      this.store.put(MetadataType.Schemas, schemaCatalog, null, schemaName, schemaInfo);
    }
  }
  
  public NameList[] getSchemas(String catalog)
  {
    List list = this.store.lookup(MetadataType.Schemas, catalog, null, null, null);
    if (list != null)
    {
      NameList[] schemas = new NameList[list.size()];
      for (int i = 0; i < schemas.length; i++) {
        schemas[i] = ((NameList)list.get(i));
      }
      return schemas;
    }
    return null;
  }
  
  /**
   * A table's own catalog and schema win over the requested ones, so one call can file tables from
   * several schemas, each under its own scope.
   */
  public void putTables(String catalog, String schema, Table[] tables)
  {
    for (int i = 0; i < tables.length; i++)
    {
      Table table = tables[i];
      String tableCatalog = resolveCatalog(catalog, table.getCatalog());
      String tableSchema = resolveSchema(schema, table.getSchema());
      
      this.store.put(MetadataType.Tables, tableCatalog, tableSchema, table.getName(), table);
    }
  }
  
  /**
   * Defaults are filled in only when the config says multiple catalogs or schemas are not
   * supported. Otherwise a null catalog or schema goes to the store unchanged.
   */
  public Table[] getTables(String catalog, String schema, String tableName, String[] types)
  {
    if ((catalog == null) && (!this.config.supportsMultipleCatalogs)) {
      catalog = this.defaultCatalog;
    }
    if ((schema == null) && (!this.config.supportsMultipleSchemas)) {
      schema = this.defaultSchema;
    }
    List list = this.store.lookup(MetadataType.Tables, catalog, schema, tableName, types);
    if (list != null)
    {
      List result = new ArrayList(list.size());
      // The store result is filtered again by table type with StringUtil.containsLike, and a null
      // types array keeps every table. If no table passes the filter, the method returns an empty
      // array, not null.
      for (int i = 0; i < list.size(); i++)
      {
        Table table = (Table)list.get(i);
        if ((types == null) || (StringUtil.containsLike(types, table.getType()))) {
          result.add(table);
        }
      }
      return (Table[])result.toArray(new Table[result.size()]);
    }
    return null;
  }
  
  /**
   * Files each routine under getSpecificName, with its own catalog and schema taking precedence
   * over the requested ones.
   */
  public void putProcedures(String catalog, String schema, RoutineMetadata[] routines)
  {
    for (int i = 0; i < routines.length; i++)
    {
      RoutineMetadata routine = routines[i];
      String routineCatalog = resolveCatalog(catalog, routine.getCatalog());
      String routineSchema = resolveSchema(schema, routine.getSchema());
      
      this.store.put(MetadataType.Procedures, routineCatalog, routineSchema, routine.getSpecificName(), routine);
    }
  }
  
  /**
   * Uses the same default rules as getTables. The name is passed to the store lookup with no type
   * filter.
   */
  public RoutineMetadata[] getProcedures(String catalog, String schema, String name)
  {
    if ((catalog == null) && (!this.config.supportsMultipleCatalogs)) {
      catalog = this.defaultCatalog;
    }
    if ((schema == null) && (!this.config.supportsMultipleSchemas)) {
      schema = this.defaultSchema;
    }
    List list = this.store.lookup(MetadataType.Procedures, catalog, schema, name, null);
    if (list != null)
    {
      RoutineMetadata[] routines = new RoutineMetadata[list.size()];
      for (int i = 0; i < routines.length; i++) {
        routines[i] = ((RoutineMetadata)list.get(i));
      }
      return routines;
    }
    return null;
  }
  
  /**
   * Same as putProcedures, but files the routines under MetadataType.Functions.
   */
  public void putFunctions(String catalog, String schema, RoutineMetadata[] routines)
  {
    for (int i = 0; i < routines.length; i++)
    {
      RoutineMetadata routine = routines[i];
      String routineCatalog = resolveCatalog(catalog, routine.getCatalog());
      String routineSchema = resolveSchema(schema, routine.getSchema());
      
      this.store.put(MetadataType.Functions, routineCatalog, routineSchema, routine.getSpecificName(), routine);
    }
  }
  
  /**
   * Same default rules and conversion as getProcedures, over MetadataType.Functions.
   */
  public RoutineMetadata[] getFunctions(String catalog, String schema, String name)
  {
    if ((catalog == null) && (!this.config.supportsMultipleCatalogs)) {
      catalog = this.defaultCatalog;
    }
    if ((schema == null) && (!this.config.supportsMultipleSchemas)) {
      schema = this.defaultSchema;
    }
    List list = this.store.lookup(MetadataType.Functions, catalog, schema, name, null);
    if (list != null)
    {
      RoutineMetadata[] routines = new RoutineMetadata[list.size()];
      for (int i = 0; i < routines.length; i++) {
        routines[i] = ((RoutineMetadata)list.get(i));
      }
      return routines;
    }
    return null;
  }
  
  /**
   * Unlike getTables, this always substitutes the defaults for a null catalog or schema. If any of
   * the three parts is still empty after that, it scans every column key and merges the entries
   * that match. Otherwise it does a single exact-key lookup.
   */
  public ColumnDescriptor[] getColumns(String catalog, String schema, String table)
  {
    if (catalog == null) {
      catalog = this.defaultCatalog;
    }
    if (schema == null) {
      schema = this.defaultSchema;
    }
    String key = makeKey(catalog, schema, table);
    if ((StringUtil.isEmpty(catalog)) || (StringUtil.isEmpty(schema)) || (StringUtil.isEmpty(table)))
    {
      // Empty parts act as wildcards over the cached keys.
      catalog = StringUtil.toUpperCase(catalog);
      schema = StringUtil.toUpperCase(schema);
      table = StringUtil.toUpperCase(table);
      List columns = null;
      Enumeration keys = this.columnCache.keys();
      while (keys.hasMoreElements())
      {
        String cachedKey = (String)keys.nextElement();
        // Splitting on NUL yields the catalog, schema and table at indexes 0 to 2. For example,
        // cached key DB, NUL, DBO, NUL, ORDERS, NUL matches a request for catalog db and schema
        // dbo with no table, because the compares ignore case. The matched arrays are appended in
        // Hashtable enumeration order, which is unspecified.
        String[] parts = StringUtil.split(cachedKey, false, "\000", false);
        if (((StringUtil.isEmpty(catalog)) || (StringUtil.equalsIgnoreCase(parts[0], catalog))) && ((StringUtil.isEmpty(schema)) || (StringUtil.equalsIgnoreCase(parts[1], schema))) && ((StringUtil.isEmpty(table)) || (StringUtil.equalsIgnoreCase(parts[2], table))))
        {
          if (columns == null) {
            columns = new ArrayList();
          }
          ColumnDescriptor[] cachedColumns = (ColumnDescriptor[])(this.columnCache.get(cachedKey)).data;
          for (ColumnDescriptor column : cachedColumns) {
            columns.add(column);
          }
        }
      }
      if (columns != null) {
        return (ColumnDescriptor[])columns.toArray(new ColumnDescriptor[columns.size()]);
      }
    }
    else if (this.columnCache.containsKey(key))
    {
      return (ColumnDescriptor[])(this.columnCache.get(key)).data;
    }
    // Reached on any miss, including a wildcard scan that found no match.
    if (this.columnsLimited) {
      return new ColumnDescriptor[0];
    }
    return null;
  }
  
  /**
   * Exact-key lookup only, with no wildcard scan. An empty array stored by putSpParameters comes
   * back as an empty array, while a key never stored gives null.
   */
  public ProcedureColumn[] getSpParameters(String catalog, String schema, String procedure)
  {
    if (catalog == null) {
      catalog = this.defaultCatalog;
    }
    if (schema == null) {
      schema = this.defaultSchema;
    }
    String key = makeKey(catalog, schema, procedure);
    if (this.spParameterCache.containsKey(key))
    {
      return (ProcedureColumn[])(this.spParameterCache.get(key)).data;
    }
    return null;
  }
  
  public ProcedureColumn[] getFunctionParameters(String catalog, String schema, String function)
  {
    if (catalog == null) {
      catalog = this.defaultCatalog;
    }
    if (schema == null) {
      schema = this.defaultSchema;
    }
    String key = makeKey(catalog, schema, function);
    if (this.functionParameterCache.containsKey(key))
    {
      return (ProcedureColumn[])(this.functionParameterCache.get(key)).data;
    }
    return null;
  }
  
  /**
   * Same exact-key pattern as getSpParameters, over indexCache.
   */
  public ColumnInfo[] getIndexes(String catalog, String schema, String table)
  {
    if (catalog == null) {
      catalog = this.defaultCatalog;
    }
    if (schema == null) {
      schema = this.defaultSchema;
    }
    String key = makeKey(catalog, schema, table);
    if (this.indexCache.containsKey(key))
    {
      return (ColumnInfo[])(this.indexCache.get(key)).data;
    }
    return null;
  }
  
  /**
   * With no indexes, the requested catalog and schema, or the defaults, form the key and an empty
   * array is stored, so getIndexes later returns an empty result instead of a miss. Otherwise the
   * first index's catalog and schema take precedence over the request.
   */
  public void putIndexes(String catalog, String schema, String table, ColumnInfo[] indexes)
  {
    if ((indexes == null) || (indexes.length == 0))
    {
      catalog = resolveCatalog(catalog, (String)null);
      schema = resolveSchema(schema, (String)null);
      
      cacheIndexes(makeKey(catalog, schema, table), new ColumnInfo[0]);
    }
    else
    {
      catalog = resolveCatalog(catalog, indexes[0].getCatalog());
      schema = resolveSchema(schema, indexes[0].getSchema());
      
      cacheIndexes(makeKey(catalog, schema, table), indexes);
    }
  }
  
  /**
   * The first parameter's getPath and getUser values stand for the catalog and schema, ahead of
   * the requested ones. The procedure name in the key is always the one passed in.
   */
  public void putSpParameters(String catalog, String schema, String procedure, ProcedureColumn[] parameters)
  {
    if ((parameters == null) || (parameters.length == 0))
    {
      catalog = resolveCatalog(catalog, (String)null);
      schema = resolveSchema(schema, (String)null);
      
      cacheSpParameters(makeKey(catalog, schema, procedure), new ProcedureColumn[0]);
    }
    else
    {
      catalog = resolveCatalog(catalog, parameters[0].getPath());
      schema = resolveSchema(schema, parameters[0].getUser());
      
      cacheSpParameters(makeKey(catalog, schema, procedure), parameters);
    }
  }
  
  /**
   * An empty or null column list is stored as an empty array under the requested or default scope,
   * mirroring putIndexes.
   */
  public void putColumns(String catalog, String schema, String table, ColumnDescriptor[] columns)
  {
    if ((columns == null) || (columns.length == 0)) {
      cacheColumns(makeKey(resolveCatalog(catalog, (String)null), resolveSchema(schema, (String)null), table), new ColumnDescriptor[0]);
    } else {
      // Grouping is used when the request can span tables: either no table name was given, or the
      // catalog or schema is null while the config allows several. For example, columns A and B of
      // T1 and column C of T2, passed with table null under DB and S, become two entries: DB/S/T1
      // holding A and B, and DB/S/T2 holding C.
      if ((table == null) || ((catalog == null) && (this.config.supportsMultipleCatalogs)) || ((schema == null) && (this.config.supportsMultipleSchemas)))
      {
        // The columns may belong to several tables: group them by their own key.
        Hashtable groups = new Hashtable();
        int count = columns == null ? 0 : columns.length;
        String key;
        for (int j = 0; j < count; j++)
        {
          ColumnDescriptor column = columns[j];
          // Each column's own catalog and schema take precedence over the request, and its own
          // table name is always used.
          key = makeKey(resolveCatalog(catalog, column.getCatalog()), resolveSchema(schema, column.getSchema()), column.getTable());
          
          List group = null;
          if (groups.containsKey(key)) {
            group = (List)groups.get(key);
          } else {
            groups.put(key, group = new ArrayList());
          }
          group.add(column);
        }
        Enumeration keys = groups.keys();
        while (keys.hasMoreElements())
        {
          key = (String)keys.nextElement();
          List group = (List)groups.get(key);
          cacheColumns(key, (ColumnDescriptor[])group.toArray(new ColumnDescriptor[group.size()]));
        }
      }
      else
      {
        // Single-table case: the key uses the first column's catalog and schema but the table name
        // from the request, and the whole array is stored under that key.
        cacheColumns(makeKey(resolveCatalog(catalog, columns[0].getCatalog()), resolveSchema(schema, columns[0].getSchema()), table), columns);
      }
      // This check runs only on the non-empty branch, so storing an empty column list never sets
      // columnsLimited.
      if (StringUtil.indexOfIgnoreCase(this.config.names, "Columns") > -1) {
        this.columnsLimited = true;
      }
    }
  }
  
  /**
   * Mirrors putSpParameters but writes to functionParameterCache.
   */
  public void putFunctionParameters(String catalog, String schema, String function, ProcedureColumn[] parameters)
  {
    if ((parameters == null) || (parameters.length == 0))
    {
      catalog = resolveCatalog(catalog, (String)null);
      schema = resolveSchema(schema, (String)null);
      
      cacheFunctionParameters(makeKey(catalog, schema, function), new ProcedureColumn[0]);
    }
    else
    {
      catalog = resolveCatalog(catalog, parameters[0].getPath());
      schema = resolveSchema(schema, parameters[0].getUser());
      
      cacheFunctionParameters(makeKey(catalog, schema, function), parameters);
    }
  }
  
  /**
   * Dispatches on type to the matching level setter. Other types, such as Columns or Views, change
   * nothing.
   */
  public void setScopeLevel(MetadataType type, String catalog, String schema, String[] tableTypes, FillState state)
  {
    if (type == MetadataType.Catalogs) {
      setCatalogLevel(state);
    } else if (type == MetadataType.Schemas) {
      setSchemaLevel(catalog, state);
    } else if (type == MetadataType.Tables) {
      setTableLevel(catalog, schema, tableTypes, state);
    } else if (type == MetadataType.Procedures) {
      setProcedureLevel(catalog, schema, state);
    } else if (type == MetadataType.Functions) {
      setFunctionLevel(catalog, schema, state);
    }
  }
  
  /**
   * For store-backed types, the answer comes only from store.isExpired(generation), and the other
   * arguments are ignored. For the remaining types it finds one entry and returns that entry's
   * isExpired(generation), or false when no key matches.
   */
  public boolean isCached(MetadataType type, String catalog, String schema, String table)
  {
    if ((type == MetadataType.Catalogs) || (type == MetadataType.Schemas) || (type == MetadataType.Tables) || (type == MetadataType.Views) || (type == MetadataType.Procedures) || (type == MetadataType.Functions)) {
      return this.store.isExpired(this.generation);
    }
    String key;
    Enumeration keys;
    String cachedKey;
    MetadataCacheEntry entry;
    // With both a catalog and a table given, a missing schema becomes the default and the key must
    // match exactly.
    if (table != null) {
      if (catalog != null)
      {
        key = makeKey(catalog, schema == null ? this.defaultSchema : schema, table);
        if (type == MetadataType.Columns)
        {
          if (this.columnCache.containsKey(key))
          {
            entry = this.columnCache.get(key);
            return entry == null ? true : entry.isExpired(this.generation);
          }
        }
        else if (type == MetadataType.Indexes)
        {
          if (this.indexCache.containsKey(key))
          {
            entry = this.indexCache.get(key);
            return entry == null ? true : entry.isExpired(this.generation);
          }
        }
        else if (type == MetadataType.SpParameters)
        {
          if (this.spParameterCache.containsKey(key))
          {
            entry = this.spParameterCache.get(key);
            return entry == null ? true : entry.isExpired(this.generation);
          }
        }
        else if (type == MetadataType.FunctionParameters)
        {
          if (this.functionParameterCache.containsKey(key))
          {
            entry = this.functionParameterCache.get(key);
            return entry == null ? true : entry.isExpired(this.generation);
          }
        }
        else if (type == MetadataType.PrimaryKeys)
        {
          if (this.primaryKeyCache.containsKey(key))
          {
            entry = this.primaryKeyCache.get(key);
            return entry == null ? true : entry.isExpired(this.generation);
          }
        }
        else if (type == MetadataType.ImportedForeignKeys)
        {
          if (this.importedKeyCache.containsKey(key))
          {
            entry = this.importedKeyCache.get(key);
            return entry == null ? true : entry.isExpired(this.generation);
          }
        }
        else if ((type == MetadataType.ExportedForeignKeys) && (this.exportedKeyCache.containsKey(key)))
        {
          entry = this.exportedKeyCache.get(key);
          return entry == null ? true : entry.isExpired(this.generation);
        }
      }
      else
      {
        // No catalog given: match cached keys ending with the schema/table part.
        if (schema == null) {
          key = makeKey(null, null, table).substring(2);
        } else {
          key = makeKey(null, schema, table).substring(1);
        }
        if (type == MetadataType.Columns)
        {
          keys = this.columnCache.keys();
          while (keys.hasMoreElements())
          {
            cachedKey = (String)keys.nextElement();
            if (StringUtil.endsWith(cachedKey, key, false)) {
              entry = this.columnCache.get(cachedKey);
              return entry == null ? true : entry.isExpired(this.generation);
            }
          }
        }
        else if (type == MetadataType.Indexes)
        {
          keys = this.indexCache.keys();
          while (keys.hasMoreElements())
          {
            cachedKey = (String)keys.nextElement();
            if (StringUtil.endsWith(cachedKey, key, false)) {
              entry = this.indexCache.get(cachedKey);
              return entry == null ? true : entry.isExpired(this.generation);
            }
          }
        }
        else if (type == MetadataType.SpParameters)
        {
          keys = this.spParameterCache.keys();
          while (keys.hasMoreElements())
          {
            cachedKey = (String)keys.nextElement();
            if (StringUtil.endsWith(cachedKey, key, false)) {
              entry = this.spParameterCache.get(cachedKey);
              return entry == null ? true : entry.isExpired(this.generation);
            }
          }
        }
        else if (type == MetadataType.FunctionParameters)
        {
          keys = this.functionParameterCache.keys();
          while (keys.hasMoreElements())
          {
            cachedKey = (String)keys.nextElement();
            if (StringUtil.endsWith(cachedKey, key, false)) {
              entry = this.functionParameterCache.get(cachedKey);
              return entry == null ? true : entry.isExpired(this.generation);
            }
          }
        }
        else if (type == MetadataType.PrimaryKeys)
        {
          keys = this.primaryKeyCache.keys();
          while (keys.hasMoreElements())
          {
            cachedKey = (String)keys.nextElement();
            if (StringUtil.endsWith(cachedKey, key, false)) {
              entry = this.primaryKeyCache.get(cachedKey);
              return entry == null ? true : entry.isExpired(this.generation);
            }
          }
        }
        else if (type == MetadataType.ImportedForeignKeys)
        {
          keys = this.importedKeyCache.keys();
          while (keys.hasMoreElements())
          {
            cachedKey = (String)keys.nextElement();
            if (StringUtil.endsWith(cachedKey, key, false)) {
              entry = this.importedKeyCache.get(cachedKey);
              return entry == null ? true : entry.isExpired(this.generation);
            }
          }
        }
        else if (type == MetadataType.ExportedForeignKeys)
        {
          keys = this.exportedKeyCache.keys();
          while (keys.hasMoreElements())
          {
            cachedKey = (String)keys.nextElement();
            if (StringUtil.endsWith(cachedKey, key, false)) {
              entry = this.exportedKeyCache.get(cachedKey);
              return entry == null ? true : entry.isExpired(this.generation);
            }
          }
        }
      }
    } else {
      // No table given: match cached keys starting with the catalog/schema part.
      String fullKey;
      // Example: catalog C with schema S gives the prefix C, NUL, S, NUL, and catalog C alone
      // gives C, NUL. Without a catalog, all three NULs are cut away, and any schema given is not
      // used.
      if (catalog != null) {
        if (schema != null) {
          fullKey = makeKey(catalog, schema, null);
          key = fullKey.substring(0, fullKey.length() - 1);
        } else {
          fullKey = makeKey(catalog, null, null);
          key = fullKey.substring(0, fullKey.length() - 2);
        }
      } else {
        fullKey = makeKey(catalog, null, null);
        key = fullKey.substring(0, fullKey.length() - 3);
      }
      if (type == MetadataType.Columns)
      {
        keys = this.columnCache.keys();
        while (keys.hasMoreElements())
        {
          cachedKey = (String)keys.nextElement();
          if (StringUtil.startsWith(cachedKey, key, false)) {
            entry = this.columnCache.get(cachedKey);
            return entry == null ? true : entry.isExpired(this.generation);
          }
        }
      }
      else if (type == MetadataType.Indexes)
      {
        keys = this.indexCache.keys();
        while (keys.hasMoreElements())
        {
          cachedKey = (String)keys.nextElement();
          if (StringUtil.startsWith(cachedKey, key, false)) {
            entry = this.indexCache.get(cachedKey);
            return entry == null ? true : entry.isExpired(this.generation);
          }
        }
      }
      else if (type == MetadataType.SpParameters)
      {
        keys = this.spParameterCache.keys();
        while (keys.hasMoreElements())
        {
          cachedKey = (String)keys.nextElement();
          if (StringUtil.startsWith(cachedKey, key, false)) {
            entry = this.spParameterCache.get(cachedKey);
            return entry == null ? true : entry.isExpired(this.generation);
          }
        }
      }
      else if (type == MetadataType.FunctionParameters)
      {
        keys = this.functionParameterCache.keys();
        while (keys.hasMoreElements())
        {
          cachedKey = (String)keys.nextElement();
          if (StringUtil.startsWith(cachedKey, key, false)) {
            entry = this.functionParameterCache.get(cachedKey);
            return entry == null ? true : entry.isExpired(this.generation);
          }
        }
      }
      else if (type == MetadataType.PrimaryKeys)
      {
        keys = this.primaryKeyCache.keys();
        while (keys.hasMoreElements())
        {
          cachedKey = (String)keys.nextElement();
          if (StringUtil.startsWith(cachedKey, key, false)) {
            entry = this.primaryKeyCache.get(cachedKey);
            return entry == null ? true : entry.isExpired(this.generation);
          }
        }
      }
      else if (type == MetadataType.ImportedForeignKeys)
      {
        keys = this.importedKeyCache.keys();
        while (keys.hasMoreElements())
        {
          cachedKey = (String)keys.nextElement();
          if (StringUtil.startsWith(cachedKey, key, false)) {
            entry = this.importedKeyCache.get(cachedKey);
            return entry == null ? true : entry.isExpired(this.generation);
          }
        }
      }
      else if (type == MetadataType.ExportedForeignKeys)
      {
        keys = this.exportedKeyCache.keys();
        while (keys.hasMoreElements())
        {
          cachedKey = (String)keys.nextElement();
          if (StringUtil.startsWith(cachedKey, key, false)) {
            entry = this.exportedKeyCache.get(cachedKey);
            return entry == null ? true : entry.isExpired(this.generation);
          }
        }
      }
    }
    // Reached when no key matches, or when the type is none of those handled above, such as Root.
    return false;
  }
  
  /**
   * The scope comes from normalizeScope, so the defaults fill missing parts and the store-backed
   * types drop the parts they are not cached at.
   */
  public void invalidate(MetadataType type, String catalog, String schema, String table)
  {
    String[] scope = normalizeScope(type, catalog, schema, table);
    Object lock = getSharedLock(type, catalog, schema, table);
    String key;
    switch (type)
    {
    case Columns: 
      key = makeKey(scope[0], scope[1], scope[2]);
      // The check outside the lock skips locking when the key is absent. The check inside repeats
      // it because another thread may have removed the key in the meantime. Removal clones the
      // table, edits the clone and swaps the reference, so code already enumerating the old table
      // keeps an unchanged view.
      if (this.columnCache.containsKey(key)) {
        synchronized (lock)
        {
          if (this.columnCache.containsKey(key))
          {
            Hashtable copy = (Hashtable)this.columnCache.clone();
            copy.remove(key);
            this.columnCache = copy;
          }
        }
      }
      break;
    case Indexes: 
      key = makeKey(scope[0], scope[1], scope[2]);
      if (this.indexCache.containsKey(key)) {
        synchronized (lock)
        {
          if (this.indexCache.containsKey(key))
          {
            Hashtable copy = (Hashtable)this.indexCache.clone();
            copy.remove(key);
            this.indexCache = copy;
          }
        }
      }
      break;
    case SpParameters: 
      key = makeKey(scope[0], scope[1], scope[2]);
      if (this.spParameterCache.containsKey(key)) {
        synchronized (lock)
        {
          if (this.spParameterCache.containsKey(key))
          {
            Hashtable copy = (Hashtable)this.spParameterCache.clone();
            copy.remove(key);
            this.spParameterCache = copy;
          }
        }
      }
      break;
    case FunctionParameters: 
      key = makeKey(scope[0], scope[1], scope[2]);
      if (this.functionParameterCache.containsKey(key)) {
        synchronized (lock)
        {
          if (this.functionParameterCache.containsKey(key))
          {
            Hashtable copy = (Hashtable)this.functionParameterCache.clone();
            copy.remove(key);
            this.functionParameterCache = copy;
          }
        }
      }
      break;
    case PrimaryKeys: 
      key = makeKey(scope[0], scope[1], scope[2]);
      if (this.primaryKeyCache.containsKey(key)) {
        synchronized (lock)
        {
          if (this.primaryKeyCache.containsKey(key))
          {
            Hashtable copy = (Hashtable)this.primaryKeyCache.clone();
            copy.remove(key);
            this.primaryKeyCache = copy;
          }
        }
      }
      break;
    case ImportedForeignKeys: 
      key = makeKey(scope[0], scope[1], scope[2]);
      if (this.importedKeyCache.containsKey(key)) {
        synchronized (lock)
        {
          if (this.importedKeyCache.containsKey(key))
          {
            Hashtable copy = (Hashtable)this.importedKeyCache.clone();
            copy.remove(key);
            this.importedKeyCache = copy;
          }
        }
      }
      break;
    case ExportedForeignKeys: 
      key = makeKey(scope[0], scope[1], scope[2]);
      if (this.exportedKeyCache.containsKey(key)) {
        synchronized (lock)
        {
          if (this.exportedKeyCache.containsKey(key))
          {
            Hashtable copy = (Hashtable)this.exportedKeyCache.clone();
            copy.remove(key);
            this.exportedKeyCache = copy;
          }
        }
      }
      break;
    // Store-backed types go to store.invalidate with the normalized scope, and config.reset()
    // follows under the same lock. Views and Root match no case and change nothing.
    case Catalogs: 
    case Schemas: 
    case Tables: 
    case Procedures: 
    case Functions: 
      synchronized (lock)
      {
        this.store.invalidate(type, scope[0], scope[1], scope[2]);
        
        this.config.reset();
      }
    }
  }
  
  /**
   * Only marks the store stale; the seven Hashtables keep their entries.
   */
  public void clear()
  {
    this.store.markStale();
  }
  
  /**
   * Root returns the single rootLock, and other types get an object from keyLocks keyed by the
   * normalized scope. Because normalizeScope drops the table for Tables, Procedures and Functions,
   * a Tables request for C/S/T and one for C/S/U share the lock for key C, NUL, S, NUL, NUL.
   */
  public Object getLock(MetadataType type, String catalog, String schema, String table)
  {
    if (type == MetadataType.Root) {
      return this.rootLock;
    }
    String[] scope = normalizeScope(type, catalog, schema, table);
    
    String key = makeKey(scope[0], scope[1], scope[2]);
    // Double-checked creation. The inner check inside the keyLocks monitor stops two threads from
    // each putting a different object for the same key, which would give them different locks.
    if (!this.keyLocks.containsKey(key)) {
      synchronized (this.keyLocks)
      {
        if (!this.keyLocks.containsKey(key)) {
          this.keyLocks.put(key, new Object());
        }
      }
    }
    return this.keyLocks.get(key);
  }
  
  /**
   * Returns metaLock whatever the arguments, so every invalidate on this cache, and on caches made
   * from it by forConnection, synchronizes on the same object.
   */
  public Object getSharedLock(MetadataType type, String catalog, String schema, String table)
  {
    return this.metaLock;
  }
  
  /**
   * Counterpart of release; each call changes refCount by exactly one.
   */
  public void retain()
  {
    this.refCount += 1;
  }
  
  public void release()
  {
    this.refCount -= 1;
  }
  
  /**
   * The Hashtable copies are shallow. The copy and this cache share the same MetadataCacheEntry objects
   * but can add and remove keys on their own.
   */
  public SharedMetadataCache copy()
  {
    // The copy keeps the generation and the defaults, copies the config fields, takes store.copy()
    // and builds each Hashtable from the current one. keyLocks starts empty and the root and
    // shared locks are new objects, so the copy shares no locks with this cache.
    SharedMetadataCache cache = new SharedMetadataCache(this.generation, this.defaultCatalog, this.defaultSchema, this.config);
    
    cache.store = this.store.copy();
    cache.indexCache = new Hashtable(this.indexCache);
    cache.columnCache = new Hashtable(this.columnCache);
    cache.spParameterCache = new Hashtable(this.spParameterCache);
    cache.functionParameterCache = new Hashtable(this.functionParameterCache);
    cache.primaryKeyCache = new Hashtable(this.primaryKeyCache);
    cache.importedKeyCache = new Hashtable(this.importedKeyCache);
    cache.exportedKeyCache = new Hashtable(this.exportedKeyCache);
    return cache;
  }
  
  /**
   * Copies the entries while holding the source map's monitor, which blocks concurrent changes
   * only from code that also synchronizes on that map, as Collections.synchronizedMap wrappers do.
   * The result keeps the source iteration order in a LinkedHashMap and is returned wrapped by
   * Collections.synchronizedMap.
   */
  static Map copySynchronized(Map map)
  {
    LinkedHashMap result = new LinkedHashMap();
    synchronized (map)
    {
      for (Map.Entry entry : (Set<Map.Entry>)map.entrySet()) {
        result.put(entry.getKey(), entry.getValue());
      }
    }
    return Collections.synchronizedMap(result);
  }
  
  /**
   * Delegates to copy() rather than Object.clone, so a clone gets its own tables and its own store
   * copy; CloneNotSupportedException is never thrown here.
   */
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return copy();
  }
  
  /**
   * Each of these four helpers wraps the array in a new MetadataCacheEntry stamped with the
   * current time and puts it into the table, replacing any earlier entry for the key. The put
   * edits the current table in place, unlike the copy-and-swap in invalidate.
   */
  private void cacheColumns(String key, ColumnDescriptor[] columns)
  {
    MetadataCacheEntry entry = new MetadataCacheEntry();
    entry.data = columns;
    entry.timestamp = System.currentTimeMillis();
    this.columnCache.put(key, entry);
  }
  
  private void cacheIndexes(String key, ColumnInfo[] indexes)
  {
    MetadataCacheEntry entry = new MetadataCacheEntry();
    entry.data = indexes;
    entry.timestamp = System.currentTimeMillis();
    this.indexCache.put(key, entry);
  }
  
  private void cacheSpParameters(String key, ProcedureColumn[] parameters)
  {
    MetadataCacheEntry entry = new MetadataCacheEntry();
    entry.data = parameters;
    entry.timestamp = System.currentTimeMillis();
    this.spParameterCache.put(key, entry);
  }
  
  private void cacheFunctionParameters(String key, ProcedureColumn[] parameters)
  {
    MetadataCacheEntry entry = new MetadataCacheEntry();
    entry.data = parameters;
    entry.timestamp = System.currentTimeMillis();
    this.functionParameterCache.put(key, entry);
  }
  
  /**
   * Full is sticky: once the store reaches Full, a later state is not applied.
   */
  private void setCatalogLevel(FillState state)
  {
    if (this.store.state != FillState.Full) {
      this.store.state = state;
    }
  }
  
  /**
   * With no catalog, every catalog cache in the store is updated. A named catalog that is not in
   * the store is ignored. The same sticky-Full rule as setCatalogLevel applies to each catalog.
   */
  private void setSchemaLevel(String catalog, FillState state)
  {
    if (catalog == null)
    {
      List entries = this.store.getEntries();
      for (int i = 0; i < entries.size(); i++)
      {
        CatalogMetadataCache catalogCache = (CatalogMetadataCache)entries.get(i);
        if (catalogCache.fillState != FillState.Full) {
          catalogCache.fillState = state;
        }
      }
    }
    else
    {
      CatalogMetadataCache catalogCache = this.store.getEntry(catalog);
      if ((catalogCache != null) && (catalogCache.fillState != FillState.Full)) {
        catalogCache.fillState = state;
      }
    }
  }
  
  /**
   * Delegates per catalog to CatalogMetadataCache.setTableLevel, across all catalogs in the store
   * when none is named. No Full check is made at this level.
   */
  public void setTableLevel(String catalog, String schema, String[] tableTypes, FillState state)
  {
    if (catalog == null)
    {
      List entries = this.store.getEntries();
      for (int i = 0; i < entries.size(); i++) {
        ((CatalogMetadataCache)entries.get(i)).setTableLevel(schema, tableTypes, state);
      }
    }
    else
    {
      CatalogMetadataCache catalogCache = this.store.getEntry(catalog);
      if (catalogCache != null) {
        catalogCache.setTableLevel(schema, tableTypes, state);
      }
    }
  }
  
  /**
   * Same catalog fan-out as setTableLevel, calling setProcedureLevel on each catalog cache.
   */
  private void setProcedureLevel(String catalog, String schema, FillState state)
  {
    if (catalog == null)
    {
      List entries = this.store.getEntries();
      for (int i = 0; i < entries.size(); i++) {
        ((CatalogMetadataCache)entries.get(i)).setProcedureLevel(schema, state);
      }
    }
    else
    {
      CatalogMetadataCache catalogCache = this.store.getEntry(catalog);
      if (catalogCache != null) {
        catalogCache.setProcedureLevel(schema, state);
      }
    }
  }
  
  private void setFunctionLevel(String catalog, String schema, FillState state)
  {
    if (catalog == null)
    {
      List entries = this.store.getEntries();
      for (int i = 0; i < entries.size(); i++) {
        ((CatalogMetadataCache)entries.get(i)).setFunctionLevel(schema, state);
      }
    }
    else
    {
      CatalogMetadataCache catalogCache = this.store.getEntry(catalog);
      if (catalogCache != null) {
        catalogCache.setFunctionLevel(schema, state);
      }
    }
  }
  
  /**
   * Only MetadataType.Tables has an effect: it sets the config-wide tableFillLevel. Other types
   * are ignored.
   */
  public void setTableLevelAll(MetadataType type, FillState state)
  {
    if (type == MetadataType.Tables) {
      this.config.tableFillLevel = state;
    }
  }
  
  /**
   * The precedence is actual, then requested, then the default, and each is skipped when empty.
   * For example, resolveCatalog("DB1", "DB2") gives DB2, and with an empty actual it gives DB1.
   */
  private String resolveCatalog(String requested, String actual)
  {
    String result = actual;
    if (StringUtil.isEmpty(actual)) {
      result = requested;
    }
    if (StringUtil.isEmpty(result)) {
      result = this.defaultCatalog;
    }
    return result;
  }
  
  /**
   * Same precedence as resolveCatalog, ending at defaultSchema.
   */
  private String resolveSchema(String requested, String actual)
  {
    String result = actual;
    if (StringUtil.isEmpty(actual)) {
      result = requested;
    }
    if (StringUtil.isEmpty(result)) {
      result = this.defaultSchema;
    }
    return result;
  }
  
  /**
   * Cuts the arguments down to the scope each type is cached at and fills in the defaults. Example
   * with defaults DB and DBO: Schemas with a null catalog gives DB, null, null; Tables with null,
   * S, T gives DB, S, null; Columns with null, null, T gives DB, DBO, T. Catalogs always gives
   * three nulls.
   */
  private String[] normalizeScope(MetadataType type, String catalog, String schema, String table)
  {
    switch (type)
    {
    case Catalogs: 
      catalog = null;
      schema = null;
      table = null;
      break;
    case Schemas: 
      catalog = catalog != null ? catalog : this.defaultCatalog;
      schema = null;
      table = null;
      break;
    case Tables: 
    case Procedures: 
    case Functions: 
      catalog = catalog != null ? catalog : this.defaultCatalog;
      schema = schema != null ? schema : this.defaultSchema;
      table = null;
      break;
    default: 
      catalog = catalog != null ? catalog : this.defaultCatalog;
      schema = schema != null ? schema : this.defaultSchema;
    }
    return new String[] { catalog, schema, table };
  }
}
