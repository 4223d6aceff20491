package SelveVik;

import java.util.Hashtable;

class CachedMetadata extends AbstractMetadataCache {
   private MetadataSource2 delegate;
   private Object lock = new Object();
   private Hashtable<String, Table[]> columnCache;
   private Hashtable<String, ColumnInfo2[]> keyCache;

   public CachedMetadata(MetadataSource2 delegate, DatabaseMetaDataImpl config) {
      super(config);
      this.delegate = delegate;
      this.columnCache = new Hashtable<>();
      this.keyCache = new Hashtable<>();
   }

   @Override
   public void initialize() throws Exception {
      if (this.delegate instanceof AbstractMetadataCache) {
         ((AbstractMetadataCache)this.delegate).initialize();
      }
   }

   @Override
   public void shutdown() throws Exception {
      synchronized(this.lock) {
         this.keyCache.clear();
         if (this.delegate instanceof AbstractMetadataCache) {
            ((AbstractMetadataCache)this.delegate).shutdown();
         }

      }
   }

   @Override
   public void removeEntries(String catalog, String schema, String name, String kind, String detail) throws Exception {
      synchronized(this.lock) {
         this.columnCache.clear();
         this.keyCache.clear();
      }
      if (this.delegate instanceof AbstractMetadataCache) {
         ((AbstractMetadataCache)this.delegate).removeEntries(catalog, schema, name, kind, detail);
      }

   }

   @Override
   public void clearCache() throws Exception {
      synchronized(this.lock) {
         this.columnCache.clear();
         this.keyCache.clear();
      }
      if (this.delegate instanceof AbstractMetadataCache) {
         ((AbstractMetadataCache)this.delegate).clearCache();
      }

   }

   @Override
   public RoutineMetadata[] getTables(String catalog, String schema, String name) throws Exception {
      return this.delegate.getTables(catalog, schema, name);
   }

   @Override
   public void setCatalogs(CatalogEntry[] catalogs) throws Exception {
      this.delegate.setCatalogs(catalogs);
   }

   @Override
   public void setSchemas(String catalog, NameList[] schemas) throws Exception {
      this.delegate.setSchemas(catalog, schemas);
   }

   @Override
   public void setFunctions(String catalog, String schema, String name, String[] types, Table[] functions) throws Exception {
      synchronized(this.lock) {
         this.delegate.setFunctions(catalog, schema, name, types, functions);
         String key = SharedMetadataCache.makeKey(catalog, schema, name);
         if (types != null && types.length > 0) {
            key = key + StringUtil.join("\u0000", types);
         }

         this.columnCache.remove(key);
      }
   }

   @Override
   public void setTables(String catalog, String schema, String name, RoutineMetadata[] tables) throws Exception {
      this.delegate.setTables(catalog, schema, name, tables);
   }

   @Override
   public void setColumns(String catalog, String schema, String name, ColumnInfo2[] columns) throws Exception {
      synchronized(this.lock) {
         this.delegate.setColumns(catalog, schema, name, columns);
         this.keyCache.remove(SharedMetadataCache.makeKey(catalog, schema, name));
      }
   }

   @Override
   public void setPrimaryKeys(String catalog, String schema, String name, ProcedureColumn[] keys) throws Exception {
      this.delegate.setPrimaryKeys(catalog, schema, name, keys);
   }

   @Override
   public void setForeignKeys(String catalog, String schema, String name, ProcedureColumn[] keys) throws Exception {
      this.delegate.setForeignKeys(catalog, schema, name, keys);
   }

   @Override
   public void setTableInfos(String catalog, String schema, String name, RoutineMetadata[] infos) throws Exception {
      this.delegate.setTableInfos(catalog, schema, name, infos);
   }

   @Override
   public void setTriggers(String catalog, String schema, String name, ColumnInfo[] triggers) throws Exception {
      this.delegate.setTriggers(catalog, schema, name, triggers);
   }

