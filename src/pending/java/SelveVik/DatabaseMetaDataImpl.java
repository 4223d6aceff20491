package SelveVik;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class DatabaseMetaDataImpl implements ConnectionEnvironment, ProviderContext {

  public static final Object LOCK = new Object();
  private static final Object INSTANCE_LOCK = new Object();
  private static final Object GLOBAL_LOCK = new Object();
  public int instanceIndex = -1;
  protected ParentConnection parentConnection;
  protected Hashtable<String, Object> properties = new Hashtable<>();
  protected ConversionSettings conversionSettings = new ConversionSettings();
  protected ConfigLoader configLoader;
  private MetadataConnection activeConnection;
  private LogSink logSink;
  private ProviderCache providerCache;
  private ProviderRegistry providerRegistry;
  private boolean closed = false;
  private LogEventListener dataSource = null;
  private PoolSettings poolSettings = null;
  private NameGenerator nameGenerator = null;
  private ApiProfile cachedResult = null;
  private int permissionFlags;
  private boolean isSchemaFile = false;
  ConversionMode catalogMode = ConversionMode.emptyMode;
  ConversionMode fallbackMode = ConversionMode.nullMode;
  private FunctionRegistry functionRegistry;
  private ComponentHolder extensions;
  private NameListProvider tableTypeProvider;
  private static TokenStoreFactory tokenStoreFactory;
  private StorageAccess authContext;
  private static RefresherFactory externalRefresherFactory;
  private boolean useExternalRefresher;
  private CertificateHelper certificateHelper;
  private ApiCallLimiter schemaHelper;
  private static final HashMap<String, FieldDescriptor[]> DESCRIPTOR_CACHE = new HashMap<>();

  class ComponentHolder {
    public ProviderOptionsExtension providerOptions;
    public DataTypeExtension configuration;
    public AbstractOpFactory dataTypeDescriptor;
    public ResultReader functionResolver;
    public ItemProvider bulkInfoColumns;
    public PartSplitter capabilities;
    public NameListProvider tableTypeExtension;
    public ExecutorFactory transaction;
    public DeleteKeyResolver deleteKeyProvider;
  }

  // Forwards every event to each of the wrapped handlers.
  class CompositeListener implements ResultHandler {
    private final List<ResultHandler> listeners;

    public CompositeListener(List<ResultHandler> listeners) {
      this.listeners = listeners;
    }

    @Override
    public void start() throws Exception {
      if (listeners == null) { return; }
      for (final ResultHandler listener : listeners) {
        listener.start();
      }
    }

    @Override
    public void stop() throws Exception {
      if (listeners == null) { return; }
      for (final ResultHandler listener : listeners) {
        listener.stop();
      }
    }

    @Override
    public void handle(QueryNode event) throws Exception {
      if (listeners == null) { return; }
      for (final ResultHandler listener : listeners) {
        listener.handle(event);
      }
    }
  }

  private void initLogging() throws Exception {
    int logLevel = this.resolveLogLevel(true);

    try {
      // Any sink other than the shared NullLogger instance is dropped before rebuilding; the
      // NullLogger stays in place if no log file ends up configured.
      if (logSink != NullLogger.getInstance()) {
        logSink = null;
      }

      String logFile = getLogFilePath();
      String logModules = getLogModules();
      String logPrefix = getSetting("LogPrefix");
      Object customizedLog = getRawSetting("CustomizedLog");
      LogWriter customLog = null;

      if (StringUtil.isEmpty(logFile) && dataSource != null) {
        logFile = "SINKEVENT://" + getLogSinkName();
      }

      if ((customizedLog != null) && (!(customizedLog instanceof String))) {
        if (!StringUtil.startsWith(logFile, "CUSTOM://", true)) {
          logFile = "CUSTOM://";
        }
        customLog = new LogWriter(customizedLog);
      }

      if (!StringUtil.isEmpty(logFile)) {
        if (dataSource != null) {
          setSetting("logfile", (Object) logFile);
          // Verbosity falls back to 3 when unset or unparsable, and is written back normalized.
          int level = StringUtil.parseInt(getSetting("Verbosity"), 3);
          setSetting("verbosity", (Object) StringUtil.formatInt(level));
        }

        if (StringUtil.startsWith(logFile, "JAVASYNCLOG://", true)) {
          JavaLogTarget table = new JavaLogTarget(logFile, logLevel, getInstanceId() == null ? "NO_ID" : getInstanceId());
          table.setLogPrefix(DriverInfo.dataSourceName);

          table.setLogModules(logModules);
          table.setLoggerName(StringUtil.isEmpty(logPrefix) ? null : logPrefix);
          logSink = table;
        } else {
          NamedRef namedRef = new NamedRef(ScopedLogger.createLogger(logPrefix, logFile, logLevel, getMaxLogFileSize(), getMaxLogFileCount()), getInstanceId() == null ? "NO_ID" : getInstanceId());

          namedRef.setLogPrefix(StringUtil.startsWith(logFile, "JAVALOG://", true) ? DriverInfo.dataSourceName : "xBase");

          namedRef.setEventListener(dataSource);
          namedRef.setLogWriter(customLog);
          namedRef.setLogModules(logModules);
          namedRef.setLoggerName(StringUtil.isEmpty(logPrefix) ? null : logPrefix);

          logSink = namedRef;
        }
      }

      // The resolved target is stored under Logfile so later reads see the same value this method
      // chose.
      if ((logFile != null) && (!logFile.equals(getSetting("Logfile")))) {
        setSetting("Logfile", (Object) logFile);
      }
    } catch (Exception ex) {}
  }

  private void registerFileUtil() throws Exception {
    boolean b = getBooleanSetting("EncryptTempFiles", false);
    String oAuthEncryptKey = getSetting("OAuthEncryptKey");
    getObjectRegistry().put("fileutil", new EncryptionSettings(oAuthEncryptKey, b));
  }

  private String getWorkingDirectory() throws Exception {
    String location = getLocation();
    if (!StringUtil.isEmpty(location)) {
      return location;
    }

    File f = new File(".");

    return f.getCanonicalPath();
  }

  private Locale getClientLocale() throws CodedException {
    String locale = getSetting("ClientCulture");
    if (StringUtil.isEmpty(locale)) {
      String invariant = "Invariant";
      locale = "Current";
    }

    return ValueConverter.parseLocale(locale);
  }

  private Locale getCultureLocale() throws CodedException {
    String locale = getSetting("culture");
    if (StringUtil.isEmpty(locale)) {
      locale = getPropertyValue(DriverProperty.CultureName);
    }

    return ValueConverter.parseLocaleUs(locale);
  }

  private String getMaxLogFileSize() {
    return getSetting("maxlogfilesize");
  }

  private int getMaxLogFileCount() {
    return getIntSetting("maxlogfilecount", -1);
  }

  private void loadRuntimeSettings() throws Exception {
    // A missing or empty runtimesettings value means there is nothing to load; a named file that
    // does not exist is an error.
    String runtimeSettings = (String) properties.get("runtimesettings");
    if ((runtimeSettings == null) || (runtimeSettings.length() <= 0)) {
      return;
    }

    if (!StringUtil.fileExists(new File(runtimeSettings))) {
      throw ErrorFactory.create(ErrorCategory.CORE, "Loading runtime settings failed. The file specified does not exist. File: {0}.", new Object[] { runtimeSettings });
    }

    String fileText = FileTextReader.readFileText(ConnectionStringParser.forConnection(this), runtimeSettings, 2);

    int beginIndex = 0;
    while ((beginIndex < fileText.length()) && (Character.isWhitespace(fileText.charAt(beginIndex)))) {
      ++beginIndex;
    }

    // endIndex stops at beginIndex, so text that is empty or all whitespace yields a substring of
    // at most one character instead of a negative range.
    int endIndex = fileText.length() - 1;
    while ((endIndex > beginIndex) && (Character.isWhitespace(fileText.charAt(endIndex)))) {
      --endIndex;
    }

    // The trimmed text has its line breaks turned into ';' so a file with one name=value per line
    // parses like a connection string; CRLF is reduced to LF first so no stray '\r' survives in
    // values.
    SettingEntry[] entries = ConnectionStringParser.parse(fileText.substring(beginIndex, endIndex + 1).replaceAll("\r\n", "\n").replaceAll("\n", ";"));

    for (final SettingEntry pair : entries) {
      setSetting(pair.name, (Object) pair.getValue());
    }
  }

  private void loadDynamicProperties() throws Exception {
    if (!getBooleanProperty(DriverProperty.HasDynamicProperty, false)) {
      return;
    }

    final List<ResultRow> list = readConnectInfo();

    for (final ResultRow row : list) {
      String key = row.getField("info:name");
      if (key == null) { continue; }

      // Names are lowercased with all whitespace removed, so "Info Name" and "infoname" map to the
      // same property key.
      key = StringUtil.replaceRegex(key.toLowerCase(), "\\s+", "");

      // Values already present win; a default from the resource table never overwrites a setting
      // that was supplied.
      if (properties.containsKey(key)) { continue; }

      String defaultDynamicVal = row.getField("info:default");
      properties.put(key, (defaultDynamicVal == null) ? "" : defaultDynamicVal);
    }

    // Reload runs after the defaults are added so the loader sees the dynamic properties as well.
    configLoader.load();
  }

  List<ResultRow> readConnectInfo() throws Exception {
    List<ResultRow> list;
    try {
      // A CodedException while reading the resource is treated as an empty table rather than a
      // failure.
      list = new SysTableReader(this, null).loadResourceTable("sys_connect.rsd", true);
    } catch (CodedException ex) {
      list = null;
    }

    List<ResultRow> result = new ArrayList<ResultRow>();

    if (list != null) {
      for (final ResultRow row : list) {
        // Rows typed SUMMARY describe the table itself and are not connection properties.
        if (!StringUtil.equalsIgnoreCase("SUMMARY", row.getField("info:type"))) {
          result.add(row);
        }
      }
    }
    return result;
  }

  private void connect() throws CodedException {
    long connectStart = System.currentTimeMillis();
    try {
      if (activeConnection == null) {
        activeConnection = createConnection();
      }

      // The rollback runs on both a new and a reused connection, so each connect starts from a
      // clean state.
      activeConnection.rollback();
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, "Executed connect: Error: {0}", StringUtil.getMessage(ex));
      logSink.logThrowable(2, Messages.ERROR, ex);
      // CodedExceptions pass through unchanged; any other exception is wrapped in the CORE
      // category.
      if (ex instanceof CodedException) {
        throw (CodedException) ex;
      }
      throw ErrorFactory.createFromException(ex, ErrorCategory.CORE);
    }

    long connectEnd = System.currentTimeMillis();
    logMessage(4, Messages.GENERAL, "Success: ({0} ms)", Long.valueOf(connectEnd - connectStart));
  }

  private void disconnect() throws Exception {
    long disconnectStart = System.currentTimeMillis();
    try {
      currentContext().closeConnection();
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, "Executed sys_disconnect: Error: {0}", StringUtil.getMessage(ex));
      logSink.logThrowable(2, Messages.ERROR, ex);
      return;
    }

    long disconnectEnd = System.currentTimeMillis();
    logMessage(4, Messages.GENERAL, "Executed sys_disconnect: Success: ({0} ms)", Long.valueOf(disconnectEnd - disconnectStart));
  }

  private void applyCustomFunctions() throws CodedException {
    boolean allowCustomFunctions = getBooleanSetting("allowcustomfunctions", false);
    functionRegistry.setAllowExtension(allowCustomFunctions);
  }

  /**
   * Unlike connect, a failure here is only logged and activeConnection stays null.
   */
  private void ensureConnection() {
    if (activeConnection == null) {
      try {
        activeConnection = createConnection();
      } catch (Exception ex) {
        logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
      }
    }
  }

  private void initTokenStore() throws Exception {
    if (tokenStoreFactory != null) {
      String context = getStringSetting("TokenStoreContext");
      if (StringUtil.isEmpty(context)) {
        context = getDefaultTokenContext();
      }
      authContext = tokenStoreFactory.openStore(context);
    } else {
      authContext = createStorageAccess();
    }

    // An external refresher is used only when a factory is bound and OAuthRefreshContext is set;
    // either alone falls back to the internal refresher with a warning.
    if (externalRefresherFactory != null) {
      if (StringUtil.isEmpty(getStringSetting("OAuthRefreshContext"))) {
        useExternalRefresher = false;
        logMessage(1, Messages.GENERAL, "Warning: OAuthRefreshContext was not set, ignoring external refresher.");
      } else {
        useExternalRefresher = true;
      }
    } else {
      useExternalRefresher = false;

      if (!StringUtil.isEmpty(getStringSetting("OAuthRefreshContext"))) {
        logMessage(1, Messages.GENERAL, "Warning: OAuthRefreshContext was set but no external refresher is bound. Using internal refresher.");
      }
    }
  }

  /**
   * Certificates given as files are read and stored inline: client and JWT certificates as base64
   * with the type changed to its BLOB form, the server certificate as UTF-8 text.
   */
  private void convertCertificates() throws Exception {
    String path = getSetting("oauthjwtcert");
    if (getCertificateHelper().hasCertificate(path)) {
      String type = getSetting("OAuthJWTCertType");
      type = getCertificateType(type);
      // An unknown type leaves both the path and the type setting untouched.
      if (!StringUtil.isEmpty(type)) {
        setSetting("OAuthJWTCertType", type);
        byte[] rawData = getCertificateHelper().loadCertificateBytes(path);
        setSetting("oauthjwtcert", StringUtil.encodeBase64String(rawData));
      }
    }

    path = getSetting("SSLClientCert");
    if (getCertificateHelper().hasCertificate(path)) {
      String type = getSetting("SSLClientCertType");
      type = getCertificateType(type);
      if (!StringUtil.isEmpty(type)) {
        setSetting("SSLClientCertType", type);

        byte[] rawData = getCertificateHelper().loadCertificateBytes(path);
        setSetting("SSLClientCert", StringUtil.encodeBase64String(rawData));
      }
    }

    path = getSetting("SSLServerCert");
    if (getCertificateHelper().hasCertificate(path)) {
      byte[] rawData = getCertificateHelper().loadCertificateBytes(path);
      setSetting("SSLServerCert", StringUtil.bytesToUtf8String(rawData));
    }
  }

  private CertificateHelper getCertificateHelper() {
    if (certificateHelper == null) {
      certificateHelper = new CertificateHelper(this);
    }
    return certificateHelper;
  }

  // Maps a file or blob certificate type to its blob form; null for unknown types.
  private static String getCertificateType(String type) {
    if (type.equalsIgnoreCase("PFXFILE") || type.equalsIgnoreCase("PFXBLOB")) {
      return "PFXBLOB";
    }
    if (type.equalsIgnoreCase("JKSFILE") || type.equalsIgnoreCase("JKSBLOB")) {
      return "JKSBLOB";
    }
    if (type.equalsIgnoreCase("PEMKEY_FILE") || type.equalsIgnoreCase("PEMKEY_BLOB")) {
      return "PEMKEY_BLOB";
    }
    if (type.equalsIgnoreCase("PUBLIC_KEY_FILE") || type.equalsIgnoreCase("PUBLIC_KEY_BLOB")) {
      return "PUBLIC_KEY_BLOB";
    }
    if (type.equalsIgnoreCase("SSHPUBLIC_KEY_FILE") || type.equalsIgnoreCase("SSHPUBLIC_KEY_BLOB")) {
      return "SSHPUBLIC_KEY_BLOB";
    }
    if (type.equalsIgnoreCase("P7BFILE") || type.equalsIgnoreCase("P7BBLOB")) {
      return "P7BBLOB";
    }
    if (type.equalsIgnoreCase("PPKFILE") || type.equalsIgnoreCase("PPKBLOB")) {
      return "PPKBLOB";
    }
    if (type.equalsIgnoreCase("XMLFILE") || type.equalsIgnoreCase("XMLBLOB")) {
      return "XMLBLOB";
    }
    if (type.equalsIgnoreCase("BCFKSFILE") || type.equalsIgnoreCase("BCFKSBLOB")) {
      return "BCFKSBLOB";
    }
    return null;
  }

  private SqlNodeVisitor createDialect() {
    SqlNodeVisitor result = null;
    try {
      // The dialect is picked in order: the configured value class, then the Dialect property as
      // an object or the name MySQL, then the default context.
      Class clazz = getConversionSettings().getValueClass();
      if (clazz != null) {
        result = (SqlNodeVisitor) clazz.newInstance();
      }
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }

    if (result == null) {
      Object dialect = getPropertyObject(DriverProperty.Dialect);
      if (dialect instanceof SqlNodeVisitor) {
        result = (SqlNodeVisitor) dialect;
      } else if (dialect instanceof String) {
        if (StringUtil.equalsIgnoreCase("MySQL", (String) dialect)) {
          result = new MySqlDialect();
        }
      }
    }

    if (result == null) {
      result = SqlStatement.getDefaultContext();
    }

    return result;
  }

  private void loadProviderOptions() {
    try {
      Class<?> clazz = (Class) getPropertyObject(DriverProperty.ProviderOptionsExtensionClass);
      ProviderOptionsExtension extension = (clazz == null) ? null : (ProviderOptionsExtension) clazz.newInstance();
      if (extension != null) {
        registerProviderOptions(extension);
        extension.execute();
      }
      // The field is assigned even when no class is configured, leaving it null.
      extensions.providerOptions = extension;
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }
  }

  private void loadExtensions() {
    try {
      Class clazz = (Class) getPropertyObject(DriverProperty.DataTypeExtensionClass);
      DataTypeExtension extension = (clazz == null) ? null : (DataTypeExtension) clazz.newInstance();
      if (extension != null) {
        registerDataTypeExtension(extension);
      }
      extensions.configuration = extension;
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }

    try {
      Class clazz = (Class) getPropertyObject(DriverProperty.CustomizedDataTypeDescriptor);
      DelegatingSession session;
      if (clazz != null) {
        session = (DelegatingSession) clazz.newInstance();
      } else {
        session = new DelegatingSession();
      }
      // With no customized class a plain DelegatingSession is used, so this slot is never left
      // unset by a missing property.
      session.attach(this);
      registerCustomizedDataType(session);
      extensions.dataTypeDescriptor = session;
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }

    try {
      Class clazz = (Class) getPropertyObject(DriverProperty.FunctionResolverExtension);
      ResultReader resolver = (clazz == null) ? null : (ResultReader) clazz.newInstance();
      registerFunctionResolver(resolver);
      extensions.functionResolver = resolver;
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }

    try {
      Object tmp = getPropertyObject(DriverProperty.ExternalBulkInfoColumns);
      // These two slots are filled only when the property holds a Class; any other value leaves
      // them as they were.
      if (tmp instanceof Class) {
        Class clazz = (Class) tmp;
        ItemProvider provider = (clazz == null) ? null : (ItemProvider) clazz.newInstance();
        registerBulkInfoColumns(provider);
        extensions.bulkInfoColumns = provider;
      }
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }

    try {
      Object cap = getPropertyObject(DriverProperty.CustomizedCapabilities);
      if (cap instanceof Class) {
        Class c = (Class) cap;
        PartSplitter customized = (c == null) ? null : (PartSplitter) c.newInstance();
        registerCapabilities(customized);
        extensions.capabilities = customized;
      }
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }

    try {
      Class clazz = (Class) getPropertyObject(DriverProperty.CustomizedTableTypeExtension);
      NameListProvider extension = (clazz == null) ? null : (NameListProvider) clazz.newInstance();
      if (extension != null) {
        registerTableTypeExtension(extension);
      }
      extensions.tableTypeExtension = extension;
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }

    try {
      Class<?> clazz = (Class) getPropertyObject(DriverProperty.UpdateQueryKeyColumnProvider);
      // Update and delete key providers fall back to built-in defaults when no class is
      // configured.
      ExecutorFactory extension = (clazz == null) ? new SchemaTableLister() : (ExecutorFactory) clazz.newInstance();
      if (extension != null) {
        registerUpdateKeyProvider(extension);
      }
      extensions.transaction = extension;
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }

    try {
      Class clazz = (Class) getPropertyObject(DriverProperty.DeleteQueryKeyColumnProvider);
      DeleteKeyResolver extension = (clazz == null) ? new DefaultDeleteKeyResolver() : (DeleteKeyResolver) clazz.newInstance();
      if (extension != null) {
        registerDeleteKeyProvider(extension);
      }
      extensions.deleteKeyProvider = extension;
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }
  }

  private void loadValueModes() {
    // The defaults emptyMode and nullMode stay in place unless the property is present.
    if (properties.containsKey("emptyvaluemode")) {
      catalogMode = ConversionMode.parseEmptyMode((String) properties.get("emptyvaluemode"));
    }
    if (properties.containsKey("nullvaluemode")) {
      fallbackMode = ConversionMode.parseNullMode((String) properties.get("nullvaluemode"));
    }
  }

  /**
   * The profile is loaded once; the profile setting is checked before the location, and only a
   * name ending in .APIP (any case) is used.
   */
  private void loadProfile() {
    if (cachedResult != null) {
      return;
    }

    String profile = getSetting("profile");
    if (StringUtil.endsWith(profile, ".APIP", true)) {
      cachedResult = new SignedProfile(profile);
      return;
    }
    String location = getLocation();
    if (StringUtil.endsWith(location, ".APIP", true)) {
      cachedResult = new SignedProfile(location);
      return;
    }
  }

  private void applyProviderPermissions() throws Exception {
    String providerPermissions = getSetting("ProviderPermissions");

    // Starting at -1 sets every bit, so each permission is granted by default; list entries can
    // only add bits that are already set or, with a leading '-', clear them.
    int permissions = -1;

    if (!StringUtil.isEmpty(providerPermissions)) {
      TokenListParser parser = new TokenListParser(providerPermissions);
      parser.setSeparator(',');
      parser.setKeyOnly(true);

      SettingEntry pair;
      while ((pair = parser.nextPair()) != null) {
        String key = StringUtil.toLowerCaseInvariant(pair.token);

        // A leading '-' removes the permission instead of granting it.
        boolean flag = true;
        // Only a '-' at position 0 counts; "a-b" is looked up whole as a flag name.
        if (key.indexOf('-') == 0) {
          flag = false;
          key = key.substring(1);
        }

        int value = ConnectionStringParser.parseFlagValue(key, 0);
        if (flag) {
          permissions |= value;
        } else {
          permissions &= ~value;
        }
      }
    }

    if (getBooleanSetting("readonly", false)) {
      // The value -768 clears bits 8 and 9 (256 and 512) and keeps every other bit, so readonly
      // withdraws only those two permissions from whatever the list granted.
      permissions &= -768;
    }

    permissionFlags = permissions;

    String logfile = getLogFilePath();
    if ((!StringUtil.isEmpty(logfile)) &&
        (ScopedLogger.levelOf(logfile) == 1)) {
      logMessage(1024, "Write to logfile");
    }

    // Without flag 16384 the HTTP test file settings are ignored rather than rejected.
    if (!hasFlag(16384)) {
      if (!StringUtil.isEmpty(getSetting("HTTPTestFile"))) {
        addIgnoredSetting("HTTPTestFile".toLowerCase());
      }
      if (!StringUtil.isEmpty(getSetting("GenerateHTTPTestFile"))) {
        addIgnoredSetting("GenerateHTTPTestFile".toLowerCase());
      }
      if (!StringUtil.isEmpty(getSetting("GenerateHTTPTestFileParams"))) {
        addIgnoredSetting("GenerateHTTPTestFileParams".toLowerCase());
      }

      String genTestFile = getSetting("GenerateHTTPTestFileStreamDir");
      if (!StringUtil.isEmpty(genTestFile)) {
        addIgnoredSetting("GenerateHTTPTestFileStreamDir".toLowerCase());
      }
    }

    // Without flag 8192 a SQLite or Derby cache on disk is refused when metadata or auto caching
    // is on; an in-memory cache or an explicit cacheconnection is allowed.
    if (!hasFlag(8192)) {
      if ((SqliteDatabase.isSqliteDriver(getSetting("cachedriver")) || DerbyDatabase.acceptsUrl(getSetting("cachedriver"))) &&
          (StringUtil.isEmpty(getSetting("cacheconnection")))) {
        String cacheLocation = getSetting("cachelocation");
        if ((!StringUtil.isEmpty(cacheLocation)) &&
            (!StringUtil.equalsIgnoreCase(cacheLocation, ":memory:"))) {
          if (getBooleanSetting("cachemetadata", false)) {
            throw ErrorFactory.create(ErrorCategory.CORE, "Access to the disk is denied.");
          }
          if (getBooleanSetting("autocache", false)) {
            throw ErrorFactory.create(ErrorCategory.CORE, "Access to the disk is denied.");
          }
        }
      }

      if (!StringUtil.isEmpty(getSetting("RecordToFile"))) {
        addIgnoredSetting("RecordToFile".toLowerCase());
      }
    }
  }

  public String getStatFilePath() throws CodedException {
    String location = getLocation();

    File statFileDir = null;

    if (!StringUtil.isEmpty(location)) {
      File locationDir = new File(location);

      // In schema-file mode a location ending in a folder named schema puts stat.txt in its
      // parent.
      if ((isSchemaFile) && (StringUtil.equalsIgnoreCase(locationDir.getName(), "schema"))) {
        locationDir = locationDir.getParentFile();
      }
      if (locationDir.isDirectory()) {
        statFileDir = new File(locationDir, "stat.txt");
      } else {
        // A location that is not an existing directory is taken as a file, and stat.txt goes
        // beside it.
        statFileDir = new File(locationDir.getParent(), "stat.txt");
      }
      boolean writable;
      if (StringUtil.fileExists(statFileDir)) {
        Path path = statFileDir.toPath();
        writable = Files.isWritable(path) && Files.isReadable(path);
      } else {
        try {
          writable = statFileDir.createNewFile();
        } catch (IOException ex) {
          writable = false;
          logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
        }
      }

      if ((!writable) || (statFileDir == null)) {
        throw ErrorFactory.create(ErrorCategory.CORE, "The file or the folder provided in the connection string is not writable. Please create a path where the driver can write files. Location: {0}", new Object[] { location });
      }
    }

    // With no location statFileDir is still null here, so this throws NullPointerException.
    return statFileDir.getAbsolutePath();
  }

  private void initSchemaHelper() throws CodedException {
    this.schemaHelper = ApiCallLimiterFactory.createLimiter(this);
  }

  private String getCatalogName(boolean caseSensitive) {
    String catalogName = null;

    String catalog = getPropertyValue(DriverProperty.CatalogProperty);

    if (StringUtil.isEmpty(catalog)) {
      catalogName = getSetting("catalog");
    } else {
      catalogName = getSetting(catalog);
    }

    // Defaults apply only in case-insensitive lookups; a case-sensitive lookup with no setting
    // returns an empty string.
    if ((!caseSensitive) && (catalogName == null)) {
      String defaultCatalog = getPropertyValue(DriverProperty.DefaultCatalog);
      if (!StringUtil.isEmpty(defaultCatalog)) {
        catalogName = defaultCatalog;
      } else {
        boolean flag = getBooleanProperty(DriverProperty.SupportsMultipleCatalogs, false);
        if (!flag) {
          String customName = getSetting("CustomizedDefaultCatalogName");
          if (!StringUtil.isEmpty(customName)) {
            catalogName = customName;
          } else {
            // The fixed name is the fallback only for drivers without multiple catalogs; with
            // multiple catalogs the result becomes empty.
            catalogName = "CData";
          }
        }
      }
    }

    if (StringUtil.isEmpty(catalogName)) {
      catalogName = "";
    }

    if (isUppercaseIdentifiers()) {
      if (catalogName != null) {
        catalogName = catalogName.toUpperCase();
      }
    }

    return catalogName;
  }

  private String getSchemaName(boolean caseSensitive) {
    String schemaName = getSchemaSetting();
    // An empty schema setting counts as unset and falls through to the named property.
    if ((schemaName == null) || (schemaName.length() <= 0)) {
      String schema = getPropertyValue(DriverProperty.SchemaProperty);
      if (StringUtil.isEmpty(schema)) {
        schemaName = getSetting("schema");
      } else {
        schemaName = getSetting(schema);
      }
    }

    if ((!caseSensitive) && (schemaName == null)) {
      String customSchemaName = getSetting("CustomizedDefaultSchemaName");
      if (!StringUtil.isEmpty(customSchemaName)) {
        schemaName = customSchemaName;
      } else {
        schemaName = "xBase";
      }
    }

    if (isUppercaseIdentifiers()) {
      if (schemaName != null) {
        schemaName = schemaName.toUpperCase();
      }
    }

    return schemaName;
  }

  /**
   * Columns of all tables are combined into one list; iteration follows Hashtable key order, so
   * the column order is not the insertion order.
   */
  private ColumnList mergeColumns(Hashtable<String, ColumnList> tableMap) throws CodedException {
    ColumnList result = new ColumnList();

    Enumeration<String> keys = tableMap.keys();
    while (keys.hasMoreElements()) {
      String tableName = keys.nextElement().toString();
      ColumnList source = tableMap.get(tableName);
      for (int i = 0; i < source.size(); i += 1) {
        ColumnInfo col = source.getColumn(i);

        // A column name that repeats with the same qualifier, even in another table, fails the
        // whole merge.
        if (result.hasColumn(col.getColumnName(), col.getQualifier())) {
          throw ErrorFactory.create(ErrorCategory.CORE, "The column name [{0}] already exists.", new Object[] { col.getColumnName() });
        }

        result.add(col);
      }
    }

    return result;
  }

}
