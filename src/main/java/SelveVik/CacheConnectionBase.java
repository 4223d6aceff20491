/*
 * Implements a data connection that keeps its settings in a lower-cased property table, opens
 * through connect() (initialize, then logging) and is torn down through closeConnection() and
 * releaseResources(). Catalog, schema, table, column, key, procedure and function lookups go
 * through a metadata connection from MetadataCacheFactory. Each name is parsed into a ParsedName:
 * whole names are passed to the provider and pattern names are applied to the returned rows as
 * filters. The `closed` flag is true only between a completed full initialize and
 * releaseResources, and many getters branch on it. Lazily built helpers such as converters, the
 * dialect, name providers and registries are cached in fields, and releaseResources clears most of
 * them. Nested classes fan out metadata-change events, read files from S3, resolve the columns an
 * expression uses, and wrap metadata calls with logging and identifier rewriting.
 */
package SelveVik;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.Security;
import java.util.Map;

/**
 * The connection is also its own metadata source: it extends DatabaseMetaDataImpl and is passed to
 * helpers as ConnectionContext and Marker5. Most helpers receive `this` and call back through the
 * forwarding accessors at the end of the class, so renaming or removing one of those forwarders
 * can break a helper elsewhere.
 */
public class CacheConnectionBase extends DatabaseMetaDataImpl implements ConnectionContext, Marker5 {
   /**
    * Sends one metadata-change notification to every listener that getListener collected.
    * Listeners run in list order, and the first exception stops the loop and propagates, so the
    * listeners after it do not see that start, stop or handle call.
    */
   class CompositeListener implements MetadataChangeListener {
      private final List<LifecycleListener> listeners;

      /**
       * Keeps the given list itself, not a copy. A null list makes start, stop and handle do
       * nothing.
       */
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
      public void handle(final TableSource name) throws Exception {
         if(this.listeners != null) {
            for(LifecycleListener listener : this.listeners) {
               listener.handle(name);
            }
         }
      }
   }

   /**
    * Process-wide counter behind nextId(). incrementAndGet runs before the value is read, so the
    * first id handed out is 2, not 1, and ids stay unique across threads without a lock.
    */
   private static AtomicLong idCounter = new AtomicLong(1L);
   /**
    * Capability names from BuildInfo, built on first use by isFeatureEnabled(String) and shared by
    * every connection in the process. The field stays null until the first lookup.
    */
   private static HashMap<String, Boolean> booleanSettings;
   /**
    * Lock for the one-time build of booleanSettings, so two threads cannot both build and publish
    * the map.
    */
   private static final Object cacheLock = new Object();
   /**
    * Lock for the one-time FIPS provider registration in activateFipsMode, used together with the
    * static initialized flag.
    */
   private static final Object LOG_LOCK = new Object();
   /**
    * Set once the FIPS providers are registered, so later connections skip that work for the rest
    * of the process. It stays false after a failed attempt, so the next connection with FIPS mode
    * tries again.
    */
   private static boolean initialized = false;
   public int columnIndex = -1;
   private AbstractOpFactory opFactory;
   private Context activeContext;
   /**
    * Random hex id for this connection instance, returned by getConnectionId. It is set at
    * construction and is not reset by releaseResources.
    */
   private String connectionId = UuidHex.randomHex();
   private String queryIdHeader = "Q-Id";
   private String catalogName2;
   private String catalogName3;
   private Result sessionInfo;
   private BulkRowsManager transactionState;
   private DataAccessPool cursorState;
   private ThrowingConsumer queryEngine;
   private DatabaseInfo transactionManager;
   private Hashtable sessionTable;
   private SqlContext sqlContext = null;
   private ObjectRegistry objectRegistry = null;
   private int connectionState;
   private boolean disposed = false;
   private boolean resourcesReady = false;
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
   private Marker5 parentConnection;
   private EventHandler eventHandler;
   /**
    * Validator chains keyed by connection property name. validateProperties applies them during
    * the full initialize, before extensions load. Each chain starts with the type check.
    * MaxThreads must also be at least 1, and FirewallPort and ProxyPort must lie in 0..65535, so
    * FirewallPort=70000 passes the type check but fails the range check.
    */
   private static final HashMap<String, PropertyValidator[]> propertyValidators = new HashMap<>();

