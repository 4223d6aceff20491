/*
 * Prepares script execution contexts for a connection, and finds, lists, parses and runs script
 * objects. execute builds one shared ScriptConstants under a lock on first use, then fills each
 * context's session with connection objects, call details and an HTTP method taken from the call.
 * resolveFile and listObjects search up to three sources chosen by bit flags: 4 for the key
 * lookup, 1 for the resolver or the file system, and 2 for the script manager. runScript keeps its
 * most recent parsed script so a following call with identical source text can reuse it. One lock
 * object guards the shared engine, the script manager and that cached script.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

/**
 * <p>The script loader resolves script files and performs the basic initialization of the script execution
 * environment. A script loader pre-initializes a script context with basic components.</p>
 */
public class ScriptLoader {
  private ConnectionContext engineProvider;
  private DatabaseMetaDataImpl engine;
  private ProviderConnection        dataAccess;
  /**
   * Base directory used to resolve relative script names.
   */
  private String      basePath;
  /**
   * Used for logging purpose.
   */
  private ConnectionLogger     logger;
  /**
   * Created once per loader by execute and shared by every context it hands out.
   */
  private ScriptConstants engineCache;
  private ScriptRegistry scriptManager;
  /**
   * The cachedFileName and cachedScript pair holds a parsed script and the source text it came
   * from; both are read and written only inside the lock.
   */
  private String cachedFileName;
  private RsbScriptHandler cachedScript;

  /**
   * Guards the creation of engineCache and scriptManager and the swap of the cached script pair.
   */
  private Object lock = new Object();


  /**
   * @param connection the connection that owns this loader.
   * @param accessor used to access the data in the connection.
   */
  public ScriptLoader(ConnectionContext connection, ProviderConnection accessor) {
    engineProvider = connection;
    engine = connection.getProxy();
    dataAccess = accessor;
    // The logger stays null when the connection has no proxy; each logging call below checks for
    // null first.
    logger = engine == null ? null : engine.getLogger();
  }

  /**
   * Creates a context and attaches all components.
   *
   * @param info the call being executed, or null.
   * @param input queue receiving the output, or null.
   *
   * @return the prepared context.
   *
   * @exception CodedException2
   */
  public ScriptContext execute(CallContext info, PendingCommandQueue input)
      throws CodedException2 {
    ScriptContext context = null;
    // Double-checked creation: the first caller takes the engine's built-in connection as its
    // context and then clears it, so that connection is handed out only once.
    if (engineCache == null) {
      synchronized(lock) {
        if (engineCache == null) {
          engineCache = createScriptEngine(engine);
          context = engineCache.getConnection();
          engineCache.connection = null;
        }
      }
    }
    // Later calls, and a thread that lost the race for creation, get a fresh context from
    // newConnection.
    if (context == null) {
      context = engineCache.newConnection();
    }

    Context session = ((ScriptCallContext)context).getSession();
    session.options.providerMode = true;
    session.options.providerFeatures = true;
    // The setting decides whether scripts see the ConnectionContext itself or its proxy under
    // "connection".
    if (engine.getBoolean(DriverProperty.UseICoreConnectionInProvider, false))
      session.setObject("connection", engineProvider);
    else
      session.setObject("connection", engine);
    session.setObject("dataaccess", dataAccess);
    ConnectionLogger engineLogger = engine == null ? null : engine.getLogger();
    session.setObject("logger", engineLogger);
    session.setObject("apicalllimiter", engine.getApiCallLimiter());
    // Each context gets its own new SessionCache as "statestore".
    session.setObject("statestore", new SessionCache(engineLogger));

    if (info != null) {
      session.setObject("statement", info.getAccount());
      NamedHandle namedQuery = info.getOperation();
      // The session gets a clone of the operation's statement rather than the handle's own object;
      // with no operation, "query" is null and "queryid" is empty.
      SqlStatement currentQuery = namedQuery == null ? null : (SqlStatement) namedQuery.getSource().clone();
      session.setObject("query", currentQuery);
      session.setObject("parameters", info.getOptions());
      session.setObject("behavior", Integer.valueOf(info.getTimeout()));
      session.setObject("queryid", namedQuery == null ? "" : namedQuery.getName());

      ProviderBase.addEntries(session, new ConnectionPropertyProvider((CacheConnectionBase) getEngine()),
        new QueryInfoProvider(currentQuery, info.getOptions(), info.getTimeout()));
    }

    if (input != null) {
      session.setRootCallback(new CommandSinkVisitor(input));
    }

    // When the call carries parameters, the method entry below is written into the caller's own
    // table; otherwise a new empty table is used.
    Hashtable body = info == null ? null : info.getParameters();
    if (body == null) {
      body = new Hashtable();
    }
    if (info != null) {
      // The retry count picks the method: 0 GET, 1 POST, 2 MERGE, 3 DELETE, 4 GETDELETED. Any
      // other value adds no "@x-http-method" entry.
      switch (info.getRetryCount()) {
        case 0:
          body.put("@x-http-method", "GET");
          break;
        case 1:
          body.put("@x-http-method", "POST");
          break;
        case 2:
          body.put("@x-http-method", "MERGE");
          break;
        case 3:
          body.put("@x-http-method", "DELETE");
          break;
        case 4:
          body.put("@x-http-method", "GETDELETED");
          break;
      }
    }
    // Populated last, so the method entry is part of the session input.
    RequestSession.populateInput(session, body);

    return context;
  }

