package SelveVik;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class CacheConnectionBase implements ClientConnection, Marker5 {
  public static final Object LOCK = new Object();
  private static HashMap<String, Boolean> booleanSettings;
  private static final Object cacheLock = new Object();
  private static final Object LOG_LOCK = new Object();
  private static boolean initialized = false;
  public int columnIndex = -1;
  protected CacheManager connection;
  protected Hashtable<String, Object> properties = new Hashtable<>();
  protected ConversionSettings metaCache = new ConversionSettings();
  protected ConnectionSettings configLoader;
  private AbstractOpFactory connection2;
  private MetadataConnection2 activeConnection;
  private SqlNodeVisitor info;
  private String clientId = UuidHex.randomHex();
  private String idHeader = "Q-Id";
  private Logger3 logSink;
  private String userConnectionId = null;
  private String catalogName2;
  private String catalogName3;
  private Result sessionInfo;
  private BulkRowsManager transactionState;
  private ConnectionManager2 cursorState;
  private ThrowingConsumer queryEngine;
  private DatabaseInfo transactionManager;
  private Hashtable settingsTable;
  private boolean closed = false;
  private EventListener4 dataSource = null;
  private MessageSink4 queryBuilder = null;
  private KeyLookup metadataCache = null;
  private Resolver cachedResult = null;
  private int permissionFlags;
  private boolean isSchemaFile = false;
  ConversionMode catalogMode = ConversionMode.CATALOG;
  ConversionMode fallbackMode = ConversionMode.FALLBACK;
  private SqlContext sqlContext;
  private FunctionRegistry2 functionRegistry;
  private ValueConverter3 localConverter;
  private ValueConverter3 metadataBuilder;
  private ValueConverter3 defaultConverter;
  private boolean ready = false;
  private ObjectRegistry registry;
  private ComponentHolder extensions;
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
  private static StoreAccessor tokenStoreFactory;
  private StorageAccess authContext;
  private static TokenRefresher externalRefresherFactory;
  private boolean useExternalRefresher;
  private LongCounter counter;
  private Factory metadataStore;
  private MetadataCacheFactory metadataHolder;
  private PseudoColumnFilter pseudoFilter;
  private Marker5 connectionHandle;
  private ClientConfigurator certificateHelper;
  private Lifecycle schemaHelper;
  private static final HashMap<String, ResultSetEntry[]> resultSetCache = new HashMap<>();

  class ComponentHolder {
    public Job job;
    public ValueConverter2 configuration;
    public AbstractOpFactory opFactory;
    public ResultReader resultReader;
    public ItemProvider bulkInfoColumns;
    public PartSplitter partSplitter;
    public NameListProvider nameListProvider;
    public ExecutorFactory transaction;
    public QueryExecutor2 deleteKeyProvider;
  }

  /**
   * Forwards start, stop and handle to each listener in list order. An exception from one listener
   * stops the loop, so the later listeners are not called. A null list is a no-op.
   */
  class CompositeListener implements ResultHandler3 {
    private final List<ResultHandler3> listeners;

    public CompositeListener(List<ResultHandler3> listeners) {
      this.listeners = listeners;
    }

    @Override
    public void start() throws Exception {
      if (this.listeners != null) {
        for (ResultHandler3 listener : this.listeners) {
          listener.start();
        }
      }
    }

    @Override
    public void stop() throws Exception {
      if (this.listeners != null) {
        for (ResultHandler3 listener : this.listeners) {
          listener.stop();
        }
      }
    }

    @Override
    public void handle(QueryNode2 node) throws Exception {
      if (this.listeners != null) {
        for (ResultHandler3 listener : this.listeners) {
          listener.handle(node);
        }
      }
    }
  }

  @Override
  public SessionOptions openSession(boolean createNew) throws Exception {
    if (this.cursorState == null) {
      this.cursorState = new ConnectionManager2(this);
    }

    String driverName = this.getCacheManager().getDriverName();
    // Both the driver name and the cache connection string are required. An empty value fails with
    // error 327683 before any session options are built.
    if (StringUtil.isEmpty(driverName)) {
      throw ErrorFactory.create(ErrorCategory.CORE, 327683, "No driver for the cache database was configured. Set this with the CacheDriver property.", new Object[0]);
    }
    String cacheConnection = this.getCacheManager().getConnectionString();
    if (StringUtil.isEmpty(cacheConnection)) {
      throw ErrorFactory.create(ErrorCategory.CORE, 327683, "The connection string to the cache was not configured. Set this with the CacheConnection property.", new Object[0]);
    }
    // All option keys are lowercase. The identifier case options are passed only when they were
    // explicitly specified, so the backend default applies otherwise.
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
    putOrRemoveLowercase(options, "tablenamemaxsize", cacheOptions.tableNameMaxSize + "");
    putOrRemoveLowercase(options, "replaceinvaliddateswithnull", cacheOptions.replaceInvalidDatesWithNull + "");
    putOrRemoveLowercase(options, "bytespercharacter", cacheOptions.bytesPerCharacter + "");
    putOrRemoveLowercase(options, "userconnectionid", this.getUserConnectionId());
    putOrRemoveLowercase(options, "storevalueascaesensitive", this.getBooleanSetting(DriverProperty.CaseSensitive, false) + "");
    if (cacheOptions.lowerCaseIdentifiersSpecified) {
      putOrRemoveLowercase(options, "storeslowercaseidentifiers", cacheOptions.storesLowerCaseIdentifiers + "");
    }

    if (cacheOptions.upperCaseIdentifiersSpecified) {
      putOrRemoveLowercase(options, "storesuppercaseidentifiers", cacheOptions.storesUpperCaseIdentifiers + "");
    }

    putOrRemoveLowercase(options, "schema", this.getSchemaSetting());
    SessionOptions session;
    // createNew always opens a fresh connection. Otherwise the connection manager may return an
    // existing one for the same driver and options.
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

  public Hashtable<String, ColumnList> describeTable(ResultNode command, PseudoColumnFilter filter) throws Exception {
    if (command != null) {
      Hashtable columns = new Hashtable<>();
      this.collectColumns(command, columns, null, filter);
      return columns;
    }
    return new Hashtable<>();
  }

  @Override
  public Result getResult() {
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

  public List<String> listPropertyNames(String prefix) {
    List<String> names = new ArrayList<>();
    Enumeration<String> keys = this.properties.keys();

    while (keys.hasMoreElements()) {
      String key = keys.nextElement();
      // A null prefix lists every key. Matching is case-insensitive.
      if (prefix == null || key == null || StringUtil.startsWith3(key, prefix, true)) {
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
    Object value = this.resolveProperty(name);
    return value instanceof String ? (String) value : null;
  }

  public String getStringProperty(String name) {
    Object value = this.getRawProperty(name);
    return value instanceof String ? (String) value : null;
  }

  public Object getRawProperty(String name) {
    // Stored keys are lowercase, so lookups lowercase the name first. Keys stored with capitals
    // would not be found.
    String key = StringUtil.toLowerCaseInvariant(name);
    if (this.properties.containsKey(key)) {
      return this.properties.get(key);
    }
    // "_userconnection" is answered from the field only when no property of that name is stored,
    // so a stored value shadows it.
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
    try {
      return StringUtil.parseBoolean2(this.getProperty(name), defaultValue);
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

  public void setEventListener(EventListener4 listener) throws Exception {
    this.dataSource = listener;
    // A sink that accepts listeners gets the new listener registered. Otherwise logging is
    // reinitialised, but only on a closed connection.
    if (this.logSink instanceof LifecycleListenerHolder) {
      ((LifecycleListenerHolder) this.logSink).register(listener);
    } else if (this.closed) {
      this.initLogging();
    }
  }

  @Override
  public void logMessage(int level, TextAppender appender, String message, Object... args) {
    // Logging never throws. Any failure while formatting or writing is swallowed so it cannot
    // disturb the caller.
    try {
      Logger3 sink = this.getLogSink();
      if (sink != null && sink.isLoggable(level, appender)) {
        // The connection id, current thread id and id header are appended only when an appender is
        // given.
        if (appender != null) {
          appender = appender.withConnectionId(this.userConnectionId).append(StringUtil.currentThreadId()).append(this.idHeader);
        }

        sink.logMessage(level, appender, message, args);
      }
    } catch (Exception e) {
    }
  }

  public void setIdHeader(String idHeader) {
    this.idHeader = idHeader;
  }

  public boolean isConnected() throws CodedException2 {
    MetadataConnection2 context = this.getContext();

    try {
      return context.isConnected();
    } catch (Exception e) {
      throw ErrorFactory.createFromException(e, ErrorCategory.CORE);
    }
  }

  public void setAutoCommit(boolean autoCommit) throws CodedException2 {
    MetadataConnection2 context = this.getContext();

    try {
      context.setAutoCommit(autoCommit);
    } catch (Exception e) {
      throw ErrorFactory.createFromException(e, ErrorCategory.CORE);
    }
  }

  public void resetSession() throws CodedException2 {
    MetadataConnection2 context = this.getContext();

    try {
      context.resetSession();
    } catch (Exception e) {
      throw ErrorFactory.createFromException(e, ErrorCategory.CORE);
    }
  }

  public void abort() throws CodedException2 {
    MetadataConnection2 context = this.getContext();

    try {
      context.abort();
    } catch (Exception e) {
      throw ErrorFactory.createFromException(e, ErrorCategory.CORE);
    }
  }

  public void setFetchSize(int fetchSize) throws CodedException2 {
    MetadataConnection2 context = this.getContext();

    try {
      context.setFetchSize(fetchSize);
    } catch (Exception e) {
      throw ErrorFactory.createFromException(e, ErrorCategory.CORE);
    }
  }

  public ConversionSettings getConversionSettings() {
    return this.metaCache;
  }

  public SqlNodeVisitor getInfo() {
    // A closed connection returns the stored visitor. An open one builds a new dialect on every
    // call.
    if (this.closed) {
      return this.info;
    }
    return this.createDialect();
  }

  @Override
  public MetadataConnection2 getContext() {
    // Created lazily once. If creation fails, the error is only logged and null is returned, so
    // callers such as isConnected can then hit a null context. A later call retries the creation.
    if (this.activeConnection == null) {
      try {
        this.activeConnection = this.createDefaultContext();
      } catch (Exception e) {
        this.logMessage(1, LogCategory.GENERAL, StringUtil.getMessage(e));
      }
    }

    return this.activeConnection;
  }

  public MetadataConnection2 createDefaultContext() throws Exception {
    Tag2 mode;
    // An explicit supportenhancedsql property overrides the driver setting, which defaults to
    // true. The result picks mode ONE when true and ZERO when false.
    if (this.getBooleanProperty("supportenhancedsql", this.getBooleanSetting(DriverProperty.SupportEnhancedSql, true))) {
      mode = Tag2.ONE;
    } else {
      mode = Tag2.ZERO;
    }

    return this.createContext(mode);
  }

  @Override
  public MetadataConnection2 getMetadataContext() {
    MetadataConnection2 context = this.getContext();
    // Views are layered on only when the store is not a real database and a user views path
    // exists. The configured view store, when present, is registered before the local views file.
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

  public MetadataConnection2 createContext(Tag2 mode) throws Exception {
    Class<?> contextClass = this.getConversionSettings().getKeyClass();
    // With no key class configured, the context comes from the Settings factory using the given
    // mode.
    if (contextClass != null) {
      // prefer a single-argument constructor that accepts this connection
      for (Constructor<?> constructor : contextClass.getConstructors()) {
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        if (parameterTypes.length == 1) {
          if (parameterTypes[0] == MetadataSource3.class) {
            return (MetadataConnection2) constructor.newInstance(this);
          }

          for (Class<?> iface : parameterTypes[0].getInterfaces()) {
            if (iface == MetadataSource3.class) {
              return (MetadataConnection2) constructor.newInstance(this);
            }

            if (iface == ClientConnection.class) {
              return (MetadataConnection2) constructor.newInstance(this);
            }
          }
        }
      }

      return (MetadataConnection2) contextClass.newInstance();
    }
    return Settings.create(this, mode);
  }

  public String getUserConnectionId() {
    return this.userConnectionId;
  }

  public FunctionRegistry2 newFunctionRegistry() {
    return new FunctionRegistry2(this, this.functionRegistry);
  }

  @Override
  public ResultReader getResultReader(ResultNode command) {
    // A null command gets the whole function registry. Otherwise it gets a reader for that
    // command.
    if (command == null) {
      return this.functionRegistry;
    }
    return this.functionRegistry.forCommand(command);
  }

  public AbstractOpFactory getConnectionHelper() {
    // An opFactory extension takes priority. Otherwise a DelegatingSession bound to this
    // connection is created once and reused.
    if (this.connection2 == null) {
      this.connection2 = (AbstractOpFactory) this.getExtension(AbstractOpFactory.class);
      if (this.connection2 == null) {
        this.connection2 = new DelegatingSession();
        ((DelegatingSession) this.connection2).attach(this);
      }
    }

    return this.connection2;
  }

  public NameListProvider getNameProvider() {
    if (this.tableTypeHandler == null) {
      this.tableTypeHandler = (NameListProvider) this.getExtension(NameListProvider.class);
      if (this.tableTypeHandler == null) {
        this.tableTypeHandler = new TableTypeProvider();
      }
    }

    return this.tableTypeHandler;
  }

  @Override
  public Logger3 getLogSink() {
    // The sink is rebuilt whenever it is missing or is the null logger and a message sink exists.
    // "NO_ID" labels messages when no user connection id is set.
    if ((this.logSink == null || this.logSink == NullLogger.getInstance()) && this.queryBuilder != null) {
      this.logSink = new FilteredHandler(this.queryBuilder, this.getVerbosity(), this.getUserConnectionId() == null ? "NO_ID" : this.getUserConnectionId());
    }

    return this.logSink;
  }

  public Lifecycle getLifecycle() {
    return this.schemaHelper;
  }

  @Override
  public ValueConverter3 getMetadataConverter() {
    if (this.metadataBuilder == null) {
      this.metadataBuilder = ValueConverter3.fromClientSettings(this);
      this.metadataBuilder.setLocale(this.metaCache.getLocale());
      this.metadataBuilder.setLogSink(this.getLogSink());
    }

    return this.metadataBuilder;
  }

  @Override
  public ValueConverter3 getLocalConverter() {
    if (this.localConverter == null) {
      this.localConverter = ValueConverter3.fromServerSettings(this);
      this.localConverter.setLocale(this.metaCache.getFallbackLocale());
      this.localConverter.setLogSink(this.getLogSink());
    }

    return this.localConverter;
  }

  @Override
  public ValueConverter3 getDefaultConverter() {
    if (this.defaultConverter == null) {
      this.defaultConverter = ValueConverter3.Defaults.create();
    }

    return this.defaultConverter;
  }

  public Resolver getResolver() {
    return this.cachedResult;
  }

  @Override
  public void registerRoutine(Routine routine) {
    this.functionRegistry.register(routine);
  }

  @Override
  public QueryVisitor2 createQueryEvaluator() throws Exception {
    // The QueryEvaluation setting may name a class to instantiate. Otherwise the cache eligibility
    // checker is used. Case-sensitive settings wrap the evaluator before it visits this
    // connection.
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
    // The result is computed once and cached. Properties changed later do not change it unless the
    // field is emptied again.
    if (StringUtil.isEmpty(this.connectionString)) {
      Hash128Builder hash = new Hash128Builder();
      StringBuilder builder = new StringBuilder();
      Enumeration<String> keys = this.properties.keys();

      try {
        while (keys.hasMoreElements()) {
          // Only keys that are non-empty, not sensitive, hidden or secret, and not URL or URI go
          // into the string, so it never carries those values.
          String key = keys.nextElement();
          // sensitive, hidden, secret and URL properties are left out
          if (!StringUtil.isEmpty(key) && !isSensitiveKey(key) && !isHiddenKey(key) && !isSecretKey(key) && !StringUtil.equalsIgnoreCase2(key, "URL") && !StringUtil.equalsIgnoreCase2(key, "URI")) {
            Object value = this.properties.get(key);
            if (value instanceof String && !StringUtil.isEmpty((String) value)) {
              builder.append(key).append("=").append((String) value).append(";");
              hash.putString(key);
              hash.putString((String) value);
            }
          }
        }

        // The digest of every included key and value is appended after the pairs. Two property
        // sets with the same pairs give the same result; any change to a pair changes the digest.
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
    if (this.registry == null) {
      this.registry = new SessionCache(this.getLogSink());
    }

    return this.registry;
  }

  @Override
  public DateFormatSpec getDateFormatSpec() {
    if (this.dateFormatSpec == null) {
      // Both datetime formats read the same setting, so they differ only in their fallback
      // defaults.
      String datetimeFormat = this.getStringSetting(DriverProperty.SourceDatetimeStringFormat, TypedValue.ISO_FORMAT.format);
      String datetimeFormat2 = this.getStringSetting(DriverProperty.SourceDatetimeStringFormat, SqlParameter.DEFAULT_FORMAT.datetimeFormat);
      String dateFormat = this.getStringSetting(DriverProperty.SourceDateStringFormat, (String) null);
      String timeFormat = this.getStringSetting(DriverProperty.SourceTimeStringFormat, (String) null);
      this.dateFormatSpec = new DateFormatSpec(datetimeFormat, datetimeFormat2, dateFormat, timeFormat);
    }

    return this.dateFormatSpec;
  }

  @Override
  public EvalContext getEvalContext() {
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

  /**
   * The settings are loaded on every call before they are returned.
   */
  ConnectionSettings getSettings() {
    this.configLoader.load(this);
    return this.configLoader;
  }

  @Override
  public CacheManager getCacheManager() {
    return this.connection;
  }

  /**
   * A private copy of the default dialect is made so that changing the quote format does not
   * affect the shared DEFAULT. The quote format is set only when both quotes are configured. For
   * example, "[" and "]" give "[%s]".
   */
  public DatabaseInfo getDialect() {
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
    // Defaults to 15 when Timeout is missing or cannot be parsed.
    int timeout = 15;

    try {
      timeout = ValueParser.parseInt(this.getStringProperty("Timeout"));
    } catch (Exception e) {
    }

    return timeout;
  }

  public String getLocation() {
    String location = this.getProperty("Location");
    if (StringUtil.isEmpty(location)) {
      return "";
    } else if (StringUtil.isJarUrl(location)) {
      return location;
    } else {
      if (StringUtil.equalsIgnoreCase2("file", StringUtil.getUriScheme(location))) {
        location = StringUtil.toCanonicalPath(location);
      }

      String expanded = StringUtil.expandPath(location);
      return expanded == null ? "" : expanded;
    }
  }

  public String getUserViewsPath() {
    // An empty UserDefinedViews property falls back to UserDefinedViews.json under the location.
    // With no location, the result stays null, so it is looked up again on the next call.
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
    return this.configLoader.queryPassthrough != null ? this.configLoader.queryPassthrough : false;
  }

  public int getVerbosity() {
    // Calls with validate false, so a bad value never throws here. Any other failure yields
    // verbosity 1.
    try {
      return this.resolveVerbosity(false);
    } catch (Exception e) {
      return 1;
    }
  }

  private int resolveVerbosity(boolean validate) throws Exception {
    // This runs once per settings object. The environment variable takes precedence over the
    // Verbosity property, and the result is cached on the settings object.
    if (this.configLoader.verbosity == null) {
      String verbosity = ConnectionStringParser.getEnvironmentValue("CDATA_LOG_VERBOSITY", null, null);
      if (StringUtil.isEmpty(verbosity)) {
        verbosity = this.getProperty("Verbosity");
      }

      // A non-numeric value is rejected only when validate is true. Otherwise it falls through to
      // the parse default of 1.
      if (validate && !StringUtil.isEmpty(verbosity) && !StringUtil.isDouble(verbosity)) {
        throw ErrorFactory.create(ErrorCategory.CORE, 327683, "Invalid Verbosity value: {0}, acceptable values for Verbosity are 1,2,3,4,5", new Object[]{verbosity});
      }

      // clamp to the supported range 1..5
      this.configLoader.verbosity = Math.min(Math.max(StringUtil.parseInt(verbosity, 1), 1), 5);
    }

    return this.configLoader.verbosity;
  }

  public boolean isOffline() {
    this.configLoader.load(this);
    return this.configLoader.offline != null ? this.configLoader.offline : false;
  }

  @Override
  public ConnectionSettings2 getConnectionSettings() {
    return new ConnectionSettings2(this);
  }

  /**
   * Returns null when no extensions holder exists or the type is not one of the mapped ones.
   * PartSplitter is not reachable through this method, only through getPartSplitter.
   */
  @Override
  public Object getExtension(Class type) {
    if (this.extensions == null) {
      return null;
    } else if (type == ValueConverter2.class) {
      return this.extensions.configuration;
    } else if (type == Job.class) {
      return this.extensions.job;
    } else if (type == ResultReader.class) {
      return this.extensions.resultReader;
    } else if (type == ItemProvider.class) {
      return this.extensions.bulkInfoColumns;
    } else if (type == NameListProvider.class) {
      return this.extensions.nameListProvider;
    } else if (type == ExecutorFactory.class) {
      return this.extensions.transaction;
    } else if (type == QueryExecutor2.class) {
      return this.extensions.deleteKeyProvider;
    } else {
      return type == AbstractOpFactory.class ? this.extensions.opFactory : null;
    }
  }

  public void notifyEvent(String catalog, String schema, String table) throws Exception {
    String eventCatalog = StringUtil.isEmpty(catalog) ? this.getDefaultCatalog() : catalog;
    // The schema default is chosen by whether catalog is empty, not schema. A given catalog with
    // an empty schema keeps the empty schema, while an empty catalog replaces any given schema
    // with the default schema.
    String eventSchema = StringUtil.isEmpty(catalog) ? this.getDefaultSchema() : schema;
    ResultHandler3 listener = this.getListener();
    if (listener != null) {
      listener.handle(QueryNode2.builderOf(eventCatalog, eventSchema, table).build());
    }
  }

  public ResultHandler3 getListener() throws Exception {
    MetadataConnection2 context = this.getMetadataRoot();
    List listeners = new ArrayList<>();

    // walk the delegate chain and collect every listener in it
    for (; context != null; context = context.getDelegate()) {
      if (context instanceof CachedMetadataProvider) {
        listeners.add(((CachedMetadataProvider) context).getMetaCache());
      } else if (context instanceof ResultHandler3) {
        listeners.add((ResultHandler3) context);
      }
    }

    // Returns null rather than an empty composite, so callers must check for null.
    if (listeners.size() == 0) {
      return null;
    }
    return new CompositeListener(listeners);
  }

  public ValueConverter2 getValueConverter2() {
    return this.extensions == null ? null : this.extensions.configuration;
  }

  public ItemProvider getItemProvider() {
    return this.extensions == null ? null : this.extensions.bulkInfoColumns;
  }

  public PartSplitter getPartSplitter() {
    return this.extensions == null ? null : this.extensions.partSplitter;
  }

  public String getDefaultSchemaName() {
    if (this.isSettingEnabled(DriverProperty.SupportsMultipleSchemas)) {
      return this.getLocation();
    }
    String schema = this.getDefaultSchema();
    // A schema named "xBase", or one equal to CustomizedDefaultSchemaName, maps to the bare
    // location. Any other schema becomes a subpath of the location.
    if (schema != null && !StringUtil.equalsIgnoreCase2(schema, "xBase") && !StringUtil.equalsIgnoreCase2(schema, this.getProperty("CustomizedDefaultSchemaName"))) {
      return StringUtil.combinePath(this.getLocation(), schema, false);
    }
    return this.getLocation();
  }

  String getSchemaOption() {
    if (!this.isSettingEnabled(DriverProperty.AllowMultipleSchemas)) {
      return "";
    }
    String schema = this.getProperty("schema");
    // With no schema property set, the profile is used. For a profile ending in .apip, the file
    // name without ".apip" is used; for example, "a/b/sales.apip" gives "sales".
    if (schema == null || schema.length() <= 0) {
      String profile = this.getProperty("profile");
      if (StringUtil.endsWith(profile, ".apip", true)) {
        try {
          schema = StringUtil.replaceAll2(StringUtil.getFileName(profile), ".apip", "");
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

  /**
   * Applied in order other, applicationsettings, profilesettings, so later sources overwrite the
   * same keys set by earlier ones.
   */
  void loadApplicationSettings() throws Exception {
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
    for (ColumnSpec2 pair : ConnectionStringParser.parsePairs(settings)) {
      this.putValue(pair.name, pair.getValue());
    }
  }

  String getClientIdentifier() {
    return this.clientId;
  }

  public void logEnvironment(String name) {
    String value = ConnectionStringParser.getEnvironmentValue(name, null, null);
    if (!StringUtil.isEmpty(value)) {
      this.logMessage(1, LogCategory.GENERAL, MessageFormat2.format("Environment Variable: {0}={1}", name, value));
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
    // Hiding the whole string takes precedence over masking individual properties. Masking
    // sensitive properties is on by default and adds extra option flags.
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
    // With initiateoauth set to OFF, the keys reported by DriverInfo2 are filtered out of the
    // result.
    if (StringUtil.equalsIgnoreCase2("OFF", this.getProperty("initiateoauth"))) {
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
    // A job extension, when present, answers every setting query, including returning null. Only
    // without a job do the built-in defaults apply.
    if (this.extensions != null) {
      Job job = this.extensions.job;
      if (job != null) {
        return job.process(property);
      }
    }

    return Settings.DEFAULTS.getValue(property);
  }

  public String getStringSetting(DriverProperty property) {
    return this.getStringSetting(property, "");
  }

  @Override
  public String getStringSetting(DriverProperty property, String defaultValue) {
    Object value = this.getSettingValue(property);
    if (value instanceof String) {
      return (String) value;
    }
    // An array value is joined with commas. Any other non-string type falls back to the default.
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
    Object value = this.getSettingValue(property);
    return value instanceof Boolean ? (Boolean) value : defaultValue;
  }
}
