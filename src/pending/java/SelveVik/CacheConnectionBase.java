package SelveVik;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class CacheConnectionBase implements ConnectionContext2, Marker5 {

   class ComponentHolder {
      public Job query;
      public ColumnResolver2 resultSet;
      public AbstractOpFactory commandEngine;
      public ResultReader metaDataProvider;
      public ItemProvider rowsProvider;
      public PartSplitter connection;
      public NameListProvider connectionProvider;
      public ExecutorFactory tunnel;
      public QueryExecutor2 bulkInsertBuilder;
   }

   class CompositeListener implements LifecycleListener {
      private final List<LifecycleListener> listeners;

      public CompositeListener(List<LifecycleListener> listeners) {
         this.listeners = listeners;
      }

      @Override
      public void start() throws Exception {
         if(this.listeners != null) {
            for(LifecycleListener listener : this.listeners) {
               listener.start();
            }
         }
      }

      @Override
      public void stop() throws Exception {
         if(this.listeners != null) {
            for(LifecycleListener listener : this.listeners) {
               listener.stop();
            }
         }
      }

      @Override
      public void handle(final QueryNode2 name) throws Exception {
         if(this.listeners != null) {
            for(LifecycleListener listener : this.listeners) {
               listener.handle(name);
            }
         }
      }
   }

   public static final Object LOCK = new Object();
   private static AtomicLong idCounter = new AtomicLong(1L);
   private static HashMap<String, Boolean> booleanSettings;
   private static final Object cacheLock = new Object();
   private static final Object LOG_LOCK = new Object();
   private static boolean initialized = false;
   public int columnIndex = -1;
   protected ConnectionHandler handler;
   protected Hashtable<String, Object> properties = new Hashtable<>();
   protected ProductInfo metaCache = new ProductInfo();
   protected ConnectionSettings configLoader;
   private AbstractOpFactory opFactory;
   private Context activeContext;
   private ConnectionEnvironment environment;
   private String connectionId = IdGenerator.newId();
   private String queryIdHeader = "Q-Id";
   private Logger3 logSink;
   private String catalogName = null;
   private String catalogName2;
   private String catalogName3;
   private Result sessionInfo;
   private BulkRowsManager transactionState;
   private ConnectionManager2 cursorState;
   private ThrowingConsumer queryEngine;
   private DatabaseInfo transactionManager;
   private Hashtable sessionTable;
   private boolean closed = false;
   private SqlContext sqlContext = null;
   private ObjectRegistry objectRegistry = null;
   private QueryCache queryCache = null;
   private SchemaCache schemaCache = null;
   private int connectionState;
   private boolean disposed = false;
   CaseMode identifierCase = CaseMode.UPPER;
   CaseMode quotedIdentifierCase = CaseMode.PRESERVE;
   private ConnectionMonitor monitor;
   private ConnectionDelegate delegate;
   private CachedResource firstResource;
   private CachedResource secondResource;
   private CachedResource thirdResource;
   private boolean resourcesReady = false;
   private QueryProcessor processor;
   private ComponentHolder components;
   private ColumnList cachedColumns;
   private NameListProvider nameProvider;
   private SchemaProvider schemaProvider;
   private String connectionLabel;
   private String userLabel;
   private String serverLabel;
   private String catalogOverride;
   private String schemaOverride;
   private String lastCommand;
   private String[] pathParts;
   private static StoreAccessor staticDriver;
   private StorageAccess authContext;
   private static TokenRefresher staticDialect;
   private boolean useExternalRefresher;
   private StatementRegistry statementRegistry;
   private FormatOptions formatOptions;
   private SessionData sessionData;
   private PoolEntry poolEntry;
   private Marker5 parentConnection;
   private EventHandler eventHandler;
   private ColumnFormatter formatter;
   private static final HashMap<String, PropertyValidator[]> propertyValidators = new HashMap<>();

   static {
      // Each property maps to validators that are applied in array order. The type check comes
      // before any range check, so a range is only tested on a value of the right type.
      propertyValidators.put("PageSize", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("Timeout", new PropertyValidator[]{TypeValidator.getInstance()});
      // MaxThreads has a lower bound of 1 and no upper bound.
      propertyValidators.put("MaxThreads", new PropertyValidator[]{TypeValidator.getInstance(), new RangeValidator(Integer.valueOf(1), null)});
      // Port values must fall within 0 to 65535 inclusive.
      propertyValidators.put("FirewallPort", new PropertyValidator[]{TypeValidator.getInstance(), new RangeValidator(Integer.valueOf(0), Integer.valueOf(65535))});
      propertyValidators.put("ProxyPort", new PropertyValidator[]{TypeValidator.getInstance(), new RangeValidator(Integer.valueOf(0), Integer.valueOf(65535))});
      propertyValidators.put("ConnectionLifeTime", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("ConnectOnOpen", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("maxlogfilecount", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("MaxRows", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("offline", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("PoolIdleTimeout", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("PoolMaxSize", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("PoolMinSize", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("PoolWaitTime", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("UseConnectionPooling", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("TestPooledConnection", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("ProxyAutoDetect", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("readonly", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("QueryPassthrough", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("SupportEnhancedSQL", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("OAuthTokenLeaseTime", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("webservertimeout", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("FetchSize", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("RowScanDepth", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("ThrowsKeyNotFound", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("Verbosity", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("MaximumRequestRetries", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("RetryWaitTime", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("schemacacheduration", new PropertyValidator[]{TypeValidator.getInstance()});
      // These properties are checked against their allowed enumerated values, not against a type.
      propertyValidators.put("FirewallType", new PropertyValidator[]{EnumValidator.getInstance()});
      propertyValidators.put("GenerateSchemaFiles", new PropertyValidator[]{EnumValidator.getInstance()});
      propertyValidators.put("ProxyAuthScheme", new PropertyValidator[]{EnumValidator.getInstance()});
      propertyValidators.put("ProxySSLType", new PropertyValidator[]{EnumValidator.getInstance()});
      propertyValidators.put("ReportMetadataExceptions", new PropertyValidator[]{EnumValidator.getInstance()});
      propertyValidators.put("SSLClientCertType", new PropertyValidator[]{EnumValidator.getInstance()});
   }

   public CacheConnectionBase() {
      this(null);
   }

   /**
    * The edition may be null. connect() then logs without an edition suffix. connectionState
    * starts at -1.
    */
   public CacheConnectionBase(String edition) {
      this.catalogName = defaultCatalogName();
      this.handler = new ConnectionHandler(this);
      this.delegate = new ConnectionDelegate(this);
      this.monitor = null;
      this.metaCache.setName(edition);
      this.configLoader = new ConnectionSettings();
      this.connectionState = -1;
      this.poolEntry = null;
      this.logSink = NullLogger.getInstance();
      this.statementRegistry = new StatementRegistry();
   }

   @Override
   public String getCatalog() {
      // An explicit catalog set through setCatalog takes precedence over the name derived from the
      // connection.
      return this.catalogOverride != null?this.catalogOverride:this.getCatalogName(this.closed);
   }

   public void setCatalog(String catalog) throws Exception {
      // setCatalog is silently ignored unless multiple catalogs are supported. The override is
      // also stored as the _catalog setting.
      if(this.isFeatureEnabled(DriverProperty.SupportsMultipleCatalogs, false)) {
         this.catalogOverride = catalog;
         this.putSetting("_catalog", catalog);
         if(this.closed && this.getActiveConnection() instanceof MetadataStatement) {
            ((MetadataStatement)this.getActiveConnection()).setCatalog(this.catalogOverride);
         }
      }

   }

   @Override
   public String getSchema() {
      return this.schemaOverride != null?this.schemaOverride:this.getSchemaName(this.closed);
   }

   public boolean isClosed() {
      return this.closed;
   }

   /**
    * An empty or null prefix removes every property. Otherwise only keys starting with the prefix
    * are removed, and the match is case-sensitive.
    */
   protected void clearProperties(String prefix) {
      Enumeration keys = this.properties.keys();
      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         if(StringUtil.isEmpty(prefix) || key.startsWith(prefix)) {
            this.properties.remove(key);
         }
      }
   }

   public void connect() throws CodedException2 {
      try (TelemetrySpan span = ThreadFactoryHolder.INSTANCE.createExecutor(Defaults.name + ".connect")) {
         span.start();
         // This holds the edition suffix for the log lines, for example " Edition: [X]."; it stays
         // empty when no edition is set.
         String catalogName = "";
         if(!StringUtil.isEmpty(this.metaCache.getName())) {
            catalogName = " " + MessageBundle.format("Edition: [{0}].", new Object[]{this.metaCache.getName()});
         }

         try {
            // On any failure the connection is closed and the logging settings are dropped before
            // rethrowing, so a failed open leaves no log file configured.
            this.openConnection(this.getConversionSettings().isEnabled());
         } catch (Exception ex) {
            this.log(0, Messages.CONNECTION, "Failed to open {0} connection. Version: [{1}].{2}", new Object[]{"xBase", "25.0.9539.0", catalogName});
            this.log(0, Messages.CONNECTION, "Connection String: {0}", new Object[]{this.getConnectionString()});
            this.removeSetting("CDATA_LOG_FILE");
            this.removeSetting("CDATA_LOG_VERBOSITY");
            this.closeConnection();
            throw ErrorBuilder.createFromException(ex, ErrorCategory.CORE);
         }

         this.log(1, Messages.CONNECTION, MessageBundle.format("Opened {0} connection. Version: {1}. Git: {2}.", new Object[]{"xBase", "25.0.9539.0", "5a45a13b73d08eb97750a8acd12daf1e77ccd44b"}) + catalogName);
         this.log(1, Messages.CONNECTION, MessageBundle.format("Connection String: {0}", new Object[]{this.getConnectionString()}));
         // The log file and verbosity settings are removed once they have been logged, so they are
         // not carried into later use of the settings.
         this.removeSetting("CDATA_LOG_FILE");
         this.removeSetting("CDATA_LOG_VERBOSITY");
         for(String line : StringUtil.getJvmInfo(3)) {
            this.log(1, Messages.CONNECTION, line);
         }
      }

      // initialize runs after the telemetry span has closed, and only when the open succeeded.
      // With ConnectOnOpen set, commit is called straight away.
      this.initialize();
      if(this.getBoolean("ConnectOnOpen", false)) {
         this.commit();
      }

   }

   public void closeConnection() throws CodedException2 {
      try (TelemetrySpan span = ThreadFactoryHolder.INSTANCE.createExecutor(Defaults.name + ".disconnect")) {
         try {
            // Disconnect and release run only when the closed flag is set. The log sink is reset
            // in either case.
            if(this.closed) {
               this.disconnect();
               this.releaseResources();
            }
         } catch (Exception e) {
            this.log(1, Messages.CONNECTION, "Failed to close {0} connection. {1}", new Object[]{"xBase", StringUtil.getMessage(e)});
            throw ErrorBuilder.createFromException(e, ErrorCategory.CORE);
         }

         this.log(1, Messages.CONNECTION, MessageBundle.format("Closed {0} connection", new Object[]{"xBase"}));
         if(this.logSink != null) {
            // A sink that is a NamedRef is closed before it is replaced with NullLogger, so later
            // log calls do nothing and do not fail.
            if(this.logSink instanceof NamedRef) {
               ((NamedRef)this.logSink).close();
            }

            this.logSink = NullLogger.getInstance();
         }
      }

   }

   public void commit() throws CodedException2 {
      Context capi = this.getActiveConnection();

      try {
         capi.commit();
      } catch (Exception e) {
         // The failure is logged at level 2 before it is wrapped as a CORE error.
         this.logSink.logThrowable(2, Messages.GENERAL, e);
         throw ErrorBuilder.createFromException(e, ErrorCategory.CORE);
      }
   }

   private boolean isExternalToken(final String value) {
      return !StringUtil.isEmpty(value) && StringUtil.startsWith3(value, "externalToken://", true);
   }

   // All properties that point at an externalToken:// store must agree on the same value.
   private String resolveExternalToken() throws Exception {
      String name1 = null;
      String name2 = null;
      String[] storesNames = this.getStringArray(DriverProperty.CustomTokenStores);
      if(storesNames != null) {
         // CustomTokenStores is read as pairs: the even slot is the store name and the odd slot is
         // the name of the property that holds its location. The array must hold an even number of
         // entries, or reading resolved + 1 goes out of bounds.
         for(int resolved = 0; resolved < storesNames.length; resolved += 2) {
            String value = storesNames[resolved + 1];
            String resolved1 = this.resolveSetting(value);
            if(this.isExternalToken(resolved1)) {
               if(StringUtil.isEmpty(name1)) {
                  name2 = value;
                  name1 = resolved1;
               } else if(!name1.equals(resolved1)) {
                  throw ErrorBuilder.create(ErrorCategory.CORE, 327683, "externalToken:// properties \'{0}\' and \'{1}\' have different values", new Object[]{name2, value});
               }
            }
         }
      }

      String credValue = this.getSetting("credentialslocation");
      if(this.isExternalToken(credValue)) {
         if(StringUtil.isEmpty(name1)) {
            name2 = "credentialslocation";
            name1 = credValue;
         } else if(!name1.equals(credValue)) {
            throw ErrorBuilder.create(ErrorCategory.CORE, 327683, "externalToken:// properties \'{0}\' and \'{1}\' have different values", new Object[]{name2, "credentialslocation"});
         }
      }

      String oauthValue = this.getSetting("OAuthSettingsLocation");
      if(this.isExternalToken(oauthValue)) {
         if(StringUtil.isEmpty(name1)) {
            name2 = "OAuthSettingsLocation";
            name1 = oauthValue;
         } else if(!name1.equals(oauthValue)) {
            throw ErrorBuilder.create(ErrorCategory.CORE, 327683, "externalToken:// properties \'{0}\' and \'{1}\' have different values", new Object[]{name2, "OAuthSettingsLocation"});
         }
      }

      return StringUtil.orDefault(name1, "");
   }

   /**
    * This builds the map of store name to location for LazyConfigStore. Only non-empty locations
    * are added, so a store with an empty location is left out rather than mapped to "".
    */
   private StorageAccess createStorage() {
      HashMap tmpLocations = new HashMap<>();
      String credValue = null;
      String oauthValue = null;
      String[] tokenStores = this.getStringArray(DriverProperty.CustomTokenStores);
      if(tokenStores != null) {
         // Same pair layout as in resolveExternalToken. Here the raw setting is used, without
         // resolveSetting.
         for(int resolved = 0; resolved < tokenStores.length; resolved += 2) {
            String locationProp = tokenStores[resolved + 1];
            String locationValue = this.getSetting(locationProp);
            if(!StringUtil.isEmpty(locationValue)) {
               tmpLocations.put(tokenStores[resolved], locationValue);
            }
         }
      }

      credValue = this.getSetting("credentialslocation");
      if(!StringUtil.isEmpty(credValue)) {
         // The fixed keys "credentials" and "oauth" are added after the custom stores, so a custom
         // store with either name is replaced by these entries.
         tmpLocations.put("credentials", credValue);
      }

      oauthValue = this.getSetting("OAuthSettingsLocation");
      if(!StringUtil.isEmpty(oauthValue)) {
         tmpLocations.put("oauth", oauthValue);
      }

      return new LazyConfigStore(this, tmpLocations);
   }

   public StorageAccess getAuthContext() {
      return this.authContext;
   }

   public StaticDialectAccess getStaticDialect() {
      // The static refresher is shared by all connections, but each connection only sees it when
      // useExternalRefresher is set. Otherwise this returns null.
      return this.useExternalRefresher?staticDialect:null;
   }

   /**
    * These static setters change shared state for every instance in the JVM, not only this
    * connection.
    */
   public static void setStaticDriver(StoreAccessor staticDriver) {
      CacheConnectionBase.staticDriver = staticDriver;
   }

   public static void setStaticDialect(TokenRefresher staticDialect) {
      CacheConnectionBase.staticDialect = staticDialect;
   }

   public static List<DriverInfo> getAvailableDrivers() {
      String type = DriverRegistry.defaultName();
      return StringUtil.isEmpty(type)?new ArrayList<>():listDrivers(type);
   }

   /**
    * An empty or null type falls back to "jdbc". A missing handler gives an empty list, never
    * null.
    */
   public static List<DriverInfo> listDrivers(String type) {
      if(StringUtil.isEmpty(type)) {
         type = "jdbc";
      }

      ArrayList<DriverInfo> list = new ArrayList<>();
      StringBatchCursor reader = BuildInfo.lookupHandler(type);
      if(reader == null) {
         return list;
      }

      while(reader.advance()) {
         String test = reader.itemAt(6);
         String maxPriStr = reader.itemAt(11);
         String maxDecStr = reader.itemAt(10);
         // Rows whose column 8 does not parse as true are skipped completely.
         if(!StringUtil.parseBoolean(reader.itemAt(8), false)) {
            continue;
         }

         boolean isAvailable = false;
         if(!StringUtil.isEmpty(test)) {
            try {
               // Parse failures in columns 6, 11 and 10 are swallowed, so a bad row still gets
               // added with the defaults set just above.
               isAvailable = StringUtil.parseBoolean2(test, false);
            } catch (Exception ignored) {
            }
         }

         int maxPri = 255;
         if(!StringUtil.isEmpty(maxPriStr)) {
            try {
               maxPri = StringUtil.parseInt(maxPriStr, 255);
            } catch (Exception ignored) {
            }
         }

         int maxDec = 65535;
         if(!StringUtil.isEmpty(maxDecStr)) {
            try {
               maxDec = StringUtil.parseInt(maxDecStr, 255);
            } catch (Exception ignored) {
            }
         }

         // The constructor takes the columns out of order (0, 7, 1, 2, 3, 5, 4, 15, 16, 17). Keep
         // this mapping in step with the DriverInfo parameter order.
         list.add(new DriverInfo(reader.itemAt(0), reader.itemAt(7), reader.itemAt(1), reader.itemAt(2), reader.itemAt(3), reader.itemAt(5), reader.itemAt(4), reader.itemAt(15), reader.itemAt(16), reader.itemAt(17), isAvailable, Integer.valueOf(maxPri), Integer.valueOf(maxDec)));
      }

      return list;
   }

   public Catalog2[] getCatalogs() throws Exception {
      // With multiple catalogs enabled, or a real database, catalogs come from the metadata root.
      // Otherwise a single catalog is made from getCatalog(), plus any view catalogs.
      if(this.isFeatureEnabled(DriverProperty.SupportsMultipleCatalogs, false) || this.metaCache.isRealDb()) {
         Catalog2[] result = this.getMetadataRoot().getCatalogs2();
         if(!StringUtil.isEmpty(this.configLoader.browsableCatalogs)) {
            String[] accessible = StringUtil.split(this.configLoader.browsableCatalogs, ",");
            ItemList3 filtered = new ItemList3();

            // A catalog is added once for each entry in browsableCatalogs that it matches,
            // ignoring case. A name listed twice in that setting therefore gives the catalog twice
            // in the result.
            for(int i = 0; i < result.length; ++i) {
               Catalog2 catalog = result[i];

               for(int j = 0; j < accessible.length; ++j) {
                  if(StringUtil.equalsIgnoreCase2(accessible[j], catalog.getName())) {
                     filtered.add(catalog);
                  }
               }
            }

            result = filtered.buildIndex();
         }

         return result;
      } else {
         // The config has to be loaded before returnCatalog is read. When returnCatalog is false,
         // no catalogs are reported at all.
         this.configLoader.load(this);
         if(this.configLoader.returnCatalog) {
            Catalog2[] result1 = new Catalog2[]{new Catalog2(this.getCatalog(), null)};
            ViewAwareCatalog viewCatalog = null;
            Catalog2[] viewCatalogs = null;
            // View catalogs are only looked up for a non-real database that has a data path. The
            // user-defined store is registered before the local views.
            if(!this.metaCache.isRealDb() && !StringUtil.isEmpty(this.getDataPath())) {
               viewCatalog = new ViewAwareCatalog(this, null);
               if(this.getCustomObject("UserDefinedViewsStore") != null) {
                  Object userDefinedViews = this.getCustomObject("UserDefinedViewsStore");
                  viewCatalog.registerSource(new ViewListLoader(this, userDefinedViews));
               }

               viewCatalog.registerSource(LocalViews.getInstance(this, this.getDataPath()));
               if(viewCatalog.hasViews()) {
                  viewCatalogs = viewCatalog.listCatalogs();
               }
            }

            if(viewCatalogs != null) {
               ItemList3 duplicateDetector = new ItemList3(result1);

               for(Catalog2 viewEntry : viewCatalogs) {
                  // The real catalog comes first, and a view catalog whose name is already present
                  // is dropped, so names stay unique.
                  if(duplicateDetector.indexOfName(viewEntry.getName()) == -1) {
                     duplicateDetector.add(viewEntry);
                  }
               }

               return duplicateDetector.buildIndex();
            } else {
               return result1;
            }
         } else {
            return new Catalog2[0];
         }
      }
   }

   public NameList[] getSchemas(String catalog) throws Exception {
      return this.getSchemas(catalog, false);
   }

   public NameList[] getSchemas(String catalog, boolean catalogCheckOnly) throws Exception {
      NameList[] result;
      // When metadata query filtering is not supported, an empty catalog argument is narrowed to
      // the current catalog.
      if(!this.isSupported(DriverProperty.SupportMetaQueryFilter) && StringUtil.isEmpty(catalog) && !StringUtil.isEmpty(this.getCatalog())) {
         catalog = this.getCatalog();
      }

      if(!this.isFeatureEnabled(DriverProperty.SupportsMultipleSchemas, false) && !this.metaCache.isRealDb()) {
         this.configLoader.load(this);
         String schemaName = this.getSchema();
         // The schema name is upper-cased here so it matches identifiers that the config also
         // reports in upper case.
         if(this.configLoader.upperCaseIdentifiers) {
            schemaName = StringUtil.toUpperCase(schemaName);
         }

         // The catalog and schema columns are null when the config says not to return them. In
         // that case the single entry has no names at all.
         result = new NameList[]{new NameList(this.configLoader.returnCatalog?catalog:null, this.configLoader.returnSchema?schemaName:null, null)};
         NameList[] viewSchemas = null;
         ViewAwareCatalog userDefinedViews = null;
         if(!this.metaCache.isRealDb() && !StringUtil.isEmpty(this.getDataPath())) {
            userDefinedViews = new ViewAwareCatalog(this, null);
            if(this.getCustomObject("UserDefinedViewsStore") != null) {
               Object views = this.getCustomObject("UserDefinedViewsStore");
               userDefinedViews.registerSource(new ViewListLoader(this, views));
            }

            userDefinedViews.registerSource(LocalViews.getInstance(this, this.getDataPath()));
            if(userDefinedViews.hasViews()) {
               viewSchemas = userDefinedViews.listColumns();
            }
         }

         if(viewSchemas != null) {
            MetaDataList merged = new MetaDataList(result);

            for(NameList entry : viewSchemas) {
               // View schemas are added only when no entry has the same name and label pair, so
               // the configured schema wins on a clash.
               if(merged.indexOfEntry(entry.getName(), entry.getLabel()) == -1) {
                  merged.add(entry);
               }
            }

            return merged.buildIndex();
         } else {
            return result;
         }
      } else {
         if(!StringUtil.isEmpty(this.configLoader.browsableCatalogs)) {
            // With browsableCatalogs set, schemas are collected from each catalog that
            // resolveCatalogs returns, rather than from the given catalog alone.
            Catalog2[] accessible = this.resolveCatalogs(catalog, catalogCheckOnly);
            MetaDataList filtered = new MetaDataList();

            for(Catalog2 accessibleCatalog : accessible) {
               filtered.addAll(this.getMetadataRoot().getSchemas2(accessibleCatalog.getName()));
            }

            result = filtered.buildIndex();
         } else {
            result = this.getMetadataRoot().getSchemas2(catalog);
         }

         if(!StringUtil.isEmpty(this.configLoader.browsableSchemas)) {
            String[] accessible1 = StringUtil.split(this.configLoader.browsableSchemas, ",");
            MetaDataList filtered1 = new MetaDataList();

            for(int i3 = 0; i3 < result.length; ++i3) {
               NameList schema = result[i3];

               for(int j3 = 0; j3 < accessible1.length; ++j3) {
                  // Schemas are matched by label against browsableSchemas, ignoring case. As with
                  // catalogs, a schema name listed twice is added twice.
                  if(StringUtil.equalsIgnoreCase2(accessible1[j3], schema.getLabel())) {
                     filtered1.add(schema);
                  }
               }
            }

            return filtered1.buildIndex();
         }

         return result;
      }
   }

   @Override
   public Table[] getTables(String schema, String catalog, String filter) throws Exception {
      TableQueryOptions options = new TableQueryOptions();
      // The table listings differ only in the name source: getNames for tables, getAliases for
      // aliases, and none for getTableList, which also skips indexes.
      options.expandCatalogSchemas = false;
      options.includeIndexes = true;
      options.sortTables = false;
      options.includeProcedures = false;
      return this.getTableMetadataFiltered(schema, catalog, filter, this.getNameProvider().getNames(), options);
   }

   @Override
   public Table[] getTableAliases(String schema, String catalog, String filter) throws Exception {
      TableQueryOptions options = new TableQueryOptions();
      options.expandCatalogSchemas = false;
      options.includeIndexes = true;
      options.sortTables = false;
      options.includeProcedures = false;
      return this.getTableMetadataFiltered(schema, catalog, filter, this.getNameProvider().getAliases(), options);
   }

   public Table[] getTableList(String schema, String catalog, String filter) throws Exception {
      TableQueryOptions options = new TableQueryOptions();
      options.expandCatalogSchemas = false;
      options.includeIndexes = false;
      options.sortTables = false;
      options.includeProcedures = false;
      return this.getTableMetadataFiltered(schema, catalog, filter, null, options);
   }

   @Override
   public ColumnInfo2[] getColumns(String schema, String catalog, String table) throws Exception {
      FlagSet flags = new FlagSet();
      flags.allowNull = false;
      flags.allowEmpty = true;
      flags.ordered = true;
      flags.descending = false;
      return this.getColumnMetadata(schema, catalog, table, flags);
   }

   public PrimaryKeyInfo[] getPrimaryKeys(String schema, String catalog, String table) throws Exception {
      TableListOptions options = new TableListOptions();
      return this.getPrimaryKeyMetadata(schema, catalog, table, options);
   }

   public RoutineInfo2[] getProcedures(String schema, String catalog, String procedure) throws Exception {
      ProcedureOptions options = new ProcedureOptions();
      options.expandCatalogSchemas = false;
      options.includeDetails = true;
      options.sortResults = false;
      options.includeFunctions = false;
      return this.getProcedureMetadata(schema, catalog, procedure, options);
   }

   public ProcedureColumn[] getProcedureColumns(String schema, String catalog, String spName) throws Exception {
      ProcedureColumnOptions options = new ProcedureColumnOptions();
      options.expandCatalogSchemas = false;
      options.includeDetails = true;
      options.sortResults = false;
      options.includeFunctions = false;
      return this.getProcedureColumnsFiltered(schema, catalog, spName, options);
   }

   public TableMetaDataList getTableMetaData(String schema, String tableName, String catalog) throws CodedException2 {
      return this.getTableMetaData(schema, tableName, catalog, false);
   }

   public TableMetaDataList getTableMetaData(String schema, String tableName, String catalog, boolean includeIndexes) throws CodedException2 {
      TableQueryOptions options = new TableQueryOptions();
      // Catalog schema expansion and sorting follow the connection feature flags here, unlike
      // getTables, which disables both.
      options.expandCatalogSchemas = this.isFeatureEnabled(DriverProperty.ExpandCatalogSchemas, true);
      options.includeIndexes = includeIndexes;
      options.sortTables = Settings.INSTANCE.getFeatureFlag(DriverProperty.SortTables, true);

      try {
         NameListProvider provider = this.getNameProvider();
         return new TableMetaDataList(this.getTableMetadataFiltered(schema, tableName, catalog, provider.getNames(), options));
      } catch (Exception ex) {
         throw ErrorBuilder.createFromException(ex, ErrorCategory.METADATA);
      }
   }

   public TableMetaDataList getTableMetaDataByType(String schema, String tableName, String catalog) throws CodedException2 {
      return this.getTableMetaDataByType(schema, tableName, catalog, false);
   }

   public TableMetaDataList getTableMetaDataByType(String schema, String tableName, String catalog, boolean includeIndexes) throws CodedException2 {
      TableQueryOptions options = new TableQueryOptions();
      options.expandCatalogSchemas = this.isFeatureEnabled(DriverProperty.ExpandCatalogSchemas, true);
      options.includeIndexes = includeIndexes;
      options.sortTables = Settings.INSTANCE.getFeatureFlag(DriverProperty.SortTables, true);

      try {
         NameListProvider provider = this.getNameProvider();
         return new TableMetaDataList(this.getTableMetadataFiltered(schema, tableName, catalog, provider.getAliases(), options));
      } catch (Exception ex) {
         throw ErrorBuilder.createFromException(ex, ErrorCategory.METADATA);
      }
   }

   public ProcedureCollection getProcedureCollection(String catalog, String schema, String spName) throws CodedException2 {
      return this.getProcedureCollection(catalog, schema, spName, false);
   }

   /**
    * The sorted and unsorted variants differ only in sortResults. Both include catalog schemas and
    * leave out details.
    */
   public ColumnIndexResolver getProcedureColumnIndex(String catalog, String schema, String spName) throws CodedException2 {
      ProcedureColumnOptions options = new ProcedureColumnOptions();
      options.expandCatalogSchemas = true;
      options.includeDetails = false;
      options.sortResults = true;

      try {
         return new ColumnIndexResolver(this.getProcedureColumnsFiltered(catalog, schema, spName, options));
      } catch (Exception ex) {
         throw ErrorBuilder.createFromException(ex, ErrorCategory.METADATA);
      }
   }

   public ColumnIndexResolver getProcedureColumnIndexNoSort(String catalog, String schema, String spName) throws CodedException2 {
      ProcedureColumnOptions options = new ProcedureColumnOptions();
      options.expandCatalogSchemas = true;
      options.includeDetails = false;
      options.sortResults = false;

      try {
         return new ColumnIndexResolver(this.getProcedureColumnsFiltered(catalog, schema, spName, options));
      } catch (Exception ex) {
         throw ErrorBuilder.createFromException(ex, ErrorCategory.METADATA);
      }
   }

   public ColumnList getColumnList(String schema, String catalog, String table) throws CodedException2 {
      return this.getColumnList(schema, catalog, table, true);
   }

   public ColumnList getColumnList(String schema, String catalog, String table, boolean ordered) throws CodedException2 {
      // The table suffix is stripped before the lookup. A null table is passed through unchanged.
      if(table != null) {
         table = SchemaTypeUtils.stripTableSuffix(table);
      }

      FlagSet flags = new FlagSet();
      // Unlike getColumns, this allows null and rejects empty, so the flags here differ from those
      // in getColumns.
      flags.allowNull = true;
      flags.allowEmpty = false;
      flags.ordered = ordered;

      try {
         return new ColumnList(this.getColumnMetadata(schema, catalog, table, flags));
      } catch (Exception ex) {
         throw ErrorBuilder.createFromException(ex, ErrorCategory.METADATA);
      }
   }

   @Override
   public BulkRowsManager getRowsManager() {
      // When no manager is stored, a new BulkRowsManager is created on every call and is not kept.
      return this.transactionState == null?new BulkRowsManager(this):this.transactionState;
   }
}