  public DatabaseMetaDataImpl getEngine() {
    return engine;
  }

  public void checkScriptManager() throws CodedException2 {
    // The check runs only while no script manager has been created yet.
    if (scriptManager == null) {
      String schema = null;
      if (engine.isEnabled(DriverProperty.SupportsMultipleSchemas)) {
        schema = "xBase";
      }
      else {
        schema = getEngine().getSchema();
        // The engine schema is used unless it is empty or matches CustomizedDefaultSchemaName
        // without regard to case. For example, schema "Sales" with that property set to "sales"
        // falls back to "xBase".
        if (StringUtil.isNullOrEmpty(schema)
            || StringUtil.equalsIgnoreCase(schema, getEngine().getProperty("CustomizedDefaultSchemaName")))
          schema = "xBase";
      }

      // With validation turned off, an unregistered schema is not reported here.
      if (!engineProvider.getBoolean(DriverProperty.EnableScriptManagerValidation, true)) {
        return;
      }

      if (!ScriptRegistry.isRegistered(schema))
        throw ErrorBuilder.create(ErrorCategory.RSB, "Script manager is not registered for schema '{0}'. Please check whether the schema is valid.", new Object[] {schema});
    }
  }

  public ScriptRegistry getScriptManager()
      throws CodedException2 {
    ScriptRegistry  registry = null;
    if (scriptManager != null) {
      return scriptManager;
    }
    // Same schema rule as checkScriptManager. The registry is read into a local variable inside
    // the lock, so the value returned is the one created or seen under it.
    synchronized (lock) {
      if (scriptManager == null) {
        String      schema = null;
        if (engine.isEnabled(DriverProperty.SupportsMultipleSchemas)) {
          schema = "xBase";
        }
        else {
          schema = getEngine().getSchema();
          if (StringUtil.isNullOrEmpty(schema)
              || StringUtil.equalsIgnoreCase(schema, getEngine().getProperty("CustomizedDefaultSchemaName")))
            schema = "xBase";
        }
        scriptManager = ScriptRegistry.forName(schema);
      }
      registry = scriptManager;
    }
    return registry;
  }

  public PropertyEntry resolveFile(String currentFile)
      throws CodedException2 {
    // 7 sets all three source bits: key lookup, resolver or file system, and script manager.
    return resolveFile(currentFile, 7);
  }