   static {
      propertyValidators.put("PageSize", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("Timeout", new PropertyValidator[]{TypeValidator.getInstance()});
      propertyValidators.put("MaxThreads", new PropertyValidator[]{TypeValidator.getInstance(), new RangeValidator(Integer.valueOf(1), null)});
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
      // From here on the properties are checked by EnumValidator instead of TypeValidator, and
      // they have no range rule.
      propertyValidators.put("FirewallType", new PropertyValidator[]{EnumValidator.getInstance()});
      propertyValidators.put("GenerateSchemaFiles", new PropertyValidator[]{EnumValidator.getInstance()});
      propertyValidators.put("ProxyAuthScheme", new PropertyValidator[]{EnumValidator.getInstance()});
      propertyValidators.put("ProxySSLType", new PropertyValidator[]{EnumValidator.getInstance()});
      propertyValidators.put("ReportMetadataExceptions", new PropertyValidator[]{EnumValidator.getInstance()});
      propertyValidators.put("SSLClientCertType", new PropertyValidator[]{EnumValidator.getInstance()});
   }

   /**
    * Opens with no edition name, so connect() adds no edition text to its log lines.
    */
   public CacheConnectionBase() {
      this(null);
   }

   /**
    * The edition name is stored on the conversion settings and echoed in the connect log lines.
    * Logging starts on the no-op logger and connectionState starts at -1, and initialize replaces
    * both later.
    */
   public CacheConnectionBase(String edition) {
      this.metaCache.setName(edition);
      this.configLoader = new ConnectionSettings();
      this.connectionState = -1;
      this.logSink = NullLogger.getInstance();
      // initialize() calls functionRegistry.init(); nothing else creates the registry.
      this.functionRegistry = new ConnectionFunctionRegistry(this);
      // CacheManager is built with this connection. initialize later validates it,
      // releaseResources closes it, and getLocationPath reads the cache path from it.
      this.connection = new CacheManager(this);
   }

   @Override
   public String getCatalog() {
      // A value set through setCatalog wins. Otherwise getCatalogName is asked, and it is told
      // whether the connection is open.
      return this.catalogOverride != null?this.catalogOverride:this.getCatalogName(this.closed);
   }

   /**
    * Does nothing unless the SupportsMultipleCatalogs setting is true. The value is also saved
    * under the internal _catalog key, which setProperty still accepts after load because of its
    * leading underscore.
    */
   public void setCatalog(String catalog) throws Exception {
      if(this.isFeatureEnabled(DriverProperty.SupportsMultipleCatalogs, false)) {
         this.catalogOverride = catalog;
         this.putSetting("_catalog", catalog);
         // The catalog is pushed down at once only on an open connection whose active context
         // implements MetadataStatement. In all other cases the new catalog takes effect only
         // through getCatalog.
         if(this.closed && this.getActiveConnection() instanceof MetadataStatement) {
            ((MetadataStatement)this.getActiveConnection()).setCatalog(this.catalogOverride);
         }
      }

   }

   @Override
   public String getSchema() {
      // A schema override wins, as in getCatalog. Nothing in the code shown sets schemaOverride,
      // so the schema comes from getSchemaName with the open flag.
      return this.schemaOverride != null?this.schemaOverride:this.getSchemaName(this.closed);
   }

   public boolean isClosed() {
      return this.closed;
   }

   /**
    * Removes every key that starts with the prefix, compared case-sensitively. A null or empty
    * prefix clears the whole table. Hashtable's key Enumeration is not fail-fast, so removing
    * entries during the walk does not throw.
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

   /**
    * Opens the connection inside a telemetry span. It runs initialize, logs success or failure
    * with the connection string, then reports client info and, when ConnectOnOpen is true, commits
    * once. A failure is logged, cleaned up and rethrown as a CORE error.
    */
   public void connect() throws CodedException2 {
      try (TelemetrySpan span = ThreadFactoryHolder.INSTANCE.createExecutor(Defaults.name + ".connect")) {
         span.start();
         String catalogName = "";
         // Example: edition Standard gives the suffix " Edition: [Standard]." at the end of the
         // open and failure log lines. An empty edition gives no suffix.
         if(!StringUtil.isEmpty(this.metaCache.getName())) {
            catalogName = " " + MessageBundle.format("Edition: [{0}].", new Object[]{this.metaCache.getName()});
         }

         try {
            // When isEnabled on the conversion settings is true, the quick initialize runs. It
            // only loads provider options and extensions and leaves the connection marked not
            // open.
            this.initialize(this.getConversionSettings().isEnabled());
         } catch (Exception ex) {
            this.log(0, Messages.CONNECTION, "Failed to open {0} connection. Version: [{1}].{2}", new Object[]{"xBase", "25.0.9539.0", catalogName});
            this.log(0, Messages.CONNECTION, "Connection String: {0}", new Object[]{this.getConnectionString()});
            // The two log-override settings are removed from the property table after use, on the
            // failure path here and on the success path below.
            this.removeSetting("CDATA_LOG_FILE");
            this.removeSetting("CDATA_LOG_VERBOSITY");
            // The open flag is set only at the end of initialize, so after a failure
            // closeConnection skips disconnect and releaseResources and mainly logs the close and
            // resets the log sink.
            this.closeConnection();
            throw ErrorBuilder.createFromException(ex, ErrorCategory.CORE);
         }

         this.log(1, Messages.CONNECTION, MessageBundle.format("Opened {0} connection. Version: {1}. Git: {2}.", new Object[]{"xBase", "25.0.9539.0", "5a45a13b73d08eb97750a8acd12daf1e77ccd44b"}) + catalogName);
         this.log(1, Messages.CONNECTION, MessageBundle.format("Connection String: {0}", new Object[]{this.getConnectionString()}));
         this.removeSetting("CDATA_LOG_FILE");
         this.removeSetting("CDATA_LOG_VERBOSITY");
         // The JVM details are logged at level 1, one log entry per line.
         for(String line : StringUtil.getJvmInfo(3)) {
            this.log(1, Messages.CONNECTION, line);
         }
      }

      // Client info is reported after the telemetry span has closed, so the report is not timed as
      // part of the connect.
      this.reportClientInfo();
      if(this.getBoolean("ConnectOnOpen", false)) {
         this.commit();
      }

   }

   /**
    * Disconnects and releases resources only when the connection is open. It then always logs the
    * close and swaps in the no-op logger, closing the old sink first if it is a NamedRef. If
    * disconnect or release fails, the error is logged and rethrown before the log sink is touched.
    */
   public void closeConnection() throws CodedException2 {
      try (TelemetrySpan span = ThreadFactoryHolder.INSTANCE.createExecutor(Defaults.name + ".disconnect")) {
         try {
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
            if(this.logSink instanceof NamedRef) {
               ((NamedRef)this.logSink).close();
            }

            this.logSink = NullLogger.getInstance();
         }
      }

   }

   /**
    * Commits on the active provider context. A failure is logged at level 2 through the log sink
    * and rethrown as a CORE error.
    */
   public void commit() throws CodedException2 {
      ProviderConnection capi = this.getActiveConnection();

      try {
         capi.commit();
      } catch (Exception e) {
         this.logSink.logThrowable(2, Messages.GENERAL, e);
         throw ErrorBuilder.createFromException(e, ErrorCategory.CORE);
      }
   }

   /**
    * Case-insensitive prefix test. Null and empty values are never external tokens.
    */
   private boolean isExternalToken(final String value) {
      return !StringUtil.isEmpty(value) && StringUtil.startsWith(value, "externalToken://", true);
   }

   // All properties that point at an externalToken:// store must agree on the same value.
   private String resolveExternalToken() throws Exception {
      // name1 holds the first externalToken value found and name2 the property that supplied it.
      // Both are used in the mismatch message.
      String name1 = null;
      String name2 = null;
      // CustomTokenStores is read as pairs of store name and property name. The loop steps by two
      // and reads only the property names, which sit at odd positions, so the array is expected to
      // hold whole pairs.
      String[] storesNames = this.getStringArray(DriverProperty.CustomTokenStores);
      if(storesNames != null) {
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

      // When no property holds an external token the result is an empty string, not null.
      return StringUtil.orDefault(name1, "");
   }

   /**
    * Maps each configured location to a key: custom stores under their store name, plus
    * credentials and oauth. Empty values are skipped. The map is given to LazyConfigStore together
    * with this connection.
    */
   private StorageAccess createStorage() {
      HashMap tmpLocations = new HashMap<>();
      String credValue = null;
      String oauthValue = null;
      String[] tokenStores = this.getStringArray(DriverProperty.CustomTokenStores);
      if(tokenStores != null) {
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

   /**
    * Returns the process-wide refresher only when this connection has useExternalRefresher set,
    * otherwise null.
    */
   public TokenRefresher getStaticDialect() {
      return this.useExternalRefresher?externalRefresherFactory:null;
   }

   /**
    * Static: the store factory is shared by every connection in the process, so setting it also
    * affects connections opened later.
    */
   public static void setStaticDriver(StoreAccessor staticDriver) {
      tokenStoreFactory = staticDriver;
   }

   public static void setStaticDialect(TokenRefresher staticDialect) {
      externalRefresherFactory = staticDialect;
   }

   /**
    * An empty default driver type gives an empty list. It does not fall back to jdbc the way
    * listDrivers does.
    */
   public static List<DriverInfo> getAvailableDrivers() {
      String type = DriverRegistry.defaultName();
      return StringUtil.isEmpty(type)?new ArrayList<>():listDrivers(type);
   }

   /**
    * Builds one DriverInfo per catalog row whose column 8 parses as true, and skips the other
    * rows. A null or empty type falls back to jdbc, and a type with no handler gives an empty
    * list.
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
         if(!StringUtil.parseBoolean(reader.itemAt(8), false)) {
            continue;
         }

         // The availability flag starts false. A value that throws while parsing is swallowed and
         // keeps that default.
         boolean isAvailable = false;
         if(!StringUtil.isEmpty(test)) {
            try {
               isAvailable = StringUtil.parseBooleanStrict(test, false);
            } catch (Exception ignored) {
            }
         }

         // Empty columns keep the starting limits of 255 and 65535, and a parse that throws is
         // swallowed and keeps them as well.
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

         list.add(new DriverInfo(reader.itemAt(0), reader.itemAt(7), reader.itemAt(1), reader.itemAt(2), reader.itemAt(3), reader.itemAt(5), reader.itemAt(4), reader.itemAt(15), reader.itemAt(16), reader.itemAt(17), isAvailable, Integer.valueOf(maxPri), Integer.valueOf(maxDec)));
      }

      return list;
   }

   /**
    * Asks the metadata root when multiple catalogs are supported or the source is a real database.
    * Otherwise it builds a single catalog from the current connection catalog and merges in any
    * view catalogs.
    */
   public CatalogEntry[] getCatalogs() throws Exception {
      if(this.isFeatureEnabled(DriverProperty.SupportsMultipleCatalogs, false) || this.metaCache.isRealDb()) {
         CatalogEntry[] result = this.getMetadataRoot().getCatalogs();
         // BrowsableCatalogs is a comma list compared case-insensitively. Example:
         // BrowsableCatalogs=a,b with catalogs A, B and C returns A and B in the provider's order.
         // A name listed twice adds its catalog twice.
         if(!StringUtil.isEmpty(this.configLoader.browsableCatalogs)) {
            String[] accessible = StringUtil.split(this.configLoader.browsableCatalogs, ",");
            CatalogEntryList filtered = new CatalogEntryList();

            for(int i = 0; i < result.length; ++i) {
               CatalogEntry catalog = result[i];

               for(int j = 0; j < accessible.length; ++j) {
                  if(StringUtil.equalsIgnoreCase(accessible[j], catalog.getName())) {
                     filtered.add(catalog);
                  }
               }
            }

            result = filtered.buildIndex();
         }

         return result;
      } else {
         // The cached settings are loaded before returnCatalog is read. Each getter that reads
         // those settings calls load itself.
         this.configLoader.load(this);
         // With returnCatalog false no catalog is reported at all, and an empty array is returned.
         if(this.configLoader.returnCatalog) {
            CatalogEntry[] result1 = new CatalogEntry[]{new CatalogEntry(this.getCatalog(), null)};
            ViewAwareCatalog viewCatalog = null;
            CatalogEntry[] viewCatalogs = null;
            // User-defined views apply only to non-real sources with a views path. In-memory views
            // from UserDefinedViewsStore are registered before the views file.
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
               // A view catalog whose name is already listed is skipped, so the connection's own
               // catalog always stays first.
               CatalogEntryList duplicateDetector = new CatalogEntryList(result1);

               for(CatalogEntry viewEntry : viewCatalogs) {
                  if(duplicateDetector.indexOfName(viewEntry.getName()) == -1) {
                     duplicateDetector.add(viewEntry);
                  }
               }

               return duplicateDetector.buildIndex();
            } else {
               return result1;
            }
         } else {
            return new CatalogEntry[0];
         }
      }
   }

   public NameList[] getSchemas(String catalog) throws Exception {
      return this.getSchemas(catalog, false);
   }

   /**
    * catalogCheckOnly is only passed on to resolveCatalogs. Without SupportMetaQueryFilter, an
    * empty catalog argument is first replaced by the current catalog.
    */
   public NameList[] getSchemas(String catalog, boolean catalogCheckOnly) throws Exception {
      NameList[] result;
      if(!this.isSupported(DriverProperty.SupportMetaQueryFilter) && StringUtil.isEmpty(catalog) && !StringUtil.isEmpty(this.getCatalog())) {
         catalog = this.getCatalog();
      }

      // For a single-schema, non-real source the result is one made-up entry with the requested
      // catalog and the current schema, each blanked when the settings say not to return it,
      // followed by any view schemas.
      if(!this.isFeatureEnabled(DriverProperty.SupportsMultipleSchemas, false) && !this.metaCache.isRealDb()) {
         this.configLoader.load(this);
         String schemaName = this.getSchema();
         // Example: current schema sales with upper-case identifiers on gives SALES.
         if(this.configLoader.upperCaseIdentifiers) {
            schemaName = StringUtil.toUpperCase(schemaName);
         }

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
               // A view schema is added only when no entry already has the same name and label.
               if(merged.indexOfEntry(entry.getName(), entry.getLabel()) == -1) {
                  merged.add(entry);
               }
            }

            return merged.buildIndex();
         } else {
            return result;
         }
      } else {
         // With BrowsableCatalogs set, schemas are gathered catalog by catalog from the catalogs
         // that resolveCatalogs allows, then combined into one list.
         if(!StringUtil.isEmpty(this.configLoader.browsableCatalogs)) {
            CatalogEntry[] accessible = this.resolveCatalogs(catalog, catalogCheckOnly);
            MetaDataList filtered = new MetaDataList();

            for(CatalogEntry accessibleCatalog : accessible) {
               filtered.addAll(this.getMetadataRoot().getSchemas(accessibleCatalog.getName()));
            }

            result = filtered.buildIndex();
         } else {
            result = this.getMetadataRoot().getSchemas(catalog);
         }

         // BrowsableSchemas then keeps only the schemas whose label it lists, compared
         // case-insensitively and in provider order.
         if(!StringUtil.isEmpty(this.configLoader.browsableSchemas)) {
            String[] accessible1 = StringUtil.split(this.configLoader.browsableSchemas, ",");
            MetaDataList filtered1 = new MetaDataList();

            for(int i3 = 0; i3 < result.length; ++i3) {
               NameList schema = result[i3];

               for(int j3 = 0; j3 < accessible1.length; ++j3) {
                  if(StringUtil.equalsIgnoreCase(accessible1[j3], schema.getLabel())) {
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
      options.expandCatalogSchemas = false;
      options.includeIndexes = true;
      options.sortTables = false;
      options.ignoreCase = false;
      return this.getTableMetadataFiltered(schema, catalog, filter, this.getNameProvider().getNames(), options);
   }

   @Override
   public Table[] getTableAliases(String schema, String catalog, String filter) throws Exception {
      TableQueryOptions options = new TableQueryOptions();
      options.expandCatalogSchemas = false;
      options.includeIndexes = true;
      options.sortTables = false;
      options.ignoreCase = false;
      return this.getTableMetadataFiltered(schema, catalog, filter, this.getNameProvider().getAliases(), options);
   }

   /**
    * A null type list lets getTableMetadataFiltered use all table and view types of the name
    * provider. includeIndexes false adds its extra TableName filter.
    */
   public Table[] getTableList(String schema, String catalog, String filter) throws Exception {
      TableQueryOptions options = new TableQueryOptions();
      options.expandCatalogSchemas = false;
      options.includeIndexes = false;
      options.sortTables = false;
      options.ignoreCase = false;
      return this.getTableMetadataFiltered(schema, catalog, filter, null, options);
   }

   @Override
   public ColumnDescriptor[] getColumns(String schema, String catalog, String table) throws Exception {
      FlagSet flags = new FlagSet();
      flags.allowNull = false;
      flags.allowEmpty = true;
      flags.ordered = true;
      flags.descending = false;
      return this.getColumnMetadata(schema, catalog, table, flags);
   }

   public PrimaryKeyInfo[] getPrimaryKeys(String schema, String catalog, String table) throws Exception {
      TableListOptions options = new TableListOptions();
      return this.getPrimaryKeys(schema, catalog, table, options);
   }

   public RoutineMetadata[] getProcedures(String schema, String catalog, String procedure) throws Exception {
      ProcedureOptions options = new ProcedureOptions();
      options.expand = false;
      options.includeHidden = true;
      options.sorted = false;
      options.usePatterns = false;
      return this.getProcedures(schema, catalog, procedure, options);
   }

   public ProcedureColumn[] getProcedureColumns(String schema, String catalog, String spName) throws Exception {
      ProcedureColumnOptions options = new ProcedureColumnOptions();
      options.expand = false;
      options.includeHidden = true;
      options.sorted = false;
      options.usePatterns = false;
      return this.getProcedureColumns(schema, catalog, spName, options);
   }

   public TableMetaDataList getTableMetaData(String schema, String tableName, String catalog) throws CodedException2 {
      return this.getTableMetaData(schema, tableName, catalog, false);
   }

   public TableMetaDataList getTableMetaData(String schema, String tableName, String catalog, boolean includeIndexes) throws CodedException2 {
      TableQueryOptions options = new TableQueryOptions();
      // ExpandCatalogSchemas defaults to true here. Sorting follows the global SortTables setting,
      // also true by default. Any failure is rewrapped as a METADATA error.
      options.expandCatalogSchemas = this.isFeatureEnabled(DriverProperty.ExpandCatalogSchemas, true);
      options.includeIndexes = includeIndexes;
      options.sortTables = Settings.instance.getBoolean(DriverProperty.SortTables, true);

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
      options.sortTables = Settings.instance.getBoolean(DriverProperty.SortTables, true);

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

   public ColumnIndexResolver getProcedureColumnIndex(String catalog, String schema, String spName) throws CodedException2 {
      ProcedureColumnOptions options = new ProcedureColumnOptions();
      options.expand = true;
      options.includeHidden = false;
      options.sorted = true;

      try {
         return new ColumnIndexResolver(this.getProcedureColumns(catalog, schema, spName, options));
      } catch (Exception ex) {
         throw ErrorBuilder.createFromException(ex, ErrorCategory.METADATA);
      }
   }

   public ColumnIndexResolver getProcedureColumnIndexNoSort(String catalog, String schema, String spName) throws CodedException2 {
      ProcedureColumnOptions options = new ProcedureColumnOptions();
      options.expand = true;
      options.includeHidden = false;
      options.sorted = false;

      try {
         return new ColumnIndexResolver(this.getProcedureColumns(catalog, schema, spName, options));
      } catch (Exception ex) {
         throw ErrorBuilder.createFromException(ex, ErrorCategory.METADATA);
      }
   }

   public ColumnList getColumnList(String schema, String catalog, String table) throws CodedException2 {
      return this.getColumnList(schema, catalog, table, true);
   }

   /**
    * The table suffix is stripped before the lookup. allowNull true lets the column lookup list
    * tables first when some names are missing.
    */
   public ColumnList getColumnList(String schema, String catalog, String table, boolean ordered) throws CodedException2 {
      if(table != null) {
         table = SchemaTypeUtils.stripTableSuffix(table);
      }

      FlagSet flags = new FlagSet();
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
      // Without an open bulk session, each call builds a new manager, so no state carries from one
      // call to the next. After openBulkSession, later calls share one manager.
      return this.transactionState == null?new BulkRowsManager(this):this.transactionState;
   }
  /**
   * Cache-database settings for this connection, created in the constructor and closed in
   * releaseResources.
   */
  protected CacheManager connection;
  /**
   * Conversion settings: edition name, locales, the real-database flag and the key class. All of
   * them are read in many places.
   */
  protected ConversionSettings metaCache = new ConversionSettings();
  private AbstractOpFactory connection2;
  private SqlNodeVisitor info;
  /**
   * Random id returned by getClientIdentifier.
   */
  private String clientId = UuidHex.randomHex();
  /**
   * Source tag added to every log appender by logMessage. setIdHeader changes it.
   */
  private String idHeader = "Q-Id";
  /**
   * Read by logMessage, getLogSink and openSession. A null value is allowed, and the log sink then
   * uses NO_ID.
   */
  private String userConnectionId = null;
  private Hashtable settingsTable;
  /**
   * When set, getLogSink wraps it in a FilteredHandler the first time the sink is missing or is
   * the no-op logger.
   */
  private FilteredHandlerListener queryBuilder = null;
  private KeyLookup metadataCache = null;
  private DatabaseValueConverter localConverter;
  private DatabaseValueConverter metadataBuilder;
  private DatabaseValueConverter defaultConverter;
  private boolean ready = false;
  private ObjectRegistry registry;
  private ColumnList indexedColumns;
  private NameListProvider tableTypeHandler;
  private DateFormatSpec dateFormatSpec;
  private String sourceName;
  private String altName;
  private String connectionString;
  private String connectionTag;
  private String connectionTag2;
  private String userViews;
  private String[] extraSettings;
  private LongCounter counter = new LongCounter();
  private ScriptLoader metadataStore;
  private MetadataCacheFactory metadataHolder;
  private PseudoColumnFilter pseudoFilter;
  private Marker5 connectionHandle;


  /**
   * Gets a cache-database session from this connection's pool, creating the pool on first use. The
   * cache driver and the cache connection string must both be set, otherwise a CORE error is
   * thrown before any option is built.
   */
  @Override
  public SessionOptions openSession(boolean createNew) throws Exception {
    if (this.cursorState == null) {
      this.cursorState = new DataAccessPool(this);
    }

    String driverName = this.getCacheManager().getDriverName();
    if (StringUtil.isEmpty(driverName)) {
      throw ErrorFactory.create(ErrorCategory.CORE, 327683, "No driver for the cache database was configured. Set this with the CacheDriver property.", new Object[0]);
    }
    String cacheConnection = this.getCacheManager().getConnectionString();
    if (StringUtil.isEmpty(cacheConnection)) {
      throw ErrorFactory.create(ErrorCategory.CORE, 327683, "The connection string to the cache was not configured. Set this with the CacheConnection property.", new Object[0]);
    }
    // Option keys are lower-cased and a null value removes the key, so an unset property such as
    // BooleanAsBit never reaches the pool as the text null. Numeric and boolean options are turned
    // into strings with + and are always present.
    Hashtable options = new Hashtable<>();
    CacheOptions cacheOptions = this.getConnectionInfo();
    putOrRemoveLowercase(options, "storegmtdatetime", cacheOptions.storeGmtDateTime + "");
    putOrRemoveLowercase(options, "datetimestringformat", this.getProperty("DateTimeStringFormat"));
    putOrRemoveLowercase(options, "booleanasbit", this.getProperty("BooleanAsBit"));
    putOrRemoveLowercase(options, "ignoretypeerrors", this.getProperty("ignoretypeerrors"));
    putOrRemoveLowercase(options, "verbosity", this.getProperty("Verbosity"));
    putOrRemoveLowercase(options, "providername", driverName);
    putOrRemoveLowercase(options, "providerpath", this.getProperty("providerpath"));
    putOrRemoveLowercase(options, "connectionstring", cacheConnection);
    putOrRemoveLowercase(options, "commandtimeout", cacheOptions.commandTimeout + "");
    putOrRemoveLowercase(options, "tablenamemaxsize", cacheOptions.columnNameMaxSize + "");
    putOrRemoveLowercase(options, "replaceinvaliddateswithnull", cacheOptions.replaceInvalidDatesWithNull + "");
    putOrRemoveLowercase(options, "bytespercharacter", cacheOptions.bytesPerCharacter + "");
    putOrRemoveLowercase(options, "userconnectionid", this.getUserConnectionId());
    putOrRemoveLowercase(options, "storevalueascaesensitive", this.getBooleanSetting(DriverProperty.CaseSensitive, false) + "");
    // The identifier-case options are sent only when the connection string set them explicitly.
    if (cacheOptions.lowerCaseIdentifiersSpecified) {
      putOrRemoveLowercase(options, "storeslowercaseidentifiers", cacheOptions.storesLowerCaseIdentifiers + "");
    }

    if (cacheOptions.upperCaseIdentifiersSpecified) {
      putOrRemoveLowercase(options, "storesuppercaseidentifiers", cacheOptions.storesUpperCaseIdentifiers + "");
    }

    putOrRemoveLowercase(options, "schema", this.getSchemaSetting());
    SessionOptions session;
    // createNew asks the pool for a new connection. Otherwise getConnection is asked for the same
    // driver and options.
    if (createNew) {
      session = this.cursorState.createConnection(driverName, options);
    } else {
      session = this.cursorState.getConnection(driverName, options);
    }

    return session;
  }

  @Override
  public Hashtable<String, ColumnList> describeTable(ResultNode command) throws Exception {
    return this.describeTable(command, this.getDefaultFilter());
  }

  /**
   * A null command gives an empty table. Otherwise the columns are collected per source, keyed by
   * the lower-case source name, and the filter's rejected pseudo columns are left out.
   */
  public Hashtable<String, ColumnList> describeTable(ResultNode command, PseudoColumnFilter filter) throws Exception {
    if (command != null) {
      Hashtable columns = new Hashtable<>();
      this.collectTableColumns(command, columns, null, filter);
      return columns;
    }
    return new Hashtable<>();
  }

  @Override
  public Result getResult() {
    // Created on first use and kept until clearResult sets the field back to null.
    if (this.sessionInfo == null) {
      this.sessionInfo = new Result(this);
    }

    return this.sessionInfo;
  }

  public void clearResult() {
    this.sessionInfo = null;
  }

  @Override
  public List<String> listPropertyNames() {
    return this.listPropertyNames(null);
  }

  /**
   * A null prefix lists every key. Otherwise a key matches when it starts with the prefix,
   * ignoring case. Keys are lower-case because setConnectionProperty lowers them.
   */
  public List<String> listPropertyNames(String prefix) {
    List<String> names = new ArrayList<>();
    Enumeration<String> keys = this.properties.keys();

    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      if (prefix == null || key == null || StringUtil.startsWith(key, prefix, true)) {
        names.add(key);
      }
    }

    return names;
  }

  public void setProperty(String name, String value) {
    // once loaded, only internal properties (prefixed with "_") may change
    if (!this.isLoaded() || name == null || name.startsWith("_")) {
      this.putValue(name, value);
    }
  }

  @Override
  public String getProperty(String name) {
    // Values stored as objects rather than strings come back as null here. getRawProperty reads
    // them.
    Object value = this.resolveProperty(name);
    return value instanceof String ? (String) value : null;
  }

  public String getStringProperty(String name) {
    Object value = this.getRawProperty(name);
    return value instanceof String ? (String) value : null;
  }

  public Object getRawProperty(String name) {
    // Keys are stored lower-cased, so the lookup ignores case. _userconnection is served from the
    // field when it is not stored.
    String key = StringUtil.toLowerCaseInvariant(name);
    if (this.properties.containsKey(key)) {
      return this.properties.get(key);
    }
    if (StringUtil.equalsIgnoreCaseDefault("_userconnection", name)) {
      return this.userConnectionId;
    }
    return null;
  }

  public Object resolveProperty(String name) {
    String key = StringUtil.toLowerCaseInvariant(name);
    if (this.properties.containsKey(key)) {
      return this.properties.get(key);
    } else if (StringUtil.equalsIgnoreCaseDefault("_userconnection", name)) {
      return this.userConnectionId;
    } else if (StringUtil.equalsIgnoreCaseDefault("_defaultlocation", name)) {
      String location = this.getProperty("Location");
      if (location != null && location.length() > 0) {
        if (location.startsWith("file://")) {
          location = StringUtil.toCanonicalPath(location);
        }
      } else {
        try {
          location = (new File(this.getLocationPath())).getParent();
        } catch (Exception e) {
        }
      }

      return location;
    } else {
      return null;
    }
  }

  @Override
  public boolean getBooleanProperty(String name, boolean defaultValue) {
    // A value that does not parse gives the default instead of an error. Example:
    // ConnectOnOpen=maybe reads as false when the default is false.
    try {
      return StringUtil.parseBooleanStrict(this.getProperty(name), defaultValue);
    } catch (CodedException2 e) {
      return defaultValue;
    }
  }

  @Override
  public int getIntProperty(String name, int defaultValue) {
    try {
      return StringUtil.parseInt(this.getProperty(name), defaultValue);
    } catch (CodedException2 e) {
      return defaultValue;
    }
  }

  public boolean isReady() {
    return this.ready;
  }

  /**
   * A chained logger just gets the new listener. Otherwise an open connection rebuilds logging so
   * the listener is attached. Before open the listener is only stored, and initialize picks it up
   * when it sets up logging.
   */
  public void setEventListener(LogNotificationListener listener) throws Exception {
    this.logListener = listener;
    if (this.logSink instanceof ChainedLogger) {
      ((ChainedLogger) this.logSink).setListener(listener);
    } else if (this.closed) {
      this.initLogging();
    }
  }

  @Override
  public void logMessage(int level, TextAppender appender, String message, Object... args) {
    // Logging never throws: any failure, including one inside the sink, is swallowed so that a log
    // call cannot break the operation it describes.
    try {
      ConnectionLogger sink = this.getLogSink();
      // Nothing is formatted or tagged unless the sink accepts this level and category.
      if (sink != null && sink.isLoggable(level, appender)) {
        if (appender != null) {
          appender = appender.threadId(this.userConnectionId).transactionId(StringUtil.currentThreadId()).sourceTag(this.idHeader);
        }

        sink.logMessage(level, appender, message, args);
      }
    } catch (Exception e) {
    }
  }

  public void setIdHeader(String idHeader) {
    this.idHeader = idHeader;
  }

  /**
   * This call and the four after it forward to the provider context and turn any exception into a
   * CORE error. If getContext returned null, the resulting failure takes the same path.
   */
  public boolean isConnected() throws CodedException2 {
    ProviderConnection context = this.getContext();

    try {
      return context.isConnected();
    } catch (Exception e) {
      throw ErrorFactory.createFromException(e, ErrorCategory.CORE);
    }
  }

  public void setAutoCommit(boolean autoCommit) throws CodedException2 {
    ProviderConnection context = this.getContext();

    try {
      context.setAutoCommit(autoCommit);
    } catch (Exception e) {
      throw ErrorFactory.createFromException(e, ErrorCategory.CORE);
    }
  }

  public void resetSession() throws CodedException2 {
    ProviderConnection context = this.getContext();

    try {
      context.resetSession();
    } catch (Exception e) {
      throw ErrorFactory.createFromException(e, ErrorCategory.CORE);
    }
  }

  public void abort() throws CodedException2 {
    ProviderConnection context = this.getContext();

    try {
      context.abort();
    } catch (Exception e) {
      throw ErrorFactory.createFromException(e, ErrorCategory.CORE);
    }
  }

  public void setFetchSize(int fetchSize) throws CodedException2 {
    ProviderConnection context = this.getContext();

    try {
      context.setFetchSize(fetchSize);
    } catch (Exception e) {
      throw ErrorFactory.createFromException(e, ErrorCategory.CORE);
    }
  }

  public ConversionSettings getConversionSettings() {
    return this.metaCache;
  }

  /**
   * While the connection is open, the dialect built during initialize is reused. Before that, each
   * call builds a new one.
   */
  public SqlNodeVisitor getInfo() {
    if (this.closed) {
      return this.info;
    }
    return this.createDialect();
  }

  @Override
  public ProviderConnection getContext() {
    // The context is created on first use. If creation fails the error is only logged and null is
    // returned, and the next call tries again.
    if (this.activeConnection == null) {
      try {
        this.activeConnection = this.createDefaultContext();
      } catch (Exception e) {
        this.logMessage(1, LogCategory.GENERAL, StringUtil.getMessage(e));
      }
    }

    return this.activeConnection;
  }

  public ProviderConnection createDefaultContext() throws Exception {
    Tag2 mode;
    // The default comes from the SupportEnhancedSql setting, true when it is absent, and the
    // supportenhancedsql connection property overrides it. True selects Tag2.ONE.
    if (this.getBooleanProperty("supportenhancedsql", this.getBooleanSetting(DriverProperty.SupportEnhancedSql, true))) {
      mode = Tag2.ONE;
    } else {
      mode = Tag2.ZERO;
    }

    return this.createContext(mode);
  }

  @Override
  public ProviderConnection getMetadataContext() {
    ProviderConnection context = this.getContext();
    // Metadata calls are wrapped in a ViewAwareCatalog only for non-real sources with a views
    // path. The wrapper and its sources are built again on every call.
    if (!this.metaCache.isRealDb() && !StringUtil.isEmpty(this.getUserViewsPath())) {
      context = new ViewAwareCatalog(this, context);
      if (this.resolveProperty("UserDefinedViewsStore") != null) {
        Object store = this.resolveProperty("UserDefinedViewsStore");
        ((ViewAwareCatalog) context).registerSource(new ViewListLoader(this, store));
      }

      ((ViewAwareCatalog) context).registerSource(LocalViews.getInstance(this, this.getUserViewsPath()));
    }

    return context;
  }

  public ProviderConnection createContext(Tag2 mode) throws Exception {
    Class<?> contextClass = this.getConversionSettings().getKeyClass();
    // With no key class configured, the context comes from the driver factory using the given
    // mode.
    if (contextClass != null) {
      // prefer a single-argument constructor that accepts this connection
      for (Constructor<?> constructor : contextClass.getConstructors()) {
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        if (parameterTypes.length == 1) {
          if (parameterTypes[0] == ConnectionView.class) {
            return (ProviderConnection) constructor.newInstance(this);
          }

          // getInterfaces lists only the interfaces the parameter type declares itself. A type
          // that inherits ConnectionView or ConnectionContext from a superclass is therefore not
          // matched.
          for (Class<?> iface : parameterTypes[0].getInterfaces()) {
            if (iface == ConnectionView.class) {
              return (ProviderConnection) constructor.newInstance(this);
            }

            if (iface == ConnectionContext.class) {
              return (ProviderConnection) constructor.newInstance(this);
            }
          }
        }
      }

      // With no matching constructor the class needs a public no-argument constructor, or
      // newInstance throws.
      return (ProviderConnection) contextClass.newInstance();
    }
    return QueryCapabilities.createConnection(this, mode);
  }

  public String getUserConnectionId() {
    return this.userConnectionId;
  }

  public ConnectionFunctionRegistry newFunctionRegistry() {
    // Builds a new registry from this connection and the shared registry. Changes made to the new
    // one are kept apart from the shared registry object.
    return new ConnectionFunctionRegistry(this, this.functionRegistry);
  }

  @Override
  public ResultReader getResultReader(ResultNode command) {
    // A null command returns the shared registry itself. Otherwise a copy scoped to the command is
    // returned.
    if (command == null) {
      return this.functionRegistry;
    }
    return this.functionRegistry.copyWithScope(command);
  }

  public AbstractOpFactory getConnectionHelper() {
    // Looked up once: the loaded AbstractOpFactory extension if there is one, otherwise a
    // DelegatingSession bound to this connection. releaseResources clears the field, so the next
    // call looks it up again.
    if (this.connection2 == null) {
      this.connection2 = (AbstractOpFactory) this.getExtension(AbstractOpFactory.class);
      if (this.connection2 == null) {
        this.connection2 = new DelegatingSession();
        ((DelegatingSession) this.connection2).handle(this);
      }
    }

    return this.connection2;
  }

  public NameListProvider getNameProvider() {
    // Looked up once: the extension, otherwise the default TableTypeProvider. releaseResources
    // does not clear this field, so the same provider stays after a reopen.
    if (this.tableTypeHandler == null) {
      this.tableTypeHandler = (NameListProvider) this.getExtension(NameListProvider.class);
      if (this.tableTypeHandler == null) {
        this.tableTypeHandler = new TableTypeProvider();
      }
    }

    return this.tableTypeHandler;
  }

  @Override
  public ConnectionLogger getLogSink() {
    // Replaces a missing or no-op sink with a FilteredHandler when a handler listener is present,
    // using the current verbosity. NO_ID is used when there is no user connection id.
    if ((this.logSink == null || this.logSink == NullLogger.getInstance()) && this.queryBuilder != null) {
      this.logSink = new FilteredHandler(this.queryBuilder, this.getVerbosity(), this.getUserConnectionId() == null ? "NO_ID" : this.getUserConnectionId());
    }

    return this.logSink;
  }

  public Lifecycle getLifecycle() {
    return this.schemaHelper;
  }

  @Override
  public DatabaseValueConverter getMetadataConverter() {
    // Built once from the client settings with the primary locale, then reused. releaseResources
    // clears it. getLocalConverter below uses the server settings and the fallback locale, and
    // getDefaultConverter copies the global instance.
    if (this.metadataBuilder == null) {
      this.metadataBuilder = DatabaseValueConverter.fromClientSettings(this);
      this.metadataBuilder.setLocale(this.metaCache.getLocale());
      this.metadataBuilder.setLogSink(this.getLogSink());
    }

    return this.metadataBuilder;
  }

  @Override
  public DatabaseValueConverter getLocalConverter() {
    if (this.localConverter == null) {
      this.localConverter = DatabaseValueConverter.fromServerSettings(this);
      this.localConverter.setLocale(this.metaCache.getFallbackLocale());
      this.localConverter.setLogSink(this.getLogSink());
    }

    return this.localConverter;
  }

  @Override
  public DatabaseValueConverter getDefaultConverter() {
    if (this.defaultConverter == null) {
      this.defaultConverter = DatabaseValueConverter.instance.copy();
    }

    return this.defaultConverter;
  }

  public Resolver getResolver() {
    return this.cachedResult;
  }

  @Override
  public void registerRoutine(Routine routine) {
    this.functionRegistry.addLocalFunction(routine);
  }

  @Override
  public QueryVisitor2 createQueryEvaluator() throws Exception {
    // The QueryEvaluation setting may hold an evaluator class, created with its no-argument
    // constructor. Otherwise CacheEligibilityChecker is used. With case sensitivity on, the
    // evaluator is wrapped in QueryAnalyzer, and it visits this connection before it is returned.
    Class evaluatorClass = (Class) this.getSettingValue(DriverProperty.QueryEvaluation);
    QueryVisitor2 evaluator = evaluatorClass == null ? null : (QueryVisitor2) evaluatorClass.newInstance();
    if (evaluator == null) {
      evaluator = new CacheEligibilityChecker();
    }

    if (this.getSettings().caseSensitive) {
      evaluator = new QueryAnalyzer(evaluator);
    }

    evaluator.visitNode(this);
    return evaluator;
  }

  public ThrowingConsumer getQueryEngine() {
    return this.queryEngine;
  }

  public String getClientName() {
    return this.sourceName;
  }

  public void setClientName(String name) {
    this.sourceName = name;
  }

  public void setAltName(String name) {
    this.altName = name;
  }

  public String getConnectionString() throws CodedException2 {
    // Built once and cached. Later property changes do not alter the text unless
    // setConnectionString blanks it. Each kept key=value; pair is written in Hashtable iteration
    // order, and a digest of the same keys and values is appended directly after the last
    // semicolon.
    if (StringUtil.isEmpty(this.connectionString)) {
      Hash128Builder hash = new Hash128Builder();
      StringBuilder builder = new StringBuilder();
      Enumeration<String> keys = this.properties.keys();

      try {
        while (keys.hasMoreElements()) {
          String key = keys.nextElement();
          // sensitive, hidden, secret and URL properties are left out
          if (!StringUtil.isEmpty(key) && !isSensitiveKey(key) && !isHiddenKey(key) && !isSecretKey(key) && !StringUtil.equalsIgnoreCase(key, "URL") && !StringUtil.equalsIgnoreCase(key, "URI")) {
            Object value = this.properties.get(key);
            if (value instanceof String && !StringUtil.isEmpty((String) value)) {
              builder.append(key).append("=").append((String) value).append(";");
              hash.putString(key);
              hash.putString((String) value);
            }
          }
        }

        this.connectionString = builder.append(hash.digest()).toString();
      } catch (Exception e) {
        throw ErrorFactory.createFromException(e, ErrorCategory.CORE);
      }
    }

    return this.connectionString;
  }

  public void setKeyLookup(KeyLookup keyLookup) {
    this.metadataCache = keyLookup;
  }

  public KeyLookup getKeyLookup() {
    return this.metadataCache;
  }

  public ObjectRegistry getObjectRegistry() {
    // Created on first use with the current log sink. releaseResources clears its contents but
    // keeps the object.
    if (this.registry == null) {
      this.registry = new SessionCache(this.getLogSink());
    }

    return this.registry;
  }

  @Override
  public DateFormatSpec getDateFormatSpec() {
    // Both datetime formats read the same SourceDatetimeStringFormat setting and differ only in
    // their defaults. The date and time formats default to null. The whole spec is built once.
    if (this.dateFormatSpec == null) {
      String datetimeFormat = this.getStringSetting(DriverProperty.SourceDatetimeStringFormat, TypedValue.ISO_FORMAT.pattern);
      String datetimeFormat2 = this.getStringSetting(DriverProperty.SourceDatetimeStringFormat, SqlParameter.DEFAULT_FORMAT.timestampPattern);
      String dateFormat = this.getStringSetting(DriverProperty.SourceDateStringFormat, (String) null);
      String timeFormat = this.getStringSetting(DriverProperty.SourceTimeStringFormat, (String) null);
      this.dateFormatSpec = new DateFormatSpec(datetimeFormat, datetimeFormat2, dateFormat, timeFormat);
    }

    return this.dateFormatSpec;
  }

  @Override
  public EvalContext getEvalContext() {
    // One shared SqlContext with no source and no columns, built on first use.
    if (this.sqlContext == null) {
      this.sqlContext = new SqlContext(this, null, null);
    }

    return this.sqlContext;
  }

  @Override
  public NormalizeOptions getNormalizeOptions() {
    return NormalizeOptions.fromNames((String[]) this.getSettingValue(DriverProperty.NormalizationOptions));
  }

  public RowTransform getRowTransform() {
    return ExpressionConverter.INSTANCE;
  }

  ConnectionSettings getSettings() {
    // load runs before returning, so callers see settings that match the current properties.
    // setConnectionProperty invalidates them for every non-internal key.
    this.configLoader.load(this);
    return this.configLoader;
  }

  @Override
  public CacheManager getCacheManager() {
    return this.connection;
  }

  public DatabaseInfo getDialect() {
    // A copy of the default dialect, built once. A quote pattern is set only when both quote
    // settings exist: open [ and close ] give [%s].
    if (this.transactionManager == null) {
      this.transactionManager = DatabaseInfo.DEFAULT.copy();
      String openQuote = this.getStringSetting(DriverProperty.IdentifierOpenQuote, (String) null);
      String closeQuote = this.getStringSetting(DriverProperty.IdentifierCloseQuote, (String) null);
      if (openQuote != null && closeQuote != null) {
        this.transactionManager.setQuoteFormat(openQuote + "%s" + closeQuote);
      }
    }

    return this.transactionManager;
  }

  public int getTimeout() {
    // Defaults to 15 when Timeout is missing or does not parse.
    int timeout = 15;

    try {
      timeout = ValueParser.parseInt(this.getStringProperty("Timeout"));
    } catch (Exception e) {
    }

    return timeout;
  }

  public String getLocation() {
    // An empty Location gives "". Jar URLs are returned untouched. File URLs are canonicalized
    // before the path is expanded, and an expansion result of null also gives "".
    String location = this.getProperty("Location");
    if (StringUtil.isEmpty(location)) {
      return "";
    } else if (StringUtil.isJarUrl(location)) {
      return location;
    } else {
      if (StringUtil.equalsIgnoreCase("file", StringUtil.getUriScheme(location))) {
        location = StringUtil.toCanonicalPath(location);
      }

      String expanded = StringUtil.expandPath(location);
      return expanded == null ? "" : expanded;
    }
  }

  public String getUserViewsPath() {
    // An explicit UserDefinedViews wins; otherwise the path is UserDefinedViews.json beside the
    // Location. A null result is not cached, so each call tries again. A path once found stays
    // cached, even across releaseResources.
    if (this.userViews == null) {
      this.userViews = this.getProperty("UserDefinedViews");
      if (StringUtil.isEmpty(this.userViews)) {
        String location = this.getLocation();
        if (StringUtil.isEmpty(location)) {
          this.userViews = null;
        } else {
          this.userViews = StringUtil.resolvePath(location, "UserDefinedViews.json");
        }
      }
    }

    return this.userViews;
  }

  public boolean isQueryPassthrough() {
    this.configLoader.load(this);
    // A null QueryPassthrough reads as false.
    return this.configLoader.queryPassthrough != null ? this.configLoader.queryPassthrough : false;
  }

  /**
   * Any failure, such as an invalid value, gives verbosity 1.
   */
  public int getVerbosity() {
    try {
      return this.resolveVerbosity(false);
    } catch (Exception e) {
      return 1;
    }
  }

  /**
   * The result is cached on the settings object. The environment value is read before the
   * Verbosity property. validate rejects only text that is not numeric.
   */
  private int resolveVerbosity(boolean validate) throws Exception {
    if (this.configLoader.verbosity == null) {
      String verbosity = ConnectionStringParser.getEnvironmentValue("CDATA_LOG_VERBOSITY", null, null);
      if (StringUtil.isEmpty(verbosity)) {
        verbosity = this.getProperty("Verbosity");
      }

      if (validate && !StringUtil.isEmpty(verbosity) && !StringUtil.isDouble(verbosity)) {
        throw ErrorFactory.create(ErrorCategory.CORE, 327683, "Invalid Verbosity value: {0}, acceptable values for Verbosity are 1,2,3,4,5", new Object[]{verbosity});
      }

      // clamp to the supported range 1..5
      this.configLoader.verbosity = Math.min(Math.max(StringUtil.parseInt(verbosity, 1), 1), 5);
    }

    // Example: Verbosity=9 is clamped to 5 and Verbosity=0 to 1. A missing value parses as the
    // default, 1.
    return this.configLoader.verbosity;
  }

  public boolean isOffline() {
    this.configLoader.load(this);
    return this.configLoader.offline != null ? this.configLoader.offline : false;
  }

  @Override
  public CachedConnectionSettings getConnectionSettings() {
    return new CachedConnectionSettings(this);
  }

  @Override
  public Object getExtension(Class type) {
    // Before initialize creates the ComponentHolder, every lookup returns null. Each supported
    // type maps to one holder field, and any other type also gives null.
    if (this.extensions == null) {
      return null;
    } else if (type == ColumnTypeConverter.class) {
      return this.extensions.configuration;
    } else if (type == ConnectionTask.class) {
      return this.extensions.providerOptions;
    } else if (type == ResultReader.class) {
      return this.extensions.functionResolver;
    } else if (type == ItemProvider.class) {
      return this.extensions.bulkInfoColumns;
    } else if (type == NameListProvider.class) {
      return this.extensions.tableTypeExtension;
    } else if (type == ExecutorFactory.class) {
      return this.extensions.transaction;
    } else if (type == KeyColumnProvider.class) {
      return this.extensions.deleteKeyProvider;
    } else {
      return type == AbstractOpFactory.class ? this.extensions.dataTypeDescriptor : null;
    }
  }

  /**
   * A blank catalog falls back to the default catalog. The same blank-catalog test picks the
   * default schema. The event is sent only when at least one listener exists.
   */
  public void notifyEvent(String catalog, String schema, String table) throws Exception {
    String eventCatalog = StringUtil.isEmpty(catalog) ? this.getDefaultCatalog() : catalog;
    String eventSchema = StringUtil.isEmpty(catalog) ? this.getDefaultSchema() : schema;
    MetadataChangeListener listener = this.getListener();
    if (listener != null) {
      listener.handle(TableSource.builderOf(eventCatalog, eventSchema, table).build());
    }
  }

  public MetadataChangeListener getListener() throws Exception {
    // Starts at the metadata root and follows getDelegate. A CachedMetadataProvider adds its meta
    // cache instead of itself. With no listeners the result is null, not an empty composite.
    ProviderConnection context = this.getMetadataRoot();
    List listeners = new ArrayList<>();

    // walk the delegate chain and collect every listener in it
    for (; context != null; context = context.getDelegate()) {
      if (context instanceof CachedMetadataProvider) {
        listeners.add(((CachedMetadataProvider) context).getMetaCache());
      } else if (context instanceof MetadataChangeListener) {
        listeners.add((MetadataChangeListener) context);
      }
    }

    if (listeners.size() == 0) {
      return null;
    }
    return new CompositeListener(listeners);
  }

  public ColumnTypeConverter getColumnTypeConverter() {
    return this.extensions == null ? null : this.extensions.configuration;
  }

  public ItemProvider getItemProvider() {
    return this.extensions == null ? null : this.extensions.bulkInfoColumns;
  }

  public PartSplitter getPartSplitter() {
    return this.extensions == null ? null : this.extensions.capabilities;
  }

  public String getDefaultSchemaName() {
    // Multi-schema sources use Location as it is. Otherwise a default schema other than the
    // built-in source name and the customized default name is appended to Location as a sub-path.
    if (this.isSettingEnabled(DriverProperty.SupportsMultipleSchemas)) {
      return this.getLocation();
    }
    String schema = this.getDefaultSchema();
    if (schema != null && !StringUtil.equalsIgnoreCase(schema, "xBase") && !StringUtil.equalsIgnoreCase(schema, this.getProperty("CustomizedDefaultSchemaName"))) {
      return StringUtil.combinePath(this.getLocation(), schema, false);
    }
    return this.getLocation();
  }

  /**
   * Used only when AllowMultipleSchemas is on; otherwise empty. An explicit schema wins; else the
   * profile is used, cut to its file name without .apip. Example: dir/sales.apip gives sales. A
   * failure while taking the file name keeps the whole profile.
   */
  String getSchemaOption() {
    if (!this.isSettingEnabled(DriverProperty.AllowMultipleSchemas)) {
      return "";
    }
    String schema = this.getProperty("schema");
    if (schema == null || schema.length() <= 0) {
      String profile = this.getProperty("profile");
      if (StringUtil.endsWith(profile, ".apip", true)) {
        try {
          schema = StringUtil.replace(StringUtil.getFileName(profile), ".apip", "");
        } catch (Exception e) {
          schema = profile;
        }
      } else {
        schema = profile;
      }
    }

    return schema;
  }

  String getLogFile() {
    this.configLoader.load(this);
    return this.configLoader.logFile != null ? this.configLoader.logFile : "";
  }

  public String getLogModules() {
    this.configLoader.load(this);
    return !StringUtil.isEmpty(this.configLoader.logModules) ? this.configLoader.logModules : "";
  }

  public boolean isUpperCaseIdentifiers() {
    return this.getBooleanProperty("UpperCaseIdentifiers", false);
  }

  void loadApplicationSettings() throws Exception {
    // Nested connection strings are applied in the order other, applicationsettings,
    // profilesettings, so a key set in a later one overwrites the same key from an earlier one.
    if (this.properties.containsKey("other")) {
      this.loadSettingsFrom((String) this.properties.get("other"));
    }

    if (this.properties.containsKey("applicationsettings")) {
      this.loadSettingsFrom((String) this.properties.get("applicationsettings"));
    }

    if (this.properties.containsKey("profilesettings")) {
      this.loadSettingsFrom((String) this.properties.get("profilesettings"));
    }
  }

  void loadSettingsFrom(String settings) throws Exception {
    // Each parsed pair goes through setConnectionProperty, so keys are normalized and the settings
    // cache is invalidated.
    Hashtable<String, String> pairs = ConnectionStringParser.parse(settings);
    for (String name : pairs.keySet()) {
      this.putValue(name, pairs.get(name));
    }
  }

  String getClientIdentifier() {
    return this.clientId;
  }

  public void logEnvironment(String name) {
    // Logged only when the variable is set and not empty.
    String value = ConnectionStringParser.getEnvironmentValue(name, null, null);
    if (!StringUtil.isEmpty(value)) {
      this.logMessage(1, LogCategory.GENERAL, RemotingMessages.format("Environment Variable: {0}={1}", name, value));
    }
  }

  @Override
  public String getRedactedConnectionString() {
    PropertyStringBuilder builder = new PropertyStringBuilder(this);
    builder.setOptions(8193);
    return builder.toConnectionString();
  }

  public String getMaskedConnectionString() {
    return this.maskConnectionString(null);
  }

  public String maskConnectionString(String connection) {
    // HideConnectionStringInLog replaces the whole text with a fixed mask. Otherwise
    // MaskSensitiveConnectionProperties, true by default, adds four bits: 8449 | 0x20 | 0x10 |
    // 0x400 | 0x1000 = 13617. A null argument uses this connection's own properties.
    if (this.getBooleanProperty("HideConnectionStringInLog", false)) {
      return "***connection string masked***";
    }
    boolean maskSensitive = this.getBooleanProperty("MaskSensitiveConnectionProperties", true);
    int options = 8449;
    if (maskSensitive) {
      options = options | 0x20 | 0x10 | 0x400 | 0x1000;
    }

    PropertyStringBuilder builder;
    if (connection == null) {
      builder = new PropertyStringBuilder(this);
    } else {
      builder = new PropertyStringBuilder(this, connection);
    }

    builder.setOptions(options);
    return builder.toConnectionString();
  }

  public String getOAuthConnectionString() {
    PropertyStringBuilder builder = new PropertyStringBuilder(this);
    builder.setOptions(2817);
    // When initiateoauth is OFF, each key from DriverInfo2.getIgnoredKeys is added as a builder
    // filter.
    if (StringUtil.equalsIgnoreCase("OFF", this.getProperty("initiateoauth"))) {
      String[] ignoredKeys = DriverInfo2.getIgnoredKeys();
      for (String key : ignoredKeys) {
        builder.addFilter(key);
      }
    }

    return builder.toConnectionString();
  }

  public String getLocationPath() throws CodedException2 {
    return this.connection.getCachePath();
  }

  @Override
  public Object getSettingValue(DriverProperty property) {
    // Once provider options are loaded they answer every setting lookup, null included. The global
    // property table is used only before that.
    if (this.extensions != null) {
      ConnectionTask job = this.extensions.providerOptions;
      if (job != null) {
        return job.process(property);
      }
    }

    return Settings.PROPERTIES.getObject(property);
  }

  public String getStringSetting(DriverProperty property) {
    return this.getStringSetting(property, "");
  }

  @Override
  public String getStringSetting(DriverProperty property, String defaultValue) {
    // A String value is returned as it is, and a String[] is joined with commas. Any other type,
    // null included, gives the default.
    Object value = this.getSettingValue(property);
    if (value instanceof String) {
      return (String) value;
    }
    return value instanceof String[] ? StringUtil.join(",", (String[]) value, true) : defaultValue;
  }

  public String[] getStringArraySetting(DriverProperty property) {
    return this.getStringArraySetting(property, new String[0]);
  }

  @Override
  public String[] getStringArraySetting(DriverProperty property, String[] defaultValue) {
    Object value = this.getSettingValue(property);
    return value instanceof String[] ? (String[]) value : defaultValue;
  }

  public boolean isSettingEnabled(DriverProperty property) {
    return this.getBooleanSetting(property, false);
  }

  @Override
  public boolean getBooleanSetting(DriverProperty property, boolean defaultValue) {
    // Only a real Boolean counts. A string such as true falls back to the default.
    Object value = this.getSettingValue(property);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }
   private ConnectionInfo dataSourceHandle;
   private Hashtable connectionOverrides;
   private DatabaseValueConverter valueConverter;
   private DatabaseValueConverter dateConverter;
   private ColumnList extensionColumns;
   private String cachedCatalog;
   private String cachedSchema;
   private String cachedLocation;
   private String[] hiddenProperties;
   /**
    * Parsed from PseudoColumns on first use and cleared by releaseResources.
    */
   private PseudoColumnFilter pseudoColumns;

   @Override
   public int getIntProperty(DriverProperty property, int defaultValue) {
      // Only an Integer value counts; any other type gives the default.
      Object value = this.findProperty(property);
      return value instanceof Integer ? (Integer)value : defaultValue;
   }

   @Override
   public Object getProperty(DriverProperty property) {
      return this.findProperty(property);
   }

   public Object getPropertyOrDefault(DriverProperty property, Object defaultValue) {
      Object value = this.findProperty(property);
      return value == null ? defaultValue : value;
   }

   /**
    * The capability set is built once per process with double-checked locking on cacheLock, and
    * later calls only read the map. A name counts only if it appears in BuildInfo's capability
    * list exactly as split there.
    */
   public boolean isFeatureEnabled(String name) {
      if (booleanSettings == null) {
         synchronized (cacheLock) {
            if (booleanSettings == null) {
               HashMap<String, Boolean> features = new HashMap<>();
               String[] capabilities = StringUtil.split(BuildInfo.getCapabilities(), true, ",", true);
               if (capabilities != null) {
                  for (int index = 0; index < capabilities.length; ++index) {
                     features.put(capabilities[index], true);
                  }
               }

               booleanSettings = features;
            }
         }
      }

      return booleanSettings.containsKey(name);
   }

   public boolean isKnownOperator(String name) {
      return StringUtil.containsLike(BuildInfo.getOperators(), name);
   }

   @Override
   public CacheConnectionBase asConnection() {
      return this;
   }

   /**
    * The permission for the statement kind is checked first, so a denied operation throws before
    * any executor exists. BatchOperationMode General always uses GeneralBatchExecutor. Otherwise
    * the resolved bulk list picks bulk or per-statement execution.
    */
   public BatchStatementExecutor createStatement(ResultNode command) throws CodedException2 {
      if (command instanceof InsertStatement) {
         this.markStatement(2, "INSERT");
      } else if (command instanceof UpdateStatement) {
         this.markStatement(4, "UPDATE");
      } else if (command instanceof DeleteStatement) {
         this.markStatement(16, "DELETE");
      } else if (command instanceof UpsertStatement) {
         this.markStatement(8, "UPSERT");
      }

      BatchStatementExecutor executor;
      if (StringUtil.equalsIgnoreCase("General", this.getStringProperty(DriverProperty.BatchOperationMode))) {
         executor = new GeneralBatchExecutor(this);
      } else {
         String[] operations = this.resolveBulkOperations(command);
         boolean bulk = false;
         // Bulk is chosen only when the resolved list names the operation that matches the command
         // type. A null or empty list always gives PerStatementBatchExecutor.
         if (operations != null && operations.length > 0) {
            if (command instanceof InsertStatement) {
               if (StringUtil.containsLike(operations, "BULK_INSERT")) {
                  bulk = true;
               }
            } else if (command instanceof UpdateStatement) {
               if (StringUtil.containsLike(operations, "BULK_UPDATE")) {
                  bulk = true;
               }
            } else if (command instanceof DeleteStatement) {
               if (StringUtil.containsLike(operations, "BULK_DELETE")) {
                  bulk = true;
               }
            } else if (command instanceof UpsertStatement && StringUtil.containsLike(operations, "BULK_UPSERT")) {
               bulk = true;
            }
         }

         if (bulk) {
            executor = new BulkBatchExecutor(this);
         } else {
            executor = new PerStatementBatchExecutor(this);
         }
      }

      // Executors that implement RangeCallback receive the batch flags that BulkQueryHelper builds
      // for keys 1 and 2.
      if (executor instanceof RangeCallback) {
         ((RangeCallback)executor).onPair(1, BulkQueryHelper.buildBatchFlags(this, 1));
         ((RangeCallback)executor).onPair(2, BulkQueryHelper.buildBatchFlags(this, 2));
      }

      return executor;
   }

   /**
    * With a PartSplitter, the operations come from it for the command's root table. Without one
    * they come from the bulk* capabilities. Example: bulkinsert and bulkdelete give BULK_INSERT
    * and BULK_DELETE. A command without a root gives null.
    */
   public String[] resolveBulkOperations(ResultNode command) {
      String[] operations = null;
      PartSplitter splitter = this.getPartSplitter();
      if (splitter != null) {
         if (command == null || command.getRoot() == null) {
            return operations;
         }

         TableSource root = command.getRoot();
         // Empty name parts fall back to the connection properties named by the CatalogProperty
         // and SchemaProperty settings.
         String catalog = root.getSchema();
         if (StringUtil.isEmpty(catalog)) {
            String catalogProperty = this.getStringProperty(DriverProperty.CatalogProperty, (String)null);
            if (!StringUtil.isEmpty(catalogProperty)) {
               catalog = this.getConnectionProperty(catalogProperty);
            }
         }

         String schema = root.getTable();
         if (StringUtil.isEmpty(schema)) {
            String schemaProperty = this.getStringProperty(DriverProperty.SchemaProperty, (String)null);
            if (!StringUtil.isEmpty(schemaProperty)) {
               schema = this.getConnectionProperty(schemaProperty);
            }
         }

         if (splitter instanceof SchemaNameProvider) {
            operations = ((SchemaNameProvider)splitter).resolveNames(this, command, catalog, schema, root.getName());
         } else {
            operations = splitter.split(catalog, schema, root.getName());
         }
      } else {
         ArrayList list = new ArrayList();
         if (this.isFeatureEnabled("bulkinsert")) {
            list.add("BULK_INSERT");
         }

         if (this.isFeatureEnabled("bulkupdate")) {
            list.add("BULK_UPDATE");
         }

         if (this.isFeatureEnabled("bulkdelete")) {
            list.add("BULK_DELETE");
         }

         if (this.isFeatureEnabled("bulkupsert")) {
            list.add("BULK_UPSERT");
         }

         operations = (String[])list.toArray(new String[list.size()]);
      }

      return operations;
   }

   @Override
   public int getPort() {
      return this.permissionFlags;
   }

   /**
    * Delegates to OperationPermissions. markStatement below throws ErrorChainException instead of
    * returning false.
    */
   public boolean hasFlag(int flag) {
      return OperationPermissions.isAllowed(this, flag);
   }

   public void markStatement(int flag, String keyword) throws ErrorChainException {
      OperationPermissions.check(this, flag, keyword);
   }

   /**
    * Cached until releaseResources. parse receives the raw property, which may be null.
    */
   public PseudoColumnFilter getPseudoColumns() throws Exception {
      if (this.pseudoColumns == null) {
         this.pseudoColumns = PseudoColumnFilter.parse(this.getConnectionProperty("PseudoColumns"));
      }

      return this.pseudoColumns;
   }

   public void setConnectionHandle(Marker5 handle) {
      this.connectionHandle = handle;
   }

   public ConversionMode getCatalogMode() {
      return this.catalogMode;
   }

   public ConversionMode getFallbackMode() {
      return this.fallbackMode;
   }

   /**
    * True when the schema equals the user-views schema name and the catalog is null or equals the
    * default catalog name. Both names come from connection properties with built-in defaults and
    * are cached until releaseResources.
    */
   boolean matchesCatalogAndSchema(String catalog, String schema) {
      if (StringUtil.isEmpty(this.catalogName2)) {
         this.catalogName2 = this.getConnectionProperty("CustomizedDefaultCatalogName");
         if (StringUtil.isEmpty(this.catalogName2)) {
            this.catalogName2 = "Acme";
         }
      }

      if (StringUtil.isEmpty(this.catalogName3)) {
         this.catalogName3 = this.getConnectionProperty("UserViewsSchemaName");
         if (StringUtil.isEmpty(this.catalogName3)) {
            this.catalogName3 = "UserViews";
         }
      }

      return (catalog == null || StringUtil.equalsIgnoreCase(catalog, this.catalogName2)) && StringUtil.equalsIgnoreCase(schema, this.catalogName3);
   }

   /**
    * The built-in list is used unless QueryPassthrough is on (hasViewsFile). In that case the
    * SQLKeywords setting may replace it.
    */
   String getReservedKeywords() {
      String keywords = "ALTER, AND, ANY, ASC, AUTO_INCREMENT, AUTOINCREMENT, BETWEEN, BY, CACHE, CALL, CASE, CHECKCACHE, CREATE, COLLATE, COMMIT, CONSTRAINT, CROSS, CURRENT, CURRENT_DATE, CURRENT_TIMESTAMP, CURRENT_TIME, DEFAULT, DELETE, DESC, DISTINCT, DROP, EACH, ELSE, END, EXCEPT, EXISTS, FIRST, FOLLOWING, FROM, FALSE, GETDELETED, GROUP, HAVING, IF, INNER, INSERT, INTERSECT, IS, IN, INNER, INTERSECT, INTERVAL, INTO, JOIN, KILL, LAST, LIMIT, LIKE, LOADMEMORYQUERY, MERGE, METAQUERY, MINUS, NOT, NATURAL, NULL, NULLS, ON, OFFSET, OR, ORDER, OUTER, OUTPUT, OVER, PARTITION, PRECEDING, PRIMARY, RANGE, REPLICATE, RESET, ROWS, SELECT, SOME, THEN, TRUE, UNBOUNDED, UNION, UNIQUE, UPSERT, VALUES, WHEN, WHERE, WITH";
      if (this.hasViewsFile()) {
         keywords = Settings.instance.getString(DriverProperty.SQLKeywords, keywords);
      }

      return keywords;
   }

   /**
    * Only with ShowAPICallColumn: columns from sys_extensionColumns.rsd in the metadata store,
    * cached once found. If the file or its records are missing, the field stays null and each call
    * repeats the lookup.
    */
   public ColumnList getExtensionColumns() throws Exception {
      if (this.getBooleanSetting("ShowAPICallColumn", false) && this.extensionColumns == null) {
         ScriptLoader store = this.getMetadataStore();
         PropertyEntry entry = store.resolveFile("sys_extensionColumns.rsd");
         if (entry != null) {
            List info = store.getObjectInfo(entry);
            if (info.size() > 0) {
               this.extensionColumns = SchemaTypeUtils.columnsFromInfo(info, this);
            }
         }
      }

      return this.extensionColumns;
   }

   public ColumnList getColumnIndex(String catalog, String schema, String table, boolean allowEmpty, boolean ordered) throws CodedException2 {
      FlagSet flags = new FlagSet();
      flags.allowNull = false;
      flags.allowEmpty = allowEmpty;
      flags.ordered = ordered;

      try {
         return new ColumnList(this.getColumnMetadata(catalog, schema, table, flags));
      } catch (Exception e) {
         throw ErrorFactory.create(e, ErrorCategory.METADATA);
      }
   }

   /**
    * The parameter named sort sets includeHidden. The ordering comes from the global
    * SortProcedures setting.
    */
   public ProcedureCollection getProcedureCollection(String catalog, String schema, String table, boolean sort) throws CodedException2 {
      ProcedureOptions options = new ProcedureOptions();
      options.expand = false;
      options.includeHidden = sort;
      options.sorted = Settings.instance.getBoolean(DriverProperty.SortProcedures, true);

      try {
         return new ProcedureCollection(this.getProcedures(catalog, schema, table, options));
      } catch (Exception e) {
         throw ErrorFactory.create(e, ErrorCategory.METADATA);
      }
   }

   /**
    * Empty values read as null, so callers need only one check.
    */
   public String getCacheCatalog() {
      String value = this.getConnectionProperty("cachecatalog");
      return StringUtil.isEmpty(value) ? null : value;
   }

   public String getCacheSchema() {
      String value = this.getConnectionProperty("cacheschema");
      return StringUtil.isEmpty(value) ? null : value;
   }

   /**
    * Tears down in this order: telemetry report, result reset, cache manager close, registry,
    * cursor pool, cached result, metadata caches, auth cleanup and page iterators. Only then are
    * the fields reset. The property table is replaced with an empty one, so a reopen needs its
    * properties set again.
    */
   void releaseResources() throws Exception {
      if (!this.getConnectionSettings().isTelemetryDisabled()) {
         RemoteCheckReporter reporter = BuildInfo.getConnectionInfo();
         if (reporter != null) {
            reporter.sendByMode(this, 3);
         }
      }

      this.getResultState().reset();
      this.connection.close();
      if (this.registry != null) {
         this.registry.clear();
      }

      if (this.cursorState != null) {
         this.cursorState.closeAll();
      }

      if (this.cachedResult != null) {
         this.cachedResult.close();
      }

      if (this.metadataHolder != null) {
         this.metadataHolder.clear();
      }

      if (this.authContext instanceof CheckedRunnable) {
         ((CheckedRunnable)this.authContext).run();
      }

      IteratorPageProvider.closeAllIterators(this);

      this.properties = new Hashtable<>();
      this.pseudoColumns = null;
      // Marks the connection not open; isLoaded, getInfo and setCatalog now behave as before
      // initialize.
      this.closed = false;
      this.activeConnection = null;
      this.metadataHolder = null;
      this.metadataBuilder = null;
      this.valueConverter = null;
      this.dateConverter = null;
      this.cursorState = null;
      // -1 resets the permission flags that getPort reports.
      this.permissionFlags = -1;
      this.isSchemaFile = false;
      this.connection2 = null;
      this.cachedCatalog = null;
      this.cachedSchema = null;
      this.cachedLocation = null;
      this.hiddenProperties = null;
      this.connectionOverrides = null;
      this.catalogName2 = null;
      this.catalogName3 = null;
      this.authContext = null;
   }

   public ColumnResolver createResolver() {
      return new StatementBuilder();
   }

   /**
    * Locations with the http scheme are left as they are. A Location equal to the expanded
    * DefaultLocation marks the schema-file mode, and its directory is created if missing. If that
    * creation fails, the location becomes empty.
    */
   void configureLocation() throws CodedException2 {
      String location = this.getLocation();
      if (StringUtil.equalsIgnoreCase("http", StringUtil.getUriScheme(location))) {
         return;
      }

      boolean isDefault = false;

      String defaultLocation = StringUtil.expandPath(BuildInfo.getProperty("DefaultLocation"));
      if (!StringUtil.isEmpty(location) && location.equals(defaultLocation)) {
         this.isSchemaFile = true;
         isDefault = true;
      }

      if (isDefault && !StringUtil.exists(location)) {
         try {
            StringUtil.createDirectory(defaultLocation);
         } catch (Exception e) {
            location = "";
         }
      }

      // The resolved location is written back, so after a failed create later getLocation calls
      // see the empty value.
      this.setConnectionProperty("Location", (Object) location);
      String schemaSetting = this.getSchemaSetting();
      // With AllowMultipleSchemas and a schema setting that differs from the location, the schema
      // path is checked instead. Missing directories are created only in the default-location
      // case, and errors there are ignored.
      boolean useSchemaSetting = this.getBooleanProperty(DriverProperty.AllowMultipleSchemas) && !StringUtil.equalsNullSafe(schemaSetting, location);
      if (!StringUtil.isEmpty(location)) {
         String path = StringUtil.toAbsolutePath(useSchemaSetting ? schemaSetting : location);
         if (!StringUtil.exists(path)) {
            if (isDefault) {
               try {
                  StringUtil.createDirectory(path);
               } catch (Exception e) {
               }
            }
         }
      }

   }

   /**
    * Runs after configureLocation, because the views path comes from Location. A views file that
    * exists on disk while QueryPassthrough is on is an error.
    */
   void checkPassthroughConflict() throws CodedException2 {
      String viewsFile = this.getViewsFilePath();
      if (viewsFile != null && StringUtil.exists(viewsFile) && this.hasViewsFile()) {
         throw ErrorFactory.create(ErrorCategory.CORE, "QueryPassthrough cannot be set when the User Defined Views file exists: {0}", new Object[]{viewsFile});
      }
   }

   /**
    * In the full path the order matters. Properties are validated before extensions load, and
    * locales are set before the location. The location comes before the passthrough check, caches
    * before the dialect and registry init, and logging before the overrides are logged. The open
    * flag is set last, so any failure leaves the connection not open.
    */
   private void initialize(boolean quick) throws Exception {
      // resetSession goes through getContext, which creates the default context if none exists
      // yet.
      this.resetSession();
      this.extensions = new ComponentHolder();
      this.loadProviderOptions();
      if (quick) {
         // Quick mode stops after loading extensions, without setting the open flag.
         this.loadExtensions();
      } else {
         this.validateProperties();
         this.loadExtensions();
         // FIPS mode registers the providers once per process and then tells BuildInfo.
         if (this.getBooleanSetting("EnableFIPSMode", false)) {
            this.activateFipsMode();
            BuildInfo.enableFipsMode();
         }

         this.metaCache.setLocale(this.getClientLocale());
         this.metaCache.setFallbackLocale(this.getCultureLocale());
         this.configureLocation();
         this.checkPassthroughConflict();
         this.loadRuntimeSettings();
         this.loadDynamicProperties();
         this.convertCertificates();
         this.metadataHolder = new MetadataCacheFactory(this);
         this.connection.validate();
         this.functionRegistry.init();
         this.info = this.createDialect();
         this.loadValueModes();
         this.loadProfile();
         this.initLogging();
         this.registerFileUtil();
         this.initTokenStore();
         this.ensureConnection();
         this.loadConnectionProperties();
         this.initSchemaHelper();
         // TransportConnectOnOpen false skips connecting the transport and loading the initial
         // catalog and schema, so the cached catalog and schema stay unset.
         if (this.getBooleanSetting("TransportConnectOnOpen", true)) {
            this.connectTransport();
            this.loadInitialMetadata();
         }

         this.applyCustomFunctions();
         this.applyProviderPermissions();
         this.closed = true;
      }
   }

   /**
    * Runs only when telemetry is on and a reporter exists. With multiple schemas, the user id is
    * reported only if the jdbc catalog row for the schema property has a non-empty column 4.
    */
   private void reportClientInfo() {
      if (!this.getConnectionSettings().isTelemetryDisabled()) {
         RemoteCheckReporter reporter = BuildInfo.getConnectionInfo();
         if (reporter != null) {
            if (this.getBooleanProperty(DriverProperty.AllowMultipleSchemas)) {
               String schemaProperty = this.getStringProperty(DriverProperty.SchemaProperty);
               if (StringUtil.isEmpty(schemaProperty)) {
                  schemaProperty = "Schema";
               }

               boolean found = false;
               StringBatchCursor cursor = BuildInfo.lookupHandler("jdbc");

               while(cursor != null && cursor.advance()) {
                  if (StringUtil.equalsIgnoreCase(schemaProperty, cursor.itemAt(0))) {
                     found = !StringUtil.isEmpty(cursor.itemAt(4));
                     break;
                  }
               }

               if (found) {
                  reporter.setConfig(5, this.getUserId());
               }
            }

            if (!StringUtil.isEmpty(this.getConnectionProperty("authscheme"))) {
               reporter.setConfig(4, this.getConnectionProperty("authscheme"));
            }

            if (this.cachedResult != null) {
               reporter.setConfig(2, "PROFILE=" + this.cachedResult.describe());
            }

            String embeddedClientId = this.getConnectionProperty("_embedded_clientid");
            if (!StringUtil.isEmpty(embeddedClientId)) {
               // The embedded client id is cut to at most 10 characters: abcdefghijkl is sent as
               // abcdefghij.
               reporter.setConfig(6, embeddedClientId.substring(0, Math.min(embeddedClientId.length(), 10)));
            }
         }
      }
   }

   // Registers the BouncyCastle FIPS providers once per process.
   private void activateFipsMode() throws Exception {
      // Double-checked: the unlocked test skips the lock after the first success, and the locked
      // test keeps two threads from both registering.
      if (initialized) {
         return;
      }

      synchronized (LOG_LOCK) {
         if (initialized) {
            return;
         }

         // The approved-only system property is set before the registrar class is looked up. The
         // registrar must then report approved-only mode, or connecting fails.
         System.setProperty("org.bouncycastle.fips.approved_only", "true");
         boolean approvedOnly;
         try {
            Class registrarClass = Class.forName("org.bouncycastle.crypto.CryptoServicesRegistrar");
            Method approvedOnlyMethod = registrarClass.getMethod("isInApprovedOnlyMode");
            approvedOnly = (Boolean)approvedOnlyMethod.invoke((Object)null);
         } catch (Exception e) {
            throw ErrorFactory.create(ErrorCategory.CORE, "Could not find BouncyCastle CryptoServicesRegistrar. Check that bc-fips is on your classpath.");
         }

         if (!approvedOnly) {
            throw ErrorFactory.create(ErrorCategory.CORE, "BouncyCastle is not enforcing FIPS approved-only mode. Set org.bouncycastle.fips.approved_only=true using VM arguments.");
         }

         // Security.insertProviderAt positions are 1-based. With no BCFIPS it goes in at 1 and the
         // JSSE provider at 2. With BCFIPS present but no JSSE provider, position becomes BCFIPS's
         // 1-based place; at array index 2 that is 3, and JSSE goes in at 4, right after it.
         int position = -1;
         Provider fipsProvider = Security.getProvider("BCFIPS");
         Provider jsseProvider = Security.getProvider("BCJSSE");
         if (fipsProvider == null) {
            position = 1;
            Class providerClass = Class.forName("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider");
            Constructor providerConstructor = providerClass.getConstructor();
            Security.insertProviderAt((Provider)providerConstructor.newInstance(), position);
         } else if (jsseProvider == null) {
            Provider[] providers = Security.getProviders();

            for(int index = 0; index < providers.length; ++index) {
               if (providers[index] == fipsProvider) {
                  position = index + 1;
                  break;
               }
            }
         }

         // The JSSE provider is built with fips:BCFIPS as its argument. Only a missing class
         // becomes a CORE error; other reflection failures propagate as they are.
         if (jsseProvider == null) {
            try {
               Class jsseClass = Class.forName("org.bouncycastle.jsse.provider.BouncyCastleJsseProvider");
               Constructor jsseConstructor = jsseClass.getConstructor(String.class);
               Security.insertProviderAt((Provider)jsseConstructor.newInstance("fips:BCFIPS"), position + 1);
            } catch (ClassNotFoundException e) {
               throw ErrorFactory.create(ErrorCategory.CORE, "Could not find BouncyCastleJsseProvider. Check that bctls-fips is on your classpath.");
            }
         }

         // Set only after both providers are in place, so a failed attempt is retried by the next
         // connection.
         initialized = true;
      }
   }

   public void setConnectionOverrides(Hashtable overrides) {
      this.connectionOverrides = overrides;
   }

   /**
    * Keys are lower-cased with whitespace removed: Cache Location becomes cachelocation. A key
    * equal to the configured CatalogProperty or SchemaProperty name is also stored as catalog or
    * schema. A null value stores nothing but still invalidates the settings.
    */
   public void setConnectionProperty(String name, Object value) {
      String key = StringUtil.replaceRegex(StringUtil.toLowerCaseInvariant(name), "\\s+", "");
      if (value != null) {
         String catalogProperty = this.getStringProperty(DriverProperty.CatalogProperty);
         String schemaProperty = this.getStringProperty(DriverProperty.SchemaProperty);
         if (!StringUtil.isEmpty(catalogProperty) && StringUtil.equalsIgnoreCase(key, catalogProperty)) {
            this.properties.put("catalog", value);
         } else if (!StringUtil.isEmpty(schemaProperty) && StringUtil.equalsIgnoreCase(key, schemaProperty)) {
            this.properties.put("schema", value);
         }

         // uid/user and pwd/password, compared by the exact name given, are stored under both the
         // canonical key and the name as given, and an empty value for them is ignored. A
         // capitalised UID therefore takes the general branch.
         if (!name.equals("uid") && !name.equals("user")) {
            if (!name.equals("pwd") && !name.equals("password")) {
               this.properties.put(key, value);
            } else if (!"".equals(value)) {
               this.properties.put("password", value);
               this.properties.put(name, value);
            }
         } else if (!"".equals(value)) {
            this.properties.put("user", value);
            this.properties.put(name, value);
         }
      }

      // Internal properties (leading underscore) do not invalidate the loaded configuration.
      if (!key.startsWith("_")) {
         this.configLoader.invalidate();
      }

   }

   /**
    * Checks BuildInfo's sensitive list, ignoring case, then asks the cached profile result when
    * there is one.
    */
   public boolean isSensitiveKey(String name) {
      String[] keys = BuildInfo.getSensitiveKeys();

      for(int index = 0; index < keys.length; ++index) {
         if (StringUtil.equalsIgnoreCase(name, keys[index])) {
            return true;
         }
      }

      if (this.cachedResult != null) {
         return this.cachedResult.exists(name);
      } else {
         return false;
      }
   }

   public boolean isExternalTokenSetting(String name, String value) {
      if (StringUtil.isEmpty(value)) {
         return false;
      } else if (!StringUtil.equalsIgnoreCase("OAuthSettingsLocation", name) && !StringUtil.equalsIgnoreCase("CredentialsLocation", name) || !StringUtil.startsWith(value, "externalToken://", true)) {
         return false;
      } else {
         return true;
      }
   }

   public boolean isPasswordKey(String name) {
      String[] keys = BuildInfo.getPasswordKeys();

      for(int index = 0; index < keys.length; ++index) {
         if (StringUtil.equalsIgnoreCase(name, keys[index])) {
            return true;
         }
      }

      return false;
   }

   public boolean isHiddenKey(String name) {
      String[] keys = BuildInfo.getHiddenKeys();

      for(int index = 0; index < keys.length; ++index) {
         if (StringUtil.equalsIgnoreCase(name, keys[index])) {
            return true;
         }
      }

      return false;
   }

   /**
    * HideProperties itself is always hidden. Its list is split on first use and cached until
    * releaseResources; an empty setting caches an empty list.
    */
   public boolean isHiddenProperty(String name) {
      if (StringUtil.equalsIgnoreCase("HideProperties", name)) {
         return true;
      } else {
         if (this.hiddenProperties == null) {
            String hidden = this.getConnectionProperty("HideProperties");
            if (!StringUtil.isEmpty(hidden)) {
               this.hiddenProperties = StringUtil.split(hidden, ",");
            } else {
               this.hiddenProperties = new String[0];
            }
         }

         return StringUtil.indexOfIgnoreCase(this.hiddenProperties, name) > -1;
      }
   }

   /**
    * Logging and cache-control names in the fixed list always count. Any other name counts when
    * the CacheKeyProperties setting lists it, ignoring case.
    */
   public boolean isCacheKeyProperty(String name) {
      if (!StringUtil.equalsIgnoreCase("Logfile", name) && !StringUtil.equalsIgnoreCase("LogPrefix", name) && !StringUtil.equalsIgnoreCase("Verbosity", name) && !StringUtil.equalsIgnoreCase("schemacacheduration", name) && !StringUtil.equalsIgnoreCase("HideProperties", name) && !StringUtil.equalsIgnoreCase("CustomizedLog", name) && !StringUtil.equalsIgnoreCase("Other", name)) {
         String[] keys = this.getArrayProperty(DriverProperty.CacheKeyProperties);

         for(int index = 0; keys != null && index < keys.length; ++index) {
            if (StringUtil.equalsIgnoreCase(name, keys[index])) {
               return true;
            }
         }

         return false;
      } else {
         return true;
      }
   }

   public boolean isRtkKey(String name) {
      if (!StringUtil.equalsIgnoreCase2("rtk", name) && !StringUtil.equalsIgnoreCase2("oemkey", name)) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * True for names that start with an underscore. Null and empty names are false.
    */
   public boolean isUnderscoreKey(String name) {
      if (name != null && name.length() >= 1 && name.charAt(0) == '_') {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Not a position: returns 0 when the name is one of the name provider's table types and 1
    * otherwise.
    */
   public int findNameIndex(String name) {
      String[] names = this.getNameListProvider().getNames();

      for(int index = 0; index < names.length; ++index) {
         if (StringUtil.equalsIgnoreCase(names[index], name)) {
            return 0;
         }
      }

      return 1;
   }

   public LongCounter getCounter() {
      return this.counter;
   }

   /**
    * Logs each override except hidden ones at level 2, with nested strings and profile settings
    * masked, and warns about deprecated ones. Nothing happens when the overrides or the log sink
    * are null.
    */
   private void loadConnectionProperties() throws Exception {
      if (this.connectionOverrides != null && this.logSink != null) {
         Enumeration keys = this.connectionOverrides.keys();

         while (keys.hasMoreElements()) {
            String name = (String)keys.nextElement();
            if (this.isHiddenProperty(name)) {
               continue;
            }

            Object value = this.connectionOverrides.get(name);
            String text = value == null ? "" : StringUtil.toDisplayString(value);
            if (name != null && (name.equalsIgnoreCase("other") || name.equalsIgnoreCase("ssoproperties"))) {
               text = this.processSecretValue(text);
            }

            // applyProviderPermissions runs once for each property logged, before its value is
            // masked.
            this.applyProviderPermissions();
            // Sensitive values are masked before they are logged and stored.
            String maskedValue;
            if (StringUtil.equalsIgnoreCase(name, "profilesettings") && this.cachedResult != null) {
               maskedValue = this.cachedResult.resolve(text, "*****");
            } else {
               maskedValue = StringUtil.maskValue(name, text, BuildInfo.getAllSensitiveKeys());
            }

            this.logMessage(2, Messages.CONNECTION, "Connection Property: {0} = {1}", name, maskedValue);
            this.warnIfDeprecated(name, (Object)maskedValue);
         }
      }
   }

   private void loadInitialMetadata() throws Exception {
      // Without a catalog property and without multiple catalogs, the first catalog from
      // getCatalogs becomes the catalog property. The schema is handled the same way with
      // getSchemas. Both results are then cached.
      if (this.getConnectionProperty("catalog") == null && !this.getBooleanProperty(DriverProperty.SupportsMultipleCatalogs, false)) {
         CatalogEntry[] catalogs = this.getCatalogs();
         if (catalogs != null && catalogs.length > 0) {
            this.setConnectionProperty("catalog", (Object) catalogs[0].getName());
         }
      }

      if (this.getConnectionProperty("schema") == null && !this.getBooleanProperty(DriverProperty.SupportsMultipleSchemas, false)) {
         NameList[] schemas = this.getSchemas(this.getDefaultSchema());
         if (schemas != null && schemas.length > 0) {
            this.setConnectionProperty("schema", (Object) schemas[0].getLabel());
         }
      }

      this.cachedCatalog = this.getCatalogName(true);
      this.cachedSchema = this.getSchemaName(true);
   }
    private static HashMap<String, Boolean> booleanCache;

    public int connectionNumber = -1;
    protected SessionContext session;
    protected Hashtable<String, Object> props = new Hashtable<>();
    private static boolean globalInitialized = false;
    private String statusText;


    // Builds the result columns of a query from the columns already collected for its sources.
    private ColumnList collectColumns(ResultNode source, Hashtable<String, ColumnList> columnCache) throws Exception {
        // Walks the select-list entries. A NotNullCriteria entry replaces the list so far with the
        // source's full cached list, or with a merge of all lists when the root is not cached.
        // Named columns are copied with the entry's name. Other expressions are typed from the
        // columns they reference.
        ColumnList columns = new ColumnList();

        for (NamedTypeBase entry : source.createEntries()) {
            if (entry instanceof NotNullCriteria) {
                TableSource schema = entry.getSourceNode();
                if (schema == null) {
                    String schemaName = source.getRoot().getDisplayName().toLowerCase();
                    if (!columnCache.containsKey(schemaName)) {
                        columns = mergeColumns(columnCache);
                    } else {
                        columns = columnCache.get(schemaName);
                    }
                } else {
                    if (columnCache.containsKey(schema.getDisplayName().toLowerCase())) {
                        columns = columnCache.get(schema.getDisplayName().toLowerCase());
                    }
                }
            } else if (entry instanceof NamedColumn) {
                TableSource column = entry.getSourceNode();
                ColumnDescriptor found = null;
                String columnName = entry.getLocalName();
                if (column == null) {
                    String schemaName = (source.getRoot() == null) ? null : source.getRoot().getDisplayName().toLowerCase();
                    if (schemaName != null && columnCache.containsKey(schemaName)) {
                        ColumnList remaining = columnCache.get(schemaName);
                        if (remaining.containsColumn(columnName)) {
                            found = remaining.getColumn(columnName);
                        }
                    }
                } else {
                    // A qualified column is found through the query's own table lookup, and its
                    // name through findEntry, before the cached list is searched.
                    TableSource resolved = source.findTable(column.getDisplayName());
                    if (resolved != null) {
                        String schemaName = resolved.getDisplayName().toLowerCase();
                        if (columnCache.containsKey(schemaName)) {
                            ColumnList remaining = columnCache.get(schemaName);
                            if (remaining.containsColumn(source.findEntry(column.getName(), columnName).getLocalName())) {
                                found = remaining.getColumn(source.findEntry(column.getName(), columnName).getLocalName());
                            }
                        }
                    }
                }
                if (found != null) {
                    columns.add(new ColumnDescriptor(found.getOrdinal(), found.getCatalog(), found.getSchema(), found.getTable(), entry.getNamespace(), found.getDataType(), found.getSize(), found.getColumnSize(), found.getPrecision(), found.getScale(), found.isSigned(), found.isCaseSensitive(), found.isSearchable(), found.isReadOnly(), found.isWritable(), found.isDefinitelyWritable(), found.isAutoIncrement(), found.getRemarks(), found.getDefaultValue(), NameValueUtil.toPairs((StringLookup) found)));
                }
            } else {
                // The expression's type comes from resolving it in a SqlContext over only the
                // input columns it uses. The type is mapped with ErrorCodeMapper.toVendor, and
                // size, precision and scale are taken from the resolved location.
                ExpressionResolver resolver = getRowTransform().apply(entry);
                ColumnInfoResolver scanner = new ColumnInfoResolver(columnCache);
                ColumnList inputs = scanner.collect(entry);
                SqlContext context = new SqlContext(this, source, inputs.buildIndex());
                Location result = resolver.resolve(context);
                int typeCode = ErrorCodeMapper.toVendor(result.dataType);
                columns.add(new ColumnDescriptor(0, null, null, null, entry.getNamespace(), typeCode, 0, result.columnSize, result.precision, result.scale, false, false, false, false, false, false, false, null, null, null));
            }
        }
        return columns;
    }

    // Collects the columns of every table and subquery the node reads from, keyed by lower-case name.
    private void collectTableColumns(ResultNode node, Hashtable<String, ColumnList> columnCache, String parentAlias, PseudoColumnFilter omitColumns) throws Exception {
        // Both sides of a composite select are walked first, with the same parent alias.
        if (node instanceof CompositeSelect) {
            CompositeSelect join = (CompositeSelect) node;
            collectTableColumns(join.getLeftSource(), columnCache, parentAlias, omitColumns);
            collectTableColumns(join.getRightSource(), columnCache, parentAlias, omitColumns);
        }

        if (node.getChildren() != null) {
            // Children with options are named subqueries. Their sources are walked with the
            // child's name as parent alias, and their result columns are computed and stored under
            // the child's lower-case name.
            for (FunctionDescriptor function : node.getChildren()) {
                if (function.getOptions() != null) {
                    collectTableColumns(function.getOptions(), columnCache, function.getName(), omitColumns);
                    ColumnList derived = collectColumns(function.getOptions(), columnCache);
                    ArrayList list = function.getArgs();
                    if (list != null) {
                        // Rename the derived columns to the names given in the column list.
                        for (int i = 0; i < derived.size(); i++) {
                            ColumnDescriptor column = derived.getColumn(i);
                            // Names beyond the end of the column list stop the renaming. Example:
                            // derived columns a, b, c with names x, y give x, y, c.
                            if (i < list.size()) {
                                String namespace = (String) list.get(i);
                                derived.set(i, ColumnDescriptor.derive(column, column.getOrdinal(), column.getCatalog(), column.getSchema(), column.getTable(), column.getColumnAlias(), namespace, namespace, column.getDataType(), column.getSize(), column.getColumnSize(), column.getPrecision(), column.getScale(), column.isDbGenerated(), column.isOwnedByDb(), column.isHidden(), column.isNullable(), column.isReadonly(), column.isKey(), column.isAutoIncrement(), column.getRemarks(), column.getDefaultValue()));

                            } else {
                                break;
                            }
                        }
                    }
                    columnCache.put(function.getName().toLowerCase(), derived);
                }
            }
        }

        // More than one from item, or any parameters, count as several sources. Each table's
        // columns are then copied and renumbered by copyColumns.
        boolean hasMultipleSources = false;

        CloneableList parameters = null;
        CloneableList sourceTables = null;

        if (node instanceof BoundedRowSet) {
            parameters = ((BoundedRowSet) node).newParameters();
            if (node instanceof SelectQuery) {
                sourceTables = ((SelectQuery) node).getFromItems();
            }
        }

        if ((sourceTables != null && sourceTables.size() > 1) || (parameters != null && parameters.size() > 0)) {
            hasMultipleSources = true;
        }
        if (parameters != null) {
            for (Argument argument : (CloneableList<Argument>) parameters) {
                TableSource tableRef = argument.getTarget();
                if (tableRef != null) {
                    collectColumnEntry(tableRef, columnCache, hasMultipleSources, parentAlias, omitColumns);
                }
            }
        }

        if (sourceTables != null) {
            for (TableSource tableRef : (CloneableList<TableSource>) sourceTables) {
                collectColumnEntry(tableRef, columnCache, hasMultipleSources, parentAlias, omitColumns);
            }
        }
        if (node.getRoot() != null) {
            collectColumnEntry(node.getRoot(), columnCache, hasMultipleSources, parentAlias, omitColumns);
        }
        if (node instanceof MergeStatement && ((MergeStatement) node).getSourceTable() != null) {
            // The merge source table is always collected without copying.
            collectColumnEntry(((MergeStatement) node).getSourceTable(), columnCache, false, parentAlias, omitColumns);
        }

    }

    /**
     * A nested query is walked and its result stored under the table's display name. A parent
     * reference is followed and ends the call. A filter's source is collected as well. Plain named
     * tables are looked up only once per name.
     */
    private void collectColumnEntry(TableSource tableRef, Hashtable<String, ColumnList> columnCache, boolean includeMultiple, String parentAlias, PseudoColumnFilter omitColumns) throws Exception {
        if (tableRef.getNestedQuery() != null) {
            collectTableColumns(tableRef.getNestedQuery(), columnCache, parentAlias, omitColumns);
            columnCache.put(tableRef.getDisplayName().toLowerCase(), collectColumns(tableRef.getNestedQuery(), columnCache));
        }
        if (tableRef.getParent() != null) {
            TableSource item = tableRef.getParent();
            if (item != null) {
                collectColumnEntry(item, columnCache, includeMultiple, parentAlias, omitColumns);
            }
            return;
        }

        if (tableRef.getFilter() != null) {
            TableSource item = tableRef.getFilter().getSource();
            if (item != null) {
                collectColumnEntry(item, columnCache, includeMultiple, parentAlias, omitColumns);
            }
        }

        if (tableRef.getValue() == null && !StringUtil.isEmpty(tableRef.getName())) {
            // An unqualified name equal to the enclosing subquery's alias refers to that subquery,
            // so it is not looked up as a table.
            boolean formulaRef = (StringUtil.isEmpty(tableRef.getSchema()) && StringUtil.isEmpty(tableRef.getTable()) && StringUtil.equalsIgnoreCase(parentAlias, tableRef.getName()));
            String helper = tableRef.getDisplayName().toLowerCase();
            if (!formulaRef && !columnCache.containsKey(helper)) {
                FlagSet settings = new FlagSet();
                settings.allowNull = true;
                settings.allowEmpty = false;
                settings.ordered = true;
                settings.ignoreCase = true;
                // ShowAPICallColumn sets distinct, which makes getColumnMetadataFiltered append
                // the cached extension columns.
                if (getBooleanSetting("ShowAPICallColumn", false)) {
                    settings.distinct = true;
                }

                ColumnList resolved = new ColumnList(getColumnMetadata(tableRef.getSchema(), tableRef.getTable(), tableRef.getName(), settings));
                // Pseudo columns that the filter rejects are dropped before the list is cached.
                resolved = resolved.filterColumns(tableRef.getName(), false, omitColumns);
                if (includeMultiple) {
                    resolved = copyColumns(resolved);
                }
                columnCache.put(helper, resolved);
            }
        }
    }

    private void attach(Object value) {
        if (value instanceof Handler) {
            ((Handler) value).handle(this);
        }
    }

    public Table[] getTableMetadata(String cat, String schem, String table, TableQueryOptions wanted) throws Exception {
        return this.getTableMetadataFiltered(cat, schem, table, getNameProvider().getNames(), wanted);
    }

    /**
     * With provider-side filtering the names pass straight through. Otherwise types are split
     * between full-metadata listing and native listing, and native listing may fan out over
     * browsable catalogs or schemas. Index rows are then dropped unless includeIndexes is set, and
     * the result is sorted when asked.
     */
    public Table[] getTableMetadataFiltered(String cat, String schem, String table, String[] tableTypes, TableQueryOptions flags) throws Exception {
        // With checkCatalog set, only a catalog/schema pair that names the user-views schema keeps
        // the cached metadata connection; any other pair uses getMetadata(false).
        boolean enforceScope = flags.checkCatalog ? isSchemaIncluded(cat, schem) : true;

        ProviderConnection metadata = getMetadata(enforceScope);

        TableMetaDataList tables = new TableMetaDataList();
        List newColumns = new ArrayList();
        ParsedName parsedCatalogName = ParsedName.parse(cat, "CatalogName", flags.ignoreCase);
        ParsedName parsedSchemaName = ParsedName.parse(schem, "SchemaName", flags.ignoreCase);
        ParsedName parsedTableName = ParsedName.parse(table, "TableName", flags.ignoreCase);
        if (getBooleanProperty(DriverProperty.SupportMetaQueryFilter, false)) {
            if (flags.expandCatalogSchemas && !StringUtil.isEmpty(configLoader.browsableCatalogs)) {
                CatalogEntry[] catalogs = resolveCatalogs(cat, flags.ignoreErrors);
                for (CatalogEntry current : catalogs) {
                    try {
                        NameList[] aliases = getPrivileges(current.getName(), schem, enforceScope, flags.ignoreErrors);

                        for (NameList alias : aliases) {
                            tables.addAll(metadata.getTables(alias.getName(), alias.getLabel(), table, tableTypes));
                        }
                    } catch (Exception e) {
                        // A failing catalog is skipped, unless the exception is transient and
                        // ignoreErrors is set, or shouldRethrow says so under
                        // ReportMetadataExceptions.
                        if ((SqlExceptions.isTransientFailure(e) && flags.ignoreErrors) || shouldRethrow(this, e)) {
                            throw e;
                        }
                    }
                }
            } else {
                if (flags.expandCatalogSchemas && !StringUtil.isEmpty(configLoader.browsableSchemas)) {
                    NameList[] aliases = getPrivileges(cat, schem, enforceScope, flags.ignoreErrors);
                    for (NameList alias : aliases) {
                        try {
                            tables.addAll(metadata.getTables(alias.getName(), alias.getLabel(), table, tableTypes));
                        } catch (Exception e) {
                            if ((SqlExceptions.isTransientFailure(e) && flags.ignoreErrors) || shouldRethrow(this, e)) {
                                throw e;
                            }
                        }
                    }
                } else {
                    tables.addAll(metadata.getTables(cat, schem, table, tableTypes));
                }
            }
        } else {
            boolean queryTables;
            boolean queryViews;
            // QueryFullMetadata lists the object kinds that are fetched whole and then filtered
            // here. Tables and Views are matched ignoring case, and kinds not listed use the
            // native path.
            String[] flagTypes = (String[]) getProperty(DriverProperty.QueryFullMetadata);
            queryTables = (indexOfIgnoreCase(flagTypes, "Tables") > -1);

            queryViews = (indexOfIgnoreCase(flagTypes, "Views") > -1);

            List realTypes = new ArrayList();
            List nativeTypes = new ArrayList();
            // Without explicit types, all table and view types of the name provider are used.
            // Explicit types are sorted by classifyTableType, and a type that is neither table nor
            // view goes to no list and is not queried.
            if (tableTypes == null) {
                NameListProvider provider = getNameProvider();
                if (queryTables) {
                    StringUtil.addAll(realTypes, provider.getNames());
                } else {
                    StringUtil.addAll(nativeTypes, provider.getNames());
                }
                if (queryViews) {
                    StringUtil.addAll(realTypes, provider.getAliases());
                } else {
                    StringUtil.addAll(nativeTypes, provider.getAliases());
                }
            } else {
                for (int i = 0; i < tableTypes.length; i++) {
                    String type = tableTypes[i];
                    int qry = classifyTableType(type);

                    if (qry == 0) {
                        if (queryTables) {
                            realTypes.add(type);
                        } else {
                            nativeTypes.add(type);
                        }
                    } else if (qry == 1) {
                        if (queryViews) {
                            realTypes.add(type);
                        } else {
                            nativeTypes.add(type);
                        }
                    }
                }
            }
            // Only whole names are passed to the provider. Every parsed name with a filter is then
            // applied to the rows.
            String qCat = (parsedCatalogName.matchType == 1) ? parsedCatalogName.fullText : null;
            String qSchem = (parsedSchemaName.matchType == 1) ? parsedSchemaName.fullText : null;
            String qTable = (parsedTableName.matchType == 1) ? parsedTableName.fullText : null;
            if (realTypes.size() > 0) {
                tables.addAll(metadata.getTables(qCat, qSchem, qTable, (String[]) realTypes.toArray(new String[realTypes.size()])));
                if (parsedCatalogName.matchType != 0) {
                    newColumns.add(parsedCatalogName);
                }
                if (parsedSchemaName.matchType != 0) {
                    newColumns.add(parsedSchemaName);
                }
                if (parsedTableName.matchType != 0) {
                    newColumns.add(parsedTableName);
                }
                if (newColumns.size() > 0) {
                    tables.filter(newColumns);
                }
            }

            if (nativeTypes.size() > 0) {
                newColumns.clear();
                CacheFlags cacheFlags = CachedMetadataProvider.buildCacheFlags(this);
                // For a real database without ForceMetadataCache, or when neither tables nor
                // columns are cached, the table name is not passed to the native lookup. The
                // exact-filter setting or a pseudo-table provider puts it back.
                if (metaCache.isRealDb() && !getBooleanSetting("ForceMetadataCache", false) || !cacheFlags.tables && !cacheFlags.columns) {
                    qTable = null;
                }
                boolean supportsExact = Settings.instance.getBoolean(DriverProperty.SupportsMetadataTableExactFilter, false);
                boolean customProvider = (Settings.PROPERTIES.getObject(DriverProperty.PseudoTableProvider) != null);
                if (supportsExact || customProvider) {
                    qTable = (parsedTableName.matchType == 1) ? parsedTableName.fullText : null;
                }

                String[] nativeMetaTypes = (String[]) nativeTypes.toArray(new String[nativeTypes.size()]);

                if (flags.expandCatalogSchemas && !StringUtil.isEmpty(configLoader.browsableCatalogs)) {
                    CatalogEntry[] cats = resolveCatalogs(cat, flags.ignoreErrors);

                    for (CatalogEntry cat2 : cats) {
                        try {

                            NameList[] aliases = getPrivileges(cat2.getName(), schem, enforceScope, flags.ignoreErrors);

                            for (NameList alias : aliases) {
                                tables.addAll(metadata.getTables(alias.getName(), alias.getLabel(), qTable, nativeMetaTypes));
                            }
                        } catch (Exception e) {
                            if ((SqlExceptions.isTransientFailure(e) && flags.ignoreErrors) || shouldRethrow(this, e)) {
                                throw e;
                            }
                        }
                    }
                } else {
                    if (flags.expandCatalogSchemas && !StringUtil.isEmpty(configLoader.browsableSchemas)) {
                        NameList[] aliases = getPrivileges(cat, schem, enforceScope, flags.ignoreErrors);
                        for (NameList alias : aliases) {
                            try {
                                tables.addAll(metadata.getTables(alias.getName(), alias.getLabel(), qTable, nativeMetaTypes));
                            } catch (Exception e) {
                                if ((SqlExceptions.isTransientFailure(e) && flags.ignoreErrors) || shouldRethrow(this, e)) {
                                    throw e;
                                }
                            }
                        }
                    } else if (flags.expandCatalogSchemas) {
                        NameList[] aliases = getPrivileges(cat, schem, enforceScope, flags.ignoreErrors);
                        for (NameList alias : aliases) {
                            try {
                                tables.addAll(metadata.getTables(alias.getName(), alias.getLabel(), qTable, nativeMetaTypes));
                            } catch (Exception e) {
                                if ((SqlExceptions.isTransientFailure(e) && flags.ignoreErrors) || shouldRethrow(this, e)) {
                                    throw e;
                                }
                            }
                        }
                    } else {
                        tables.addAll(metadata.getTables(qCat, qSchem, qTable, nativeMetaTypes));
                    }
                }

                // Native results are filtered by pattern-type catalog and schema names, and by the
                // table name unless the provider filtered exactly with a whole name.
                if (isFailureStatus(parsedCatalogName)) {
                    newColumns.add(parsedCatalogName);
                }
                if (isFailureStatus(parsedSchemaName)) {
                    newColumns.add(parsedSchemaName);
                }
                if (!supportsExact || qTable == null) {
                    newColumns.add(parsedTableName);
                }
                if (newColumns.size() > 0) {
                    tables.filter(newColumns);
                }
            }
        }

        if (!flags.includeIndexes) {
            newColumns.clear();
            // includeIndexes false adds the fixed 1001 TableName filter.
            newColumns.add(new ParsedName(1001, null, null, "TableName"));
            tables.filter(newColumns);
        }
        if (flags.sortTables) {
            tables.sort();
        }
        return tables.buildIndex();
    }

    public Table[] getTableMetadataByType(String cat, String schem, String table, TableQueryOptions flags2) throws Exception {
        return this.getTableMetadataFiltered(cat, schem, table, getNameProvider().getAliases(), flags2);
    }

    public ColumnDescriptor[] getColumnMetadata(String cat, String schem, String table, FlagSet filter) throws Exception {
        return getColumnMetadataFiltered(cat, schem, table, null, filter);
    }

    /**
     * Picks the source: xBase tables use a MetadataConnection and temp names use the bulk rows
     * manager's table. Everything else uses the metadata connection, with the user-views scope
     * test when ignoreCase is set. Columns are then fetched, filtered and, when asked, extended
     * with cached extension columns.
     */
    public ColumnDescriptor[] getColumnMetadataFiltered(String cat, String schem, String table, String columnName, FlagSet flgs) throws Exception {
        ProviderConnection metadata;

        if (SchemaTypeUtils.isXBaseTable(cat, schem, table)) {
            metadata = new MetadataConnection(this);
        } else if (!StringUtil.isEmpty(table) && SqlTypes.isTempName(table)) {
            metadata = getRowsManager().getTable(table);
        } else {
            metadata = getMetadata(flgs.ignoreCase ? isSchemaIncluded(cat, schem) : true);
        }
        ColumnList columns = new ColumnList();
        ParsedName parsedCatalogName = ParsedName.parse(cat, "CatalogName", flgs.descending);
        ParsedName parsedSchemaName = ParsedName.parse(schem, "SchemaName", flgs.descending);
        ParsedName parsedTableName = ParsedName.parse(table, "TableName", flgs.descending);
        ParsedName parsedColName = ParsedName.parse(columnName, "ColumnName", flgs.descending);
        List newColumns = new ArrayList();
        if (getBooleanProperty(DriverProperty.SupportMetaQueryFilter, false)) {
            // With provider-side filtering the raw arguments are passed unparsed and no post
            // filters are added.
            columns.addAll(metadata.getColumns(cat, schem, table, columnName));
        } else {
            if (metadata instanceof MetadataConnection) {
                columns.addAll(metadata.getColumns(parsedCatalogName.fullText, parsedSchemaName.fullText, parsedTableName.fullText, parsedColName.fullText));
            } else if (metadata instanceof CachingConnection) {
                columns.addAll(metadata.getColumns(parsedCatalogName.fullText, parsedSchemaName.fullText, SchemaTypeUtils.stripTableSuffix(parsedTableName.fullText), parsedColName.fullText));
            } else {
                String[] flagTypes = (String[]) getProperty(DriverProperty.QueryFullMetadata);
                // When QueryFullMetadata lists Columns, a table with its own .rsd file is read
                // from the default metadata. Otherwise all columns are fetched with whole names
                // only, and every filtered part is applied afterwards.
                if (indexOfIgnoreCase(flagTypes, "Columns") > -1) {
                    PropertyEntry reader = null;
                    if (!StringUtil.isEmpty(table)) {
                        reader = getMetadataStore().resolveFile(table + "." + "rsd");
                        if (reader != null) {
                            columns.addAll(getDefaultMetadata().getColumns(cat, schem, table, columnName));
                        }
                    }
                    if (reader == null) {
                        columns.addAll(metadata.getColumns((parsedCatalogName.matchType == 1) ? parsedCatalogName.fullText : null, (parsedSchemaName.matchType == 1) ? parsedSchemaName.fullText : null, (parsedTableName.matchType == 1) ? parsedTableName.fullText : null, (parsedColName.matchType == 1) ? parsedColName.fullText : null));

                        if (parsedCatalogName.matchType != 0) {
                            newColumns.add(parsedCatalogName);
                        }
                        if (parsedSchemaName.matchType != 0) {
                            newColumns.add(parsedSchemaName);
                        }
                        if (parsedTableName.matchType != 0) {
                            newColumns.add(parsedTableName);
                        }
                        if (parsedColName.matchType != 0) {
                            newColumns.add(parsedColName);
                        }
                    }
                } else {
                    String qCat = (parsedCatalogName.matchType == 1) ? parsedCatalogName.fullText : null;
                    String qSchem = (parsedSchemaName.matchType == 1) ? parsedSchemaName.fullText : null;
                    String qTable = (parsedTableName.matchType == 1) ? parsedTableName.fullText : null;
                    String qCol = (parsedColName.matchType == 1) ? parsedColName.fullText : null;
                    boolean realDb = metaCache.isRealDb();
                    boolean multiCats = getBooleanProperty(DriverProperty.SupportsMultipleCatalogs, false);
                    // For non-real sources with multiple catalogs or schemas, a missing name is
                    // filled with the default catalog or schema before the lookup.
                    if (qCat == null && multiCats && !realDb) {
                        String defCat = getDefaultCatalog();
                        if (!(StringUtil.isEmpty(defCat))) {
                            qCat = defCat;
                        }
                    }
                    boolean multiSchems = getBooleanProperty(DriverProperty.SupportsMultipleSchemas, false);
                    if (qSchem == null && multiSchems && !realDb) {
                        String defSchem = getDefaultSchema();
                        if (!(StringUtil.isEmpty(defSchem))) {
                            qSchem = defSchem;
                        }
                    }
                    boolean expandCatsAndSchems = getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true);
                    boolean expandCats = (qCat == null && expandCatsAndSchems && multiCats);
                    boolean expandSchems = (qSchem == null && expandCatsAndSchems && multiSchems);
                    boolean expandTables = (qTable == null && expandCatsAndSchems);
                    // A single direct lookup is used when allowNull is false, nothing would be
                    // expanded, the source is a real database, or the table has a matching .rsd
                    // entry. Otherwise tables and views are listed first and each one's columns
                    // read.
                    if (!flgs.allowNull || (!expandTables && !expandCats && !expandSchems) || realDb || findCatalogEntry(qCat, qSchem, qTable, "rsd") != null) {
                        columns.addAll(metadata.getColumns(qCat, qSchem, qTable, qCol));
                        if (isFailureStatus(parsedCatalogName)) {
                            newColumns.add(parsedCatalogName);
                        }
                        if (isFailureStatus(parsedSchemaName)) {
                            newColumns.add(parsedSchemaName);
                        }
                        if (isFailureStatus(parsedTableName)) {
                            newColumns.add(parsedTableName);
                        }
                        if (parsedColName.matchType != 0) {
                            newColumns.add(parsedColName);
                        }
                    } else {
                        // List the matching tables and views first, then read the columns of each.
                        TableQueryOptions flags2 = new TableQueryOptions();

                        flags2.expandCatalogSchemas = true;
                        // The table listing inherits allowEmpty as includeIndexes, and uses the
                        // cached flag as ignoreErrors, so both listings below swallow failures the
                        // same way.
                        flags2.includeIndexes = flgs.allowEmpty;
                        flags2.sortTables = false;
                        flags2.ignoreCase = true;
                        flags2.ignoreErrors = flgs.cached;

                        Table[] tableList = null;
                        try {
                            tableList = getTableMetadata(cat, schem, table, flags2);
                        } catch (Exception e) {

                            if ((SqlExceptions.isTransientFailure(e) && flgs.cached) || shouldRethrow(this, e)) {
                                throw e;
                            }
                        }
                        Table[] tableList2 = null;
                        try {
                            tableList2 = getTableMetadataByType(cat, schem, table, flags2);
                        } catch (Exception e) {
                            if ((SqlExceptions.isTransientFailure(e) && flgs.cached) || shouldRethrow(this, e)) {
                                throw e;
                            }
                        }

                        int len1 = (tableList == null) ? 0 : tableList.length;
                        int len2 = (tableList2 == null) ? 0 : tableList2.length;
                        int len3 = len1 + len2;
                        // Indices below len1 read the table list and the rest read the view list.
                        // With 2 tables and 3 views, i = 3 reads views[1].
                        for (int i = 0; i < len3; i++) {
                            try {
                                Table table2 = (i < len1) ? tableList[i] : tableList2[i - len1];
                                columns.addAll(metadata.getColumns(table2.getCatalog(), table2.getSchema(), table2.getTableName(), qCol));
                            } catch (Exception e) {

                                if ((SqlExceptions.isTransientFailure(e) && flgs.cached) || shouldRethrow(this, e)) {
                                    throw e;
                                }
                            }
                        }
                        // If no tables or views were found, one direct lookup is used with the
                        // same post filters.
                        if (len1 + len2 == 0) {
                            columns.addAll(metadata.getColumns(qCat, qSchem, qTable, qCol));
                            if (isFailureStatus(parsedCatalogName)) {
                                newColumns.add(parsedCatalogName);
                            }
                            if (isFailureStatus(parsedSchemaName)) {
                                newColumns.add(parsedSchemaName);
                            }
                            if (isFailureStatus(parsedTableName)) {
                                newColumns.add(parsedTableName);
                            }
                        }
                        if (parsedColName.matchType != 0) {
                            newColumns.add(parsedColName);
                        }
                    }
                }
            }
        }
        // allowEmpty false and ordered false each add a fixed TableName filter (1001 and 1002)
        // before the single filter pass.
        if (!flgs.allowEmpty) {
            newColumns.add(new ParsedName(1001, null, null, "TableName"));
        }
        if (!flgs.ordered) {
            newColumns.add(new ParsedName(1002, null, null, "TableName"));
        }
        columns.filter(newColumns);

        // Append the cached pseudo columns that apply to every table or to this one.
        if (!(metadata instanceof MetadataConnection) && flgs.distinct && columns.size() > 0) {
            ColumnList cachedColumns = getCachedColumns();
            if (cachedColumns != null) {
                // The appended columns get ordinals starting at the last real column's ordinal and
                // counting up, and they take that column's catalog, schema and table.
                ColumnDescriptor info = columns.getColumn(columns.size() - 1);
                int ordinal = info.getOrdinal();
                for (int i = 0; i < cachedColumns.size(); i++) {
                    ColumnDescriptor info2 = cachedColumns.getColumn(i);
                    if (StringUtil.isEmpty(info2.getTable()) || (!StringUtil.isEmpty(table) && StringUtil.equalsIgnoreCase(table, info2.getColumnName()))) {

                        ColumnDescriptor copy2 = ColumnDescriptor.derive(info2, ordinal++, info.getCatalog(), info.getSchema(), info.getTable(), info.getColumnAlias(), info2.getColumnName(), info2.getColumnLabel(), info2.getDataType(), info2.getSize(), info2.getColumnSize(), info2.getPrecision(), info2.getScale(), info2.isDbGenerated(), info2.isOwnedByDb(), info2.isHidden(), info2.isNullable(), info2.isReadonly(), info2.isKey(), info2.isAutoIncrement(), info2.getRemarks(), info2.getDefaultValue());

                        columns.add(copy2);
                    }
                }
            }
        }
        // A named table with no columns is an error marked non-terminal. A null table with no
        // columns returns an empty array.
        if (table != null && columns.size() <= 0) {
            throw ErrorBuilder.create(ErrorCategory.METADATA, "Unable to retrieve columns for table [{0}].", new Object[]{(table == null) ? "<NULL>" : table}).setTerminal(false);
        }
        return columns.buildIndex();

    }


    protected CacheManager cacheManager;

    /**
     * The keys come from one of three sources: provider filtering passes the names through; with
     * expansion, tables and views are listed and each is asked for keys or else its columns;
     * otherwise one lookup is made. If no key rows come back, keys are built from the columns
     * flagged as primary key.
     */
    PrimaryKeyInfo[] getPrimaryKeys(String cname, String sname, String tname, TableListOptions opts)
            throws Exception
    {

        // xBase tables have no primary keys.
        if (SchemaTypeUtils.isXBaseTable(cname, sname, tname))
            return new PrimaryKeyInfo[0];
        ProviderConnection root = getMetadataRoot();
        PrimaryKeyCollection pkList = new PrimaryKeyCollection();
        ColumnList columns = new ColumnList();
        ParsedName catPat = ParsedName.parse(cname, "CatalogName", opts.usePatterns);
        ParsedName schPat = ParsedName.parse(sname, "SchemaName", opts.usePatterns);
        ParsedName tblPat = ParsedName.parse(tname, "TableName", opts.usePatterns);
        List postFilters = new ArrayList();
        boolean supportsQueryFilterCalls = getBooleanProperty(DriverProperty.SupportMetaQueryFilter, false);
        if (supportsQueryFilterCalls)
        {
            pkList.addElements(root.getPrimaryKeys(cname, sname, tname));
        } else
        {
            String catToUse = catPat.matchType != 1 ? null : catPat.fullText;
            String schToUse = schPat.matchType != 1 ? null : schPat.fullText;
            String tblToUse = tblPat.matchType != 1 ? null : tblPat.fullText;
            if (opts.expand && getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true))
            {
                TableMetadataOptions tblOpts = new TableMetadataOptions();
                tblOpts.expandCatalogSchemas = getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true);
                tblOpts.includeIndexes = opts.includeHidden;
                tblOpts.sortTables = false;
                tblOpts.ignoreCase = true;
                tblOpts.ignoreErrors = opts.strict;
                Table tmpTbl[] = null;
                try
                {
                    tmpTbl = getTableMetadata(cname, sname, tname, tblOpts);
                } catch (Exception ex)
                {
                    // A listing error is rethrown when it is ignorable and strict is set, or when
                    // shouldRethrow says so. Otherwise that listing counts as empty.
                    boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                            ex);
                    if (doThrow)
                        throw ex;
                }
                Table tmpTbls[] = null;
                try
                {
                    tmpTbls = getTableMetadataByType(cname, sname, tname, tblOpts);
                } catch (Exception ex)
                {
                    boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                            ex);
                    if (doThrow)
                        throw ex;
                }
                int numRSB = tmpTbl == null ? 0 : tmpTbl.length;
                int numRSC = tmpTbls == null ? 0 : tmpTbls.length;
                int total = numRSB + numRSC;
                PrimaryKeyInfo pkTemp[] = null;
                int j = 0;
                do
                {
                    if (j >= total)
                        break;
                    try
                    {
                        Table childTab = j >= numRSB ? tmpTbls[j - numRSB] : tmpTbl[j];
                        pkTemp = root.getPrimaryKeys(childTab.getCatalog(), childTab.getSchema(), childTab.getTable());
                        if (pkTemp != null)
                        {
                            pkList.addElements(pkTemp);
                        } else
                        {
                            FlagSet flgs = new FlagSet();
                            flgs.allowNull = opts.expand;
                            flgs.descending = opts.usePatterns;
                            flgs.allowEmpty = opts.includeHidden;
                            flgs.ordered = opts.sorted;
                            flgs.cached = opts.strict;
                            columns.addElements(getColumnMetadata(childTab.getCatalog(), childTab.getSchema(), childTab.getTable(), flgs));
                        }
                    } catch (Exception ex)
                    {
                        boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                                ex);
                        if (doThrow)
                            throw ex;
                    }
                    j++;
                } while (true);
            } else
            {
                PrimaryKeyInfo tmp[] = root.getPrimaryKeys(catToUse, schToUse, tblToUse);
                if (tmp != null)
                {
                    pkList.addElements(tmp);
                } else
                {
                    FlagSet flgs = new FlagSet();
                    flgs.allowNull = opts.expand;
                    flgs.descending = opts.usePatterns;
                    flgs.allowEmpty = opts.includeHidden;
                    flgs.ordered = opts.sorted;
                    flgs.cached = opts.strict;
                    columns.addElements(getColumnMetadata(catToUse, schToUse, tblToUse, flgs));
                }
                if (isPattern(catPat))
                    postFilters.add(catPat);
                if (isPattern(schPat))
                    postFilters.add(schPat);
                if (isPattern(tblPat))
                    postFilters.add(tblPat);
            }
        }
        // No primary key metadata: build the keys from the columns flagged as primary key
        if (pkList == null || pkList.size() <= 0)
        {
            // Built keys are named from PrimaryKeyName, or else catalog_schema_table_PRIMARYKEY
            // with null parts left out and defaults used for missing ones. The sequence counts per
            // name: two key columns of T in catalog C and schema S give C_S_T_PRIMARYKEY with
            // sequences 1 and 2.
            StringBuilder buf = new StringBuilder(30);
            Object map = new HashMap();
            String defaultCat = getDefaultCatalog();
            String defaultSch = getDefaultSchema();
            for (int l = 0; l < columns.size(); l++)
            {
                ColumnDescriptor tmp = (ColumnDescriptor) columns.get(l);
                if (!tmp.isPrimaryKey())
                    continue;
                String tblCatalog = tmp.getCatalog();
                if (tblCatalog == null)
                    tblCatalog = defaultCat;
                String tblSchema = tmp.getSchema();
                if (tblSchema == null)
                    tblSchema = defaultSch;
                String pkName = tmp.getProperty("PrimaryKeyName");
                buf.setLength(0);
                if (StringUtil.isEmpty(pkName))
                {
                    if (tblCatalog != null)
                        buf.append(tblCatalog).append("_");
                    if (tblSchema != null)
                        buf.append(tblSchema).append("_");
                    buf.append(tmp.getTable()).append("_PRIMARYKEY");
                } else
                {
                    buf.append(pkName);
                }
                String tmpName = buf.toString();
                short seqCount;
                if (!((HashMap) (map)).containsKey(tmpName))
                    seqCount = 1;
                else
                    seqCount = (short) (1 + ((Short) ((HashMap) (map)).get(tmpName)).shortValue());
                ((HashMap) (map)).put(tmpName, Short.valueOf(seqCount));
                pkList.add(new PrimaryKeyInfo(seqCount, tmpName, tblCatalog, tblSchema, tmp.getTable(), tmp.getColumnName(), null));
            }

        }
        // The pattern filters apply to provider rows and built rows alike.
        pkList.filter(postFilters);
        return pkList.toArray();
    }

    /**
     * A non-null provider answer wins. For type 2, keys of every table in the catalog and schema
     * are gathered and kept only where the column and table match this table's visible columns.
     * Other types read this table's column references directly.
     */
    ForeignKeyInfo[] getIndexInfo(String catalog, String schema, String table, int indexType, boolean approximate)
            throws Exception
    {
        ProviderConnection root = getMetadataRoot();
        ForeignKeyInfo ifiList[] = root.getForeignKeys(catalog, schema, table, indexType);
        if (ifiList != null)
            return ifiList;
        if (2 == indexType)
        {
            ColumnDescriptor pseudo[] = getColumnDescriptors(catalog, schema, table);
            Table tabs[] = getTables(catalog, schema, null);
            ForeignKeyList allList = new ForeignKeyList();
            for (Table cur : tabs)
            {
                try
                {
                    ForeignKeyInfo tmp[] = getForeignKeysFor(cur.getCatalog(), cur.getSchema(), cur.getTable(), approximate);
                    allList.addElements(tmp);
                } catch (Exception ex)
                {
                    boolean doThrow = SqlExceptions.isIgnorable(ex) && approximate || shouldRethrow(this, ex);
                    if (doThrow)
                        throw ex;
                }
            }

            ForeignKeyInfo tmpBucket[] = allList.toArray();
            // keep only the keys whose column and table match a pseudo column
            ForeignKeyList actualList = new ForeignKeyList();
            for (ColumnDescriptor pseudoColumn : pseudo)
            {
                for (ForeignKeyInfo tmpResult : tmpBucket)
                {
                    if (StringUtil.equalsIgnoreCase(pseudoColumn.getColumnName(), tmpResult.getColumn()) && StringUtil.equalsIgnoreCase(pseudoColumn.getTable(), tmpResult.getTable()))
                        actualList.add(tmpResult);
                }

            }

            return actualList.toArray();
        } else
        {
            return getForeignKeysFor(catalog, schema, table, approximate);
        }
    }

    /**
     * With Procedures in QueryFullMetadata, all procedures are fetched and filtered here.
     * Otherwise whole catalog and schema names go to the provider with a null name pattern, over
     * every catalog/schema pair when expanding. The procedure name is always applied afterwards as
     * a filter.
     */
    RoutineMetadata[] getProcedures(String cname, String sname, String procedureName, ProcedureOptions opts)
            throws Exception
    {
        ProviderConnection root = getMetadataRoot();
        ParsedName catPat = ParsedName.parse(cname, "CatalogName", opts.usePatterns);
        ParsedName schPat = ParsedName.parse(sname, "SchemaName", opts.usePatterns);
        ParsedName procPat = ParsedName.parse(procedureName, "ProcedureName", opts.usePatterns);
        ProcedureCollection coll = new ProcedureCollection();
        List postFilters = new ArrayList();
        boolean supportsQueryFilterCalls = getBooleanProperty(DriverProperty.SupportMetaQueryFilter, false);
        if (supportsQueryFilterCalls)
        {
            coll.addElements(root.getProcedures(cname, sname, procedureName));
        } else
        {
            String fullMeta[] = (String[]) getPropertyValue(DriverProperty.QueryFullMetadata);
            String procStr = "Procedures";
            if (indexOfIgnoreCase(fullMeta, procStr) > -1)
            {
                coll.addElements(root.getProcedures(null, null, null));
                if (catPat.matchType != 0)
                    postFilters.add(catPat);
                if (schPat.matchType != 0)
                    postFilters.add(schPat);
                if (procPat.matchType != 0)
                    postFilters.add(procPat);
            } else
            {
                String pattern = null;
                String ftCatalog = catPat.matchType != 1 ? null : catPat.fullText;
                String ftTable = schPat.matchType != 1 ? null : schPat.fullText;
                if (opts.expand)
                {
                    NameList cats[] = getPrivileges(cname, sname, false, opts.strict);
                    for (NameList cat : cats)
                    {
                        try
                        {
                            RoutineMetadata tmp[] = root.getProcedures(cat.getName(), cat.getLabel(), pattern);
                            coll.addElements(tmp);
                        } catch (Exception ex)
                        {
                            boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                                    ex);
                            if (doThrow)
                                throw ex;
                        }
                    }

                } else
                {
                    RoutineMetadata tmp[] = root.getProcedures(ftCatalog, ftTable, pattern);
                    coll.addElements(tmp);
                }
                if (isPattern(catPat))
                    postFilters.add(catPat);
                if (isPattern(schPat))
                    postFilters.add(schPat);
                postFilters.add(procPat);
            }
        }
        // includeHidden false adds the fixed 1001 ProcedureName filter.
        if (!opts.includeHidden)
            postFilters.add(new ParsedName(1001, null, null, "ProcedureName"));
        coll.filter(postFilters);
        if (opts.sorted)
            coll.sort();
        return coll.toArray();
    }

    /**
     * Works like getProcedures, for parameters. With SPParameters in QueryFullMetadata, an OAuth
     * method is read from the default metadata only if its .rsb file exists; other procedures are
     * fetched whole and filtered.
     */
    ProcedureColumn[] getProcedureColumns(String cname, String sname, String procedureName, ProcedureColumnOptions opts)
            throws Exception
    {
        ProviderConnection root = getMetadataRoot();
        ParsedName catPat = ParsedName.parse(cname, "CatalogName", opts.usePatterns);
        ParsedName schPat = ParsedName.parse(sname, "SchemaName", opts.usePatterns);
        ParsedName procPat = ParsedName.parse(procedureName, "ProcedureName", opts.usePatterns);
        ColumnIndexResolver coll = new ColumnIndexResolver();
        List postFilters = new ArrayList();
        boolean supportsQueryFilterCalls = getBooleanProperty(DriverProperty.SupportMetaQueryFilter, false);
        if (supportsQueryFilterCalls)
        {
            coll.addElements(root.getProcedureParameters(cname, sname, procedureName));
        } else
        {
            String fullMeta[] = (String[]) getPropertyValue(DriverProperty.QueryFullMetadata);
            String procStr = "SPParameters";
            if (indexOfIgnoreCase(fullMeta, procStr) > -1)
            {
                if (SchemaTypeUtils.isOAuthMethod(procedureName))
                {
                    // only when the procedure has an .rsb entry in the metadata store
                    if (getMetadataStore().resolveFile((new StringBuilder()).append(procedureName).append(".").append("rsb").toString()) != null)
                    {
                        ProviderConnection defMeta = getDefaultMetadata();
                        coll.addElements(defMeta.getProcedureParameters(cname, sname, procedureName));
                    }
                } else
                {
                    coll.addElements(root.getProcedureParameters(null, null, null));
                    if (catPat.matchType != 0)
                        postFilters.add(catPat);
                    if (schPat.matchType != 0)
                        postFilters.add(schPat);
                    if (procPat.matchType != 0)
                        postFilters.add(procPat);
                }
            } else
            {
                String ftCatalog = catPat.matchType != 1 ? null : catPat.fullText;
                String ftSchema = schPat.matchType != 1 ? null : schPat.fullText;
                String ftTable = procPat.matchType != 1 ? null : procPat.fullText;
                boolean realDb = metaCache.isRealDb();
                boolean supportsMultipleCatalogs = getBooleanProperty(DriverProperty.SupportsMultipleCatalogs, false);
                boolean needsCat = ftCatalog == null && supportsMultipleCatalogs && !realDb;
                if (needsCat)
                {
                    String defaultCat = getDefaultCatalog();
                    if (!StringUtil.isEmpty(defaultCat))
                        ftCatalog = defaultCat;
                }
                boolean supportsMultipleSchemas = getBooleanProperty(DriverProperty.SupportsMultipleSchemas, false);
                boolean needsSch = ftSchema == null && supportsMultipleSchemas && !realDb;
                if (needsSch)
                {
                    String defaultSch = getDefaultSchema();
                    if (!StringUtil.isEmpty(defaultSch))
                        ftSchema = defaultSch;
                }
                boolean expand = getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true);
                boolean needsCatWildCard = ftCatalog == null && expand && supportsMultipleCatalogs;
                boolean needsSchWildCard = ftSchema == null && expand && supportsMultipleSchemas;
                boolean needsTableWildCard = ftTable == null && expand;
                boolean canSkipWithRsb = needsTableWildCard || needsCatWildCard || needsSchWildCard;
                // When names are missing and would be expanded, and no .rsb entry matches,
                // procedures are listed first and each one's parameters are fetched by specific
                // name. Otherwise a single lookup is made.
                if (opts.expand && canSkipWithRsb && !realDb && findCatalogEntry(ftCatalog, ftSchema, ftTable, "rsb") == null)
                {
                    ProcedureOptions newOpts = new ProcedureOptions();
                    newOpts.expand = getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true);
                    newOpts.includeHidden = opts.includeHidden;
                    newOpts.sorted = false;
                    newOpts.strict = opts.strict;
                    RoutineMetadata procs[] = getProcedures(ftCatalog, ftSchema, ftTable, newOpts);
                    if (procs != null)
                    {
                        for (RoutineMetadata pinfo : procs)
                        {
                            try
                            {
                                // The same order is used for functions, so any change must keep
                                // both in step.
                                coll.addElements(root.getProcedureParameters(pinfo.getCatalog(), pinfo.getSchema(), pinfo.getSpecificName()));
                            } catch (Exception ex)
                            {
                                boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                                        ex);
                                if (doThrow)
                                    throw ex;
                            }
                        }

                    }
                } else
                {
                    coll.addElements(root.getProcedureParameters(ftCatalog, ftSchema, ftTable));
                }
                if (isPattern(catPat))
                    postFilters.add(catPat);
                if (isPattern(schPat))
                    postFilters.add(schPat);
                if (isPattern(procPat))
                    postFilters.add(procPat);
            }
        }
        // The Direction and ColumnName filters drop result columns, return values and wildcard
        // columns unless the options keep them. isPattern accepts the result-column filter because
        // its type, 6, is above 1.
        if (!opts.includeResultColumns)
        {
            ParsedName tmpPat = new ParsedName(6, "3", null, "Direction");
            if (isPattern(tmpPat))
                postFilters.add(tmpPat);
        }
        if (!opts.includeReturnValue)
            postFilters.add(new ParsedName(6, "5", null, "Direction"));
        if (!opts.includeWildcardColumns)
            postFilters.add(new ParsedName(6, "*", null, "ColumnName"));
        coll.filter(postFilters);
        return coll.toArray();
    }

    /**
     * Same shape as getProcedures, but uses Functions in QueryFullMetadata and the provider's
     * function calls.
     */
    RoutineMetadata[] getFunctions(String cname, String sname, String functionName, FunctionOptions opts)
            throws Exception
    {
        ProviderConnection root = getMetadataRoot();
        ParsedName catPat = ParsedName.parse(cname, "CatalogName", opts.usePatterns);
        ParsedName schPat = ParsedName.parse(sname, "SchemaName", opts.usePatterns);
        ParsedName funcPat = ParsedName.parse(functionName, "FunctionName", opts.usePatterns);
        ProcedureCollection coll = new ProcedureCollection();
        List postFilters = new ArrayList();
        boolean supportsQueryFilterCalls = getBooleanProperty(DriverProperty.SupportMetaQueryFilter, false);
        if (supportsQueryFilterCalls)
        {
            coll.addElements(root.getFunctions(cname, sname, functionName));
        } else
        {
            String fullMeta[] = (String[]) getPropertyValue(DriverProperty.QueryFullMetadata);
            String procStr = "Functions";
            if (indexOfIgnoreCase(fullMeta, procStr) > -1)
            {
                coll.addElements(root.getFunctions(null, null, null));
                if (catPat.matchType != 0)
                    postFilters.add(catPat);
                if (schPat.matchType != 0)
                    postFilters.add(schPat);
                if (funcPat.matchType != 0)
                    postFilters.add(funcPat);
            } else
            {
                String pattern = null;
                String ftCatalog = catPat.matchType != 1 ? null : catPat.fullText;
                String ftTable = schPat.matchType != 1 ? null : schPat.fullText;
                if (opts.expand)
                {
                    NameList cats[] = getPrivileges(cname, sname, false, opts.strict);
                    for (NameList cat : cats)
                    {
                        try
                        {
                            RoutineMetadata tmp[] = root.getFunctions(cat.getName(), cat.getLabel(), pattern);
                            coll.addElements(tmp);
                        } catch (Exception ex)
                        {
                            boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                                    ex);
                            if (doThrow)
                                throw ex;
                        }
                    }

                } else
                {
                    RoutineMetadata tmp[] = root.getFunctions(ftCatalog, ftTable, pattern);
                    coll.addElements(tmp);
                }
                if (isPattern(catPat))
                    postFilters.add(catPat);
                if (isPattern(schPat))
                    postFilters.add(schPat);
                postFilters.add(funcPat);
            }
        }
        if (!opts.includeHidden)
            postFilters.add(new ParsedName(1001, null, null, "FunctionName"));
        coll.filter(postFilters);
        if (opts.sorted)
            coll.sort();
        return coll.toArray();
    }

    /**
     * Function parameters come from the root's getFunctionParameters; the ColumnType 3 filter is
     * always added at the end, whatever the options.
     */
    ProcedureColumn[] getFunctionColumns(String cname, String sname, String functionName, FunctionOptions opts)
            throws Exception
    {
        ProviderConnection root = getMetadataRoot();
        ParsedName catPat = ParsedName.parse(cname, "CatalogName", opts.usePatterns);
        ParsedName schPat = ParsedName.parse(sname, "SchemaName", opts.usePatterns);
        ParsedName funcPat = ParsedName.parse(functionName, "FunctionName", opts.usePatterns);
        ColumnIndexResolver coll = new ColumnIndexResolver();
        List postFilters = new ArrayList();
        boolean supportsQueryFilterCalls = getBooleanProperty(DriverProperty.SupportMetaQueryFilter, false);
        if (supportsQueryFilterCalls)
        {
            coll.addElements(root.getFunctionParameters(cname, sname, functionName));
        } else
        {
            String fullMeta[] = (String[]) getPropertyValue(DriverProperty.QueryFullMetadata);
            String procStr = "FunctionParameters";
            if (indexOfIgnoreCase(fullMeta, procStr) > -1)
            {
                coll.addElements(root.getFunctionParameters(null, null, null));
                if (catPat.matchType != 0)
                    postFilters.add(catPat);
                if (schPat.matchType != 0)
                    postFilters.add(schPat);
                if (funcPat.matchType != 0)
                    postFilters.add(funcPat);
            } else
            {
                String ftCatalog = catPat.matchType != 1 ? null : catPat.fullText;
                String ftSchema = schPat.matchType != 1 ? null : schPat.fullText;
                String ftTable = funcPat.matchType != 1 ? null : funcPat.fullText;
                // Expansion here depends only on a missing whole function name; it does not check
                // for .rsb entries as getProcedureColumns does.
                if (ftTable == null && opts.expand && getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true))
                {
                    FunctionOptions newOpts = new FunctionOptions();
                    newOpts.expand = getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true);
                    newOpts.includeHidden = opts.includeHidden;
                    newOpts.sorted = false;
                    newOpts.strict = opts.strict;
                    RoutineMetadata functions[] = getFunctions(ftCatalog, ftSchema, ftTable, newOpts);
                    if (functions != null)
                    {
                        for (RoutineMetadata finfo : functions)
                        {
                            try
                            {
                                coll.addElements(root.getFunctionParameters(finfo.getCatalog(), finfo.getSchema(), finfo.getSpecificName()));
                            } catch (Exception ex)
                            {
                                boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                                        ex);
                                if (doThrow)
                                    throw ex;
                            }
                        }

                    }
                } else
                {
                    coll.addElements(root.getFunctionParameters(ftCatalog, ftSchema, ftTable));
                }
                if (isPattern(catPat))
                    postFilters.add(catPat);
                if (isPattern(schPat))
                    postFilters.add(schPat);
                if (isPattern(funcPat))
                    postFilters.add(funcPat);
            }
        }
        postFilters.add(new ParsedName(6, "3", null, "ColumnType"));
        coll.filter(postFilters);
        return coll.toArray();
    }

    /**
     * Table privileges for the given names; when the root returns null for a table,
     * fallbackColumns supplies the rows.
     */
    ColumnInfo[] getTablePrivileges(String cname, String sname, String tname, IndexQueryOptions opts)
            throws Exception
    {
        ParsedName catPat = ParsedName.parse(cname, "CatalogName", opts.usePatterns);
        ParsedName schPat = ParsedName.parse(sname, "SchemaName", opts.usePatterns);
        ParsedName tblPat = ParsedName.parse(tname, "TableName", opts.usePatterns);
        String catToUse = catPat.matchType != 1 ? null : catPat.fullText;
        String schToUse = schPat.matchType != 1 ? null : schPat.fullText;
        String tblToUse = tblPat.matchType != 1 ? null : tblPat.fullText;
        ColumnComparator coll = new ColumnComparator();
        List postFilters = new ArrayList();
        ProviderConnection root = getMetadataRoot();
        boolean supportsQueryFilterCalls = getBooleanProperty(DriverProperty.SupportMetaQueryFilter, false);
        if (supportsQueryFilterCalls)
        {
            ColumnInfo tmpTblPrivs[] = root.getIndexes(cname, sname, tname);
            if (tmpTblPrivs == null)
                tmpTblPrivs = fallbackColumns(cname, sname, tname);
            coll.addElements(tmpTblPrivs);
        } else
        {
            // Without a whole table name and with expansion on, tables and views are listed and
            // each one's index rows fetched. The primary keys stand in when the provider returns
            // null.
            if (tblPat.matchType != 1 && opts.expand)
            {
                TableMetadataOptions tblOpts = new TableMetadataOptions();
                tblOpts.expandCatalogSchemas = getBooleanProperty(DriverProperty.ExpandCatalogSchemas, true);
                tblOpts.includeIndexes = opts.includeHidden;
                tblOpts.sortTables = false;
                tblOpts.ignoreCase = true;
                tblOpts.ignoreErrors = opts.strict;
                Table tmpTbl[] = null;
                try
                {
                    tmpTbl = getTableMetadata(cname, sname, tname, tblOpts);
                } catch (Exception ex)
                {
                    boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                            ex);
                    if (doThrow)
                        throw ex;
                }
                Table tmpTbls[] = null;
                try
                {
                    tmpTbls = getTableMetadataByType(cname, sname, tname, tblOpts);
                } catch (Exception ex)
                {
                    boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                            ex);
                    if (doThrow)
                        throw ex;
                }
                int numRSB = tmpTbl == null ? 0 : tmpTbl.length;
                int numRSC = tmpTbls == null ? 0 : tmpTbls.length;
                int total = numRSB + numRSC;
                ColumnInfo pkTemp[] = null;
                int j = 0;
                do
                {
                    if (j >= total)
                        break;
                    try
                    {
                        Table childTab = j >= numRSB ? tmpTbls[j - numRSB] : tmpTbl[j];
                        pkTemp = root.getIndexes(childTab.getCatalog(), childTab.getSchema(), childTab.getTable());
                        if (pkTemp == null)
                            pkTemp = fallbackColumns(childTab.getCatalog(), childTab.getSchema(), childTab.getTable());
                        coll.addElements(pkTemp);
                    } catch (Exception ex)
                    {
                        boolean doThrow = SqlExceptions.isIgnorable(ex) && opts.strict || shouldRethrow(this,
                                ex);
                        if (doThrow)
                            throw ex;
                    }
                    j++;
                } while (true);
            } else
            {
                ColumnInfo tmpTblPrivs[] = root.getIndexes(catToUse, schToUse, tblToUse);
                if (tmpTblPrivs == null)
                    tmpTblPrivs = fallbackColumns(catToUse, schToUse, tblToUse);
                coll.addElements(tmpTblPrivs);
            }
            if (isPattern(catPat))
                postFilters.add(catPat);
            if (isPattern(schPat))
                postFilters.add(schPat);
            if (isPattern(tblPat))
                postFilters.add(tblPat);
        }
        coll.filter(postFilters);
        if (opts.sorted)
            coll.sort();
        return coll.toArray();
    }

    /**
     * A whole catalog name is used as given. Otherwise multi-catalog sources use the
     * CatalogProperty-named property or catalog, and others use the default catalog. With multiple
     * catalogs and still no name, all catalogs are listed and the pattern applied. A swallowed
     * error returns the entries collected so far.
     */
    CatalogEntry[] resolveCatalogs(String cname, boolean approximate)
            throws Exception
    {
        ParsedName catPat = ParsedName.parse(cname, "CatalogName", true);
        String catToUse = catPat.matchType != 1 ? null : catPat.fullText;
        CatalogEntryList coll = new CatalogEntryList();
        boolean supportsMultipleCatalogs = getBooleanProperty(DriverProperty.SupportsMultipleCatalogs, false);
        if (catToUse == null)
            if (supportsMultipleCatalogs)
            {
                if (!StringUtil.isEmpty(getProperty(getPropertyKey(DriverProperty.CatalogProperty))))
                    catToUse = getProperty(getPropertyKey(DriverProperty.CatalogProperty));
                else
                if (!StringUtil.isEmpty(getProperty("catalog")))
                    catToUse = getProperty("catalog");
            } else
            {
                catToUse = getDefaultCatalog();
            }
        try
        {
            if (supportsMultipleCatalogs)
                if (catToUse == null)
                {
                    CatalogEntry catalogs2[] = getCatalogs();
                    for (int j = 0; j < catalogs2.length; j++)
                        coll.add(new CatalogEntry(catalogs2[j].getName(), null));

                } else
                {
                    coll.add(new CatalogEntry(catToUse, null));
                }
            else
                coll.add(new CatalogEntry(catToUse, null));
            if (catToUse == null)
            {
                List postFilters = new ArrayList();
                if (catPat.matchType != 0)
                    postFilters.add(catPat);
                if (postFilters.size() > 0)
                    coll.filter(postFilters);
            }
        } catch (Exception ex)
        {
            boolean doThrowEx = SqlExceptions.isIgnorable(ex) && approximate || shouldRethrow(this,
                    ex);
            if (doThrowEx)
            {
                throw ErrorBuilder.createFromException(ex, ErrorCategory.METADATA);
            }
        }
        return coll.toArray();
    }
    private static boolean globalFlag = false;

    /**
     * Reads files from S3 URLs for the connection. It creates one transfer client on first read
     * and configures it from the connection's firewall, proxy and timeout properties. Of the event
     * callbacks, only errors, log lines and status text are logged.
     */
    class ClientConfigurator implements ExtendedResultSource
    {
        private ConnectionView configSource;
        private ExtendedHandler2 client;
        private ConnectionLogger logger;


        public ClientConfigurator(ConnectionView configSource)
        {
            this.configSource = configSource;
        }

        /**
         * Splits the URL into bucket and key, asks the client for the bucket's region and
         * downloads the key. If the region lookup fails it is retried once after switching to
         * IMDSv1. Any failure marks interruption, is logged and is wrapped as a CORE error.
         */
        public byte[] readFile(String cloudPath) throws CodedException2
        {
            try
            {
                if (client == null)
                    createClient();

                S3Url parsed = S3Url.parse(cloudPath);
                client.setBucket(parsed.getBucket());

                String authorization = null;

                try
                {
                    authorization = client.getRegion();
                }
                catch (Exception e)
                {
                    // retry with IMDSv1
                    client.config("IMDSVersion=1");
                    authorization = client.getRegion();
                }

                client.setRegion(authorization);
                client.downloadObject(parsed.getKey());
                
                return client.getObjectData();
            }
            catch (Exception e)
            {
            	CloseableScope.markInterrupted(e);
                if (logger != null)
                    logger.logThrowable(0, Messages.CLOUD_STORAGE, e);
                throw ErrorBuilder.wrap(e, ErrorCategory.CORE);
            }
        }

        public boolean canRead(String path)
        {
            if (StringUtil.isEmpty(path))
                return false;

            return S3Url.startsWithAny(path, S3Url.s3Prefixes);
        }

        /**
         * Secure transport and credentials are set before the configuration source is read. With a
         * null source the client keeps its defaults and no logger is set.
         */
        private void createClient() throws CodedException2
        {
            client = new ExtendedHandler2(this);
            client.setSecure(true);

            configureCredentials();

            // auth mode 1 unless UseManagedSecurityAPI is enabled
            if (!StringUtil.parseBooleanStrict(client.config("UseManagedSecurityAPI"), false))
                client.setSslProvider(1);

            client.config("DetectThreadInterrupt=true");

            if (configSource == null)
                return;

            logger = configSource.getConnectionLogger();
            String stringValue;

            // copy the configuration from ConfigSource
            stringValue = configSource.getProperty("FirewallServer");

            if (stringValue != null && stringValue.length() > 0)
                client.setFirewallHost(stringValue);

            stringValue = configSource.getProperty("FirewallType");

            // A firewall type of NONE is not passed to the client.
            if (stringValue != null && stringValue.length() > 0 && !stringValue.equals("NONE"))
                client.setFirewallType(stringValue);

            stringValue = configSource.getProperty("FirewallUser");

            if (stringValue != null && stringValue.length() > 0)
                client.setFirewallUser(stringValue);

            stringValue = configSource.getProperty("FirewallPassword");

            if (stringValue != null && stringValue.length() > 0)
                client.setFirewallPassword(stringValue);

            stringValue = configSource.getProperty("FirewallPort");

            if (stringValue != null && stringValue.length() > 0)
            {
                try
                {
                    // Port and timeout values that fail to parse are logged and skipped, and the
                    // client keeps its default.
                    int intValue = StringUtil.parseInt(stringValue, 0);
                    client.setFirewallPort(intValue);
                }
                catch (CodedException2 e)
                {
                    if (logger != null)
                        logger.logThrowable(0, Messages.CLOUD_STORAGE, e);
                }
            }

            stringValue = configSource.getProperty("ProxyAutoDetect");

            if (stringValue != null && stringValue.length() > 0)
            {
                try
                {
                    boolean boolValue = StringUtil.parseBooleanStrict(stringValue, false);
                    client.setProxyAutoDetect(boolValue);
                }
                catch (CodedException2 e)
                {
                    if (logger != null)
                        logger.logThrowable(0, Messages.CLOUD_STORAGE, e);
                }
            }

            stringValue = configSource.getProperty("ProxyAuthScheme");

            if (stringValue != null && stringValue.length() > 0)
                client.setProxyAuthScheme(stringValue);

            stringValue = configSource.getProperty("ProxySSLType");

            if (stringValue != null && stringValue.length() > 0)
            {
                // AUTO is passed to the client as AUTOMATIC; other values pass through unchanged.
                if (stringValue.equals("AUTO"))
                    client.setProxySSL("AUTOMATIC");
                else
                    client.setProxySSL(stringValue);
            }

            stringValue = configSource.getProperty("ProxyServer");

            if (stringValue != null && stringValue.length() > 0)
                client.setProxyServer(stringValue);

            stringValue = configSource.getProperty("ProxyUser");

            if (stringValue != null && stringValue.length() > 0)
                client.setProxyUser(stringValue);

            stringValue = configSource.getProperty("ProxyPassword");

            if (stringValue != null && stringValue.length() > 0)
                client.setProxyPassword(stringValue);

            stringValue = configSource.getProperty("ProxyPort");

            if (stringValue != null && stringValue.length() > 0)
            {
                try
                {
                    int intValue = StringUtil.parseInt(stringValue, 0);
                    client.setProxyPort(intValue);
                }
                catch (CodedException2 e)
                {
                    if (logger != null)
                        logger.logThrowable(0, Messages.CLOUD_STORAGE, e);
                }
            }

            // Timeout is read in seconds and converted: 30 becomes 30000 ms.
            stringValue = configSource.getProperty("Timeout");

            if (stringValue != null && stringValue.length() > 0)
            {
                try
                {
                    int intValue = StringUtil.parseInt(stringValue, 0);
                    client.setTimeout(intValue * 1000); // in milliseconds
                }
                catch (CodedException2 e)
                {
                    if (logger != null)
                        logger.logThrowable(0, Messages.CLOUD_STORAGE, e);
                }
            }
        }

        /**
         * On Lambda, when AWS_EXECUTION_ENV contains AWS_Lambda, the keys and session token come
         * from the environment. Everywhere else, EC2 role credentials are used.
         */
        private void configureCredentials()
        {
            client.setProvider("AMAZON_S3");

            String execEnv = ConnectionStringParser.readEnvironment("AWS_EXECUTION_ENV", null, logger);

            if (!StringUtil.isEmpty(execEnv) && StringUtil.contains(execEnv, "AWS_Lambda", true))
            {
                client.config("UseEC2RoleCreds=false");
                // We're on AWS Lambda, so use the keys
                String accessKey = ConnectionStringParser.readEnvironment("AWS_ACCESS_KEY_ID", null, logger);
                String secretKey = ConnectionStringParser.readEnvironment("AWS_SECRET_ACCESS_KEY", null, logger);
                String sessionSecret = ConnectionStringParser.readEnvironment("AWS_SESSION_TOKEN", null, logger);

                client.setAccessKey(accessKey);
                client.setSecretKey(secretKey);
                client.config("SessionToken=" + sessionSecret);
            }
            else  // Assume we must use the EC2RoleProvider.
                client.config("UseEC2RoleCreds=true");
        }

        @Override
        public void onTransferEnd(int p1)
        {
        }

        @Override
        public void onError(int p1, String p2)
        {
            if (logger != null)
                logger.logMessage(0, Messages.CLOUD_STORAGE, p2);
        }

        @Override
        public void onFragment(int p1, int p2, boolean[] p3)
        {
        }

        @Override
        public void onHeader(String p1, String p2)
        {
        }

        @Override
        public void onLog(int p1, String p2, String p3)
        {
            if (logger != null)
                logger.logMessage(5, Messages.CLOUD_STORAGE, p2);
        }

        @Override
        public void onListItem(int p1, String p2, String p3, long p4, String p5, String p6, String p7)
        {
        }

        @Override
        public void onProgress(int p1, long p2, long p3, int p4)
        {
        }

        @Override
        public void onCertificate(byte[] p1, String p2, String p3, String p4, boolean[] p5)
        {
        }

        @Override
        public void onStatus(String s)
        {
            if (logger != null)
                logger.logMessage(5, Messages.CLOUD_STORAGE, s);
        }

        @Override
        public void onTransferStart(int p1)
        {
        }

        @Override
        public void onTransfer(int p1, long p2, int p3, byte[] p4)
        {
        }
    }

    static class S3Url
    {
        public final static String[] s3Prefixes = {"s3://"};
        private final String bucket;
        private final String key;

        private S3Url(String bucket, String key)
        {
            this.bucket = bucket;
            this.key = key;
        }

        public static S3Url parse(String url) throws Exception
        {
            int startIndex = -1;
            String uppercase = StringUtil.toUpperCase(url);

            for (int i = 0; i < s3Prefixes.length; i++)
            {
                startIndex = uppercase.indexOf(StringUtil.toUpperCase(s3Prefixes[i]));

                if (startIndex != -1)
                {
                    startIndex += s3Prefixes[i].length();
                    break;
                }
            }

            if (startIndex == -1)
                throw new CodedException2( "S3Url", "Invalid S3 Url: " + url );

            url = url.substring(startIndex);
            int slash = url.indexOf('/');

            if (slash == -1)
                return new S3Url(url, ""); // we only have bucket
            else
                return new S3Url(url.substring(0, slash), url.substring(slash + 1));
        }

        public String getBucket(){return bucket;}
        public String getKey(){return key;}

        public static boolean startsWithAny(String path, String[] patterns)
        {
            for (int i = 0; i < patterns.length; i++)
            {
                String pathUpper = StringUtil.toUpperCase(path);
                String patternUpper = StringUtil.toUpperCase(patterns[i]);

                // the path has to hold more than the prefix alone
                if (pathUpper.startsWith(patternUpper) && pathUpper.length() > patternUpper.length())
                    return true;
            }

            return false;
        }
    }

    /**
     * Builds the catalog/schema pairs a lookup should cover. Whole names are used directly, and
     * missing ones come from settings or defaults. Missing schemas are expanded through
     * getSchemas, and view schemas are added on request. Pattern filters apply when the schema
     * stayed open, and a swallowed error returns the pairs gathered so far.
     */
    private NameList[] listDatabaseObjects(String catalog, String schema, boolean addView, boolean suppressNotFound) throws Exception
    {
        ParsedName catalogParsed = ParsedName.parse(
            catalog, "CatalogName", true);
        ParsedName schemaParsed = ParsedName.parse(
            schema, "SchemaName", true);

        if (catalogParsed.matchType == 1)
           catalog = catalogParsed.fullText;
        else
           catalog = null;

        if (schemaParsed.matchType == 1)
           schema = schemaParsed.fullText;
        else
           schema = null;

        boolean supportsMultipleCatalogs = getBooleanSetting(DriverProperty.SupportsMultipleCatalogs, false);
        boolean supportsMultipleSchemas = getBooleanSetting(DriverProperty.SupportsMultipleSchemas, false);

        // use the default catalog/schema if none is supplied
        if (null == catalog)
        {
            if (supportsMultipleCatalogs)
            {
                if (!StringUtil.isEmpty(getProperty(getPropertyName(DriverProperty.CatalogProperty))))
                {
                    catalog = getProperty(getPropertyName(DriverProperty.CatalogProperty));
                }
                else if (!StringUtil.isEmpty(getProperty("catalog")))
                {
                    catalog = getProperty("catalog");
                }
            }
            else
            {
                catalog = getDefaultCatalog();
            }
        }

        if (null == schema)
        {
            if (supportsMultipleSchemas)
            {
                if (!StringUtil.isEmpty(getProperty(getPropertyName(DriverProperty.SchemaProperty))))
                {
                    schema = getProperty(getPropertyName(DriverProperty.SchemaProperty));
                }
                else if (!StringUtil.isEmpty(getProperty("schema")))
                {
                    schema = getProperty("schema");
                }
            }
            else
            {
                schema = getDefaultSchema();
            }
        }

        MetaDataList resultList = new MetaDataList( ) ;
        try
        {
            // With multiple catalogs and schemas, missing parts list the schemas, keeping only
            // those whose label matches a given schema.
            if (supportsMultipleCatalogs && supportsMultipleSchemas)
            {
                NameList[] mdl = null;

                if (catalog == null || schema == null)
                {
                    mdl = listSchemas(catalog, suppressNotFound);
                }
                else
                {
                    mdl = new NameList[1];
                    mdl[0] = new NameList(catalog, schema, null);
                }

                if (null != mdl)
                {
                    for (NameList item : mdl)
                    {
                        if (null == schema || StringUtil.equalsIgnoreCase(item.getLabel(), schema))
                        {
                            resultList.add(item);
                        }
                    }
                }
            }
            else if (supportsMultipleCatalogs && !supportsMultipleSchemas)
            {
                if (null == catalog)
                {
                    CatalogEntry[] catalogs = listCatalogs();

                    if (null != catalogs)
                    {
                        for (int i = 0; i < catalogs.length; i++)
                        {
                            resultList.add(new NameList(catalogs[i].getName(), schema, null));
                        }
                    }
                }
                else
                {
                    resultList.add(new NameList(catalog, schema, null));
                }
            }
            else if (!supportsMultipleCatalogs && supportsMultipleSchemas)
            {
                if (null == schema)
                {
                    NameList[] mdl = listSchemas((String)null, suppressNotFound);

                    if (null != mdl)
                    {
                        for (NameList item : mdl)
                        {
                            resultList.add(item);
                        }
                    }
                }
                else
                {
                    resultList.add(new NameList(catalog, schema, null));
                }
            }
            else
            {
                resultList.add(new NameList(catalog, schema, null));
            }

            // add the user defined views
            if (addView) {
                if (!metaCache.isRealDb() && !StringUtil.isEmpty(getLocalViewsPath()))
                {
                    ViewAwareCatalog viewList = new ViewAwareCatalog(this, null);

                    // add any views held in memory first
                    if (getSessionObject("UserDefinedViewsStore") != null) {
                        Object mvs = getSessionObject("UserDefinedViewsStore");
                        viewList.registerSource(new ViewListLoader(this, mvs));
                    }

                    viewList.registerSource(LocalViews.getInstance(this, getLocalViewsPath()));

                    if (viewList.hasViews())
                    {
                        NameList[] viewListIndex = viewList.listColumns();

                        for (NameList viewItem : viewListIndex)
                        {
                            // a view must not overwrite an entry already in the list
                            if (resultList.indexOfEntry(viewItem.getName(), viewItem.getLabel()) == -1)
                            {
                                resultList.add(viewItem);
                            }
                        }
                    }
                }
            }
            // Filters run only when the schema stayed unresolved. A resolved schema means the list
            // was built for that exact pair.
            if (null == schema)
            {
                List translated = new ArrayList( );

                if (catalogParsed.matchType != 0)
                {
                    translated.add(catalogParsed);
                }

                if (schemaParsed.matchType != 0)
                {
                    translated.add(schemaParsed);
                }

                if (translated.size() > 0)
                {
                    resultList.filter(translated);
                }
            }
        }
        catch (Exception e)
        {
            if ((SqlExceptions.isFatal(e) && suppressNotFound) || shouldRethrow(this, e))
            {
                throw ErrorBuilder.wrap(e, ErrorCategory.METADATA);
            }
        }

        return resultList.buildIndex();
    }

    private MetadataCacheFactory getMetadataHolder()
    {
        if (metadataHolder == null)
            metadataHolder = new MetadataCacheFactory(this);
        return metadataHolder;
    }

    private ProviderConnection getMetadataRoot() throws Exception
    {
        return getMetadata(true);
    }

    private ProviderConnection getMetadata(boolean cache) throws Exception
    {
        MetadataCacheFactory holder = getMetadataHolder();
        long fullFlags = holder.fullFlags;

        // toggle flag 0x10 when no caching is wanted
        if (!cache)
            fullFlags ^= 0x10L;

        // The holder returns the connection for that flag value. Example: 0x1F with cache false
        // becomes 0x0F.
        return holder.getOrCreate(fullFlags);
    }

    /** The metadata connection for callers outside: cache=false gives the uncached one (see getMetadata). */
    public ProviderConnection openMetadataConnection(boolean cache) throws Exception
    {
        return getMetadata(cache);
    }

    /**
     * Uses the holder's base flags instead of the full set.
     */
    private ProviderConnection getDefaultMetadata() throws Exception
    {
        if (metadataHolder == null)
            metadataHolder = new MetadataCacheFactory(this);

        return metadataHolder.getOrCreate( metadataHolder.baseFlags );
    }

    /**
     * Reads all columns, then keeps only the visible ones.
     */
    private ColumnDescriptor[] getVisibleColumns(String catalog, String schema, String table) throws Exception
    {
        ColumnList allCols = getColumnIndex(catalog, schema, table, true);
        ColumnList visCols = new ColumnList();

        for (ColumnDescriptor column : allCols.toArray())
        {
            if (column.isVisible())
                visCols.add(column);
        }

        return visCols.toArray();
    }

    /**
     * Columns with a referenced table become foreign key rows; with none, the shared empty array
     * is returned. filterOutSystemTables is also the cached flag and the rethrow condition for
     * fatal errors. A swallowed error gives the empty array as well.
     */
    private ForeignKeyInfo[] getColumnInfos(String catalog, String schema, String tableName, boolean filterOutSystemTables) throws Exception
    {
        ColumnDescriptor[] columnIcons = null;

        try
        {
            FlagSet flags = new FlagSet();
            flags.allowNull = true;
            flags.allowEmpty = false;
            flags.ordered = true;
            flags.cached = filterOutSystemTables;

            columnIcons = getColumnMetadata(catalog, schema, tableName, flags);
        }
        catch (Exception e)
        {
            if ( (SqlExceptions.isFatal(e) && filterOutSystemTables) || shouldRethrow(this, e))
                throw e;
        }

        if (columnIcons == null)
            return SchemaTypeUtils.emptyArray;

        ForeignKeyList ttl = null;
        Hashtable tnames = new Hashtable();

        for (int i = 0; i < columnIcons.length; i++)
        {
            ColumnDescriptor ci = columnIcons[i];
            if (!StringUtil.isEmpty(ci.getReferencedTable()))
            {
                if (null == ttl)
                    ttl = new ForeignKeyList();
                ForeignKeyInfo ei = ConnectionStringParser.toForeignKeyInfo(ci, tnames);
                ttl.add(ei);
            }
        }

        if (ttl == null)
            return SchemaTypeUtils.emptyArray;

        return ttl.toArray();
    }

    /**
     * True when any of the ten cache flags is set.
     */
    static boolean anyFlagSet(CacheFlags flags)
    {
        return flags.catalogs || flags.schemas || flags.tables || flags.views || flags.columns
            || flags.procedures || flags.functions || flags.procedureParameters || flags.functionParameters
            || flags.indexes;
    }

    private ScriptLoader getMetadataStore()
    {
        if (null == metadataStore)
            metadataStore = new ScriptLoader(this, null);

        return metadataStore;
    }

    /**
     * Parses the cache options from the connection string. Any failure gives default options.
     */
    public CacheOptions getConnectionInfo()
    {
        CacheOptions connectionInfo;

        try
        {
            String connectionString = getConnectionString();
            connectionInfo = CacheOptions.parseOptions(connectionString, null, null);
        }
        catch (Exception e)
        {
            connectionInfo = new CacheOptions();
        }

        return connectionInfo;
    }


    /**
     * Returns the store entry for table.type only if it exists and its first record's catalog and
     * schema match the given ones where both sides are set. Its info:name must also equal the
     * table name, ignoring case.
     */
    private PropertyEntry findCatalogEntry(String catalog, String schema, String tableName, String tableType) throws Exception
    {
        if (tableName == null)
            return null;

        ScriptLoader store = getMetadataStore();
        PropertyEntry df = store.resolveFile(tableName + "." + tableType);

        if (df == null)
            return null;

        List records = store.getObjectInfo(df);

        if (records.size() > 0)
        {
            ResultRow props = (ResultRow)records.get(0);
            String catName = props.get("other:catalog");

            if (catalog != null && catName != null && !StringUtil.equalsIgnoreCase(catalog, catName))
                return null;

            String schemaName = props.get("other:schema");

            if (schema != null && schemaName != null && !StringUtil.equalsIgnoreCase(schema, schemaName))
                return null;

            String tableInfo = props.get("info:name");
            if (StringUtil.equalsIgnoreCase(tableName, tableInfo))
                return df;
        }

        return null;
    }

    /**
     * The copy renumbers the columns by their position, starting at 0, and overwrites the other
     * descriptor settings with fixed values. A null input gives an empty index.
     */
    // Index rows for a table whose source reports none: its primary key, as one unique index.
    private ColumnInfo[] fallbackColumns(String catalog, String schema, String table) throws Exception
    {
        // Uses the default primary key options. Each key column becomes one index row, with the
        // key name as the index name and the key sequence as its position.
        PrimaryKeyInfo[] keys = getPrimaryKeys(catalog, schema, table);
        ColumnInfo[] rows = new ColumnInfo[keys == null ? 0 : keys.length];
        for (int i = 0; i < rows.length; i++)
        {
            PrimaryKeyInfo k = keys[i];
            rows[i] = new ColumnInfo(k.getCatalog(), k.getSchema(), k.getTable(), k.getKeyName(), k.getColumn(), true, true, java.sql.DatabaseMetaData.tableIndexOther, "A", k.getKeySeq(), null);
        }
        return rows;
    }

    private static ColumnList copyColumns(ColumnList icons) throws CodedException2
    {
        ColumnDescriptor ci;
        List copy = new ArrayList();

        if (icons != null)
        {
            for (int i = 0; i < icons.size(); i++)
            {
                ci = (ColumnDescriptor)icons.get(i);
                // The copy keeps the type, size, scale, nullability and remarks, and is nullable
                // and writable whatever the source column was.
                ColumnDescriptor nci = ColumnDescriptor.derive(ci
                    , i
                    , ci.getCatalogName()
                    , ci.getSchemaName()
                    , ci.getTableName()
                    , null
                    , ci.getColumnName()
                    , null
                    , ci.getDataType()
                    , ci.getSize()
                    , ci.getColumnSize()
                    , ci.getPrecision()
                    , ci.getScale()
                    , false
                    , false
                    , false
                    , true
                    , false
                    , false
                    , false
                    , ci.getDescription()
                    , ci.getDefaultValue()
                );
                copy.add(nci);
            }
        }

        return new ColumnList((ColumnDescriptor[])copy.toArray(new ColumnDescriptor[copy.size()]));
    }

    /**
     * Collects the source columns an expression refers to, looking names up in the per-source
     * lists that collectTableColumns built.
     */
    class ColumnInfoResolver extends StatementRewriter {

        private final Hashtable<String, ColumnList> resultsByName;
        private ColumnList collected = new ColumnList();

        public ColumnInfoResolver(Hashtable<String, ColumnList> resultsByName)
        {
            this.resultsByName = resultsByName;
        }

        @Override
        protected NamedTypeBase rewriteExpression(NamedTypeBase expression)  throws Exception
        {
            if (expression instanceof NamedColumn)
            {
                NamedColumn columnExpr = (NamedColumn)expression;
                TableSource qualifier = columnExpr.getTable();

                if (qualifier != null && qualifier.getDisplayName() != null)
                {
                    String tableName = qualifier.getDisplayName().toLowerCase();

                    // A qualifier naming a known source is tried first and stops at the first
                    // match.
                    if (resultsByName.containsKey(tableName))
                    {
                        ColumnList index = resultsByName.get(tableName);

                        int colIndex = index.indexOfColumn(columnExpr.getTableName(), columnExpr.getColumnName());

                        if (colIndex > -1)
                        {
                            collected.add(index.get(colIndex));
                            return expression;
                        }
                    }
                }

                // now search all keys since the qualifier didn't help narrow this down
                Enumeration tKeys = resultsByName.keys();

                while (tKeys.hasMoreElements())
                {
                    String tableName = tKeys.nextElement().toString();
                    ColumnList index = resultsByName.get(tableName);
                    int colIndex = index.indexOfColumn(columnExpr.getTableName(), columnExpr.getColumnName());

                    // Every list holding the column adds it, so an unqualified name present in two
                    // sources adds two entries.
                    if (colIndex > -1)
                    {
                        collected.add(index.get(colIndex));
                    }
                }
            }
            else if (expression instanceof ExistsCondition)
            {
                rewriteOperand(((ExistsCondition) expression).getOwnerType());
            }
            else
            {
                return super.rewriteExpression(expression);
            }

            return expression;
        }

        /**
         * Resets the list on each call. Errors are swallowed, and the columns found before them
         * are returned.
         */
        public ColumnList collect(NamedTypeBase expr)
        {
            try
            {
                collected = new ColumnList();
                rewriteExpression(expr);
            }
            catch (Exception e)
            {
            }
            return collected;
        }
    }

    /**
     * Example: key BooleanAsBit with null removes booleanasbit, and any other value replaces it.
     */
    private static void putOrRemoveLowercase(Hashtable attributes, String key, String val)
    {
        String lowerCaseKey = key.toLowerCase();

        if (val == null)
        {
            if (attributes.containsKey(lowerCaseKey))
                attributes.remove(lowerCaseKey);
        }
        else
            attributes.put(lowerCaseKey, val);
    }

    static String nextId()
    {
        return idCounter.incrementAndGet() + "";
    }

    private static int indexOfIgnoreCase(String[] values, String value)
    {
        if (values != null)
        {
            for (int i = 0; i < values.length; i++)
            {
                if (StringUtil.equalsIgnoreCase(values[i], value))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Match types 2 through 6 count; 0, 1 and any other value do not.
     */
    private static boolean isFailureStatus(ParsedName parsedName)
    {
        return (parsedName.matchType == 4 ||
            parsedName.matchType == 2 ||
            parsedName.matchType == 3 ||
            parsedName.matchType == 5 ||
            parsedName.matchType == 6);
    }

    /**
     * ErrorLevel Fatal rethrows only fatal exceptions, All rethrows everything and None swallows
     * all. Swallowed errors are logged at level 1 as suppressed.
     */
    public static boolean shouldRethrow(CacheConnectionBase cx, Exception exception)
    {
        boolean rethrow = false;
        ErrorLevel level = cx.getErrorLevel();

        switch (level)
        {
            case Fatal:
                rethrow = SqlExceptions.isFatal(exception);
                break;

            case All:
                rethrow = true;
                break;

            default:
                rethrow = false;
                break;
        }

        if (!rethrow)
        {
            cx.log(1, Messages.SUPPRESSED_ERROR, CodedException.messageOf(exception));
        }

        return rethrow;
    }


    // checks the connection properties against their validation rules and throws the first problem found
    public void validateProperties() throws CodedException2
    {
        // When no supported properties are listed, nothing is validated. The built-in rules run
        // first, then those from the provider's setting.
        List props = getSupportedProperties();

        if (null != props && 0 != props.size())
        {
            ValidationReport vReport = new ValidationReport(properties, props, getMetadataBuilder());

            vReport.validate(propertyValidators);
            vReport.validate((HashMap)getSetting(DriverProperty.ConnectionPropertyToValidationRulesMap, (Object)null));

            CodedException2 vEx = vReport.throwIfInvalid();

            if (null != vEx)
                throw vEx;
        }
    }

    /**
     * Only string values are checked. A warning is logged when the value differs from the catalog
     * entry at offset BuildInfo.mode, and the explanation is read at offset BuildInfo.level.
     */
    private void warnIfDeprecated(String property, Object value)
    {
        if (value instanceof String)
        {
            int deprecatedIndex = BuildInfo.indexOfSetting(property);

            if (deprecatedIndex >= 0)
            {
                if (!StringUtil.equalsIgnoreCase(BuildInfo.settings[deprecatedIndex + BuildInfo.mode], (String)value))
                {
                    log(1, Messages.DEPRECATED_PROPERTY, "Warning: The " +
                        "property {0} has been deprecated, and will be removed in future " +
                        "versions of {1}. To make sure this connection keeps working, please " +
                        "unset this property. Explanation: {2}"
                        , property
                        , BuildInfo.dataSourceName
                        , BuildInfo.settings[deprecatedIndex + BuildInfo.level]
                    );
                }
            }
        }
    }

// Connection state and nested helpers. LoggingMetadata wraps metadata queries with logging
// and applies the identifier settings of the connection to their results.
	private String textValue;

	class LoggingMetadata extends DatabaseMetaDataImpl.LoggingMetadata {

		/**
		 * The owning connection, used for logging and for the identifier settings.
		 */
		private CacheConnectionBase connection;

		LoggingMetadata(ProviderConnection source, CacheConnectionBase connection) {
			super(source, connection);
			this.connection = connection;
		}

		@Override
		Table[] getTablesByTypes(String catalog, String schema, String tableNamePattern, String[] types) throws Exception {
			return this.listTables(catalog, schema, tableNamePattern, types);
		}

		// MetadataStatement's one member: switch the catalog the queries run against.
		@Override
		public void invoke(String catalog) throws Exception {
			this.setCatalog(catalog);
		}

		@Override
		public ProcedureColumn[] getProcedureParameters(String catalog, String schema,
				String procedure) throws Exception {
			// The start is logged at level 2 and the end at level 1 with the row count and elapsed
			// ms, or with the error message before rethrowing.
			this.connection.log(2, LogCategory.METADATA, MessageBundle.format(
					"Executing procedure parameters schema query: [{0}]", //$NON-NLS-1$
					new Object[] { procedure == null ? "<NULL>" : procedure })); //$NON-NLS-1$
			long t1 = System.currentTimeMillis();
			try {
				ProcedureColumn[] ret = getConnection().getProcedureParameters(catalog, schema,
						procedure);

				if (ret != null) {
					ConnectionSettings options = this.connection
							.getSettings();

					// Rows are rebuilt only when a setting changes them: catalog or schema
					// blanked, names upper-cased, or column type 3 mapped.
					if (options.upperCaseIdentifiers || !options.returnCatalog || !options.returnSchema || options.mapResultColumnsAsOutParameters) {
						for (int i = 0; i < ret.length; i++) {
							ProcedureColumn col = ret[i];
							String c = col.getPath();
							String s = col.getUser();
							String n = col.getPassword();
							String cn = col.getNonce();
							int colType = col.getTimeout();
							boolean b = false;

							if (!options.returnCatalog && c != null) {
								c = null;
								b = true;
							}

							if (!options.returnSchema && s != null) {
								s = null;
								b = true;
							}

							// column type 3 is reported as type 4
							if (options.mapResultColumnsAsOutParameters && colType == 3) {
								colType = 4;
								b = true;
							}

							if (options.upperCaseIdentifiers) {
								c = StringUtil.toUpperCase(c);
								s = StringUtil.toUpperCase(s);
								n = StringUtil.toUpperCase(n);
								cn = StringUtil.toUpperCase(cn);
								b = true;
							}

							// Rows left unchanged keep their original object.
							if (b) {
								ret[i] = ProcedureColumn.withConnection(
										col,
										col.getPort(), col.getRealm(), c, s, n, cn, colType,
										col.getRetries(), col.getBufferSize(), col.getChunkSize(), col
												.getPageSize(), col.isSecure(), col.isCompressed(), col.getProxyHost(), col.getProxyUser());
							}
						}
					}
				}

				long t2 = System.currentTimeMillis();
				this.connection
						.log(1, LogCategory.METADATA, StringUtil
								.formatMessage(
										"{0}{1}{2}", new String[] { MessageBundle.format("Executed procedure parameters schema query: [{0}]", new Object[] { procedure == null ? "<NULL>" : procedure }), " ", MessageBundle.format("Success: {0} results ({1} ms)", Integer.valueOf(ret == null ? 0 : ret.length), Long.valueOf(t2 - t1)) })); //$NON-NLS-1$ //$NON-NLS-2$
				return ret;
			} catch (Exception e) {
				this.connection
						.log(1, LogCategory.METADATA, StringUtil
								.formatMessage(
										"{0}{1}{2}", new String[] { MessageBundle.format("Executed procedure parameters schema query: [{0}]", new Object[] { procedure == null ? "<NULL>" : procedure }), " ", MessageBundle.format("Error: {0}", new Object[] { StringUtil.getMessage(e) }) })); //$NON-NLS-1$ //$NON-NLS-2$
				throw e;
			}
		}

		@Override
		public RoutineMetadata[] getFunctions(String catalog, String schema,
				String procedureNamePattern) throws Exception {
			this.connection.log(2, LogCategory.METADATA, MessageBundle.format(
					"Executing procedure schema query: [{0}]", //$NON-NLS-1$
					new Object[] { procedureNamePattern == null ? "<NULL>" : procedureNamePattern })); //$NON-NLS-1$
			long t1 = System.currentTimeMillis();
			try {
				RoutineMetadata[] ret = getConnection().getFunctions(catalog, schema,
						procedureNamePattern);

				if (ret != null) {
					ConnectionSettings options = this.connection
							.getSettings();

					if (options.upperCaseIdentifiers || !options.returnCatalog || !options.returnSchema) {
						for (int i = 0, count = ret.length; i < count; i++) {
							RoutineMetadata col = ret[i];
							String c = col.getCatalog();
							String s = col.getSchema();
							String n = col.getSpecificName();
							boolean b = false;

							if (!options.returnCatalog && c != null) {
								c = null;
								b = true;
							}

							if (!options.returnSchema && s != null) {
								s = null;
								b = true;
							}

							if (options.upperCaseIdentifiers) {
								c = StringUtil.toUpperCase(c);
								s = StringUtil.toUpperCase(s);
								n = StringUtil.toUpperCase(n);
								b = true;
							}

							if (b) {
								ret[i] = RoutineMetadata.copyWithTypes(
										col, c, s, n, col.getName(), col
												.getReturnType(), col.isDeterministic(), col.getComment()
										);
							}
						}
					}
				}

				long t2 = System.currentTimeMillis();
				this.connection
						.log(1, LogCategory.METADATA, StringUtil
								.formatMessage(
										"{0}{1}{2}", new String[] { MessageBundle.format("Executed procedure schema query: [{0}]", new Object[] { procedureNamePattern == null ? "<NULL>" : procedureNamePattern }), " ", MessageBundle.format("Success: {0} results ({1} ms)", Integer.valueOf(ret == null ? 0 : ret.length), Long.valueOf(t2 - t1)) })); //$NON-NLS-1$ //$NON-NLS-2$
				return ret;
			} catch (Exception e) {
				this.connection
						.log(1, LogCategory.METADATA, StringUtil
								.formatMessage(
										"{0}{1}{2}", new String[] { MessageBundle.format("Executed procedure schema query: [{0}]", new Object[] { procedureNamePattern == null ? "<NULL>" : procedureNamePattern }), " ", MessageBundle.format("Error: {0}", new Object[] { StringUtil.getMessage(e) }) })); //$NON-NLS-1$ //$NON-NLS-2$
				throw e;
			}
		}

		@Override
		public ProcedureColumn[] getFunctionParameters(String catalog, String schema,
				String procedure) throws Exception {
			this.connection.log(2, LogCategory.METADATA, MessageBundle.format(
					"Executing procedure parameters schema query: [{0}]", //$NON-NLS-1$
					new Object[] { procedure == null ? "<NULL>" : procedure })); //$NON-NLS-1$
			long t1 = System.currentTimeMillis();
			try {
				ProcedureColumn[] ret = getConnection().getFunctionParameters(catalog, schema,
						procedure);

				if (ret != null) {
					ConnectionSettings options = this.connection
							.getSettings();

					if (options.upperCaseIdentifiers || !options.returnCatalog || !options.returnSchema) {
						for (int i = 0; i < ret.length; i++) {
							ProcedureColumn col = ret[i];
							String c = col.getPath();
							String s = col.getUser();
							String n = col.getPassword();
							String cn = col.getNonce();
							boolean b = false;

							if (!options.returnCatalog && c != null) {
								c = null;
								b = true;
							}

							if (!options.returnSchema && s != null) {
								s = null;
								b = true;
							}

							if (options.upperCaseIdentifiers) {
								c = StringUtil.toUpperCase(c);
								s = StringUtil.toUpperCase(s);
								n = StringUtil.toUpperCase(n);
								cn = StringUtil.toUpperCase(cn);
								b = true;
							}

							if (b) {
								ret[i] = ProcedureColumn.withProxy(
										col,
										col.getPort(), col.getRealm(), c, s, n, col.getHost(), cn,
										col.getTimeout(), col.getRetries(), col
												.getBufferSize(), col.getChunkSize(), col
												.getPageSize(), col.isSecure(), col.isCompressed(), col.getProxyHost(), col.getProxyUser());
							}
						}
					}
				}

				long t2 = System.currentTimeMillis();
				this.connection
						.log(1, LogCategory.METADATA, StringUtil
								.formatMessage(
										"{0}{1}{2}", new String[] { MessageBundle.format("Executed procedure parameters schema query: [{0}]", new Object[] { procedure == null ? "<NULL>" : procedure }), " ", MessageBundle.format("Success: {0} results ({1} ms)", Integer.valueOf(ret == null ? 0 : ret.length), Long.valueOf(t2 - t1)) })); //$NON-NLS-1$ //$NON-NLS-2$
				return ret;
			} catch (Exception e) {
				this.connection
						.log(1, LogCategory.METADATA, StringUtil
								.formatMessage(
										"{0}{1}{2}", new String[] { MessageBundle.format("Executed procedure parameters schema query: [{0}]", new Object[] { procedure == null ? "<NULL>" : procedure }), " ", MessageBundle.format("Error: {0}", new Object[] { StringUtil.getMessage(e) }) })); //$NON-NLS-1$ //$NON-NLS-2$
				throw e;
			}
		}

		@Override
		public ColumnInfo[] getIndexes(String catalog, String schema,
				String procedureNamePattern) throws Exception {
			this.connection.log(2, LogCategory.METADATA, MessageBundle.format(
					"Executing indexes schema query: [{0}]", //$NON-NLS-1$
					new Object[] { procedureNamePattern == null ? "<NULL>" : procedureNamePattern })); //$NON-NLS-1$
			long t1 = System.currentTimeMillis();
			try {
				ColumnInfo[] ret = getConnection().getIndexes(catalog, schema,
						procedureNamePattern);

				if (ret != null) {
					ConnectionSettings options = this.connection
							.getSettings();

					if (options.upperCaseIdentifiers || !options.returnCatalog || !options.returnSchema) {
						for (int i = 0; i < ret.length; i++) {
							ColumnInfo col = ret[i];
							String c = col.getCatalog();
							String s = col.getSchema();
							String t = col.getTableName();
							String n = col.getIndexName();
							String cn = col.getColumnName();
							boolean b = false;

							if (!options.returnCatalog && c != null) {
								c = null;
								b = true;
							}

							if (!options.returnSchema && s != null) {
								s = null;
								b = true;
							}

							if (options.upperCaseIdentifiers) {
								c = StringUtil.toUpperCase(c);
								s = StringUtil.toUpperCase(s);
								t = StringUtil.toUpperCase(t);
								n = StringUtil.toUpperCase(n);
								cn = StringUtil.toUpperCase(cn);
								b = true;
							}

							if (b) {
								ret[i] = ColumnInfo.withNames(col,
										c, s, t, n, cn
										);
							}
						}
					}
				}

				long t2 = System.currentTimeMillis();
				this.connection
						.log(1, LogCategory.METADATA, StringUtil
								.formatMessage(
										"{0}{1}{2}", new String[] { MessageBundle.format("Executed  indexes schema query: [{0}]", new Object[] { procedureNamePattern == null ? "<NULL>" : procedureNamePattern }), " ", MessageBundle.format("Success: {0} results ({1} ms)", Integer.valueOf(ret == null ? 0 : ret.length), Long.valueOf(t2 - t1)) })); //$NON-NLS-1$ //$NON-NLS-2$
				return ret;
			} catch (Exception e) {
				// Warnings are logged at level 2 and errors at level 1; both are rethrown.
				if (ExceptionUtil.isWarning(e)) {
					this.connection
							.log(2, LogCategory.METADATA, StringUtil
									.formatMessage(
											"{0}{1}{2}", new String[] { MessageBundle.format("Executed  indexes schema query: [{0}]", new Object[] { procedureNamePattern == null ? "<NULL>" : procedureNamePattern }), " ", MessageBundle.format("Warning: {0}", new Object[] { StringUtil.getMessage(e) }) })); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					this.connection
							.log(1, LogCategory.METADATA, StringUtil
									.formatMessage(
											"{0}{1}{2}", new String[] { MessageBundle.format("Executed  indexes schema query: [{0}]", new Object[] { procedureNamePattern == null ? "<NULL>" : procedureNamePattern }), " ", MessageBundle.format("Error: {0}", new Object[] { StringUtil.getMessage(e) }) })); //$NON-NLS-1$ //$NON-NLS-2$
				}
				throw e;
			}
		}

		@Override
		public void setCatalog(String catalog) throws Exception {
			// Only a MetadataStatement delegate can change its catalog; any other delegate ignores
			// the call.
			if (delegate instanceof MetadataStatement) {
				((MetadataStatement) delegate).setCatalog(catalog);
			}
		}

		@Override
		public ForeignKeyInfo[] getForeignKeys(String catalog, String schema,
				String table, int optionKeyType) throws Exception {
			return getConnection().getForeignKeys(catalog, schema, table,
					optionKeyType);
		}

		/**
		 * Lists tables and views, using the Tables and Views settings in place of the plain
		 * provider listing when they are set. A null types filter applies both settings; otherwise
		 * TABLE and VIEW in the filter pick them. Rows are then rewritten per identifier settings,
		 * and views are added as tables when asked.
		 */
		private Table[] listTables(String catalog, String schema,
				String tableNamePattern, String[] types) throws Exception {
			this.connection.configLoader.load(this.connection);

			ConnectionSettings options = this.connection.configLoader;

			Map map = StringUtil.toCaseInsensitiveMap(types);
			String tspec = null;
			String vspec = null;

			if (map == null) {
				// all tables / views
				tspec = options.tables;
				vspec = options.views;
			} else {
				if (map.containsKey("TABLE")) {
					tspec = options.tables;
				}

				if (map.containsKey("VIEW")) {
					vspec = options.views;
				}
			}

			TableMetaDataList tl = new TableMetaDataList();
			final ProviderConnection con = getConnection();
			boolean b;

			// With neither setting, the provider listing is used unchanged.
			if (StringUtil.isEmpty(tspec) && StringUtil.isEmpty(vspec)) {
				tl.addElements(con.getTables(catalog, schema,
						tableNamePattern, types));
			} else {
				if (!StringUtil.isEmpty(tspec)) {
					// configured tables; a "*" entry keeps every table the driver reports
					TableMetaDataList all = new TableMetaDataList(con.getTables(
							catalog, schema, tableNamePattern, this.connection
									.getNameListProvider().getNames()));
					TableMetaDataList matches = new TableMetaDataList();
					b = addMatchingTables(tspec, matches, true, catalog,
							schema);

					// A * entry keeps the whole provider list, and named entries then add only
					// rows the provider did not return. Without *, a named entry found in the
					// provider list uses the provider's row, and the others are added as built.
					if (b) {
						tl.appendAll(all);
					}

					for (Table table : matches.<Table>getRows()) {
						int idx = all.indexOfTable(table
								.getCatalog(), table.getSchema(),
								table.getName());

						if (idx > -1) {
							if (!b) {
								tl.add(all.get(idx));
							}
						} else {
							tl.add(table);
						}
					}
				}

				if (!StringUtil.isEmpty(vspec)) {
					// configured views; a "*" entry keeps every view the driver reports
					TableMetaDataList all = new TableMetaDataList(con.getTables(
							catalog, schema, tableNamePattern, this.connection
									.getNameListProvider().getAliases()));
					TableMetaDataList matches = new TableMetaDataList();
					b = addMatchingTables(vspec, matches, false, catalog,
							schema);

					if (b) {
						tl.appendAll(all);
					}

					for (Table table : matches.<Table>getRows()) {
						int idx = all.indexOfTable(table
								.getCatalog(), table.getSchema(),
								table.getName());

						if (idx > -1) {
							if (!b) {
								tl.add(all.get(idx));
							}
						} else {
							tl.add(table);
						}
					}
				}
			}

			if (options.upperCaseIdentifiers || !options.returnCatalog || !options.returnSchema || options.returnViewsAsTables) {
				for (int i = 0, count = tl.size(); i < count; i++) {
					Table col = (Table) tl.get(i);
					String c = col.getCatalog();
					String s = col.getSchema();
					String t = col.getName();
					String n = col.getType();
					boolean bx = false;

					if (!options.returnCatalog && c != null) {
						c = null;
						bx = true;
					}

					if (!options.returnSchema && s != null) {
						s = null;
						bx = true;
					}

					if (options.upperCaseIdentifiers) {
						c = StringUtil.toUpperCase(c);
						s = StringUtil.toUpperCase(s);
						t = StringUtil.toUpperCase(t);
						bx = true;
					}

					// With returnViewsAsTables, every view type is reported as TABLE.
					if (options.returnViewsAsTables && StringUtil.containsLike(this.connection.getNameListProvider().getAliases(), n)) {
						n = "TABLE";
						bx = true;
					}

					if (bx) {
						tl.set(i, Table.copyWith(
								col, c, s, t, n, col.getRemarks(), col.getTypeCatalog(), col.getExtras()));
					}
				}
			}

			b = false;

			if (options.returnViewsAsTables) {
				// views are listed as tables too
				if (map != null) {
					if (map.containsKey("TABLE")) {
						b = true;
					}
				} else {
					b = true;
				}
			}

			// Views are listed through a recursive call with the view types as the filter. That
			// call adds nothing further unless TABLE is one of the view types.
			if (b) {
				tl.addElements(listTables(catalog, schema, tableNamePattern, this.connection.getNameListProvider().getAliases()));
			}

			return tl.buildIndex();
		}

		/**
		 * Parses the comma list into Table rows for the current catalog and schema, and returns
		 * whether a * entry was present. Example: Orders without a qualifier gives a row named
		 * Orders in the default or given catalog and schema. An entry qualified with another
		 * catalog or schema is skipped.
		 */
		private boolean addMatchingTables(String tspec,
				TableMetaDataList af, boolean ise, String catalog,
				String schema) throws Exception {
			if (StringUtil.isEmpty(tspec)) {
				return false;
			}

			final boolean mcol = this.connection.getBooleanProperty(
					DriverProperty.SupportsOnlyCatalogOrSchema, false);
			final boolean mcat = this.connection
					.getBooleanProperty(DriverProperty.SupportsMultipleCatalogs,
							false);
			final boolean msch = this.connection.getBooleanProperty(
					DriverProperty.SupportsMultipleSchemas, false);

			String ccat = this.connection.getDefaultCatalog();
			String csch = this.connection.getDefaultSchema();

			if (mcat && !StringUtil.isEmpty(catalog)) {
				ccat = catalog;
			}

			if (msch && !StringUtil.isEmpty(schema)) {
				csch = schema;
			}

			boolean b = false;

			for (String tx : StringUtil.split(tspec, true, new char[] {','},
					true, true)) {
				if (tx.equals("*")) {
					b = true;
				} else {
					// [a:|a.]b
					final TableSource dn = RoutineParser.parseName(new SqlTokenReader(tx));
					String st = dn.getSchema();
					String t = dn.getTable();

					// Sources that support only a catalog, or only a schema, put the single
					// qualifier into the matching slot.
					if (mcol && mcat) {
						st = t;
						t = null;
					} else if (mcol && msch) {
						st = null;
					}

					if (st != null && !StringUtil.isEmpty(ccat)
							&& !StringUtil.equalsIgnoreCase(st, ccat)) {
						continue;
					}

					if (t != null && !StringUtil.isEmpty(csch)
							&& !StringUtil.equalsIgnoreCase(t, csch)) {
						continue;
					}

					st = st == null ? ccat : st;
					t = t == null ? csch : t;

					String n = dn.getName();

					if (this.connection.configLoader.upperCaseIdentifiers) {
						n = StringUtil.toUpperCase(n);
					}

					af.add(new Table(st, t, n, ise ? "TABLE" : "VIEW", null, null, false, null
							));
				}
			}

			return b;
		}
	}

   // The merged pieces call one accessor under several names; these forward to the one that holds the logic.
   public String getConnectionProperty(String name) { return this.getProperty(name); }
   /**
    * Both string lookups end in getProperty, which lower-cases the name and returns only String
    * values.
    */
   public String getSetting(String name) { return this.getProperty(name); }
   public Object getSetting(DriverProperty property, Object defaultValue) { return this.getPropertyOrDefault(property, defaultValue); }
   Object findProperty(DriverProperty property) { return this.getSettingValue(property); }
   public Object getPropertyValue(DriverProperty property) { return this.getSettingValue(property); }
   String[] getStringArray(DriverProperty property) { return this.getStringArraySetting(property); }
   public String getStringProperty(DriverProperty property) { return this.getStringSetting(property); }
   public String getStringProperty(DriverProperty property, String defaultValue) { return this.getStringSetting(property, defaultValue); }
   public boolean getBooleanProperty(DriverProperty property) { return this.isSettingEnabled(property); }
   public boolean getBooleanProperty(DriverProperty property, boolean defaultValue) { return this.getBooleanSetting(property, defaultValue); }
   public boolean isFeatureEnabled(DriverProperty property, boolean defaultValue) { return this.getBooleanSetting(property, defaultValue); }
   public boolean getBooleanSetting(String name, boolean defaultValue) { return this.getBooleanProperty(name, defaultValue); }
   public boolean getBoolean(String name, boolean defaultValue) { return this.getBooleanProperty(name, defaultValue); }
   /**
    * putSetting goes through setProperty, which refuses most names after load. putValue goes
    * straight to setConnectionProperty.
    */
   void putSetting(String name, String value) { this.setProperty(name, value); }
   void putValue(String name, String value) { this.setConnectionProperty(name, value); }
   /**
    * Lower-cases the name but does not strip whitespace, unlike setConnectionProperty.
    */
   void removeSetting(String name) { this.properties.remove(StringUtil.toLowerCaseInvariant(name)); }
   // CatalogProperty/SchemaProperty settings hold the name of the connection property to read.
   String getPropertyName(DriverProperty property) { return this.getStringSetting(property); }
   String getPropertyKey(DriverProperty property) { return this.getStringSetting(property); }
   String getSchemaSetting() { return this.getSchemaOption(); }
   String getDataPath() { return this.getUserViewsPath(); }
   String getLocalViewsPath() { return this.getUserViewsPath(); }
   // In-memory objects (e.g. a UserDefinedViewsStore) are passed in as connection properties.
   Object getCustomObject(String name) { return this.getRawProperty(name); }
   Object getSessionObject(String name) { return this.getRawProperty(name); }
   /**
    * The default catalog and schema are the current values, including a setCatalog override.
    */
   public String getDefaultCatalog() { return this.getCatalog(); }
   public String getDefaultSchema() { return this.getSchema(); }
   // Catalog/schema/table names that matched as a whole were passed to the lookup; only wildcard patterns need filtering after it.
   static boolean isPattern(ParsedName name) { return name != null && name.matchType > 1; }
   // Names the callers use for the members above.
   public ConnectionLogger getLogger() { return this.getLogSink(); }
   public String getConnectionId() { return this.connectionId; }
   public AbstractOpFactory getOpFactory() { return this.getConnectionHelper(); }
   public ProviderConnection getMetadataConnection() { return this.getMetadataContext(); }
   public CachedConnectionSettings getSocketFactory() { return this.getConnectionSettings(); }
   public PseudoColumnFilter getPseudoColumnFilter() throws Exception { return this.getPseudoColumns(); }
   public boolean getBooleanOption(String name, boolean defaultValue) { return this.getBooleanProperty(name, defaultValue); }
   public String getString(String name) { return this.getProperty(name); }
   public String getString(DriverProperty property, String defaultValue) { return this.getStringSetting(property, defaultValue); }
   public int getInt(DriverProperty property, int defaultValue) { return this.getIntProperty(property, defaultValue); }
   public Object getValue(DriverProperty property) { return this.getSettingValue(property); }
   public boolean isEnabled(DriverProperty property) { return this.isSettingEnabled(property); }
   public boolean isEnabled(DriverProperty property, boolean defaultValue) { return this.getBooleanSetting(property, defaultValue); }
   public boolean isPropertyEnabled(DriverProperty property, boolean defaultValue) { return this.getBooleanSetting(property, defaultValue); }
   public boolean hasConnectionFlag(DriverProperty property) { return this.isSettingEnabled(property); }
   String[] getArrayProperty(DriverProperty property) { return this.getStringArraySetting(property); }
   boolean isSupported(DriverProperty property) { return this.isSettingEnabled(property); }
   PseudoColumnFilter getDefaultFilter() throws Exception { return this.getPseudoColumns(); }
   Result getResultState() { return this.getResult(); }
   CatalogEntry[] listCatalogs() throws Exception { return this.getCatalogs(); }
   public NameListProvider getNameListProvider() { return this.getNameProvider(); }
   DatabaseValueConverter getMetadataBuilder() { return this.getMetadataConverter(); }
   String getUserId() { return this.getProperty("user"); }
   public int getLogLevel() { return this.getVerbosity(); }
   public boolean isPassThrough() { return this.isQueryPassthrough(); }
   public boolean isPassthroughEnabled() { return this.isQueryPassthrough(); }
   public boolean isPassthroughMode() { return this.isQueryPassthrough(); }
   public void log(int level, LogCategory category, String message) { this.logMessage(level, category, message); }
   // Names the DatabaseMetaDataImpl half (the base class) calls the members above by.
   public void setSetting(String name, String value) { this.setProperty(name, value); }
   public void setSetting(String name, Object value) { this.setConnectionProperty(name, value); }
   public Object getRawSetting(String name) { return this.getRawProperty(name); }
   public String getStringSetting(String name) { return this.getStringProperty(name); }
   public int getIntSetting(String name, int defaultValue) { return this.getIntProperty(name, defaultValue); }
   public Object getPropertyObject(DriverProperty property) { return this.getProperty(property); }
   public Object getObjectProperty(String name) { return this.getRawProperty(name); }
   // A setting that the provider permissions withhold is dropped, so it takes no effect.
   public void addIgnoredSetting(String name) { this.removeSetting(name); }
   public boolean isUppercaseIdentifiers() { return this.isUpperCaseIdentifiers(); }
   public String getLogFilePath() { return this.getLogFile(); }
   public String getLogSinkName() { return this.altName; }
   public String getInstanceId() { return this.getClientIdentifier(); }
   public int resolveLogLevel(boolean validate) throws Exception { return this.resolveVerbosity(validate); }
   public String getViewsStoreName() { return this.getUserViewsPath(); }
   public ProviderConnection getBaseContext() { return this.getContext(); }
   public ProviderConnection currentContext() { return this.getContext(); }
   public ProviderConnection createConnection() throws Exception { return this.createDefaultContext(); }
   public String getDefaultTokenContext() throws Exception { return this.resolveExternalToken(); }
   public StorageAccess createStorageAccess() { return this.createStorage(); }
   // Each loaded extension that is a Handler is handed this connection.
   public void registerProviderOptions(ConnectionTask extension) { this.attach(extension); }
   public void registerDataTypeExtension(ColumnTypeConverter extension) { this.attach(extension); }
   public void registerCustomizedDataType(DelegatingSession extension) { this.attach(extension); }
   public void registerFunctionResolver(ResultReader extension) { this.attach(extension); }
   public void registerBulkInfoColumns(ItemProvider extension) { this.attach(extension); }
   public void registerCapabilities(PartSplitter extension) { this.attach(extension); }
   public void registerTableTypeExtension(NameListProvider extension) { this.attach(extension); }
   public void registerUpdateKeyProvider(ExecutorFactory extension) { this.attach(extension); }
   public void registerDeleteKeyProvider(KeyColumnProvider extension) { this.attach(extension); }
   // PropertyStringBuilder's option bits 0x10/0x20 mask and 0x100..0x1000 leave out these groups of keys.
   public boolean isSecretKey(String name) { return this.isSensitiveKey(name); }
   public boolean isExternalToken(String name, String value) { return this.isExternalTokenSetting(name, value); }
   public boolean isSecretProperty(String name) { return this.isPasswordKey(name); }
   public boolean isExcludedA(String name) { return this.isHiddenKey(name); }
   public boolean isExcludedB(String name) { return this.isHiddenProperty(name); }
   public boolean isExcludedC(String name) { return this.isCacheKeyProperty(name); }
   public boolean isExcludedD(String name) { return this.isRtkKey(name); }
   public boolean isExcludedE(String name) { return this.isUnderscoreKey(name); }
   // closed is set once initialize has run to the end (see releaseResources).
   public boolean isLoaded() { return this.closed; }
   public boolean hasPermission(int mask) { return this.hasFlag(mask); }
   public void requirePermission(int mask, String operation) throws ErrorChainException { this.markStatement(mask, operation); }
   public boolean getBoolean(DriverProperty property, boolean defaultValue) { return this.getBooleanSetting(property, defaultValue); }
   public ConnectionSettings getColumnDefaults() { return this.getSettings(); }
   public List<String> getPropertyNames() { return this.listPropertyNames(); }
   /**
    * Makes sure the context exists, then returns the field.
    */
   public SqlContext getSqlContext() { this.getEvalContext(); return this.sqlContext; }
   // createDialect falls back to the shared default visitor when no dialect is configured.
   public boolean usesDialect() { return this.getInfo() != SqlStatement.getDefaultContext(); }
   // ConnectionContext's and ConnectionView's names for the members above.
   public Table[] findTables(String catalog, String schema, String table) throws Exception { return this.getTables(catalog, schema, table); }
   public Table[] findViews(String catalog, String schema, String table) throws Exception { return this.getTableAliases(catalog, schema, table); }
   public ColumnDescriptor[] findColumns(String catalog, String schema, String table) throws Exception { return this.getColumns(catalog, schema, table); }
   public BulkRowsManager getDataProvider() { return this.getRowsManager(); }
   public SessionOptions getSessionOptions(boolean copyData) throws Exception { return this.openSession(copyData); }
   public Hashtable<String, ColumnList> getColumnIndexes(ResultNode node) throws Exception { return this.describeTable(node); }
   public Result getQueryState() { return this.getResult(); }
   /**
    * Copies the names into a new array.
    */
   public String[] listSettingNames() { List<String> names = this.listPropertyNames(); return names.toArray(new String[names.size()]); }
   public ProviderConnection getConnection() { return this.getContext(); }
   public ResultReader buildPlan(ResultNode source) { return this.getResultReader(source); }
   public ConnectionLogger getConnectionLogger() { return this.getLogSink(); }
   public DatabaseValueConverter getStringConverter() { return this.getMetadataConverter(); }
   public DatabaseValueConverter getDateConverter() { return this.getLocalConverter(); }
   public DatabaseValueConverter getNumberConverter() { return this.getDefaultConverter(); }
   public void register(Routine routine) { this.registerRoutine(routine); }
   public DateFormatSpec getDateFormats() { return this.getDateFormatSpec(); }
   public EvalContext getHost() { return this.getEvalContext(); }
   public NormalizeOptions getTransport() { return this.getNormalizeOptions(); }
   public CacheManager getMessageCache() { return this.getCacheManager(); }
   public Object getHandler(Class type) { return this.getExtension(type); }
   public String[] getStringArrayProperty(DriverProperty property, String[] defaultValue) { return this.getStringArraySetting(property, defaultValue); }
   public CacheConnectionBase getProxy() { return this.asConnection(); }
   public String getUserName() { return this.getUserId(); }
   public void log(int level, TextAppender appender, String message, Object... args) { this.logMessage(level, appender, message, args); }
   public String resolveName(String name) { return this.getProperty(name); }
   String resolveSetting(String name) { return this.getProperty(name); }
   public Object resolve(DriverProperty property) { return this.getSettingValue(property); }
   public Object getConnectionProperty(DriverProperty property) { return this.getSettingValue(property); }
   // Names the pieces of this class call their own members by.
   ProviderConnection getActiveConnection() { return this.getContext(); }
   // A user-defined views file conflicts with QueryPassthrough; with it the driver's own keywords apply.
   boolean hasViewsFile() { return this.isQueryPassthrough(); }
   String getViewsFilePath() { return this.getUserViewsPath(); }
   boolean isSchemaIncluded(String catalog, String schema) { return this.matchesCatalogAndSchema(catalog, schema); }
   NameList[] getPrivileges(String catalog, String schema, boolean addView, boolean suppressNotFound) throws Exception { return this.listDatabaseObjects(catalog, schema, addView, suppressNotFound); }
   NameList[] listSchemas(String catalog, boolean catalogCheckOnly) throws Exception { return this.getSchemas(catalog, catalogCheckOnly); }
   ColumnDescriptor[] getColumnDescriptors(String catalog, String schema, String table) throws Exception { return this.getVisibleColumns(catalog, schema, table); }
   ForeignKeyInfo[] getForeignKeysFor(String catalog, String schema, String table, boolean approximate) throws Exception { return this.getColumnInfos(catalog, schema, table, approximate); }
   ColumnList getCachedColumns() throws Exception { return this.getExtensionColumns(); }
   // Secrets inside a nested connection string (Other, SSOProperties) are masked like top-level ones.
   String processSecretValue(String text) {
      PropertyStringBuilder builder = new PropertyStringBuilder(this, text);
      builder.setOptions(0x30);
      return builder.toConnectionString();
   }
   // 0 for a table type, 1 for a view type of the table-type provider, -1 for any other type.
   int classifyTableType(String type) {
      NameListProvider provider = this.getNameProvider();
      if (StringUtil.indexOfIgnoreCase(provider.getNames(), type) > -1) {
         return 0;
      }
      return StringUtil.indexOfIgnoreCase(provider.getAliases(), type) > -1 ? 1 : -1;
   }
   // Names the callers that hold this connection as a DatabaseMetaDataImpl use.
   public boolean supports(String capability) { return this.isFeatureEnabled(capability); }
   public boolean supports(DriverProperty property) { return this.isSettingEnabled(property); }
   public boolean hasCapability(String capability) { return this.isFeatureEnabled(capability); }
   public boolean hasCapability(DriverProperty property) { return this.isSettingEnabled(property); }
   public boolean warnIfDeprecated(String name, boolean defaultValue) { return this.getBooleanSetting(name, defaultValue); }
   public boolean isFlagEnabled(DriverProperty property, boolean defaultValue) { return this.getBooleanSetting(property, defaultValue); }
   public Object getObject(DriverProperty property) { return this.getProperty(property); }
   public Object get(DriverProperty property) { return this.getProperty(property); }
   public Object getRawValue(DriverProperty property) { return this.getSettingValue(property); }
   public String getText(DriverProperty property) { return this.getStringSetting(property); }
   public boolean isOpen() { return this.closed; }
   public boolean isSchemaFile() { return this.isSchemaFile; }
   public boolean isUpperCaseNames() { return this.isUpperCaseIdentifiers(); }
   public boolean usesUpperCaseNames() { return this.isUpperCaseIdentifiers(); }
   public int getLogVerbosity() { return this.getVerbosity(); }
   public String currentCatalog() { return this.getCatalog(); }
   public String currentSchema() { return this.getSchema(); }
   public String getScriptLocation() { return this.getLocation(); }
   // Values read from the client go through the client-settings converter, source values through the server one.
   public DatabaseValueConverter clientConverter() { return this.getMetadataConverter(); }
   public DatabaseValueConverter serverConverter() { return this.getLocalConverter(); }
   public DatabaseValueConverter getTextConverter() { return this.getMetadataConverter(); }
   public DatabaseValueConverter getValueConverter() { return this.getLocalConverter(); }
   public void open() throws CodedException2 { this.connect(); }
   public void close() throws CodedException2 { this.closeConnection(); }
   // Settings (the converters read the connection's date, time and number settings through it).
   public String get(String name) { return this.getProperty(name); }
   public String[] getStrings(DriverProperty property, String[] defaultValue) { return this.getStringArraySetting(property, defaultValue); }
   ProviderConnection createLoggingMetadata(ProviderConnection target) { return new LoggingMetadata(target, this); }
   // Names the statement classes use.
   public BatchStatementExecutor createBatchExecutor(ResultNode command) throws CodedException2 { return this.createStatement(command); }
   public ColumnResolver getColumnResolver() { return this.createResolver(); }
   public ProviderConnection getWarningSource() { return this.getContext(); }
   // The result of the current statement, null when none is kept (getResult creates one).
   public Result getCurrentResult() { return this.sessionInfo; }
   public void clearCurrentResult() { this.clearResult(); }
   public Lifecycle getApiLimit() { return this.getLifecycle(); }
   // ConnectionPropertyProvider's values: this connection's hash code, and the connectionobject
   // property as text (its hash code when not a string, as the connection string writes it).
   public String getHashCodeText() { return String.valueOf(this.hashCode()); }
   public String getConnectionObjectText() { Object o = this.getRawProperty("connectionobject"); return o == null ? null : (o instanceof String ? (String) o : String.valueOf(o.hashCode())); }
   // The shared metadata cache is keyed by the connection string (non-secret settings and their digest).
   public String getIdentifier() throws CodedException2 { return this.getConnectionString(); }
   // ProviderConnection's isConnected and setFetchSize carry the auto-commit mode and the
   // isolation level (see SysScriptConnection.setFetchSize, DelegatingStore.isAutoCommit).
   public boolean isAutoCommit() throws CodedException2 { return this.isConnected(); }
   public void setIsolation(int level) throws CodedException2 { this.setFetchSize(level); }
   public boolean isSettingEnabled(String name, boolean defaultValue) { return this.getBooleanProperty(name, defaultValue); }
   public boolean hasOption(String capability) { return this.isFeatureEnabled(capability); }
   // Offline: statements go to the cache database (StatementBuilder's CacheQueryStatement) and
   // the driver's parse errors are tolerated there.
   public boolean isTolerant() { return this.isOffline(); }
   // No setting in the tree makes a session accept any statement in executeQuery, or any WHERE
   // clause in a batch, beyond QueryPassthrough and AllowUpdatesWithoutKey: both checks stay on.
   public boolean allowsAnyQuery() { return false; }
   public boolean allowsAnyWhereClause() { return false; }
   // The driver's connection properties (name, display name, type) from the property catalog; the
   // validators are looked up by these names.
   List<ValidatorEntry> getSupportedProperties() {
      List<ValidatorEntry> entries = new ArrayList<>();
      StringBatchCursor cursor = BuildInfo.lookupHandler("jdbc");
      while (cursor != null && cursor.advance()) {
         entries.add(new ValidatorEntry(cursor.itemAt(0), cursor.itemAt(1), cursor.itemAt(2)));
      }
      return entries;
   }
   public void addRoutine(Routine routine) { this.registerRoutine(routine); }
   public BulkRowsManager getBulkRows() { return this.getRowsManager(); }
   public StorageAccess getStorage() { return this.getAuthContext(); }
   public int getTimeoutSeconds() { return this.getTimeout(); }
   // NullValueMode / EmptyValueMode.
   public ConversionMode getNullValueHandling() { return this.getFallbackMode(); }
   public ConversionMode getEmptyValueHandling() { return this.getCatalogMode(); }
   public DatabaseInfo getDialectOptions() { return this.getDialect(); }
   // The JDBC connection's names (AbstractConnection).
   public void commitTransaction() throws CodedException2 { this.commit(); }
   public void rollbackTransaction() throws CodedException2 { this.rollback(); }

   // A ping fails when the metadata connection reports it is no longer connected.
   public void ping() throws CodedException2 {
      if (!this.isConnected()) {
         throw ErrorBuilder.create(ErrorCategory.CORE, "The connection is closed.");
      }
   }
   public BulkRowsManager getHostKeyStore() { return this.getRowsManager(); }
   public ColumnList getColumnIndex(String catalog, String schema, String table) throws CodedException2 { return this.getColumnList(catalog, schema, table); }
   public ColumnList getColumnIndex(String catalog, String schema, String table, boolean ordered) throws CodedException2 { return this.getColumnList(catalog, schema, table, ordered); }
   // ReportMetadataExceptions: None (the default), Fatal or All.
   ErrorLevel getErrorLevel() {
      String value = this.getProperty("ReportMetadataExceptions");
      for (ErrorLevel level : ErrorLevel.values()) {
         if (level.name().equalsIgnoreCase(value)) {
            return level;
         }
      }
      return ErrorLevel.None;
   }
   // A bulk operation keeps one rows manager, which the later getRowsManager calls return.
   public void openBulkSession() { this.transactionState = new BulkRowsManager(this); }

   /**
    * Handled the same way as commit: a failure is logged at level 2 and rethrown as a CORE error.
    */
   public void rollback() throws CodedException2 {
      ProviderConnection capi = this.getActiveConnection();

      try {
         capi.rollback();
      } catch (Exception e) {
         this.logSink.logThrowable(2, Messages.GENERAL, e);
         throw ErrorBuilder.createFromException(e, ErrorCategory.CORE);
      }
   }
   // The trial row limit that LicensedConnection sets from TrialVersionRowsLimit for some keys; unset otherwise.
   String none;
   /**
    * Empty values give the default, as missing ones do.
    */
   public String getProperty(String name, String defaultValue) { String value = this.getProperty(name); return StringUtil.isEmpty(value) ? defaultValue : value; }
   // DataSourceConfig copies the user and the URL of its pool here.
   public void setUser(String user) { this.setProperty("user", user); }
   /**
    * Overrides the cached text that getConnectionString returns. A null or empty value makes the
    * next call build it again from the properties.
    */
   public void setConnectionString(String connectionString) { this.connectionString = connectionString; }
}