   @Override
   public Object getCachedValue(String catalog, String schema, String name, String key) throws Exception {
      return this.delegate instanceof AbstractMetadataCache ? ((AbstractMetadataCache)this.delegate).getCachedValue(catalog, schema, name, key) : this.lock;
   }

   @Override
   public Object setCachedValue(String catalog, String schema, String name, String key) throws Exception {
      return this.delegate instanceof AbstractMetadataCache ? ((AbstractMetadataCache)this.delegate).setCachedValue(catalog, schema, name, key) : this.lock;
   }

   @Override
   public long getVersion() {
      if (this.delegate instanceof AbstractMetadataCache) {
         return ((AbstractMetadataCache)this.delegate).getVersion();
      }

      return 0L;
   }

   @Override
   public CatalogEntry[] getCatalogs() throws Exception {
      return this.delegate.getCatalogs();
   }

   @Override
   public NameList[] getSchemas(String catalog) throws Exception {
      return this.delegate.getSchemas(catalog);
   }

   @Override
   public Table[] getFunctions(String catalog, String schema, String name, String[] types) throws Exception {
      Table[] functions;
      synchronized(this.lock) {
         functions = this.getCachedColumns(catalog, schema, name, types);
         if (functions == null) {
            functions = this.delegate.getFunctions(catalog, schema, name, types);
            this.cacheColumns(catalog, schema, name, types, functions);
         }
      }

      return functions;
   }

   @Override
   public RoutineMetadata[] getTableInfos(String catalog, String schema, String name) throws Exception {
      return this.delegate.getTableInfos(catalog, schema, name);
   }

   @Override
   public ColumnInfo2[] getColumns(String catalog, String schema, String name) throws Exception {
      ColumnInfo2[] columns;
      synchronized(this.lock) {
         columns = this.getCachedKeys(catalog, schema, name);
         if (columns == null || columns.length == 0) {
            columns = this.delegate.getColumns(catalog, schema, name);
            this.cachePrimaryKeys(catalog, schema, name, columns);
         }
      }

      return columns;
   }

   @Override
   public ProcedureColumn[] getPrimaryKeys(String catalog, String schema, String name) throws Exception {
      return this.delegate.getPrimaryKeys(catalog, schema, name);
   }

   @Override
   public ProcedureColumn[] getForeignKeys(String catalog, String schema, String name) throws Exception {
      return this.delegate.getForeignKeys(catalog, schema, name);
   }

   @Override
   public ColumnInfo[] getTriggers(String catalog, String schema, String name) throws Exception {
      return this.delegate.getTriggers(catalog, schema, name);
   }

   private void cacheColumns(String catalog, String schema, String name, String[] types, Table[] functions) {
      synchronized(this.lock) {
         if (functions != null) {
            String key = SharedMetadataCache.makeKey(catalog, schema, name);
            if (types != null && types.length > 0) {
               key = key + StringUtil.join("\u0000", types);
            }

            this.columnCache.put(key, functions);
         }
      }
   }

   private void cachePrimaryKeys(String catalog, String schema, String name, ColumnInfo2[] columns) throws Exception {
      synchronized(this.lock) {
         if (columns != null) {
            String key = SharedMetadataCache.makeKey(catalog, schema, name);
            this.keyCache.put(key, columns);
         }

      }
   }

   private Table[] getCachedColumns(String catalog, String schema, String name, String[] types) {
      String key = SharedMetadataCache.makeKey(catalog, schema, name);
      if (types != null && types.length > 0) {
         key = key + StringUtil.join("\u0000", types);
      }

      if (this.columnCache.containsKey(key)) {
         return this.columnCache.get(key);
      } else {
         return null;
      }
   }

   private ColumnInfo2[] getCachedKeys(String catalog, String schema, String name) {
      String key = SharedMetadataCache.makeKey(catalog, schema, name);
      if (this.keyCache.containsKey(key)) {
         return this.keyCache.get(key);
      } else {
         return null;
      }
   }
}