  /**
   * Resolves a script name. The source flags select where to look: 4 for the key lookup, 1 for the resolver
   * or the file system, 2 for the script manager.
   *
   * @param currentFile name as provided by caller, which may or may not include a path.
   * @param source the locations to search.
   *
   * @return the resolved entry, or null if the object is not found.
   */
  public PropertyEntry resolveFile(String currentFile, int source)
      throws CodedException2 {
    if (StringUtil.isNullOrEmpty(currentFile))
      return null;

    PropertyEntry result = new PropertyEntry();
    try {
      // The name is split into key (the file name) and value (its directory). Example: "sub/a.rsd"
      // gives key "a.rsd" and value base path plus "sub"; a bare "a.rsd" uses the base path; an
      // absolute name keeps its own parent. Any failure here returns null.
      File      target = new File(currentFile);
      result.key = target.getName();
      String      mainPath = target.getParent();
      if (StringUtil.isNullOrEmpty(mainPath)) {
        result.value = getBasePath();
      }
      else if (target.isAbsolute())
        result.value = mainPath;
      else
        result.value = StringUtil.combinePath(getBasePath(), mainPath, false);
    }
    catch (Exception ex) {
      return null;
    }

    // The sources are tried in the order 4, 1, 2, and the first hit returns. flags records which
    // source matched, and description holds the script text when the text was read.
    if ((source & 4) > 0) {
      KeyLookup  lookup = engine.getKeyLookup();
      if (lookup != null) {
        try {
          String      readable = lookup.lookup(result.key);
          if (!StringUtil.isNullOrEmpty(readable)) {
            // found!
            result.value = null;
            result.flags = 4;
            result.description = readable;
            return result;
          }
        }
        catch (Exception ex) {
          // A failed lookup is logged as a warning, and the search goes on to the next source.
          if (logger != null)
            logger.logMessage(5, LogCategory.DEFAULT.forComponent("Engine"), MessageBundle.format("Warning: {0}", new Object[] {StringUtil.getMessage(ex)}));
        }
      }
    }

    // With a resolver, the script text is read through it; without one, only the existence of the
    // file under value/key is checked.
    if ((source & 1) > 0) {
      Resolver  resolver = engine.getResolver();
      try {
        if (resolver != null) {
          String      readable = resolver.read(result.key, false);
          if (!StringUtil.isNullOrEmpty(readable)) {
            // found!
            result.label = null;
            result.description = readable;
            result.flags = 1;
            return result;
          }
        }
        else {
          String      readable = StringUtil.joinPath(result.value, result.key);
          if (StringUtil.fileExists(readable)) {
            // found as a file
            result.label = readable;
            result.description = null;
            result.flags = 1;
            return result;
          }
        }
      }
      catch (Exception ex) {
        if (logger != null)
          logger.logMessage(5, LogCategory.DEFAULT.forComponent("Engine"), MessageBundle.format("Warning: {0}", new Object[] {StringUtil.getMessage(ex)}));
      }
    }

    if ((source & 2) > 0) {
      // Unlike the other sources, errors from the script manager, including an unregistered
      // schema, are not caught and reach the caller.
      checkScriptManager();
      String readable = getScriptManager().getScript(result.key);
      if (!StringUtil.isNullOrEmpty(readable)) {
        // found!
        result.label = null;
        result.description = readable;
        result.flags = 2;
        return result;
      }
    }

    // Not found in any selected source: the base name is logged, falling back to the raw key if
    // getBaseName throws.
    if (logger != null) {
      String base = null;
      try {
        base = StringUtil.getBaseName(result.key);
      }
      catch(Exception ex) {
        base = result.key;
      }
      logger.logMessage(5, LogCategory.DEFAULT.forComponent("Engine"), MessageBundle.format("Invalid object name '{0}'", new Object[] {base}));
    }
    return null;
  }

  /**
   * Lists the script objects available from all locations.
   */
  public List<ResultRow> listObjects()
      throws Exception {
    return listObjects(7);
  }

  /** listObjects for the sources whose bits are set in scope (MetadataProvider's name). */
  public List<ResultRow> listObjectsOfType(int scope)
      throws Exception {
    // Only delegates; scope uses the same bits as resolveFile.
    return listObjects(scope);
  }

