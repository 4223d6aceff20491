package SelveVik;

import java.util.Hashtable;

class CachedMetadata extends AbstractMetadataCache {
   private MetadataSource2 delegate;
   private Object lock = new Object();
   private Hashtable<String, Table[]> tableCache;
   private Hashtable<String, ColumnDescriptor[]> keyCache;

   public CachedMetadata(MetadataSource2 delegate, DatabaseMetaDataImpl config) {
      super(config);
      this.delegate = delegate;
      this.tableCache = new Hashtable<>();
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
         this.tableCache.clear();
         this.keyCache.clear();
      }
      if (this.delegate instanceof AbstractMetadataCache) {
         ((AbstractMetadataCache)this.delegate).removeEntries(catalog, schema, name, kind, detail);
      }

   }

   @Override
   public void clearCache() throws Exception {
      synchronized(this.lock) {
         this.tableCache.clear();
         this.keyCache.clear();
      }
      if (this.delegate instanceof AbstractMetadataCache) {
         ((AbstractMetadataCache)this.delegate).clearCache();
      }

   }

   @Override
   public RoutineMetadata[] getProcedureEntries(String catalog, String schema, String name) throws Exception {
      return this.delegate.getProcedureEntries(catalog, schema, name);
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
   public void setTableEntries(String catalog, String schema, String name, String[] types, Table[] tables) throws Exception {
      synchronized(this.lock) {
         this.delegate.setTableEntries(catalog, schema, name, types, tables);
         String key = SharedMetadataCache.makeKey(catalog, schema, name);
         if (types != null && types.length > 0) {
            key = key + StringUtil.join("\u0000", types);
         }

         this.tableCache.remove(key);
      }
   }

   @Override
   public void setProcedureEntries(String catalog, String schema, String name, RoutineMetadata[] procedures) throws Exception {
      this.delegate.setProcedureEntries(catalog, schema, name, procedures);
   }

   @Override
   public void setColumns(String catalog, String schema, String name, ColumnDescriptor[] columns) throws Exception {
      synchronized(this.lock) {
         this.delegate.setColumns(catalog, schema, name, columns);
         this.keyCache.remove(SharedMetadataCache.makeKey(catalog, schema, name));
      }
   }

   @Override
   public void setProcedureParameterEntries(String catalog, String schema, String name, ProcedureColumn[] parameters) throws Exception {
      this.delegate.setProcedureParameterEntries(catalog, schema, name, parameters);
   }

   @Override
   public void setFunctionParameterEntries(String catalog, String schema, String name, ProcedureColumn[] parameters) throws Exception {
      this.delegate.setFunctionParameterEntries(catalog, schema, name, parameters);
   }

   @Override
   public void setFunctionEntries(String catalog, String schema, String name, RoutineMetadata[] functions) throws Exception {
      this.delegate.setFunctionEntries(catalog, schema, name, functions);
   }

   @Override
   public void setIndexEntries(String catalog, String schema, String name, ColumnInfo[] indexes) throws Exception {
      this.delegate.setIndexEntries(catalog, schema, name, indexes);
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
   public Table[] getTableEntries(String catalog, String schema, String name, String[] types) throws Exception {
      Table[] tables;
      synchronized(this.lock) {
         tables = this.getCachedTables(catalog, schema, name, types);
         if (tables == null) {
            tables = this.delegate.getTableEntries(catalog, schema, name, types);
            this.cacheTables(catalog, schema, name, types, tables);
         }
      }

      return tables;
   }

   @Override
   public RoutineMetadata[] getFunctionEntries(String catalog, String schema, String name) throws Exception {
      return this.delegate.getFunctionEntries(catalog, schema, name);
   }

   @Override
   public ColumnDescriptor[] getColumns(String catalog, String schema, String name) throws Exception {
      ColumnDescriptor[] columns;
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
   public ProcedureColumn[] getProcedureParameterEntries(String catalog, String schema, String name) throws Exception {
      return this.delegate.getProcedureParameterEntries(catalog, schema, name);
   }

   @Override
   public ProcedureColumn[] getFunctionParameterEntries(String catalog, String schema, String name) throws Exception {
      return this.delegate.getFunctionParameterEntries(catalog, schema, name);
   }

   @Override
   public ColumnInfo[] getIndexEntries(String catalog, String schema, String name) throws Exception {
      return this.delegate.getIndexEntries(catalog, schema, name);
   }

   private void cacheTables(String catalog, String schema, String name, String[] types, Table[] tables) {
      synchronized(this.lock) {
         if (tables != null) {
            String key = SharedMetadataCache.makeKey(catalog, schema, name);
            if (types != null && types.length > 0) {
               key = key + StringUtil.join("\u0000", types);
            }

            this.tableCache.put(key, tables);
         }
      }
   }

   private void cachePrimaryKeys(String catalog, String schema, String name, ColumnDescriptor[] columns) throws Exception {
      synchronized(this.lock) {
         if (columns != null) {
            String key = SharedMetadataCache.makeKey(catalog, schema, name);
            this.keyCache.put(key, columns);
         }

      }
   }

   private Table[] getCachedTables(String catalog, String schema, String name, String[] types) {
      String key = SharedMetadataCache.makeKey(catalog, schema, name);
      if (types != null && types.length > 0) {
         key = key + StringUtil.join("\u0000", types);
      }

      if (this.tableCache.containsKey(key)) {
         return this.tableCache.get(key);
      } else {
         return null;
      }
   }

   private ColumnDescriptor[] getCachedKeys(String catalog, String schema, String name) {
      String key = SharedMetadataCache.makeKey(catalog, schema, name);
      if (this.keyCache.containsKey(key)) {
         return this.keyCache.get(key);
      } else {
         return null;
      }
   }
}
