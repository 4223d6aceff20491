/*
 * Turns a connection's properties into its runtime state and serves its metadata queries, with the
 * concrete accessors supplied by the subclass through the abstract methods at the end. Setup steps
 * such as initLogging, loadRuntimeSettings, loadDynamicProperties, applyProviderPermissions,
 * loadExtensions and initTokenStore read settings through those accessors. They keep what they
 * build in this object's fields or write normalized values back with setSetting. The shared
 * properties Hashtable feeds ConnectionSettings, which loads once and is read by LoggingMetadata
 * to strip or upper-case catalog and schema names in metadata results. MetadataCacheFactory stacks
 * logging, tracing, caching, pseudo-table and view layers over the base context according to
 * option bits, and caches one chain per bit set. PropertyStringBuilder renders properties back
 * into a connection string, masking secrets and leaving out groups of keys on request.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public abstract class DatabaseMetaDataImpl implements DriverConnection, ProviderContext, Settings {

  public static final Object LOCK = new Object();
  private static final Object INSTANCE_LOCK = new Object();
  private static final Object GLOBAL_LOCK = new Object();
  public int instanceIndex = -1;
  protected CacheManager parentConnection;
  /**
   * Raw connection properties by key. loadDynamicProperties adds keys lower-cased with whitespace
   * removed and does not overwrite a key already present. loadValueModes and loadRuntimeSettings
   * cast what they read here to String. PropertyStringBuilder's one-argument constructor works on
   * this same table rather than on a copy.
   */
  protected Hashtable<String, Object> properties = new Hashtable<>();
  /**
   * Settings parsed from the properties once. loadDynamicProperties and
   * LoggingMetadata.getCatalogs call load on it, which does nothing after the first load until
   * reset or invalidate is called.
   */
  protected ConnectionSettings configLoader;
  /**
   * Created on demand by connectTransport or ensureConnection when still null, and reused
   * afterwards.
   */
  protected ProviderConnection activeConnection;
  /**
   * Target of log output chosen by initLogging. connectTransport and disconnect call logThrowable
   * on it directly, so it has to be set before either of them can fail.
   */
  protected ConnectionLogger logSink;
  protected boolean closed = false;
  /**
   * When set, initLogging falls back to an event-sink URL if no log file is configured, and
   * attaches this listener to the NamedRef logger.
   */
  protected LogNotificationListener logListener = null;
  private FilteredHandlerListener poolSettings = null;
  private KeyLookup nameGenerator = null;
  /**
   * Profile built by loadProfile; once it is non-null, later loadProfile calls keep it.
   */
  protected Resolver cachedResult = null;
  /**
   * Result of applyProviderPermissions, as a bit set that starts from -1.
   */
  protected int permissionFlags;
  /**
   * Lets getStatFilePath move up out of a location folder named "schema".
   */
  protected boolean isSchemaFile = false;
  /**
   * Default conversion modes. loadValueModes replaces them only when emptyvaluemode or
   * nullvaluemode is present in the properties.
   */
  ConversionMode catalogMode = ConversionMode.emptyMode;
  ConversionMode fallbackMode = ConversionMode.nullMode;
  /**
   * applyCustomFunctions switches its extension support on or off from the allowcustomfunctions
   * setting.
   */
  protected ConnectionFunctionRegistry functionRegistry;
  /**
   * Filled by loadProviderOptions and loadExtensions. Both assign into it inside their try blocks,
   * so it must exist before they run; otherwise the assignment fails and the failure is only
   * logged.
   */
  protected ComponentHolder extensions;
  private NameListProvider tableTypeProvider;
  /**
   * Static, so one factory serves every connection. When it is set, initTokenStore opens the token
   * store through it instead of calling createStorageAccess.
   */
  protected static StoreAccessor tokenStoreFactory;
  protected StorageAccess authContext;
  /**
   * Static. In initTokenStore its presence, together with an OAuthRefreshContext setting, decides
   * useExternalRefresher.
   */
  protected static TokenRefresher externalRefresherFactory;
  protected boolean useExternalRefresher;
  /**
   * Created on first use by getCertificateHelper and reused for every certificate setting.
   */
  private CacheConnectionBase.ClientConfigurator certificateHelper;
  /**
   * Set by initSchemaHelper and handed out by getApiCallLimiter.
   */
  protected Lifecycle schemaHelper;
  private static final HashMap<String, FieldDescriptor[]> DESCRIPTOR_CACHE = new HashMap<>();

  /**
   * One slot per extension created by loadProviderOptions and loadExtensions. Most slots stay null
   * when their class property is unset, but transaction and deleteKeyProvider get built-in
   * defaults. bulkInfoColumns and capabilities are assigned only when their property holds a
   * Class.
   */
  class ComponentHolder {
    public ConnectionTask providerOptions;
    public ColumnTypeConverter configuration;
    public AbstractOpFactory dataTypeDescriptor;
    public ResultReader functionResolver;
    public ItemProvider bulkInfoColumns;
    public PartSplitter capabilities;
    public NameListProvider tableTypeExtension;
    public ExecutorFactory transaction;
    public KeyColumnProvider deleteKeyProvider;
  }

  // Forwards every event to each of the wrapped handlers.
  class CompositeListener implements LifecycleListener {
    /**
     * May be null, in which case every method returns without doing anything.
     */
    private final List<LifecycleListener> listeners;

    public CompositeListener(List<LifecycleListener> listeners) {
      this.listeners = listeners;
    }

    @Override
    public void start() throws Exception {
      if (listeners == null) { return; }
      // Listeners are called in list order, here and in stop and handle. An exception from one
      // stops the loop, so the listeners after it do not receive that call.
      for (final LifecycleListener listener : listeners) {
        listener.start();
      }
    }

    @Override
    public void stop() throws Exception {
      if (listeners == null) { return; }
      for (final LifecycleListener listener : listeners) {
        listener.stop();
      }
    }

    @Override
    public void handle(TableSource event) throws Exception {
      if (listeners == null) { return; }
      for (final LifecycleListener listener : listeners) {
        listener.handle(event);
      }
    }
  }

  protected void initLogging() throws Exception {
    // Outside the try, so a failure resolving the level propagates to the caller, while any later
    // failure is swallowed.
    int logLevel = this.resolveLogLevel(true);

    try {
      // The shared NullLogger instance is kept and any other sink is dropped. If no target is
      // resolved below, logSink therefore ends up either that no-op logger or null.
      if (logSink != NullLogger.getInstance()) {
        logSink = null;
      }

      String logFile = getLogFilePath();
      String logModules = getLogModules();
      String logPrefix = getSetting("LogPrefix");
      Object customizedLog = getRawSetting("CustomizedLog");
      LogWriter customLog = null;

      if (StringUtil.isEmpty(logFile) && logListener != null) {
        logFile = "SINKEVENT://" + getLogSinkName();
      }

      if ((customizedLog != null) && (!(customizedLog instanceof String))) {
        if (!StringUtil.startsWith(logFile, "CUSTOM://", true)) {
          logFile = "CUSTOM://";
        }
        customLog = new LogWriter(customizedLog);
      }

      if (!StringUtil.isEmpty(logFile)) {
        // With a listener attached, the resolved target and the verbosity are written back. The
        // verbosity is parsed with 3 as the default and stored again in formatted form.
        if (logListener != null) {
          setSetting("logfile", (Object) logFile);
          int level = StringUtil.parseInt(getSetting("Verbosity"), 3);
          setSetting("verbosity", (Object) StringUtil.formatInt(level));
        }

        if (StringUtil.startsWith(logFile, "JAVASYNCLOG://", true)) {
          // A null instance id is labelled "NO_ID" in the log, both here and in the NamedRef
          // branch.
          JavaLogTarget table = new JavaLogTarget(logFile, logLevel, getInstanceId() == null ? "NO_ID" : getInstanceId());
          table.setLogPrefix(DriverInfo2.dataSourceName);

          table.setLogModules(logModules);
          table.setLoggerName(StringUtil.isEmpty(logPrefix) ? null : logPrefix);
          logSink = table;
        } else {
          NamedRef namedRef = new NamedRef(ScopedLogger.createLogger(logPrefix, logFile, logLevel, getMaxLogFileSize(), getMaxLogFileCount()), getInstanceId() == null ? "NO_ID" : getInstanceId());

          namedRef.setLogPrefix(StringUtil.startsWith(logFile, "JAVALOG://", true) ? DriverInfo2.dataSourceName : "xBase");

          namedRef.setEventListener(logListener);
          namedRef.setLogWriter(customLog);
          namedRef.setLogModules(logModules);
          namedRef.setLoggerName(StringUtil.isEmpty(logPrefix) ? null : logPrefix);

          logSink = namedRef;
        }
      }

      if ((logFile != null) && (!logFile.equals(getSetting("Logfile")))) {
        setSetting("Logfile", (Object) logFile);
      }
    } catch (Exception ex) {}
  }

  /**
   * Publishes an EncryptionSettings under the "fileutil" key of the object registry, built from
   * OAuthEncryptKey and EncryptTempFiles (false when unset).
   */
  protected void registerFileUtil() throws Exception {
    boolean b = getBooleanSetting("EncryptTempFiles", false);
    String oAuthEncryptKey = getSetting("OAuthEncryptKey");
    getObjectRegistry().put("fileutil", new EncryptionSettings(oAuthEncryptKey, b));
  }

  /**
   * The folder of the application: where the driver's classes are loaded from (the folder of its
   * jar), else the working directory. Scripts and dlls are looked for there.
   */
  public String getAppLocation() {
    try {
      File code = new File(DatabaseMetaDataImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      // A jar file yields its parent folder, so /opt/app/lib/driver.jar gives /opt/app/lib; a
      // classes folder is returned as it is.
      return code.isFile() ? code.getParent() : code.getPath();
    } catch (Exception ex) {
      return System.getProperty("user.dir");
    }
  }

  /**
   * Returns the Location setting when it is non-empty, else the canonical path of the process's
   * current directory. ConnectionSettings.readLogFile resolves relative log paths against it.
   */
  private String getWorkingDirectory() throws Exception {
    String location = getLocation();
    if (!StringUtil.isEmpty(location)) {
      return location;
    }

    File f = new File(".");

    return f.getCanonicalPath();
  }

  /**
   * Reads ClientCulture and parses it with DatabaseValueConverter.parseLocale; when it is empty,
   * "Current" is parsed instead.
   */
  protected Locale getClientLocale() throws CodedException2 {
    String locale = getSetting("ClientCulture");
    if (StringUtil.isEmpty(locale)) {
      String invariant = "Invariant";
      locale = "Current";
    }

    return DatabaseValueConverter.parseLocale(locale);
  }

  /**
   * Reads the culture setting, falls back to the driver's CultureName property, and parses the
   * result with parseLocaleUs.
   */
  protected Locale getCultureLocale() throws CodedException2 {
    String locale = getSetting("culture");
    if (StringUtil.isEmpty(locale)) {
      locale = getStringSetting(DriverProperty.CultureName);
    }

    return DatabaseValueConverter.parseLocaleUs(locale);
  }

  private String getMaxLogFileSize() {
    return getSetting("maxlogfilesize");
  }

  /**
   * Returns -1 when maxlogfilecount is unset.
   */
  private int getMaxLogFileCount() {
    return getIntSetting("maxlogfilecount", -1);
  }

  /**
   * Applies the key=value pairs of the file named by the runtimesettings property through
   * setSetting. Each line becomes a separate pair: after the outer whitespace is trimmed, CRLF and
   * LF breaks turn into ';' before parsing, so "  a=1\r\nb=2\n" becomes "a=1;b=2". A missing or
   * empty property does nothing, and a path that does not exist raises a CORE error naming the
   * file.
   */
  protected void loadRuntimeSettings() throws Exception {
    // Cast to String, so a non-string object under this key throws ClassCastException.
    String runtimeSettings = (String) properties.get("runtimesettings");
    if ((runtimeSettings == null) || (runtimeSettings.length() <= 0)) {
      return;
    }

    if (!StringUtil.fileExists(new File(runtimeSettings))) {
      throw ErrorBuilder.create(ErrorCategory.CORE, "Loading runtime settings failed. The file specified does not exist. File: {0}.", new Object[] { runtimeSettings });
    }

    String fileText = StringUtil.readFileText(runtimeSettings);

    int beginIndex = 0;
    // Skips leading whitespace. On a file of only whitespace, beginIndex reaches the length.
    while ((beginIndex < fileText.length()) && (Character.isWhitespace(fileText.charAt(beginIndex)))) {
      ++beginIndex;
    }

    int endIndex = fileText.length() - 1;
    // Stops at beginIndex, so an empty file (endIndex -1) or an all-whitespace file still yields
    // substring(begin, begin), which is "", instead of an invalid range.
    while ((endIndex > beginIndex) && (Character.isWhitespace(fileText.charAt(endIndex)))) {
      --endIndex;
    }

    // CRLF is replaced first so that each break yields a single ';'. A lone CR is left as it is.
    Hashtable<String, String> entries = ConnectionStringParser.parse(fileText.substring(beginIndex, endIndex + 1).replaceAll("\r\n", "\n").replaceAll("\n", ";"));

    for (final String name : entries.keySet()) {
      setSetting(name, (Object) entries.get(name));
    }
  }

  /**
   * Runs only for drivers whose HasDynamicProperty is true. Each non-summary row of
   * sys_connect.rsd adds a property named by info:name, holding its info:default value, or "" when
   * the default is missing. Rows without a name are skipped.
   */
  protected void loadDynamicProperties() throws Exception {
    if (!getBooleanProperty(DriverProperty.HasDynamicProperty, false)) {
      return;
    }

    final List<ResultRow> list = readConnectInfo();

    for (final ResultRow row : list) {
      String key = row.getField("info:name");
      if (key == null) { continue; }

      // Example: "Auth Scheme" becomes "authscheme".
      key = StringUtil.replaceRegex(key.toLowerCase(), "\\s+", "");

      // A value already supplied for the key wins over the row's default.
      if (properties.containsKey(key)) { continue; }

      String defaultDynamicVal = row.getField("info:default");
      properties.put(key, (defaultDynamicVal == null) ? "" : defaultDynamicVal);
    }

    // Refreshes ConnectionSettings. load does nothing if it has already run, so the added defaults
    // reach it only when this runs before the first load or after a reset.
    configLoader.load(this);
  }

  /**
   * Returns the sys_connect.rsd rows whose info:type is not SUMMARY (compared without case). A
   * CodedException while reading yields an empty list; other exceptions propagate.
   */
  List<ResultRow> readConnectInfo() throws Exception {
    List<ResultRow> list;
    try {
      list = new SysScriptConnection(this, null).getSchemaRecords("sys_connect.rsd", true);
    } catch (CodedException ex) {
      list = null;
    }

    List<ResultRow> result = new ArrayList<ResultRow>();

    if (list != null) {
      for (final ResultRow row : list) {
        if (!StringUtil.equalsIgnoreCase("SUMMARY", row.getField("info:type"))) {
          result.add(row);
        }
      }
    }
    return result;
  }

  /**
   * Creates the active connection if needed and calls rollback on it, timing the whole step. On
   * success a level-4 message records the elapsed milliseconds. On failure the message and the
   * stack trace are logged, a CodedException is rethrown unchanged, and any other exception is
   * wrapped as a CORE error.
   */
  protected void connectTransport() throws CodedException2 {
    long connectStart = System.currentTimeMillis();
    try {
      if (activeConnection == null) {
        activeConnection = createConnection();
      }

      activeConnection.rollback();
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, "Executed connect: Error: {0}", StringUtil.getMessage(ex));
      logSink.logThrowable(2, Messages.ERROR, ex);
      if (ex instanceof CodedException) {
        throw (CodedException) ex;
      }
      throw ErrorBuilder.createFromException(ex, ErrorCategory.CORE);
    }

    long connectEnd = System.currentTimeMillis();
    logMessage(4, Messages.GENERAL, "Success: ({0} ms)", Long.valueOf(connectEnd - connectStart));
  }

  /**
   * Closes the current context and logs the elapsed time. A failure is logged at level 1 with its
   * stack trace and swallowed, and the success message is skipped.
   */
  protected void disconnect() throws Exception {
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

  protected void applyCustomFunctions() throws CodedException2 {
    boolean allowCustomFunctions = getBooleanSetting("allowcustomfunctions", false);
    functionRegistry.setAllowExtension(allowCustomFunctions);
  }

  /**
   * Unlike connectTransport, a failure to create the connection is only logged, which leaves
   * activeConnection null, and no rollback is called.
   */
  protected void ensureConnection() {
    if (activeConnection == null) {
      try {
        activeConnection = createConnection();
      } catch (Exception ex) {
        logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
      }
    }
  }

  /**
   * Picks the token store: the static factory opened with TokenStoreContext (or
   * getDefaultTokenContext when that is empty), else the subclass's createStorageAccess.
   * useExternalRefresher then becomes true only when a static refresher factory exists and
   * OAuthRefreshContext is set. Each of the two mismatched cases logs a level-1 warning and keeps
   * the internal refresher.
   */
  protected void initTokenStore() throws Exception {
    if (tokenStoreFactory != null) {
      String context = getStringSetting("TokenStoreContext");
      if (StringUtil.isEmpty(context)) {
        context = getDefaultTokenContext();
      }
      authContext = tokenStoreFactory.openStore(context);
    } else {
      authContext = createStorageAccess();
    }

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
   * Inlines certificate files into the settings. For oauthjwtcert and SSLClientCert, a readable
   * path is replaced by the Base64 of the file bytes, and the matching type is rewritten to its
   * blob form; for example, OAuthJWTCertType PFXFILE with a readable file becomes PFXBLOB plus the
   * encoded content. A type that maps to null leaves both settings untouched. SSLServerCert needs
   * no type and is stored as the file's UTF-8 text.
   */
  protected void convertCertificates() throws Exception {
    String path = getSetting("oauthjwtcert");
    if (getCertificateHelper().canRead(path)) {
      String type = getSetting("OAuthJWTCertType");
      type = getCertificateType(type);
      if (!StringUtil.isEmpty(type)) {
        setSetting("OAuthJWTCertType", type);
        byte[] rawData = getCertificateHelper().readFile(path);
        setSetting("oauthjwtcert", StringUtil.encodeBase64String(rawData));
      }
    }

    path = getSetting("SSLClientCert");
    if (getCertificateHelper().canRead(path)) {
      String type = getSetting("SSLClientCertType");
      type = getCertificateType(type);
      if (!StringUtil.isEmpty(type)) {
        setSetting("SSLClientCertType", type);

        byte[] rawData = getCertificateHelper().readFile(path);
        setSetting("SSLClientCert", StringUtil.encodeBase64String(rawData));
      }
    }

    path = getSetting("SSLServerCert");
    if (getCertificateHelper().canRead(path)) {
      byte[] rawData = getCertificateHelper().readFile(path);
      setSetting("SSLServerCert", StringUtil.bytesToUtf8String(rawData));
    }
  }

  /**
   * Casts this to CacheConnectionBase to build its inner ClientConfigurator, so the certificate
   * conversion works only on that subclass.
   */
  private CacheConnectionBase.ClientConfigurator getCertificateHelper() {
    if (certificateHelper == null) {
      certificateHelper = ((CacheConnectionBase) this).new ClientConfigurator((CacheConnectionBase) this);
    }
    return certificateHelper;
  }

  // Maps a file or blob certificate type to its blob form; null for unknown types.
  private static String getCertificateType(String type) {
    if (type == null) {
      return null;
    }
    // Matching ignores case and a blob name maps to itself, so a second conversion keeps the same
    // type: "pfxfile" and "PFXBLOB" both give "PFXBLOB".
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

  /**
   * Chooses the SQL dialect in three steps. First it tries an instance of the conversion settings'
   * value class. Next it uses the Dialect property, either when that property is a SqlNodeVisitor
   * or when it is the one recognized dialect name. Failing both, it takes
   * SqlStatement.getDefaultContext(). A failure instantiating the class is logged and falls
   * through to the next step.
   */
  protected SqlNodeVisitor createDialect() {
    SqlNodeVisitor result = null;
    try {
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
        // Any other dialect string, and a property of any other type, leaves result null so that
        // it reaches the default.
        if (StringUtil.equalsIgnoreCase("MySQL", (String) dialect)) {
          result = MySqlDialect.DEFAULT_MAPPING;
        }
      }
    }

    if (result == null) {
      result = SqlStatement.getDefaultContext();
    }

    return result;
  }

  /**
   * Instantiates ProviderOptionsExtensionClass, registers it and runs execute. The slot is
   * assigned only after execute, so an exception there or in registration is logged and leaves the
   * slot unchanged. An unset class stores null.
   */
  protected void loadProviderOptions() {
    try {
      Class<?> clazz = (Class) getPropertyObject(DriverProperty.ProviderOptionsExtensionClass);
      ConnectionTask extension = (clazz == null) ? null : (ConnectionTask) clazz.newInstance();
      if (extension != null) {
        registerProviderOptions(extension);
        extension.execute();
      }
      extensions.providerOptions = extension;
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }
  }

  /**
   * Loads each optional extension class from its driver property in a separate try. A class that
   * fails to load or cast is logged, and the later extensions still load.
   */
  protected void loadExtensions() {
    try {
      Class clazz = (Class) getPropertyObject(DriverProperty.DataTypeExtensionClass);
      ColumnTypeConverter extension = (clazz == null) ? null : (ColumnTypeConverter) clazz.newInstance();
      if (extension != null) {
        registerDataTypeExtension(extension);
      }
      extensions.configuration = extension;
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }

    // This slot is always attempted. Without a configured class a plain DelegatingSession is used,
    // and the session receives this connection through handle before it is registered.
    try {
      Class clazz = (Class) getPropertyObject(DriverProperty.CustomizedDataTypeDescriptor);
      DelegatingSession session;
      if (clazz != null) {
        session = (DelegatingSession) clazz.newInstance();
      } else {
        session = new DelegatingSession();
      }
      session.handle(this);
      registerCustomizedDataType(session);
      extensions.dataTypeDescriptor = session;
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }

    // The resolver is registered even when it is null, unlike the converter and table type
    // extensions.
    try {
      Class clazz = (Class) getPropertyObject(DriverProperty.FunctionResolverExtension);
      ResultReader resolver = (clazz == null) ? null : (ResultReader) clazz.newInstance();
      registerFunctionResolver(resolver);
      extensions.functionResolver = resolver;
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }

    // Only a Class value counts here; any other value leaves both the slot and the registration
    // untouched. The same holds for capabilities below.
    try {
      Object tmp = getPropertyObject(DriverProperty.ExternalBulkInfoColumns);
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

    // Without a configured class the built-in SchemaTableLister is registered, so this slot is
    // filled whenever instantiation succeeds.
    try {
      Class<?> clazz = (Class) getPropertyObject(DriverProperty.UpdateQueryKeyColumnProvider);
      ExecutorFactory extension = (clazz == null) ? new SchemaTableLister() : (ExecutorFactory) clazz.newInstance();
      if (extension != null) {
        registerUpdateKeyProvider(extension);
      }
      extensions.transaction = extension;
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }

    // Same pattern, with AllColumnsKeyProvider as the default.
    try {
      Class clazz = (Class) getPropertyObject(DriverProperty.DeleteQueryKeyColumnProvider);
      KeyColumnProvider extension = (clazz == null) ? new AllColumnsKeyProvider() : (KeyColumnProvider) clazz.newInstance();
      if (extension != null) {
        registerDeleteKeyProvider(extension);
      }
      extensions.deleteKeyProvider = extension;
    } catch (Exception ex) {
      logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
    }
  }

  /**
   * Only keys that are present override the defaults, and their values are cast to String.
   */
  protected void loadValueModes() {
    if (properties.containsKey("emptyvaluemode")) {
      catalogMode = ConversionMode.parseEmptyMode((String) properties.get("emptyvaluemode"));
    }
    if (properties.containsKey("nullvaluemode")) {
      fallbackMode = ConversionMode.parseNullMode((String) properties.get("nullvaluemode"));
    }
  }

  /**
   * Keeps an existing profile. Otherwise the profile setting is checked before the location, and
   * the first one ending in .APIP (compared without case) becomes a SignedProfile. When neither
   * does, cachedResult stays null.
   */
  protected void loadProfile() {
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

  /**
   * Builds permissionFlags from ProviderPermissions, a comma-separated list of flag names where a
   * leading '-' clears a flag. It then applies readonly, and finally rejects or ignores settings
   * that need flags not present.
   */
  protected void applyProviderPermissions() throws Exception {
    String providerPermissions = getSetting("ProviderPermissions");

    // All bits start set, so a plain name leaves the value unchanged and only '-' entries alter
    // it: "a,-b" yields -1 with b's bits cleared.
    int permissions = -1;

    if (!StringUtil.isEmpty(providerPermissions)) {
      // Key-only mode: each comma-separated token is a name with no value.
      ConnectionStringTokenizer parser = new ConnectionStringTokenizer(providerPermissions);
      parser.setSeparator(',');
      parser.setKeyOnly(true);

      ConnectionPair pair;
      while ((pair = parser.nextPair()) != null) {
        // Names are lower-cased with invariant rules before the '-' check and the lookup, so
        // matching ignores case.
        String key = StringUtil.toLowerCaseInvariant(pair.type);

        // A leading '-' removes the permission instead of granting it.
        boolean flag = true;
        if (key.indexOf('-') == 0) {
          flag = false;
          key = key.substring(1);
        }

        // 0 is passed as the default. Whenever the lookup yields 0, neither |= nor &= ~ changes
        // the flags.
        int value = ConnectionStringParser.parseFlagValue(key, 0);
        if (flag) {
          permissions |= value;
        } else {
          permissions &= ~value;
        }
      }
    }

    if (getBooleanSetting("readonly", false)) {
      // -768 is ~767: it clears the bits of every writing operation (767 is the mask that
      // PASSTHROUGH asks for) and keeps the others.
      permissions &= -768;
    }

    permissionFlags = permissions;

    String logfile = getLogFilePath();
    // When the log file resolves to level 1, markStatement is applied with 1024, and any
    // ErrorChainException it throws propagates out of this method.
    if ((!StringUtil.isEmpty(logfile)) &&
        (ScopedLogger.levelOf(logfile) == 1)) {
      markStatement(1024, "Write to logfile");
    }

    // When flag 16384 is absent, the HTTP test-file settings that are set are added to the ignored
    // list rather than rejected.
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

    // When flag 8192 is absent, an on-disk SQLite or Derby cache (no cacheconnection and a
    // cachelocation other than :memory:) is refused with a CORE error if cachemetadata or
    // autocache is on. RecordToFile is only ignored.
    if (!hasFlag(8192)) {
      if ((SqliteDatabase.isSqliteDriver(getSetting("cachedriver")) || DerbyDatabase.acceptsUrl(getSetting("cachedriver"))) &&
          (StringUtil.isEmpty(getSetting("cacheconnection")))) {
        String cacheLocation = getSetting("cachelocation");
        if ((!StringUtil.isEmpty(cacheLocation)) &&
            (!StringUtil.equalsIgnoreCase(cacheLocation, ":memory:"))) {
          if (getBooleanSetting("cachemetadata", false)) {
            throw ErrorBuilder.create(ErrorCategory.CORE, "Access to the disk is denied.");
          }
          if (getBooleanSetting("autocache", false)) {
            throw ErrorBuilder.create(ErrorCategory.CORE, "Access to the disk is denied.");
          }
        }
      }

      if (!StringUtil.isEmpty(getSetting("RecordToFile"))) {
        addIgnoredSetting("RecordToFile".toLowerCase());
      }
    }
  }

  /**
   * Returns the absolute path of stat.txt next to the location: inside it when the location is a
   * folder, else in the file's parent folder. An existing file must be both readable and writable;
   * a missing one is created here. Either failure, and an empty location, raise a CORE error.
   */
  public String getStatFilePath() throws CodedException2 {
    String location = getLocation();

    File statFileDir = null;

    if (!StringUtil.isEmpty(location)) {
      File locationDir = new File(location);

      // With a schema-file layout the stat file moves up a level, so a location of /data/schema
      // gives /data/stat.txt when /data is a folder.
      if ((isSchemaFile) && (StringUtil.equalsIgnoreCase(locationDir.getName(), "schema"))) {
        locationDir = locationDir.getParentFile();
      }
      // isDirectory is false for a path that does not exist as well, so such a location is treated
      // as a file and its parent folder is used.
      if (locationDir.isDirectory()) {
        statFileDir = new File(locationDir, "stat.txt");
      } else {
        // For a bare file name getParent() returns null, and File(null, child) then names stat.txt
        // in the current directory.
        statFileDir = new File(locationDir.getParent(), "stat.txt");
      }
      boolean writable;
      if (StringUtil.fileExists(statFileDir)) {
        Path path = statFileDir.toPath();
        writable = Files.isWritable(path) && Files.isReadable(path);
      } else {
        try {
          // createNewFile returns false when the file already exists by then, which is also
          // treated as not writable.
          writable = statFileDir.createNewFile();
        } catch (IOException ex) {
          writable = false;
          logMessage(1, Messages.GENERAL, StringUtil.getMessage(ex));
        }
      }

      // An existing file that lacks read or write permission fails here, as does one that could
      // not be created.
      if ((!writable) || (statFileDir == null)) {
        throw ErrorBuilder.create(ErrorCategory.CORE, "The file or the folder provided in the connection string is not writable. Please create a path where the driver can write files. Location: {0}", new Object[] { location });
      }
    }

    // With no location statFileDir is still null here, so an error is thrown instead of a path.
    if (statFileDir == null) {
      throw ErrorBuilder.create(ErrorCategory.CORE, "No location is set. Please set a path where the driver can write files.");
    }
    return statFileDir.getAbsolutePath();
  }

  protected void initSchemaHelper() throws CodedException2 {
    this.schemaHelper = ApiCallLimiterFactory.createLimiter(this);
  }

  /**
   * Returns the catalog name, read from the setting named by the CatalogProperty driver property,
   * or from catalog. When caseSensitive is false and nothing is set, the DefaultCatalog property
   * is used. Failing that, single-catalog drivers take CustomizedDefaultCatalogName or a fixed
   * built-in name, and multi-catalog drivers get nothing. The result is never null: an unset or
   * empty name becomes "", and the name is upper-cased when identifiers are.
   */
  protected String getCatalogName(boolean caseSensitive) {
    String catalogName = null;

    String catalog = getStringSetting(DriverProperty.CatalogProperty);

    if (StringUtil.isEmpty(catalog)) {
      catalogName = getSetting("catalog");
    } else {
      catalogName = getSetting(catalog);
    }

    // Only a null name gets a default. An empty catalog setting keeps "", as does any unset name
    // when caseSensitive is true.
    if ((!caseSensitive) && (catalogName == null)) {
      String defaultCatalog = getStringSetting(DriverProperty.DefaultCatalog);
      if (!StringUtil.isEmpty(defaultCatalog)) {
        catalogName = defaultCatalog;
      } else {
        boolean flag = getBooleanProperty(DriverProperty.SupportsMultipleCatalogs, false);
        if (!flag) {
          String customName = getSetting("CustomizedDefaultCatalogName");
          if (!StringUtil.isEmpty(customName)) {
            catalogName = customName;
          } else {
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

  /**
   * Resolves the schema as getCatalogName does the catalog: getSchemaSetting first, then the
   * setting named by SchemaProperty, or schema. With caseSensitive false, a null name falls back
   * to CustomizedDefaultSchemaName or "xBase". Unlike the catalog, nothing turns null into "", so
   * with caseSensitive true and no setting the result is null.
   */
  protected String getSchemaName(boolean caseSensitive) {
    String schemaName = getSchemaSetting();
    if ((schemaName == null) || (schemaName.length() <= 0)) {
      String schema = getStringSetting(DriverProperty.SchemaProperty);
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
   * Concatenates the column lists of all tables into one list, in the Hashtable's enumeration
   * order, which is unspecified. A column whose table and name are already present raises a CORE
   * error naming it. An empty map gives an empty list.
   */
  protected ColumnList mergeColumns(Hashtable<String, ColumnList> tableMap) throws CodedException2 {
    ColumnList result = new ColumnList();

    Enumeration<String> keys = tableMap.keys();
    while (keys.hasMoreElements()) {
      String tableName = keys.nextElement().toString();
      ColumnList source = tableMap.get(tableName);
      for (int i = 0; i < source.size(); i += 1) {
        ColumnDescriptor col = source.getColumn(i);

        if (result.hasColumn(col.getTable(), col.getColumnName())) {
          throw ErrorBuilder.create(ErrorCategory.CORE, "The column name [{0}] already exists.", new Object[] { col.getColumnName() });
        }

        result.add(col);
      }
    }

    return result;
  }


	// Builds a connection string from the properties. Option bits: 1 sorts the keys,
	// 0x10 and 0x20 mask secret values, 0x100 to 0x1000 leave out groups of keys,
	// 0x2000 skips values that are not strings.
	final class PropertyStringBuilder {

		private DatabaseMetaDataImpl owner;
		/**
		 * The first constructor shares the owner's properties table. The second parses its own
		 * table from a connection string, keeping only the pairs read before any parse error.
		 */
		private Hashtable<String, Object> properties;
		private List<String> filters;
		/**
		 * The bit set described above; zero in the public constructors until setOptions is called.
		 */
		private int options;

		public PropertyStringBuilder(DatabaseMetaDataImpl owner) {
			this.owner = owner;
			this.properties = owner.properties;
		}

		public PropertyStringBuilder(DatabaseMetaDataImpl owner, String connectionString) {
			this.owner = owner;
			this.properties = parseProperties(connectionString);
		}

		/**
		 * Used for nested connection strings, so they are rendered with the same options as the
		 * outer one.
		 */
		private PropertyStringBuilder(DatabaseMetaDataImpl owner, Hashtable<String, Object> properties, int options) {
			this.owner = owner;
			this.properties = properties;
			this.options = options;
		}

		public void setOptions(int options) {
			this.options = options;
		}

		public void addFilter(String filter) {
			if (this.filters == null) {
				this.filters = new ArrayList<String>();
			}
			this.filters.add(filter);
		}

		public String toConnectionString() {
			CookieBuilder s = new CookieBuilder();

			Vector<String> v = new Vector<String>();
			// Keys are copied first, so the filters, the sort and the exclusion tests all work on
			// a fixed list.
			Enumeration<String> eProp = this.properties.keys();
			while (eProp.hasMoreElements()) {
				v.add(eProp.nextElement());
			}

			// Sorting uses String natural order, so it is case-sensitive. Without bit 1 the order
			// is the Hashtable's.
			if((this.options & 1) > 0) {
				Collections.sort(v);
			}

			for(int i = 0; i < v.size(); i++) {
				String key = v.elementAt(i);
				if(this.filters != null) {
					for(String filterKey : this.filters) {
						if(StringUtil.equalsIgnoreCase(filterKey, key)) {
							appendProperty(s, key);
						}
					}
				}

				// Each of bits 0x100 to 0x1000 turns on one of the owner's isExcludedA to
				// isExcludedE tests, and a key matching any enabled test is left out. For example,
				// options 0x300 drop keys for which isExcludedA or isExcludedB is true. With none
				// of these bits set, every key passes.
				if (((this.options & 0x100) <= 0 || !owner.isExcludedA(key)) &&
				((this.options & 0x200) <= 0 || !owner.isExcludedB(key)) &&
				((this.options & 0x400) <= 0 || !owner.isExcludedC(key)) &&
				((this.options & 0x800) <= 0 || !owner.isExcludedD(key)) &&
				((this.options & 0x1000) <= 0 || !owner.isExcludedE(key))) {
					appendProperty(s, key);
				}
			}

			return s.build();
		}

		private void appendProperty(CookieBuilder s, String key) {
			// The connectionobject key is never written, whatever the options.
			if(key.equals("connectionobject")) {
				return;
			}
			
			Object o = this.properties.get(key);
			String value;
			
			// Non-string values are skipped under bit 0x2000. Otherwise they are written as the
			// decimal text of their hashCode, not their contents.
			if(!(o instanceof String)) {
				if((this.options & 0x2000) > 0) {
					return;
				}
				value = ("" + o.hashCode());
			} else {
				value = (String)o;
			}

			if (o instanceof String && !StringUtil.isEmpty((String)o)) {
				if ((this.options & 0x10) > 0) {
					if (owner.isSecretKey(key)) {
						value = "*****";
					} else if (owner.isExternalToken(key, value)) {
						value = "externalToken://*****";
					}
				}
				if((this.options & 0x20) > 0 && owner.isSecretProperty(key)) {
					value = "*****";
				}
			}

			// These four keys hold nested connection strings. They are parsed and rebuilt with the
			// same options, so their inner secrets are masked and their inner exclusions applied
			// too.
			if(StringUtil.equalsIgnoreCase("cacheconnection", key) ||
			StringUtil.equalsIgnoreCase("other", key) ||
			StringUtil.equalsIgnoreCase("profilesettings", key) ||
			StringUtil.equalsIgnoreCase("ssoproperties", key)) {
				value = new PropertyStringBuilder(this.owner, this.parseProperties(value), this.options).toConnectionString();
			}

			s.add(key, value);
		}

		/**
		 * Maps each pair's type to its defaultValue. Any exception stops parsing, and the pairs
		 * read so far are kept.
		 */
		private Hashtable<String, Object> parseProperties(String connectionString) {
			Hashtable<String, Object> result = new Hashtable<String, Object>();

			try {
				ConnectionStringTokenizer parser = new ConnectionStringTokenizer(connectionString);

				ConnectionPair pair;
				while ((pair = parser.nextPair()) != null) {
					result.put(pair.type, pair.defaultValue);
				}
			} catch (Exception ex) {
				// if we can't parse the value ignore it.
			}

			return result;
		}
	}

  // Settings read once from the connection properties.
  class ConnectionSettings {

    public Integer defaultColumnSize;
    public Integer defaultDecimalPrecision;
    public Integer defaultDecimalScale;
    public Integer defaultTimestampScale;
    public Integer booleanColumnSize;
    public Integer dateTimeColumnSize;
    public Integer timeColumnSize;
    public Integer dateColumnSize;

    public String logFile;
    public String logModules;

    Integer maxColumnSize;
    public Integer maxPrecision;
    public Integer maxKeyColumnSize;
    public Boolean offline;
    public Boolean queryPassthrough;

    public Boolean disableTelemetry;

    public boolean returnCatalog;
    public boolean returnSchema;
    public boolean returnViewsAsTables;
    public boolean mapResultColumnsAsOutParameters;
    public String browsableCatalogs;
    public String browsableSchemas;
    public String tables;
    public String views;
    public boolean upperCaseIdentifiers;
    public boolean convertDateTimeToGmt;
    public String queryEngineMode;
    public boolean caseSensitive;

    private boolean loaded = false;

    public ConnectionSettings() {
    }

    /**
     * Reads every field from the target's properties the first time it is called. loaded is
     * checked again inside the monitor, so concurrent first callers load only once. Integer and
     * Boolean fields are null when the property is unset or cannot be parsed; the boolean fields
     * take the defaults given here.
     */
    public void load(DatabaseMetaDataImpl target) {
      if (!loaded) {
        synchronized (this) {
          if (!loaded) {
            defaultColumnSize = readInteger(target, "defaultcolumnsize");
            defaultDecimalPrecision = readInteger(target, "defaultdecimalprecision");
            defaultDecimalScale = readInteger(target, "defaultdecimalscale");
            defaultTimestampScale = readInteger(target, "defaulttimestampscale");

            booleanColumnSize = readInteger(target, "booleancolumnsize");
            dateTimeColumnSize = readInteger(target, "datetimecolumnsize");
            dateColumnSize = readInteger(target, "datecolumnsize");
            timeColumnSize = readInteger(target, "timecolumnsize");

            logFile = readLogFile(target);
            logModules = readLogModules(target);
            maxPrecision = readInteger(target, "maxprecision");
            maxKeyColumnSize = readInteger(target, "MaxKeyColumnSize");
            offline = readBoolean(target, "offline");
            // The QueryPassthrough property name can be replaced through the
            // QueryPassthroughAlternativeName driver property.
            queryPassthrough = readBoolean(target, Settings.instance.getString(DriverProperty.QueryPassthroughAlternativeName, "QueryPassthrough"));
            disableTelemetry = readBoolean(target, "DisableTelemetry");
            // When the connection property is missing or unreadable, the DisableTelemetry system
            // property is consulted.
            if(disableTelemetry == null) {
              disableTelemetry = readBooleanSetting("DisableTelemetry");
            }

            returnCatalog = target.getBooleanProperty("ReturnCatalog", true);
            returnSchema = target.getBooleanProperty("ReturnSchema", true);
            returnViewsAsTables = target.getBooleanProperty("ReturnViewsAsTables", false);
            mapResultColumnsAsOutParameters = target.getBooleanProperty("MapResultColumnsAsOutParameters", false);
            browsableCatalogs = target.getStringProperty("BrowsableCatalogs");
            browsableSchemas = target.getStringProperty("BrowsableSchemas");
            tables = target.getStringProperty("Tables");
            views = target.getStringProperty("Views");
            upperCaseIdentifiers = target.getBooleanProperty("UpperCaseIdentifiers", false);
            convertDateTimeToGmt = target.getBooleanProperty("convertdatetimetogmt", false);
            queryEngineMode = target.getStringProperty("QueryEngineMode");
            // caseSensitive is true only for QueryEngineMode CaseSensitive, compared without case;
            // any other or missing mode gives false.
            if (StringUtil.equalsIgnoreCase(queryEngineMode, "CaseSensitive")) {
              caseSensitive = true;
            } else {
              caseSensitive = false;
            }
            loaded = true;
          }
        }
      }
    }

    /**
     * Clears only the flag. The fields keep their values until the next load overwrites them.
     */
    public void reset() {
      loaded = false;
    }

    // The verbosity resolved from the environment or the Verbosity property, cached until a
    // property changes.
    public Integer verbosity;

    /**
     * Drops the cached verbosity as well, so both are recomputed after a property change.
     */
    public void invalidate() {
      verbosity = null;
      reset();
    }

    private String readLogModules(DatabaseMetaDataImpl target) {
      return target.getStringProperty("Logmodules");
    }

    /**
     * A value from ConnectionStringParser.readSetting takes priority over the Logfile property. A
     * relative path without a scheme is resolved against the working directory; for example,
     * logs/d.txt with location /srv goes through resolvePath("/srv", "logs/d.txt"). Targets
     * containing :// are left alone, and a resolution failure keeps the relative path.
     */
    private String readLogFile(DatabaseMetaDataImpl target) {
      String s = ConnectionStringParser.readSetting("CDATA_LOG_FILE", null, null);
      if (StringUtil.isEmpty(s)) {
        s = target.getStringProperty("Logfile");
      }
      if (s != null && s.length() > 0 &&
        !StringUtil.isAbsolutePath(s) &&
        s.indexOf("://") < 0) {
        try {
          s = StringUtil.resolvePath(target.getWorkingDirectory(), s);
        } catch (Exception ex) {
        }
      }
      return s;
    }

    /**
     * An empty or unset property gives null. parseInt is called with 0 as its default, and an
     * exception from it also gives null.
     */
    private Integer readInteger(DatabaseMetaDataImpl target, String key) {
      String s = target.getStringProperty(key);

      if (!StringUtil.isEmpty(s)) {
        try {
          return StringUtil.parseInt(s, 0);
        } catch (Exception ex) {
          return null;
        }
      }
      return null;
    }

    /**
     * Same rules as readInteger, using strict Boolean parsing with false as the default.
     */
    private Boolean readBoolean(DatabaseMetaDataImpl target, String key) {
      String s = target.getStringProperty(key);

      if (!StringUtil.isEmpty(s)) {
        try {
          return StringUtil.parseBooleanStrict(s, false);
        } catch (Exception ex) {
          return null;
        }
      }
      return null;
    }

    /**
     * Like readBoolean, but reads a system property through StringUtil.getSystemProperty.
     */
    private Boolean readBooleanSetting(String key) {
      String s = StringUtil.getSystemProperty(key, null);

      if (!StringUtil.isEmpty(s)) {
        try {
          return StringUtil.parseBooleanStrict(s, false);
        } catch (Exception ex) {
          return null;
        }
      }
      return null;
    }
  }

  // Builds and caches metadata provider chains by option bits:
  // 2 logging, 4 metadata cache, 8 pseudo tables, 0x10 user defined views.
  class MetadataCacheFactory {
    /**
     * Both are computed once from the connection's properties at construction; later property
     * changes do not alter them.
     */
    public final long baseFlags;
    public final long fullFlags;
    /**
     * Maps an option bit set to its built chain, so each distinct combination is built once.
     */
    private Hashtable<Long, ProviderConnection> cachedEntries = new Hashtable<Long, ProviderConnection>();
    private DatabaseMetaDataImpl connection;

    public MetadataCacheFactory(DatabaseMetaDataImpl connection) {
      this.connection = connection;

      this.baseFlags = computeBaseFlags();
      this.fullFlags = computeFullFlags();
    }

    /**
     * Returns the chain for these option bits, building it on the first request. The lookup is
     * repeated under the map's lock, so two threads asking for the same bits get one chain. A
     * chain whose building fails is not stored, so the next call retries.
     */
    public ProviderConnection getOrCreate(long optionFlags) throws Exception {
      ProviderConnection result = cachedEntries.get(optionFlags);

      if (result == null) {
        synchronized (cachedEntries) {
          result = cachedEntries.get(optionFlags);
          if (result == null) {
            result = createLayers(optionFlags);
            cachedEntries.put(optionFlags, result);
          }
        }
      }

      return result;
    }

    /**
     * Entries that implement CheckedRunnable are run before removal. Removing during key enumeration is
     * done under the lock on the Hashtable's own keys enumeration.
     */
    public void clear() throws Exception {
      // Holding the map's lock keeps getOrCreate from adding entries while they are run and
      // removed. If a run throws, clearing stops and the remaining entries stay cached.
      synchronized (cachedEntries) {
        Enumeration<Long> eFlags = cachedEntries.keys();
        while (eFlags.hasMoreElements()) {
          long key = eFlags.nextElement();
          ProviderConnection value = cachedEntries.get(key);
          if (value instanceof CheckedRunnable) {
            ((CheckedRunnable) value).run();
          }
          cachedEntries.remove(Long.valueOf(key));
        }
      }
    }

    /**
     * Layer order matters: logging wraps the base context first, then TracingMetadataStatement, then the
     * cache, pseudo-table filter and view layers each wrap everything beneath them. So with bit 2
     * alone the result is TracingMetadataStatement over LoggingMetadata over the base.
     */
    private ProviderConnection createLayers(long optionFlags) throws Exception {
      ProviderConnection target = this.connection.getBaseContext();

      if ((optionFlags & 2L) > 0L) {
        target = this.connection.createLoggingMetadata(target);
      }

      target = new TracingMetadataStatement(
        this.connection,
        target
      );

      // rollback is called on the new cache layer at once. A failure is logged under METADATA and
      // rethrown as a CORE error before anything is cached.
      if ((optionFlags & 4L) > 0L) {
        target = new CachedMetadataProvider(connection, target);

        try {
          target.rollback();
        } catch (Exception e) {
          this.connection.logMessage(1, LogCategory.METADATA, StringUtil.getMessage(e));
          throw ErrorBuilder.createFromException(e, ErrorCategory.CORE);
        }

      }

      // The pseudo-table layer wraps the chain with the provider from createPseudoProvider, which
      // is null when no PseudoTableProvider is configured.
      if ((optionFlags & 8L) > 0L) {
        target = new MetadataFilter(
          connection,
          target,
          createPseudoProvider()
        );
      }

      // The user-defined views store, when present, is registered before the local views store
      // named by getViewsStoreName.
      if ((optionFlags & 0x10L) > 0L) {
        target = new ViewAwareCatalog(connection, target);
        if (connection.getObjectProperty("UserDefinedViewsStore") != null) {
          Object store = connection.getObjectProperty("UserDefinedViewsStore");

          ((ViewAwareCatalog) target).registerSource(new ViewListLoader((CacheConnectionBase) connection, store));
        }

        ((ViewAwareCatalog) target).registerSource(LocalViews.getInstance((CacheConnectionBase) connection, connection.getViewsStoreName()));
      }

      return target;
    }

    /**
     * Always sets the logging bit, plus pseudo tables and views when configured, but never the
     * cache bit. Example: a PseudoTableProvider and a views store name give 2 | 8 | 0x10 = 0x1A.
     */
    private long computeBaseFlags() {
      long result = 2L;
      if ((Class) this.connection.getProperty(DriverProperty.PseudoTableProvider) != null) {
        result |= 8L;
      }

      // if there's a views store to read from, include in all cases
      if (!StringUtil.isEmpty(connection.getViewsStoreName())) {
        result |= 0x10L;
      }

      return result;
    }

    /**
     * Same as computeBaseFlags plus cache bit 4. For example, a store that is not a real database,
     * with one cache flag on and nothing else configured, gives 2 | 4 = 6.
     */
    private long computeFullFlags() {
      long result = 2L;
      // The cache bit is set only when the store is not a real database (or caching is forced), and at least one cache
      // feature is present.
      if ((!connection.getConversionSettings().isRealDb() || connection.getBooleanProperty("ForceMetadataCache", false)) &&
        CacheConnectionBase.anyFlagSet(CachedMetadataProvider.buildCacheFlags(connection))) {
        result |= 4L;
      }
      if ((Class) this.connection.getProperty(DriverProperty.PseudoTableProvider) != null) {
        result |= 8L;
      }

      // if there's a views store to read from, include in all cases
      if (!StringUtil.isEmpty(connection.getViewsStoreName())) {
        result |= 0x10L;
      }

      return result;
    }

    /**
     * Instantiates PseudoTableProvider and passes it the connection through handle. Returns null
     * when the property is unset.
     */
    private MetadataSource createPseudoProvider() throws Exception {
      Class pseudoMetadata = (Class) this.connection.getProperty(DriverProperty.PseudoTableProvider);

      MetadataSource pseudoProvider = pseudoMetadata == null ? null : (MetadataSource) pseudoMetadata.newInstance();
      if(pseudoMetadata != null) {
        pseudoProvider.handle(this.connection);
      }
      return pseudoProvider;
    }
  }

  // Logs metadata queries and applies the catalog, schema and upper case settings to their results.
  abstract class LoggingMetadata extends DelegatingStore implements MetadataStatement {

    /**
     * The owning connection, used for logging and for the settings that shape the results.
     */
    private DatabaseMetaDataImpl connection;

    // The rest of this class (procedures, indexes, foreign keys, the table listing) is
    // CacheConnectionBase.LoggingMetadata.
    abstract Table[] getTablesByTypes(String catalog, String schema, String tableNamePattern, String[] types) throws Exception;

    public LoggingMetadata(ProviderConnection source, DatabaseMetaDataImpl connection) {
      super(connection, source);
      this.connection = connection;
    }

    /**
     * Logs the start and success at level 2 and failures at level 1, rethrowing them. When the
     * result is non-null it loads the connection settings before reading returnCatalog. With
     * ReturnCatalog false, a non-null result becomes an empty array, while null is passed through.
     */
    @Override
    public CatalogEntry[] getCatalogs()
      throws Exception {
      this.connection.logMessage(2, LogCategory.METADATA, MessageBundle.format("Executing catalog query"));
      long st = System.currentTimeMillis();
      try {
        CatalogEntry[] result = getDelegate().getCatalogs();
        if (result != null) {
          connection.configLoader.load(connection);
          if (!connection.configLoader.returnCatalog) {
            result = new CatalogEntry[0];
          }
        }
        long et = System.currentTimeMillis();

        this.connection.logMessage(2,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " catalog query"),
          " ",
          MessageBundle.format("Success: {0} results ({1} ms)", new Object[] {Integer.valueOf(result == null ? 0 : result.length), Long.valueOf(et - st)})}));
        return result;
      } catch (Exception e) {
        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " catalog query"),
          " ",
          MessageBundle.format("Error: {0}", new Object[] {StringUtil.getMessage(e)})}));
        throw e;
      }
    }

    /**
     * Rewrites the results according to ReturnCatalog, ReturnSchema and UpperCaseIdentifiers into
     * a new array, rebuilding only the entries that change. An entry's name is treated as its
     * catalog and its label as its schema. With ReturnSchema false, ("c1", "s1") becomes ("c1",
     * null); with upper-casing on, it becomes ("C1", "S1").
     */
    @Override
  public NameList[] getSchemas(String pattern)
      throws Exception {
      this.connection.logMessage(2,
        LogCategory.METADATA,
        MessageBundle.format("Executing schema query: [{0}]", new Object[] {pattern == null
          ? "<NULL>"
        : pattern}));

      long st = System.currentTimeMillis();
      try {
        NameList[] result = getDelegate().getSchemas(pattern);
        if (result != null) {
          final ConnectionSettings settings = connection.getSettings();
          if (settings.upperCaseIdentifiers || !settings.returnCatalog || !settings.returnSchema) {
            NameList[] copies = new NameList[result.length];
            for (int i = 0; i < result.length; i++) {
              NameList r = result[i];
              String catalog = r.getName();
              String schema = r.getLabel();
              boolean modified = false;
              if (!settings.returnCatalog && catalog != null) {
                catalog = null;
                modified = true;
              }
              if (!settings.returnSchema && schema != null) {
                schema = null;
                modified = true;
              }
              // Upper-casing marks the entry as modified even when the names were already upper
              // case.
              if (settings.upperCaseIdentifiers) {
                catalog = StringUtil.toUpperCase(catalog);
                schema = StringUtil.toUpperCase(schema);
                modified = true;
              }
              if (modified) {
                copies[i] = NameList.withNames(r, catalog, schema);
              } else {
                copies[i] = r;
              }
            }

            result = copies;
          }
        }

        long et = System.currentTimeMillis();

        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " schema query: [{0}]", new Object[] {pattern == null
            ? "<NULL>"
          : pattern}),
          " ",
          MessageBundle.format("Success: {0} results ({1} ms)", new Object[] {Integer.valueOf(result == null ? 0 : result.length), Long.valueOf(et - st)})}));
        return result;
      } catch (Exception e) {
        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " schema query: [{0}]", new Object[] {pattern == null
            ? "<NULL>"
          : pattern}),
          " ",
          MessageBundle.format("Error: {0}", new Object[] {StringUtil.getMessage(e)})}));
        throw e;
      }
    }

    /**
     * Only adds logging. The listing comes from the subclass's getTablesByTypes, not from the
     * delegate directly.
     */
    @Override
    public Table[] getTables(String catalog, String pattern, String tableNamePattern, String[] types)
      throws Exception {
      this.connection.logMessage(2,
        LogCategory.METADATA,
        MessageBundle.format("Executing table schema query: [{0}]", new Object[] {tableNamePattern == null
          ? "<NULL>"
        : tableNamePattern}));

      long st = System.currentTimeMillis();
      try {
        Table[] result = getTablesByTypes(catalog, pattern, tableNamePattern, types);

        long et = System.currentTimeMillis();

        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " table schema query: Table: [{0}]", new Object[] {tableNamePattern == null
            ? "<NULL>"
          : tableNamePattern}),
          " ",
          MessageBundle.format("Success: {0} results ({1} ms)", new Object[] {Integer.valueOf(result == null ? 0 : result.length), Long.valueOf(et - st)})}));
        return result;
      } catch (Exception e) {
        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " table schema query: Table: [{0}]", new Object[] {tableNamePattern == null
            ? "<NULL>"
          : tableNamePattern}),
          " ",
          MessageBundle.format("Error: {0}", new Object[] {StringUtil.getMessage(e)})}));
        throw e;
      }
    }

    /**
     * Applies the same rewriting as getSchemas, also upper-casing table and column names, but in
     * place in the delegate's array. When the QueryFullMetadata driver property lists Columns,
     * ordinals are renumbered even if no name changes.
     */
    @Override
    public ColumnDescriptor[] getColumns(String catalog, String schema, String table, String pattern)
      throws Exception {
      this.connection.logMessage(2,
        LogCategory.METADATA,
        MessageBundle.format("Executing column schema query: [{0}]", new Object[] {table == null
          ? "<NULL>"
        : table}));

      long st = System.currentTimeMillis();
      try {
        ColumnDescriptor[] result = getDelegate().getColumns(catalog, schema, table, pattern);
        ConnectionSettings settings = connection.getSettings();
        // The property must be a String array, and the lookup of Columns ignores case.
        boolean alwaysFilterColumns = StringUtil.indexOfIgnoreCase((String[]) connection.getProperty(DriverProperty.QueryFullMetadata), "Columns") > -1;
        // Without any of these four conditions, the delegate's array is returned untouched.
        if (settings.upperCaseIdentifiers || !settings.returnCatalog || !settings.returnSchema || alwaysFilterColumns) {
          int ordBase = 0;

          for (int i = 0; i < result.length; i++) {
            ColumnDescriptor c = result[i];
            String columnCatalog = c.getCatalog();
            String columnSchema = c.getSchema();
            String columnTable = c.getTable();
            String columnName = c.getColumnName();
            int ordinal = c.getOrdinal();
            boolean modified = false;
            if (!settings.returnCatalog && columnCatalog != null) {
              columnCatalog = null;
              modified = true;
            }
            if (!settings.returnSchema && columnSchema != null) {
              columnSchema = null;
              modified = true;
            }
            if (settings.upperCaseIdentifiers) {
              columnCatalog = StringUtil.toUpperCase(columnCatalog);
              columnSchema = StringUtil.toUpperCase(columnSchema);
              columnTable = StringUtil.toUpperCase(columnTable);
              columnName = StringUtil.toUpperCase(columnName);
              modified = true;
            }

            // renumber ordinals from zero for each table
            if (alwaysFilterColumns) {
              // Example with only the Columns renumbering active: rows a and b of T1 followed by c
              // of T2 get ordinals 0, 1 and 0, whatever the source reported.
              if (i > 0) {
                ColumnDescriptor p = result[i - 1];
                if (!StringUtil.equalsIgnoreCase(columnTable, p.getTable())
                || !StringUtil.equalsIgnoreCase(columnSchema, p.getSchema())
                || !StringUtil.equalsIgnoreCase(columnCatalog, p.getCatalog())
                ) {
                  ordBase = 0;
                }
              }
              if (ordinal != ordBase) {
                ordinal = ordBase;
                modified = true;
              }
              ordBase++;
            }
            if (modified) {
              // This array is modified in place, unlike in getSchemas.
              result[i] = ColumnDescriptor.withNames(c, ordinal, columnCatalog, columnSchema, columnTable, columnName);
            }
          }
        }

        long et = System.currentTimeMillis();

        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " column schema query: [{0}]", new Object[] {table == null
            ? "<NULL>"
          : table}),
          " ",
          MessageBundle.format("Success: {0} results ({1} ms)", new Object[] {Integer.valueOf(result == null ? 0 : result.length), Long.valueOf(et - st)})}));
        return result;
      } catch (Exception e) {
        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed " + " column schema query: [{0}]", new Object[] {table == null
            ? "<NULL>"
          : table}),
          " ",
          MessageBundle.format("Error: {0}", new Object[] {StringUtil.getMessage(e)})}));
        throw e;
      }
    }

    /**
     * Rewrites the results as getSchemas and getColumns do, upper-casing the procedure name too,
     * in place. Rebuilt entries keep the original return type, determinism flag and comment.
     */
    @Override
    public RoutineMetadata[] getProcedures(String catalog, String pattern, String procedure)
      throws Exception {
      this.connection.logMessage(2,
        LogCategory.METADATA,
        MessageBundle.format("Executing procedure schema query: [{0}]", new Object[] {procedure == null
          ? "<NULL>"
        : procedure}));

      long st = System.currentTimeMillis();
      try {
        RoutineMetadata[] result = getDelegate().getProcedures(catalog, pattern, procedure);
        if (result != null) {
          final ConnectionSettings settings = connection.getSettings();
          if (settings.upperCaseIdentifiers || !settings.returnCatalog || !settings.returnSchema) {
            int index = 0;
            for (int resultLength = result.length; index < resultLength; index++) {
              RoutineMetadata r = result[index];
              String catalogName = r.getSchema();
              String schemaName = r.getCatalog();
              String procedureName = r.getSpecificName();
              boolean modified = false;
              if (!settings.returnCatalog && catalogName != null) {
                catalogName = null;
                modified = true;
              }
              if (!settings.returnSchema && schemaName != null) {
                schemaName = null;
                modified = true;
              }
              if (settings.upperCaseIdentifiers) {
                catalogName = StringUtil.toUpperCase(catalogName);
                schemaName = StringUtil.toUpperCase(schemaName);
                procedureName = StringUtil.toUpperCase(procedureName);
                modified = true;
              }
              if (modified) {
                result[index] = RoutineMetadata.copyWithNames(r, catalogName, schemaName, procedureName, r.getReturnType(), r.isDeterministic(), r.getComment());
              }
            }
          }
        }

        long et = System.currentTimeMillis();

        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed procedure schema query: [{0}]", new Object[] {procedure == null
            ? "<NULL>"
          : procedure}),
          " ",
          MessageBundle.format("Success: {0} results ({1} ms)", new Object[] {Integer.valueOf(result == null ? 0 : result.length), Long.valueOf(et - st)})}));
        return result;
      } catch (Exception e) {
        this.connection.logMessage(1,
          LogCategory.METADATA,
          StringUtil.formatMessage("{0}{1}{2}", new String[] {MessageBundle.format("Executed procedure schema query: [{0}]", new Object[] {procedure == null
            ? "<NULL>"
          : procedure}),
          " ",
          MessageBundle.format("Error: {0}", new Object[] {StringUtil.getMessage(e)})}));
        throw e;
      }
    }
  }
  // What this base calls on the connection; CacheConnectionBase, its one subclass, holds these.
  public abstract String getSetting(String name);
  public abstract void setSetting(String name, String value);
  public abstract void setSetting(String name, Object value);
  public abstract Object getRawSetting(String name);
  public abstract String getStringSetting(String name);
  public abstract String getStringSetting(DriverProperty property);
  public abstract boolean getBooleanSetting(String name, boolean defaultValue);
  public abstract int getIntSetting(String name, int defaultValue);
  public abstract String getStringProperty(String name);
  public abstract boolean getBooleanProperty(String name, boolean defaultValue);
  public abstract boolean getBooleanProperty(DriverProperty property, boolean defaultValue);
  public abstract Object getProperty(DriverProperty property);
  public abstract Object getPropertyObject(DriverProperty property);
  public abstract Object getObjectProperty(String name);
  public abstract void addIgnoredSetting(String name);
  abstract String getSchemaSetting();
  public abstract boolean isUppercaseIdentifiers();
  public abstract boolean hasFlag(int flag);
  /**
   * Called by applyProviderPermissions with flag 1024 when writing to a log file; its
   * ErrorChainException propagates from there.
   */
  public abstract void markStatement(int flag, String keyword) throws ErrorChainException;
  public abstract String getLocation();
  public abstract String getLogFilePath();
  public abstract String getLogModules();
  public abstract String getLogSinkName();
  public abstract String getInstanceId();
  /**
   * initLogging calls it with true before its try block.
   */
  public abstract int resolveLogLevel(boolean validate) throws Exception;
  public abstract void logMessage(int level, TextAppender appender, String message, Object... args);
  public abstract ObjectRegistry getObjectRegistry();
  public abstract ConversionSettings getConversionSettings();
  /**
   * The ConnectionSettings that LoggingMetadata reads when rewriting schema, column and procedure
   * results.
   */
  abstract ConnectionSettings getSettings();
  public abstract String getViewsStoreName();
  /**
   * The bottom layer of every chain MetadataCacheFactory builds.
   */
  public abstract ProviderConnection getBaseContext();
  public abstract ProviderConnection currentContext();
  /**
   * Used by connectTransport and ensureConnection when activeConnection is null.
   */
  public abstract ProviderConnection createConnection() throws Exception;
  public abstract String getDefaultTokenContext() throws Exception;
  public abstract StorageAccess createStorageAccess();
  public abstract void registerProviderOptions(ConnectionTask extension);
  public abstract void registerDataTypeExtension(ColumnTypeConverter extension);
  public abstract void registerCustomizedDataType(DelegatingSession extension);
  public abstract void registerFunctionResolver(ResultReader extension);
  public abstract void registerBulkInfoColumns(ItemProvider extension);
  public abstract void registerCapabilities(PartSplitter extension);
  public abstract void registerTableTypeExtension(NameListProvider extension);
  public abstract void registerUpdateKeyProvider(ExecutorFactory extension);
  public abstract void registerDeleteKeyProvider(KeyColumnProvider extension);
  /**
   * Tests that PropertyStringBuilder uses for masking under bits 0x10 and 0x20.
   */
  public abstract boolean isSecretKey(String name);
  public abstract boolean isExternalToken(String name, String value);
  public abstract boolean isSecretProperty(String name);
  /**
   * Exclusion tests for PropertyStringBuilder bits 0x100, 0x200, 0x400, 0x800 and 0x1000, in that
   * order.
   */
  public abstract boolean isExcludedA(String name);
  public abstract boolean isExcludedB(String name);
  public abstract boolean isExcludedC(String name);
  public abstract boolean isExcludedD(String name);
  public abstract boolean isExcludedE(String name);

  // Wraps a metadata connection so its queries are logged (see LoggingMetadata).
  abstract ProviderConnection createLoggingMetadata(ProviderConnection target);
  // Members of the connection that callers reach through this type.
  public abstract boolean getBoolean(DriverProperty property, boolean defaultValue);
  public abstract String getString(DriverProperty property, String defaultValue);
  public abstract ConnectionLogger getLogger();
  // The TABLE and the VIEW kinds of the table list (the name provider's names and aliases).
  public abstract TableMetaDataList getTableMetaData(String catalog, String schema, String table, boolean includeIndexes) throws CodedException2;
  public abstract Hashtable<String, ColumnList> describeTable(ResultNode command) throws Exception;
  public abstract PseudoColumnFilter getPseudoColumns() throws Exception;
  public abstract Object getPropertyOrDefault(DriverProperty property, Object defaultValue);
  public abstract TableMetaDataList getTableMetaDataByType(String catalog, String schema, String table, boolean includeIndexes) throws CodedException2;
  abstract boolean isSupported(DriverProperty property);
  public abstract String getConnectionId();
  public abstract AbstractOpFactory getOpFactory();
  public abstract DatabaseInfo getDialect();
  abstract Result getResultState();

  // The last result (the statements call it the schema cache), which a statement on a user table
  // resets before it runs.
  public Result getSchemaCache() { return getResultState(); }

  // The API-call limiter (APICallLimit) the scripts see as "apicalllimiter".
  public Lifecycle getApiCallLimiter() { return this.schemaHelper; }

  // What the script provider (SysScriptConnection) asks before a statement. No setting in the tree
  // turns off parameter binding, the sys_tablecolumns query or the DDL method/existence checks, so
  // these stay on (as allowsAnyQuery in CacheConnectionBase); any script is allowed under
  // QueryPassthrough, where the statement text goes to the source as it is.
  public boolean skipsParameterBinding() { return false; }
  public boolean isMetadataQueryDisabled() { return false; }
  public boolean isMetadataOnly(String operation) { return false; }
  public boolean allowsAnyScript(NamedHandle statement) { return isQueryPassthrough(); }
  /**
   * Decides the result of allowsAnyScript.
   */
  public abstract boolean isQueryPassthrough();
  public abstract KeyLookup getKeyLookup();
  public abstract Resolver getResolver();
  public abstract CatalogEntry[] getCatalogs() throws Exception;
  public abstract NameList[] getSchemas(String catalog) throws Exception;
  public abstract RoutineMetadata[] getProcedures(String catalog, String schema, String procedure) throws Exception;
  public abstract ProcedureColumn[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception;
  abstract ProcedureColumn[] getProcedureColumns(String catalog, String schema, String procedure, ProcedureColumnOptions options) throws Exception;
  abstract CatalogEntry[] resolveCatalogs(String catalog, boolean approximate) throws Exception;
  public abstract ColumnDescriptor[] getColumnMetadata(String catalog, String schema, String table, FlagSet filter) throws Exception;
  public abstract int getLogLevel();
  abstract String getLogFile();
  public abstract int getInt(DriverProperty property, int defaultValue);
  public abstract boolean isConnected() throws CodedException2;
  public abstract PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception;
  abstract ForeignKeyInfo[] getIndexInfo(String catalog, String schema, String table, int indexType, boolean approximate) throws Exception;
  public abstract boolean isHiddenKey(String name);
  public abstract boolean isPasswordKey(String name);
  public abstract boolean isSensitiveKey(String name);
  public abstract Object getValue(DriverProperty property);
  public abstract NameListProvider getNameListProvider();
  public abstract boolean supports(String capability);
  public abstract boolean supports(DriverProperty property);
  public abstract boolean hasCapability(String capability);
  public abstract boolean hasCapability(DriverProperty property);
  public abstract boolean warnIfDeprecated(String name, boolean defaultValue);
  public abstract boolean isFlagEnabled(DriverProperty property, boolean defaultValue);
  public abstract Object getObject(DriverProperty property);
  public abstract Object get(DriverProperty property);
  public abstract Object getRawValue(DriverProperty property);
  public abstract String getText(DriverProperty property);
  public abstract boolean isOpen();
  public abstract boolean isSchemaFile();
  public abstract boolean isUpperCaseNames();
  public abstract boolean usesUpperCaseNames();
  public abstract int getLogVerbosity();
  public abstract String currentCatalog();
  public abstract String currentSchema();
  public abstract String getScriptLocation();
  public abstract DatabaseValueConverter clientConverter();
  public abstract DatabaseValueConverter serverConverter();
  public abstract DatabaseValueConverter getTextConverter();
  public abstract DatabaseValueConverter getValueConverter();
  public abstract void open() throws CodedException2;
  public abstract void close() throws CodedException2;
  public abstract String getCatalog();
  public abstract String getSchema();
  public abstract String getProperty(String name);
  public abstract boolean getBooleanSetting(DriverProperty property, boolean defaultValue);
  public abstract int getIntProperty(DriverProperty property, int defaultValue);
  public abstract boolean isFeatureEnabled(String name);
  public abstract boolean isUpperCaseIdentifiers();
  public abstract ProviderConnection getContext();
  public abstract ColumnList getColumnIndex(String catalog, String schema, String table) throws CodedException2;
  public abstract ColumnIndexResolver getProcedureColumnIndex(String catalog, String schema, String procedure) throws CodedException2;
  public abstract void addRoutine(Routine routine);
  public abstract BulkRowsManager getHostKeyStore();
  public abstract BulkRowsManager getBulkRows();
  public abstract StorageAccess getStorage();
  public abstract int getTimeoutSeconds();
  public abstract ConversionMode getNullValueHandling();
  public abstract ConversionMode getEmptyValueHandling();
  public abstract DatabaseInfo getDialectOptions();
}