  public List<ResultRow> listObjects(int scope)
      throws Exception {

    UniqueList  result = new UniqueList();
    if ((scope & 4) != 0) {
      KeyLookup lookup = engine.getKeyLookup();
      if (lookup != null) {
        for (String name : lookup.getNames()) {
          if (isScriptFile(name)) {
            ResultRow   row = RowFactory.createWriter();
            row.setValue("rsb:fullpath", null);
            row.setValue("rsb:filename", name);
            result.add(name, row);
          }
        }
      }
    }
    if ((scope & 1) != 0) {
      // This local basePath is set only when there is no resolver, so the directory scan below is
      // skipped whenever a resolver exists.
      String      basePath = null;
      Resolver  resolver = engine.getResolver();
      if (resolver != null) {
        for (String name : resolver.list()) {
          if (isScriptFile(name)) {
            ResultRow   row = RowFactory.createWriter();
            row.setValue("rsb:fullpath", null);
            row.setValue("rsb:filename", name);
            result.add(name, row);
          }
        }
      }
      else {
        // With a schema set, the connection location is scanned; otherwise the application
        // location is scanned.
        if (!StringUtil.isNullOrEmpty(engine.getSchema()))
          basePath = StringUtil.resolvePath(engine.getLocation());
        else
          basePath = StringUtil.resolvePath(engine.getAppLocation());
      }
      if (!StringUtil.isNullOrEmpty(basePath)) {
        if (StringUtil.isJarPath(basePath)) {
          for (String  entry : StringUtil.listJarEntries(basePath)) {
            String      name = (new File(entry)).getName();
            if (isScriptFile(name)) {
              ResultRow   row = RowFactory.createWriter();
              String      canPath = "jar://" + entry;
              row.setValue("rsb:fullpath", canPath);
              row.setValue("rsb:filename", name);
              result.add(name, row);
            }
          }
        }
        else {
          File file = new File(basePath);
          // listFiles returns null for a path that is not a readable directory, which is why it is
          // checked. Only the top level is listed.
          File[] list = file.listFiles();
          if (list != null) {
            for (File entry : list) {
              String name = entry.getName();
              if (isScriptFile(name)) {
                ResultRow   row = RowFactory.createWriter();
                row.setValue("rsb:fullpath", entry.getAbsolutePath());
                row.setValue("rsb:filename", name);
                result.add(name, row);
              }
            }
          }
        }
      }
    }

    if ((scope & 2) != 0) {
      // load the embedded scripts, if allowed.
      if (!engine.getBooleanSetting("ExcludeEmbeddedSchemas", false)) {
        for (String name : getScriptManager().getScriptNames()) {
          if (isScriptFile(name)) {
            ResultRow   row = RowFactory.createWriter();
            row.setValue("rsb:fullpath", null);
            row.setValue("rsb:filename", name);
            result.add(name, row);
          }
        }
      }
    }
    return result.getItems();
  }

  /**
   * Runs the given script in info mode and returns the rows it produced.
   *
   * @param obj the resolved script.
   *
   * @return the produced rows.
   *
   * @exception Exception
   */
  public List<ResultRow> getObjectInfo(PropertyEntry obj)
        throws Exception {
    Hashtable parms = new Hashtable();
    // The "@info" parameter set to "1" is passed to the script as input.
    parms.put("@info", "1");
    PendingCommandQueue queue = new PendingCommandQueue();
    // Passing a queue makes execute install a CommandSinkVisitor as the root callback, so the
    // script's output collects in the queue that drain then returns.
    runScript(execute(CallContext.ofOperation(null, parms), queue), obj);
    return queue.drain();
  }

