package SelveVik;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class CacheConnectionBase implements PropertyProvider, ConnectionHandle2 {

   public static final Object LOCK = new Object();
   private static HashMap<String, Boolean> booleanSettings;
   private static final Object cacheLock = new Object();
   private static final Object LOG_LOCK = new Object();
   private static boolean initialized = false;
   public int columnIndex = -1;
   protected ConnectionChannel connection;

   protected Hashtable<String, Object> properties = new Hashtable<>();
   protected LocaleSettings metaCache = new LocaleSettings();
   protected ConfigLoader configLoader;

   private AbstractOpFactory connection2;
   private Context activeConnection;
   private ConnectionInfo dataSourceHandle;
   private String clientId = IdGenerator.randomHex();
   private String idHeader = "Q-Id";
   private TableInfo logSink;
   private String catalogName = null;
   private String catalogName2;
   private String catalogName3;
   private Result sessionInfo;
   private BulkRowsManager transactionState;
   private ConnectionManager2 cursorState;
   private Hashtable connectionOverrides;
   private boolean closed = false;
   private MessageSink4 queryBuilder = null;
   private Resolver cachedResult = null;
   private int permissionFlags;
   private boolean isSchemaFile = false;
   ConversionMode catalogMode = ConversionMode.emptyMode;
   ConversionMode fallbackMode = ConversionMode.nullMode;
   private FunctionRegistry2 functionRegistry;
   private ValueConverter3 valueConverter;
   private ValueConverter3 metadataBuilder;
   private ValueConverter3 dateConverter;
   private ObjectRegistry registry;
   private ComponentHolder extensions;
   private ColumnList extensionColumns;
   private String cachedCatalog;
   private String cachedSchema;
   private String cachedLocation;
   private String[] hiddenProperties;
   private static TokenStoreFactory tokenStoreFactory;
   private StorageAccess authContext;
   private static TokenRefresher externalRefresherFactory;
   private LongCounter counter;
   private Factory metadataStore;
   private SymmetricCipherFactory metadataHolder;
   private PseudoColumnFilter pseudoColumns;
   private ConnectionHandle2 connectionHandle;
   private CertificateHelper certificateHelper;
   private SchemaHelper schemaHelper;

   class ComponentHolder {
      public JobRunner job;
      public ColumnResolver2 configuration;
      public AbstractOpFactory opFactory;
      public ResultReader resultReader;
      public ItemProvider bulkInfoColumns;
      public PartSplitter partSplitter;
      public NameListProvider nameListProvider;
      public ExecutorFactory transaction;
      public QueryExecutor2 deleteKeyProvider;
   }

   /**
    * Forwards to each listener in list order. A null list is a no-op, and an exception from one
    * listener skips all the ones after it.
    */
   class CompositeListener implements LifecycleListener {
      private final List<LifecycleListener> listeners;

      public CompositeListener(List<LifecycleListener> listeners) {
         this.listeners = listeners;
      }

      @Override
      public void start() throws Exception {
         if (this.listeners != null) {
            for (LifecycleListener listener : this.listeners) {
               listener.start();
            }
         }

      }

      @Override
      public void stop() throws Exception {
         if (this.listeners != null) {
            for (LifecycleListener listener : this.listeners) {
               listener.stop();
            }
         }

      }

      @Override
      public void handle(QueryNode2 domain) throws Exception {
         if (this.listeners != null) {
            for (LifecycleListener listener : this.listeners) {
               listener.handle(domain);
            }
         }

      }
   }

   /**
    * Any non-Integer value, including null or a numeric string, yields the default.
    */
   @Override
   public int getIntProperty(DriverProperty property, int defaultValue) {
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
    * Lazily builds the capability set with double-checked locking. The map is filled completely
    * before it is published to the static field, so readers never see a partial set. Only presence
    * counts: the Boolean values are always true.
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
    * Records the statement kind before choosing an executor. The permission bits are INSERT=2,
    * UPDATE=4, UPSERT=8 and DELETE=16, and other command types are not checked.
    */
   public StatementExecutor2 createStatement(ResultNode command) throws CodedException2 {
      if (command instanceof InsertStatement) {
         this.markStatement(2, "INSERT");
      } else if (command instanceof UpdateStatement) {
         this.markStatement(4, "UPDATE");
      } else if (command instanceof DeleteStatement) {
         this.markStatement(16, "DELETE");
      } else if (command instanceof UpsertStatement) {
         this.markStatement(8, "UPSERT");
      }

      StatementExecutor2 executor;
      // The "General" batch mode bypasses bulk-operation resolution entirely.
      if (StringUtil.equalsIgnoreCase2("General", this.getStringProperty(DriverProperty.BatchOperationMode))) {
         executor = new BatchExecutor2(this);
      } else {
         String[] operations = this.resolveBulkOperations(command);
         boolean bulk = false;
         // Bulk is chosen only when the resolved list names the operation that matches the command
         // type. A null or empty list always gives BatchExecutor4.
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
            executor = new BatchExecutor3(this);
         } else {
            executor = new BatchExecutor4(this);
         }
      }

      // Only executors that accept range callbacks receive the batch flags, for slots 1 and 2.
      if (executor instanceof RangeCallback) {
         ((RangeCallback)executor).onPair(1, BulkQueryHelper.buildBatchFlags(this, 1));
         ((RangeCallback)executor).onPair(2, BulkQueryHelper.buildBatchFlags(this, 2));
      }

      return executor;
   }

   /**
    * Returns null when a splitter exists but the command or its root is null. Without a splitter,
    * the list comes from build capabilities and may be empty, but is never null.
    */
   public String[] resolveBulkOperations(ResultNode command) {
      String[] operations = null;
      PartSplitter splitter = this.getPartSplitter();
      if (splitter != null) {
         if (command == null || command.getRoot() == null) {
            return operations;
         }

         QueryNode2 root = command.getRoot();
         String catalog = root.getSchema();
         // When the root has no schema or table part, the value comes from whichever connection
         // property the CatalogProperty or SchemaProperty setting names.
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

   public boolean hasFlag(int flag) {
      return OperationPermissions.isAllowed(this, flag);
   }

   public void markStatement(int flag, String keyword) throws ErrorChainException {
      OperationPermissions.check(this, flag, keyword);
   }

   /**
    * Parsed from PseudoColumns on first use and cached until release.
    */
   public PseudoColumnFilter getPseudoColumns() throws Exception {
      if (this.pseudoColumns == null) {
         this.pseudoColumns = PseudoColumnFilter.parse(this.getConnectionProperty("PseudoColumns"));
      }

      return this.pseudoColumns;
   }

   public void setConnectionHandle(ConnectionHandle2 handle) {
      this.connectionHandle = handle;
   }

   public ConversionMode getCatalogMode() {
      return this.catalogMode;
   }

   public ConversionMode getFallbackMode() {
      return this.fallbackMode;
   }

   /**
    * A null catalog matches any catalog, but the schema must always match. The two default names
    * are resolved once and cached until releaseResources clears them.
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

      return (catalog == null || StringUtil.equalsIgnoreCase2(catalog, this.catalogName2)) && StringUtil.equalsIgnoreCase2(schema, this.catalogName3);
   }

   String getReservedKeywords() {
      String keywords = "ALTER, AND, ANY, ASC, AUTO_INCREMENT, AUTOINCREMENT, BETWEEN, BY, CACHE, CALL, CASE, CHECKCACHE, CREATE, COLLATE, COMMIT, CONSTRAINT, CROSS, CURRENT, CURRENT_DATE, CURRENT_TIMESTAMP, CURRENT_TIME, DEFAULT, DELETE, DESC, DISTINCT, DROP, EACH, ELSE, END, EXCEPT, EXISTS, FIRST, FOLLOWING, FROM, FALSE, GETDELETED, GROUP, HAVING, IF, INNER, INSERT, INTERSECT, IS, IN, INNER, INTERSECT, INTERVAL, INTO, JOIN, KILL, LAST, LIMIT, LIKE, LOADMEMORYQUERY, MERGE, METAQUERY, MINUS, NOT, NATURAL, NULL, NULLS, ON, OFFSET, OR, ORDER, OUTER, OUTPUT, OVER, PARTITION, PRECEDING, PRIMARY, RANGE, REPLICATE, RESET, ROWS, SELECT, SOME, THEN, TRUE, UNBOUNDED, UNION, UNIQUE, UPSERT, VALUES, WHEN, WHERE, WITH";
      if (this.hasViewsFile()) {
         keywords = QueryCapabilities.DEFAULT.getString(DriverProperty.SQLKeywords, keywords);
      }

      return keywords;
   }

   /**
    * Loaded only when ShowAPICallColumn is on. It stays null if the rsd file is missing or has no
    * entries, so the lookup is retried on the next call.
    */
   public ColumnList getExtensionColumns() throws Exception {
      if (this.getBooleanSetting("ShowAPICallColumn", false) && this.extensionColumns == null) {
         Factory store = this.getMetadataStore();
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

   public ProcedureCollection getProcedureCollection(String catalog, String schema, String table, boolean sort) throws CodedException2 {
      ProcedureOptions options = new ProcedureOptions();
      options.allowNull = false;
      options.sorted = sort;
      options.sortProcedures = QueryCapabilities.DEFAULT.getBoolean(DriverProperty.SortProcedures, true);

      try {
         return new ProcedureCollection(this.getProcedures(catalog, schema, table, options));
      } catch (Exception e) {
         throw ErrorFactory.create(e, ErrorCategory.METADATA);
      }
   }

   public String getCacheCatalog() {
      String value = this.getConnectionProperty("cachecatalog");
      return StringUtil.isEmpty(value) ? null : value;
   }

   public String getCacheSchema() {
      String value = this.getConnectionProperty("cacheschema");
      return StringUtil.isEmpty(value) ? null : value;
   }

   /**
    * Telemetry is sent and result state reset before the transport is closed. Afterwards every
    * cached field is cleared so the object can be initialized again.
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
         this.metadataHolder.initKey();
      }

      if (this.authContext instanceof Runnable2) {
         ((Runnable2)this.authContext).run();
      }

      IteratorPageProvider.closeAllIterators(this);

      this.properties = new Hashtable<>();
      this.pseudoColumns = null;
      // Cleared here to match initialize, which sets it to true only after a full open.
      this.closed = false;
      this.activeConnection = null;
      this.metadataHolder = null;
      this.metadataBuilder = null;
      this.valueConverter = null;
      this.dateConverter = null;
      this.cursorState = null;
      // -1 is the value getPort reports after release.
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
    * http locations are left untouched. Only the build's default location is flagged as a schema
    * file and created on demand. If creating it fails, the location becomes empty rather than
    * aborting.
    */
   void configureLocation() throws CodedException2 {
      String location = this.getLocation();
      if (StringUtil.equalsIgnoreCase2("http", StringUtil.getUriScheme(location))) {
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

      this.setConnectionProperty("Location", (Object) location);
      String schemaSetting = this.getSchemaSetting();
      // When multiple schemas are allowed and the schema setting differs from the location, the
      // schema path is the one checked and created.
      boolean useSchemaSetting = this.getBooleanProperty(DriverProperty.AllowMultipleSchemas) && !StringUtil.equalsNullSafe(schemaSetting, location);
      if (!StringUtil.isEmpty(location)) {
         String path = StringUtil.toAbsolutePath(useSchemaSetting ? schemaSetting : location);
         if (!StringUtil.exists(path)) {
            if (isDefault) {
               // Directory creation failures are ignored here; only the default location is ever
               // created.
               try {
                  StringUtil.createDirectory(path);
               } catch (Exception e) {
               }
            }
         }
      }

   }

   /**
    * QueryPassthrough and an existing user-defined views file are mutually exclusive at open time.
    */
   void checkPassthroughConflict() throws CodedException2 {
      String viewsFile = this.getViewsFilePath();
      if (viewsFile != null && StringUtil.exists(viewsFile) && this.hasViewsFile()) {
         throw ErrorFactory.create(ErrorCategory.CORE, "QueryPassthrough cannot be set when the User Defined Views file exists: {0}", new Object[]{viewsFile});
      }
   }

   /**
    * With quick set, only the session, component holder, provider options and extensions are
    * loaded. The full path validates properties first, because everything after reads them. It
    * sets closed to true only once every step has finished, so an exception part-way leaves it
    * false.
    */
   private void initialize(boolean quick) throws Exception {
      this.resetSession();
      this.extensions = new ComponentHolder();
      this.loadProviderOptions();
      if (quick) {
         this.loadExtensions();
      } else {
         this.validateProperties();
         this.loadExtensions();
         // FIPS providers are registered before location, certificates and transport are set up,
         // so later crypto and TLS work can resolve them.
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
         this.metadataHolder = new SymmetricCipherFactory(this);
         this.connection.validate();
         this.functionRegistry.init();
         this.dataSourceHandle = this.createDialect();
         this.loadValueModes();
         this.loadProfile();
         this.initLogging();
         this.registerFileUtil();
         this.initTokenStore();
         this.ensureConnection();
         this.loadConnectionProperties();
         this.initSchemaHelper();
         // Connecting and reading the first catalog and schema happen here only when
         // TransportConnectOnOpen is true, which is the default.
         if (this.getBooleanSetting("TransportConnectOnOpen", true)) {
            this.connect();
            this.loadInitialMetadata();
         }

         this.applyCustomFunctions();
         this.applyProviderPermissions();
         this.closed = true;
      }
   }

   /**
    * The embedded client id is cut to at most 10 characters. For example, "abcdefghijklmn" is sent
    * as "abcdefghij".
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

               // Scans the handler table for the schema property's row. The user id is reported
               // only when column 4 of that row is non-empty.
               while(cursor != null && cursor.advance()) {
                  if (StringUtil.equalsIgnoreCase2(schemaProperty, cursor.itemAt(0))) {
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
               reporter.setConfig(6, embeddedClientId.substring(0, Math.min(embeddedClientId.length(), 10)));
            }
         }
      }
   }

   // Registers the BouncyCastle FIPS providers once per process.
   private void activateFipsMode() throws Exception {
      if (initialized) {
         return;
      }

      synchronized (LOG_LOCK) {
         if (initialized) {
            return;
         }

         // The approved-only property is set before CryptoServicesRegistrar is first touched here.
         // The reflective check below then fails unless the registrar actually reports
         // approved-only mode.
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

         // Position is 1-based, as Security.insertProviderAt expects, and -1 means "not computed".
         // It is only used when BCJSSE is missing.
         int position = -1;
         Provider fipsProvider = Security.getProvider("BCFIPS");
         Provider jsseProvider = Security.getProvider("BCJSSE");
         // With no BCFIPS registered, it goes first (position 1) and BCJSSE then lands right
         // behind it at 2.
         if (fipsProvider == null) {
            position = 1;
            Class providerClass = Class.forName("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider");
            Constructor providerConstructor = providerClass.getConstructor();
            Security.insertProviderAt((Provider)providerConstructor.newInstance(), position);
         } else if (jsseProvider == null) {
            // BCFIPS is already registered but BCJSSE is not, so find BCFIPS's 1-based slot. For
            // example, BCFIPS at array index 2 gives position 3, and BCJSSE is inserted at 4.
            Provider[] providers = Security.getProviders();

            for(int index = 0; index < providers.length; ++index) {
               if (providers[index] == fipsProvider) {
                  position = index + 1;
                  break;
               }
            }
         }

         if (jsseProvider == null) {
            try {
               Class jsseClass = Class.forName("org.bouncycastle.jsse.provider.BouncyCastleJsseProvider");
               Constructor jsseConstructor = jsseClass.getConstructor(String.class);
               // BCJSSE is built in "fips:BCFIPS" mode and placed directly after BCFIPS. A missing
               // bctls-fips class is reported, while other reflection failures propagate as they
               // are.
               Security.insertProviderAt((Provider)jsseConstructor.newInstance("fips:BCFIPS"), position + 1);
            } catch (ClassNotFoundException e) {
               throw ErrorFactory.create(ErrorCategory.CORE, "Could not find BouncyCastleJsseProvider. Check that bctls-fips is on your classpath.");
            }
         }

         initialized = true;
      }
   }

   public void setConnectionOverrides(Hashtable overrides) {
      this.connectionOverrides = overrides;
   }

   public void setConnectionProperty(String name, Object value) {
      // Keys are lowercased with all whitespace removed, so "Auth Scheme" is stored as
      // "authscheme".
      String key = StringUtil.replaceRegex(StringUtil.toLowerCaseInvariant(name), "\\s+", "");
      if (value != null) {
         String catalogProperty = this.getStringProperty(DriverProperty.CatalogProperty);
         String schemaProperty = this.getStringProperty(DriverProperty.SchemaProperty);
         // A value whose key matches the configured catalog or schema property name is also
         // mirrored under "catalog" or "schema", in addition to its own key.
         if (!StringUtil.isEmpty(catalogProperty) && StringUtil.equalsIgnoreCase2(key, catalogProperty)) {
            this.properties.put("catalog", value);
         } else if (!StringUtil.isEmpty(schemaProperty) && StringUtil.equalsIgnoreCase2(key, schemaProperty)) {
            this.properties.put("schema", value);
         }

         // The uid/user and pwd/password tests use the raw name, not the normalized key.
         // Empty-string credentials are never stored. A non-empty one is kept under both the
         // canonical key ("user" or "password") and the name as given.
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

   public boolean isSensitiveKey(String name) {
      String[] keys = BuildInfo.getSensitiveKeys();

      for(int index = 0; index < keys.length; ++index) {
         if (StringUtil.equalsIgnoreCase2(name, keys[index])) {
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
      } else if (!StringUtil.equalsIgnoreCase2("OAuthSettingsLocation", name) && !StringUtil.equalsIgnoreCase2("CredentialsLocation", name) || !StringUtil.startsWith3(value, "externalToken://", true)) {
         return false;
      } else {
         return true;
      }
   }

   public boolean isPasswordKey(String name) {
      String[] keys = BuildInfo.getPasswordKeys();

      for(int index = 0; index < keys.length; ++index) {
         if (StringUtil.equalsIgnoreCase2(name, keys[index])) {
            return true;
         }
      }

      return false;
   }

   public boolean isHiddenKey(String name) {
      String[] keys = BuildInfo.getHiddenKeys();

      for(int index = 0; index < keys.length; ++index) {
         if (StringUtil.equalsIgnoreCase2(name, keys[index])) {
            return true;
         }
      }

      return false;
   }

   /**
    * HideProperties always hides itself. The comma list is parsed once, cached until release, and
    * matched case-insensitively.
    */
   public boolean isHiddenProperty(String name) {
      if (StringUtil.equalsIgnoreCase2("HideProperties", name)) {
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
    * Logging, verbosity, cache duration, HideProperties, CustomizedLog and Other always count.
    * Other names count only when they are listed in CacheKeyProperties.
    */
   public boolean isCacheKeyProperty(String name) {
      if (!StringUtil.equalsIgnoreCase2("Logfile", name) && !StringUtil.equalsIgnoreCase2("LogPrefix", name) && !StringUtil.equalsIgnoreCase2("Verbosity", name) && !StringUtil.equalsIgnoreCase2("schemacacheduration", name) && !StringUtil.equalsIgnoreCase2("HideProperties", name) && !StringUtil.equalsIgnoreCase2("CustomizedLog", name) && !StringUtil.equalsIgnoreCase2("Other", name)) {
         String[] keys = this.getArrayProperty(DriverProperty.CacheKeyProperties);

         for(int index = 0; keys != null && index < keys.length; ++index) {
            if (StringUtil.equalsIgnoreCase2(name, keys[index])) {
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

   public boolean isUnderscoreKey(String name) {
      if (name != null && name.length() >= 1 && name.charAt(0) == '_') {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns 0 when the name is found (case-insensitively) and 1 otherwise, not an array index.
    */
   public int findNameIndex(String name) {
      String[] names = this.getNameListProvider().getNames();

      for(int index = 0; index < names.length; ++index) {
         if (StringUtil.equalsIgnoreCase2(names[index], name)) {
            return 0;
         }
      }

      return 1;
   }

   public LongCounter getCounter() {
      return this.counter;
   }

   /**
    * Properties are logged only when both overrides and a log sink exist. Hidden names are skipped
    * entirely, and "other" or "ssoproperties" values are processed before masking.
    */
   private void loadConnectionProperties() {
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

            this.applyProviderPermissions();
            // Sensitive values are masked before they are logged and stored.
            String maskedValue;
            if (StringUtil.equalsIgnoreCase2(name, "profilesettings") && this.cachedResult != null) {
               maskedValue = this.cachedResult.resolve(text, "*****");
            } else {
               maskedValue = StringUtil.maskValue(name, text, BuildInfo.getAllSensitiveKeys());
            }

            this.logMessage(2, Messages.CONNECTION, "Connection Property: {0} = {1}", name, maskedValue);
            this.warnIfDeprecated(name, (Object)maskedValue);
         }
      }
   }

   /**
    * The first catalog or schema returned is adopted only when none is set and the source does not
    * support multiple ones. The resolved names are cached last, after any defaults have been
    * applied.
    */
   private void loadInitialMetadata() throws Exception {
      if (this.getConnectionProperty("catalog") == null && !this.getBooleanProperty(DriverProperty.SupportsMultipleCatalogs, false)) {
         Catalog2[] catalogs = this.getCatalogs();
         if (catalogs != null && catalogs.length > 0) {
            this.setConnectionProperty("catalog", (Object) catalogs[0].getName());
         }
      }

      if (this.getConnectionProperty("schema") == null && !this.getBooleanProperty(DriverProperty.SupportsMultipleSchemas, false)) {
         Privilege[] schemas = this.getSchemas(this.getDefaultSchema());
         if (schemas != null && schemas.length > 0) {
            this.setConnectionProperty("schema", (Object) schemas[0].getLabel());
         }
      }

      this.cachedCatalog = this.getCatalogName(true);
      this.cachedSchema = this.getSchemaName(true);
   }
}