  /**
   * Given an inline script or a script file path, we create the appropiate script object handler and run it.
   * The last parsed script is kept for reuse.
   *
   * @param context
   * @param query
   *
   * @exception CodedException2
   */
  public void runScript(ScriptContext context, PropertyEntry query)
      throws CodedException2 {
    // Without source text the script file named by the label is run through the context
    // (removeName runs the named script).
    if (StringUtil.isNullOrEmpty(query.description)) {
      context.removeName(query.label);
    }
    else {
      Context session = ((ScriptCallContext)context).getSession();
      RsbScriptHandler script = null;
      try {
        synchronized(lock) {
          // A cached script is used only when its source text equals this entry's text exactly.
          // Taking it clears the cache, so two threads never run the same handler object at once.
          if (cachedFileName != null && cachedFileName.equals(query.description)) {
            script = cachedScript;
            cachedScript = null;
            cachedFileName = null;
          }
        }

        if (script == null) {
          RsbScriptHandler parsed = new RsbScriptHandler(null);
          // The directory, the name and the source text are passed, so the parser sees where the
          // script came from.
          parsed.parseSource(query.value, query.key, query.description, null, null);
          script = parsed;
        }
        script.handle(session);
      }
      finally {
        synchronized (lock) {
          // Whether or not handle threw, the script just used becomes the cached one, unless
          // another thread cached a script in the meantime, in which case that one is kept.
          if (cachedScript == null) {
            if (script != null) {
              cachedScript = script;
              cachedFileName = query.description;
            }
            else {
              // Reached when parsing threw before any script existed; the cache stays empty.
              cachedScript = null;
              cachedFileName = null;
            }
          }
        }

      }
    }
  }

  /**
   * @param context
   * @param handler
   *
   * @exception CodedException2
   */
  public void runItem(ScriptContext context, Resolvable handler)
      throws CodedException2 {
    // The handler only gets registered as a listener on the context.
    context.addListener(handler);
  }

  /**
   * @param context
   * @param source
   * @param parms
   *
   * @exception CodedException2
   */
  public void runScriptWithOptions(ScriptContext context, PropertyEntry source, Hashtable parms)
      throws CodedException2 {
    // The options are added to the session input before the script runs; null options are skipped.
    if (parms != null)
      RequestSession.populateInput(((ScriptCallContext)context).getSession(), parms);

    runScript(context, source);
  }

  /**
   * @param context
   * @param handler
   * @param parms
   *
   * @exception CodedException2
   */
  public void runItemWithOptions(ScriptContext context, Resolvable handler, Hashtable parms)
      throws CodedException2 {
    // Same as runScriptWithOptions, but for a handler object instead of a script entry.
    if (parms != null)
      RequestSession.populateInput(((ScriptCallContext)context).getSession(), parms);

    runItem(context, handler);
  }

  /**
   * Parses the script, from its file or from its source text, and opens a reader over it.
   */
  ResultQueueIterator openScriptReader(ScriptContext context, PropertyEntry obj, Hashtable parms, Visitor props)
      throws CodedException2 {
    ScriptCallContext  runner = (ScriptCallContext)context;
    // A missing or empty description means the label names a script file to parse. Unlike
    // buildScriptObject, this method has no jar branch, so a jar path is parsed as a file name.
    if (StringUtil.isNullOrEmpty(obj.description)) {
      RsbScriptHandler handler = new RsbScriptHandler(obj.label);
      handler.parseScriptFile();
      return  ResultQueueIterator.create(runner, handler, null, parms, props, true);
    }
    else {
      RsbScriptHandler handler = new RsbScriptHandler(null);
      handler.parseSource(obj.value, obj.key, obj.description, null, null);
      return  ResultQueueIterator.create(runner, handler, null, parms, props, true);
    }
  }


  /**
   * @param context
   * @param handler
   * @param parms
   * @param props
   *
   * @exception CodedException2
   */
  ResultQueueIterator openItemReader(ScriptContext context, Resolvable handler, Hashtable parms, Visitor props)
    throws CodedException2 {
  // The handler goes to ResultQueueIterator with the same arguments openScriptReader uses for a
  // parsed script.
  return  ResultQueueIterator.create((ScriptCallContext)context, handler, null, parms, props, true);
  }

  RsbScriptHandler buildScriptObject(PropertyEntry obj)
      throws CodedException2 {
    RsbScriptHandler handler = null;

    if (obj != null) {
      // Here only null counts as missing, so an empty description is still parsed as source text.
      // With both description and label null, the result is null.
      if (obj.description != null) {
        // the source text is already loaded
        handler = new RsbScriptHandler(null);
        handler.parseSource(obj.value, obj.key, obj.description, null, null);
      }
      else if (obj.label != null) {
        // A jar entry is read as resource text and parsed with wrapInScript turned off.
        if (StringUtil.isJarPath(obj.label)) {
          String      token = StringUtil.getJarEntryName(obj.label);
          handler = new RsbScriptHandler(null);
          handler.wrapInScript = false;
          handler.parseSource(null, token, NameUtil.readResourceText(token), null, null);
        }
        else {
          handler = new RsbScriptHandler(obj.label);
          handler.parseScriptFile();
        }
      }
    }
    return handler;
  }

  /**
   * Base directory used for relative script names, computed once.
   */
  private String getBasePath() {
    // Computed once from the connection location; resolveFile uses it for names with no directory
    // or with a relative one.
    if (basePath == null)
      basePath = StringUtil.resolveLocalPath(engine.getLocation(), false);

    return basePath;
  }

  /**
   * Accepts .rsd and .rsb files that are not system tables.
   */
  private static boolean isScriptFile(String name)
      throws CodedException2 {
    // The extension test ignores case, so "Orders.RSD" passes unless SchemaTypeUtils reports it as
    // a system table.
    if (StringUtil.endsWith(name, ".rsd", true) || StringUtil.endsWith(name, ".rsb", true)) {
      if (SchemaTypeUtils.isSystemTable(name))
        return false;
      else
        return true;
    }
    else
      return false;
  }

  private static ScriptConstants createScriptEngine(DatabaseMetaDataImpl engine) throws CodedException2 {

    // turn off the engine optimizations listed by the connection
    String[] disabledProperties = engine.getValues(DriverProperty.DisableEngineOptimization);
    if (disabledProperties != null) {
      // Only the two exact, case-sensitive values are acted on, turning off ConnectionConfig flags
      // 40 and 41; other values are ignored.
      for (String value : disabledProperties) {
        if (value.equals("ITERATOR_SHALLOW_CLONE_RESULTS")) {
          ConnectionConfig.setFlag(40, false);
        } else if (value.equals("COMPLEX_RSBSCRIPT")) {
          ConnectionConfig.setFlag(41, false);
        }
      }
    }

    // look for dlls in the application folder or in its bin subfolder
    String fullPath = null;
    // The application folder is used when it holds any .dll file, otherwise its bin subfolder when
    // that does. If neither does, or anything throws, fullPath stays null.
    try {
      String      dllPath = StringUtil.resolvePath(engine.getAppLocation());
      if (!StringUtil.isNullOrEmpty(dllPath)) {
        String      baseSubDir = StringUtil.joinPath(dllPath, "bin");
        if (StringUtil.listFiles(dllPath, "*.dll").length != 0)
          fullPath = dllPath;
        else if (StringUtil.directoryExists(baseSubDir) && StringUtil.listFiles(baseSubDir, "*.dll").length != 0)
          fullPath = baseSubDir;
      }
    }
    catch (Exception ex) {
    }

    ClassResolver2  resolver = null;
    // A class given for RSBKnownOperations is created through its no-argument constructor, and any
    // failure becomes an RSB error; otherwise the shared OperationClassResolver instance is used.
    Class       clsRef = (Class)engine.getObject(DriverProperty.RSBKnownOperations);
    if (clsRef != null) {
      try {
        resolver = (ClassResolver2)clsRef.newInstance();
      }
      catch (Exception ex) {
        throw ErrorBuilder.createFromException(ex, ErrorCategory.RSB);
      }
    }
    else
      resolver = createDefaultOperations();
    // A resolver that is also a Handler receives the engine before the ScriptConstants is built.
    if (resolver instanceof Handler) {
      ((Handler)resolver).handle(engine);
    }

    return new ScriptConstants(null, fullPath, resolver, 8);
  }

  private static ClassResolver2 createDefaultOperations() {
      return OperationClassResolver.getInstance();
  }

}
