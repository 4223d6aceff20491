/*
 * Holds the state of one script run: a table of named items, four parallel stacks for the current
 * input item, output item, meta item and callback visitor, the format options, a registry of feed
 * options and a table of objects under upper-cased keys. The constructor seeds each stack with a
 * base entry and registers built-in items. runScript and runQuery push their arguments, apply the
 * statement and pop them again. The fork methods build fresh contexts that share provider,
 * resolver, listener and copied objects, and processFormat turns the "@" variables of "_input"
 * into format options.
 */
package SelveVik;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class Context {
  private RequestSession provider = null;
  Hashtable attributes = new Hashtable();
  ContextListener listener = null;
  String newline = "\n";
  /**
   * Format options filled by processFormat; its tunnel field receives the import resolver built by
   * initWriter, and its user field names the first statement run on this context.
   */
  public ConnectionConfig options = new ConnectionConfig();
  /*
   * Registered feed options, keyed by their stripped name.
   */
  Hashtable registry = new Hashtable();
  private Stack itemStack;
  Hashtable items;
  int level = 0;
  ChildLookup engine;
  private Stack metaStack;
  boolean flag = false;
  private Stack outputStack;
  boolean trace = false;
  public OutputStream stream = null;
  PluginLoader loader;
  public ProviderLogger writer = null;
  String suffix = "";
  /**
   * Stack of base names for scripts; runScript opens statements relative to its top entry, and the
   * constructor keeps a null at the bottom so peek never fails.
   */
  Stack names;
  OutputStream outStream = null;
  RequestEventQueue service = null;
  Hashtable extensions = new Hashtable();
  /**
   * Named objects under upper-cased keys, set by setObject and copied entry by entry into every
   * forked context.
   */
  private Hashtable objects = new Hashtable();
  private ClassResolver2 dataSource = null;
  /**
   * The server mode, compared by hasMode.
   */
  private int serverMode = 8;
  private String location = "";
  /**
   * The bottom entry is the root callback from the constructor, read by invokeRoot and replaced by
   * setRootCallback.
   */
  private Stack callbackStack;

  /**
   * Pulls the connector, caller and request processor from the provider, then builds the stacks
   * before any item is pushed. The errors stream becomes the stream getOutput returns, while
   * output is kept in the public stream field.
   */
  public Context(RequestSession provider, Visitor callBack, 
	  OutputStream output, OutputStream errors, ClassResolver2 resolver, int serverMode) {
	this.provider = provider;
	this.dataSource = resolver;
	this.serverMode = serverMode;
	this.writer = provider.getConnector();
	this.engine = provider.getCaller();
	this.service = provider.getRequestProcessor();
	this.loader = new PluginLoader();
	this.setOutput(errors);
	this.stream = output;
	this.items = new Hashtable();
	this.itemStack = new Stack();
	this.outputStack = new Stack();
	this.metaStack = new Stack();
	this.callbackStack = new Stack();
	this.names = new Stack();
	// A null base entry keeps names.peek() in runScript from throwing when no base name is pushed,
	// as in mode 8.
	this.names.push(null);
	Attribute inputItem = this.ensureItem("_input");
	this.getItems().put("_input", inputItem);
	Attribute metaItem = this.ensureItem("_meta");
	Attribute outputItem = this.ensureItem("_output");
	// "_output" gets "_input" as its parent, so "_input" must exist first.
	outputItem.setParent(inputItem);
	this.getItems().put("_output", outputItem);
	// These pushes give each stack its bottom entry: getRootItem reads meta index 0 and invokeRoot
	// reads callback index 0, and popping past them leaves the stacks empty so the current* peeks
	// would throw.
	this.pushItem(outputItem);
	this.pushOutput(outputItem);
	this.pushMeta(metaItem);
	this.callbackStack.push(callBack);
	DelegatingContext delegating = new DelegatingContext(this);
	getItems().put("_", delegating);
	// Outside mode 8 a base name is pushed onto names: from the provider config when no
	// thread-bound SessionContext exists, otherwise from its "~" setting, together with "<br/>"
	// line breaks and the request, response, header and cookie items.
	if (!this.hasMode(8)) {
	  SessionContext serverConfig = ThreadContext.current();
	  if (serverConfig == null) {
		this.names.push(provider.getConfig());
	  } else {
		this.newline = "<br/>";
		this.getItems().put("_httpheaders", serverConfig.lookup("_httpheaders", this));
		this.getItems().put("_request", serverConfig.lookup("_request", this));
		this.getItems().put("_response", serverConfig.lookup("_response", this));
		this.getItems().put("_cookies", serverConfig.lookup("_cookies", this));
		// "_session" is exposed only when the session context has a writer.
		if (serverConfig.getWriter() != null) {
		  this.getItems().put("_session", serverConfig.lookup("_session", this));
		}
		this.names.push(serverConfig.getSetting("~"));
	  }
	}
	MessageLogger messageLogger = new MessageLogger(this);
	this.getItems().put(MessageLogger.logSuffix, messageLogger);
	SystemInfoProvider systemInfo = new SystemInfoProvider(this);
	this.getItems().put("_about", systemInfo);
	ContextSettings aContextInfo = new ContextSettings(this);
	this.getItems().put("_context", aContextInfo);
	ProfileHandler profileProvider = new ProfileHandler(this);
	this.getItems().put(ProfileHandler.profileSuffix, profileProvider);
	TemplateAttributes templateAttrs = new TemplateAttributes(this);
	this.getItems().put("_rsb", templateAttrs);
	// The "_settings" item exists only in mode 7.
	if (this.hasMode(7)) {
	  SettingsItem settingsProvider = new SettingsItem(this);
	  this.getItems().put("_settings", settingsProvider);
	}
	// Runs last because it reads engine and dataSource, both set above.
	this.initWriter();
  }

  public void register(FeedOptions fdxParser) {
	// The key is the operation with its query stripped, so a later option with the same stripped
	// name replaces the earlier one.
	this.registry.put(NameUtil.stripQuery(fdxParser.operation), fdxParser);
  }

  /**
   * Removes the options from the registry.
   * @param fdxParser the options to remove.
   */
  public void unregister(FeedOptions fdxParser) {
	if (this.registry.get(NameUtil.stripQuery(fdxParser.operation)) != null) {
	  this.registry.remove(NameUtil.stripQuery(fdxParser.operation));
	}
  }

  public boolean hasMode(int n) {
	// Exact equality, not a bit test: with serverMode 7, hasMode(7) is true and hasMode(8) false.
	return this.serverMode == n;
  }

  /**
   * Opens the statement text through NameUtil.openUrlSource relative to the name on top of names,
   * then runs it with the statement text itself as the item name.
   */
  public void runScript(String stmt, Attribute inputItem, Visitor callBack, Attribute output,
	  Attribute metaData) throws CodedException2 {
	ColumnAction rStmnt = NameUtil.openUrlSource(this, (String) this.names.peek(), stmt);
	this.runWithStacks(rStmnt, inputItem, callBack, output, metaData, stmt);
  }

  /**
   * Wraps the operation in an RsbOperation and uses its class name as the item name.
   */
  public void runQuery(Resolvable operation, Attribute inputItem, Visitor callBack,
	  Attribute output, Attribute metaData) throws CodedException2 {
	this.runWithStacks(new RsbOperation(operation), inputItem, callBack, output,
		metaData, NameUtil.getClassName(operation));
  }

  /**
   * Pushes each non-null argument onto its stack, runs the statement, and in finally pops exactly
   * those stacks, so the stacks are balanced again even when apply throws; calls nested through
   * the statement must therefore return in reverse order.
   */
  private void runWithStacks(ColumnAction statment, Attribute inputItem, Visitor callBack,
	  Attribute output, Attribute metaData, String itemName) throws CodedException2 {
	try {
	  if (inputItem != null) {
		this.pushItem(inputItem);
	  }
	  if (output != null) {
		this.pushOutput(output);
	  }
	  if (metaData != null) {
		this.pushMeta(metaData);
	  }
	  if (callBack != null) {
		this.pushCallback(callBack);
	  }
	  // Only the first run sets the user name; later runs on the same context keep it.
	  if (this.options.user == null) {
		this.options.user = itemName;
	  }
	  statment.apply(this, true);
	} finally {
	  if (inputItem != null) {
		this.popItem();
	  }
	  if (output != null) {
		this.popOutput();
	  }
	  if (metaData != null) {
		this.popMeta();
	  }
	  if (callBack != null) {
		this.popCallback();
	  }
	}
  }

  /**
   * Create a new item.
   * @return created item.
   */
  public Attribute newItem() {
	Attribute newItem = new Attribute();
	return newItem;
  }

  /**
   * Runs the cache query in write mode, using the query string only when an input item is given,
   * loading fresh when localItem is null and otherwise refreshing against it. Entry 0 of the
   * result is treated as a header: on a load it is attached to meta, and entries from 1 on are
   * returned, so a result of three entries yields two items and a result of zero or one entry
   * yields an empty vector.
   */
  public Vector selectItems(FeedCache query, Attribute inputItem, Attribute localItem,
	  Attribute meta) throws CodedException2 {
	Vector items = new Vector();
	query.updateMode = FeedCache.CACHE_MODE_WRITE;
	try {
	  if (inputItem != null) {
		query.useQueryString = true;
		this.pushItem(inputItem);
	  } else {
		query.useQueryString = false;
	  }
	  if (localItem == null) {
		query.load(this);
	  } else {
		query.refresh(this, localItem);
	  }
	  Vector queryResult = query.getItems();
	  if (queryResult != null && queryResult.size() > 1) {
		if (localItem == null && meta != null) {
		  meta.attach((Attribute) queryResult.get(0), true);
		}
		for (int i = 1; i < queryResult.size(); i++) {
		  items.add(queryResult.elementAt(i));
		}
	  }
	} finally {
	  // Pops only the input item pushed above, even if the query throws.
	  if (inputItem != null) {
		this.popItem();
	  }
	}
	return items;
  }

  private void initWriter() {
	// A ClassResolver over the caller and resolver, wrapped in an ImportResolver; getEngine
	// returns it through options.tunnel.
	ClassResolver classResolver = new ClassResolver(this.engine, this.dataSource);
	ImportResolver importResolver = new ImportResolver(classResolver, this.engine);
	this.options.tunnel = importResolver;
  }

  /**
   * Turns whatever the resolver loads into text: byte arrays and streams go through ByteUtil, any
   * other object through toString. Returns null when there is no resolver or nothing was loaded.
   */
  public String readText(String fileName) throws CodedException2 {
	String textResult = null;
	if (this.dataSource != null) {
	  Object raw = this.dataSource.loadObject(fileName);
	  if (raw instanceof byte[]) {
		textResult = ByteUtil.toText((byte[]) raw);
	  } else if (raw instanceof InputStream) {
		byte[] binary = ByteUtil.readAll((InputStream) raw);
		textResult = ByteUtil.toText(binary);
	  } else if (raw != null) {
		textResult = raw.toString();
	  }
	}
	return textResult;
  }

  /**
   * Same dispatch as readText but yields a stream; a loaded InputStream is returned as it is, so
   * the caller reads from the resolver's own stream.
   */
  public InputStream openStream(String fileName) throws CodedException2 {
	if (this.dataSource != null) {
	  Object result = this.dataSource.loadObject(fileName);
	  if (result instanceof byte[]) {
		return new ByteArrayInputStream((byte[]) result);
	  } else if (result instanceof InputStream) {
		return (InputStream) result;
	  } else if (result != null) {
		return new ByteArrayInputStream(ByteUtil.toBytes(result.toString()));
	  }
	}
	return null;
  }

  /**
   * Names are normalized first; a normalizing error is swallowed, and names starting with '_' are
   * left in place. A removed item's name is cleared to "".
   */
  public void removeItem(String suffix) {
	try {
	  String fname = NameUtil.normalizeItemName(suffix);
	  if (fname.charAt(0) == '_') {
		// Skip internal items
		return;
	  }
	  Attribute temp = (Attribute) this.getItems().get(fname);
	  if (temp != null) {
		this.getItems().remove(fname);
		temp.name = "";
	  }
	} catch (CodedException2 excp) {
	}
  }

  /**
   * These notify methods do nothing without a listener; forked contexts share the same listener.
   */
  public void notifyStart(Visitable event) throws CodedException2 {
	if (this.listener != null) {
	  this.listener.onStart(this, event);
	}
  }

  public void notifyEnd(Visitable event) throws CodedException2 {
	if (this.listener != null) {
	  this.listener.onEnd(this, event);
	}
  }

  /**
   * Passes an error to the listener, if one is set.
   * @param event the event during which the error occurred.
   * @param error the error.
   */
  public void notifyError(Visitable event, CodedException2 error) throws CodedException2 {
	if (this.listener != null) {
	  this.listener.onError(this, event, error);
	}
  }

  /**
   * Bottom of the meta stack: the constructor's "_meta" item, or the parent's meta in a context
   * built by forkCleanContext.
   */
  public Attribute getRootItem() {
	return (Attribute) this.metaStack.elementAt(0);
  }

  public Hashtable getItems() {
	return this.items;
  }

  /**
   * The resolve methods all delegate to the PluginLoader, passing this context.
   */
  public ResultFormatter resolveTemplate(String name) throws CodedException2 {
	return this.loader.getFeedFormatter(name, this);
  }

  public StringArrayFunction resolveScript(String type) throws CodedException2 {
	return this.loader.getFormatter(type, this);
  }

  /**
   * Load a function from a script or class and runs it passing the specified arguments.
   * @param type the complete name of the class.
   * @param function name of the method to be invoked.
   * @param arguments the requested arguments.
   * @return the result of the function.
   * @throws CodedException2 if the class does not exists or its execution failed.
   */
  public Object invokeFunction(String type, String function, String[] arguments)
	  throws CodedException2 {
	Object result = null;
	try {
	  Method mtd = this.loader.getFunction(type, function, arguments, this);
	  Class[] paramTypes = mtd.getParameterTypes();
	  Object[] params = new Object[paramTypes.length];
	  int i = 0;
	  // When the method's first parameter is ScriptContext, a ScriptCallContext over this context
	  // is passed first and the string arguments shift by one: for (ScriptContext, String, String)
	  // and arguments {"a","b"}, params becomes {ctx, "a", "b"}.
	  if (paramTypes.length >= 1) {
		if (paramTypes[0].equals(ScriptContext.class)) {
		  params[0] = new ScriptCallContext(this);
		  i = 1;
		}
	  }
	  System.arraycopy(arguments, 0, params, i, arguments.length);
	  // A null target means the loaded method is invoked as static.
	  result = mtd.invoke(null, params);
	} catch (Exception e) {
	  String errorMsg = ExceptionUtils.messageOf(e);
	  errorMsg = "Execute '" + type + "." + function + "' function failed: " + errorMsg;
	  if (e.getCause() != null) {
		errorMsg += " " + ExceptionUtils.messageOf(e.getCause());
	  }
	  throw new CodedException2("rsb:invoke_function", errorMsg);
	}
	return result;
  }

  public Attribute getItem(String name) {
	return this.findItem(name);
  }

  /**
   * Get item by name. if it does not exists then creates one with the specified name.
   * @param name item to be created. 
   * @return a item with the specified name.
   * @throws CodedException2 name is reserved for internal use.
   */
  public Attribute getOrCreateItem(String name) throws CodedException2 {
	String itemName = NameUtil.normalizeItemName(name);
	Attribute item = (Attribute) this.getItems().get(itemName);
	if (item == null) {
	  // Reserved '_' names are refused unless flag 0 of ConnectionConfig is set; existing '_'
	  // items are still returned.
	  if (!ConnectionConfig.isFlagSet(0)
		  && itemName.charAt(0) == '_') {
		throw new CodedException2(
			"rsb:create_item",
			"Item names starting with the character '_' are reserved for internal items."
				+ "Such items cannot be created. " + " Item name \"" + itemName
				+ "\".");
	  }
	  item = new Attribute();
	  this.getItems().put(itemName, item);
	  item.name = itemName;
	}
	return item;
  }

  /**
   * Get item by name. if it does not exists then creates one with the specified name.
   * @param name item to be created. 
   * @return a item with the specified name.
   */
  public Attribute ensureItem(String name) {
	// Unlike getOrCreateItem, the name is neither normalized nor checked for '_', which lets the
	// constructor create "_input", "_meta" and "_output".
	Attribute item = (Attribute) this.getItems().get(name);
	if (item == null) {
	  item = new Attribute();
	  this.getItems().put(name, item);
	  item.name = name;
	}
	return item;
  }

  public ValueEvaluator resolveSource(String type) throws CodedException2 {
	return this.loader.getItemFormatter(type, this);
  }

  public Attribute findItem(String name) {
	try {
	  // A normalizing error makes findItem, and so getItem, return null.
	  String itemName = NameUtil.normalizeItemName(name);
	  return (Attribute) this.getItems().get(itemName);
	} catch (CodedException2 excp) {
	}
	return null;
  }

  /**
   * Gets an item by its exact name, without normalizing the name.
   * @param name is a item name.
   * @return an item related to the name specified.
   */
  public Attribute peekItem(String name) {
	return (Attribute) this.getItems().get(name);
  }

  public TableAccessor getEngine() {
	return this.options.tunnel;
  }

  public Resolvable resolveQuery(String query) throws CodedException2 {
	return this.loader.getOperation(query, this);
  }
  
  public ExecutableScript resolveDefinition(String name) throws CodedException2 {
	  return this.loader.getCompiledScript(name, this);
  }

  public OutputStream getOutput() {
	return this.getOutputStream();
  }

  /**
   * Appends a counter from 1 and returns the first name peekItem does not find: with "row1" taken,
   * "row" gives "row2", and null or "" starts from "_default", giving "_default1". The name is not
   * reserved by this call.
   */
  public String uniqueName(String temp) {
	String newName = null;
	if (temp == null || temp.equals("")) {
	  temp = "_default";
	}
	synchronized (this) {
	  int num = 1;
	  do {
		newName = temp + num++;
	  } while (this.peekItem(newName) != null);
	}
	return newName;
  }

  /**
   * Builds a context with the same provider, resolver and mode and a fresh item table, copies
   * meta's values into the new "_meta", shares the registry object outside mode 8, copies object
   * entries with their values shared, and shares the listener.
   */
  public Context forkContext(Visitor callBack, OutputStream port, OutputStream errors,
	  Attribute meta) throws CodedException2 {
	if (callBack == null) {
	  throw new CodedException2("newCleanContext", "Callback can't be null.");
	}
	Context newCtx = new Context(this.provider, callBack, port, errors, this.dataSource,
		this.serverMode);
	if (meta != null) {
	  newCtx.currentMeta().attach(meta, true);
	}
	if (!this.hasMode(8)) {
	  newCtx.registry = this.registry;
	}
	Enumeration itemNames = this.objects.keys();
	while (itemNames.hasMoreElements()) {
	  Object key = itemNames.nextElement();
	  newCtx.objects.put(key, this.objects.get(key));
	}
	newCtx.listener = this.listener;
	return newCtx;
  }

  public Context forkCleanContext(Visitor callBack, OutputStream port, OutputStream errors)
	  throws CodedException2 {
	if (callBack == null) {
	  throw new CodedException2("newCleanContext", "Callback can't be null.");
	}
	Context newCtx = new Context(this.provider, callBack, port, errors, this.dataSource,
		this.serverMode);
	// The new context adopts this context's current meta object itself, not a copy.
	Attribute meta = this.currentMeta();
	newCtx.items.put("_meta", meta);
	// Popping the constructor's "_meta" first makes the adopted meta the stack bottom, so
	// getRootItem in the new context returns it.
	newCtx.popMeta();
	newCtx.pushMeta(meta);
	// Shared in every mode, unlike forkContext.
	newCtx.registry = this.registry;
	Enumeration itemNames = this.objects.keys();
	while (itemNames.hasMoreElements()) {
	  Object key = itemNames.nextElement();
	  newCtx.objects.put(key, this.objects.get(key));
	}
	newCtx.listener = this.listener;
	return newCtx;
  }

  /**
   * Maps four fixed names to services; any other name, and null, gives null. http.service is
   * loaded by reflection and any failure there becomes a RuntimeException.
   */
  public Object createService(String serviceName) {
	Object service = null;
	if (serviceName == null) {
	  return null;
	} else if (serviceName.equals("file.service")) {
	  service = new LocalFileService(this);
	} else if (serviceName.equals("language.service")) {
	  service = new ContextHolder(this);
	} else if (serviceName.equals("http.service")) {
	  try {
		service = Class.forName("rssbus.HttpService").newInstance();
	  } catch (Exception excp) {
		throw new RuntimeException("The http.service service is unavailable.");
	  }
	} else if (serviceName.equals("log.service")) {
	  service = new ErrorReporter(this);
	}
	return service;
  }

  public Visitor currentCallback() {
	// The current* methods peek and throw EmptyStackException on an empty stack, while the pop
	// methods below return null instead.
	return (Visitor) this.callbackStack.peek();
  }

  public Attribute currentItem() {
	return (Attribute) this.itemStack.peek();
  }

  public Attribute currentMeta() {
	return (Attribute) this.metaStack.peek();
  }

  public Attribute currentOutput() {
	return (Attribute) this.outputStack.peek();
  }

  public Visitor popCallback() {
	try {
	  return (Visitor) this.callbackStack.pop();
	} catch (EmptyStackException excp) {
	  return null;
	}
  }

  public Attribute popItem() {
	try {
	  return (Attribute) this.itemStack.pop();
	} catch (EmptyStackException excp) {
	  return null;
	}
  }

  public Attribute popMeta() {
	try {
	  return (Attribute) this.metaStack.pop();
	} catch (EmptyStackException excp) {
	  return null;
	}
  }

  public Attribute popOutput() {
	try {
	  return (Attribute) this.outputStack.pop();
	} catch (EmptyStackException excp) {
	  return null;
	}
  }

  public void processFormat() throws CodedException2 {
	// Applies the @-prefixed variables of the input item to the format options.
	Attribute inputItem = this.ensureItem("_input");
	Attribute meta = this.currentMeta();
	Vector names = inputItem.getNames("*");
	boolean skipFormat = false;
	for (int i = 0; i < names.size(); i++) {
	  String varName = (String) names.elementAt(i);
	  String varValue = (String) inputItem.getValues(varName, true).elementAt(0);
	  if (varName.startsWith("@")) {
		// Reset for every variable so only a "@format" entry reaches the skipFormat branch.
		skipFormat = false;
		if (varName.equals("@format")) {
		  skipFormat = true;
		  varName = "@" + varValue;
		}
		// The variable starts with @, is one of the format variables
		if (varName.equals("@html")) {
		  this.options.charset = "html";
		} else if (varName.equals("@html-x")) {
		  this.options.charset = "html";
		  NameUtil.appendLine("ex_non_rss", this.options);
		} else if (varName.equals("@info")) {
		  this.options.encoding = "info";
		} else if (varName.equals("@info-j")) {
		  this.options.charset = "info-j";
		  this.options.encoding = "info";
		} else if (varName.equals("@x-http-method")) {
		  String mthd = meta.getValue("data:httpmethod", false);
		  // The method override applies only when no method is set yet or it is post or get; e.g.
		  // "@x-http-method=PUT" over "post" stores "put", while an existing "delete" is kept.
		  if (mthd == null || mthd.equalsIgnoreCase("post")
			  || mthd.equalsIgnoreCase("get")) {
			meta.setString("data:httpmethod", varValue.toLowerCase());
		  }
		} else if (varName.equals("@odata")) {
		  this.options.charset = "odata";
		} else if (varName.equals("@odataj")) {
		  this.options.charset = "odata_json";
		} else if (varName.equals("@infoxml")) {
		  this.options.charset = "infoxml";
		  this.options.encoding = "info";
		} else if (varName.equals("@json")) {
		  this.options.charset = "json";
		} else if (varName.equals("@json-x")) {
		  this.options.charset = "json";
		  NameUtil.appendLine("ex_non_rss", this.options);
		} else if (varName.equals("@jsonp") || varName.equals("@callback")) {
		  this.options.charset = "jsonp";
		  if (NameUtil.isEmpty(varValue)) {
			Vector temp = inputItem.getValues("callback", true);
			if (temp != null) {
			  varValue = (String) temp.elementAt(0);
			}
		  }
		  if (NameUtil.isEmpty(varValue)) {
			Vector temp = inputItem.getValues("jsonp", true);
			if (temp != null) {
			  varValue = (String) temp.elementAt(0);
			}
		  }
		  if (NameUtil.isEmpty(varValue)) {
			// Default callback name
			varValue = "jsonpResponse";
		  }
		  this.options.title = varValue;
		} else if (varName.equals("@rss")) {
		  this.options.charset = "rss";
		} else if (varName.equals("@csv")) {
		  this.options.charset = "csv";
		} else if (varName.equals("@console")) {
		  this.options.charset = "console";
		} else if (varName.equals("@csv-x")) {
		  this.options.charset = "csv";
		  NameUtil.appendLine("ex_non_rss", this.options);
		} else if (varName.equals("@tsv")) {
		  this.options.charset = "tsv";
		} else if (varName.equals("@tsv-x")) {
		  this.options.charset = "tsv";
		  NameUtil.appendLine("ex_non_rss", this.options);
		} else if (varName.equals("@ctable")) {
		  this.options.trusted = true;
		} else if (varName.equals("@infocon")) {
		  this.options.encoding = "info";
		  this.options.charset = "infocon";
		} else if (varName.equals("@igoogle")) {
		  if (varValue.equals("info")) {
			this.options.encoding = "info";
			this.options.charset = "googlegadgetinfo";
		  } else {
			this.options.secure = true;
		  }
		} else if (varName.equals("@xls")) {
		  this.options.charset = "iqy";
		  this.options.encoding = "info";
		} else if (varName.equals("@xls-x")) {
		  this.options.charset = "iqy";
		  this.options.encoding = "info";
		  NameUtil.appendLine("ex_non_rss", this.options);
		} else if (varName.equals("@atom")) {
		  this.options.charset = "atom";
		} else if (varName.equals("@csize")) {
		  this.options.realm = varValue;
		} else if (varName.equals("@soap")) {
		  this.options.charset = "soap";
		} else if (varName.equals("@fmtoptions")) {
		  NameUtil.appendLine(varValue, this.options);
		} else if (varName.equals("@wsdl")) {
		  this.options.encoding = "info";
		  this.options.charset = "wsdl";
		} else if (varName.startsWith("@odata")) {
		  this.options.charset = "odata";
		} else if (varName.startsWith("@dsdefault")) {
		  this.options.charset = "dsdefault";
		} else if (varName.equals("@phone")) {
		  this.options.charset = "phone";
		} else if (varName.equals("@phoneinfo")) {
		  this.options.charset = "phoneinfo";
		  this.options.encoding = "info";
		} else if (varName.equals("@" + AuthProperties.authToken)) {
		  this.options.comment = varValue;
		} else if (skipFormat) {
		  // With @format present, its value names the format.
		  this.options.charset = varValue;
		} else if (varName.startsWith("@ns:")) {
		  XmlNamespaceDeclaration aDeclare = new XmlNamespaceDeclaration();
		  // "@ns:p" becomes "xmlns:p=uri" by prefixing "xml" to "ns:p", the same text the
		  // "@xmlns:" branch builds; a parsed prefix is then set on the input item with the URI as
		  // value.
		  aDeclare.parseDeclaration("xml" + varName.substring(1) + "=" + varValue);
		  if (aDeclare.prefix != null) {
			inputItem.setValue(aDeclare.prefix, aDeclare.uri);
		  }
		} else if (varName.startsWith("@xmlns:")) {
		  XmlNamespaceDeclaration aDeclare = new XmlNamespaceDeclaration();
		  aDeclare.parseDeclaration(varName.substring(1) + "=" + varValue);
		  if (aDeclare.prefix != null) {
			inputItem.setValue(aDeclare.prefix, aDeclare.uri);
		  }
		} else {
		  Vector customFormat = null;
		  inputItem.addList(varName, customFormat);
		}
	  }
	}
  }

  public void pushCallback(Visitor callback) {
	this.callbackStack.push(callback);
  }

  public void pushItem(Attribute item) {
	this.itemStack.push(item);
  }

  public void invokeCurrent(Attribute item) throws CodedException2 {
	this.currentCallback().visit(this, item);
  }

  /**
   * Visits with the bottom callback instead of the top one, bypassing callbacks pushed by
   * runWithStacks.
   */
  public void invokeRoot(Attribute item) throws CodedException2 {
	((Visitor) this.callbackStack.elementAt(0)).visit(this, item);
  }

  public void pushMeta(Attribute newItem) {
	this.metaStack.push(newItem);
  }

  public void pushOutput(Attribute newItem) {
	this.outputStack.push(newItem);
  }

  /** Where the running tag stands ("file:line"); each tag sets it before it starts. */
  public void setLocation(String location) {
	this.location = location;
  }

  public String getLocation() {
	return this.location;
  }

  public void setRootCallback(Visitor callback) {
	// Replaces the root callback in place; the stack must not be empty.
	this.callbackStack.setElementAt(callback, 0);
  }

  public void setLevel(int lvl) {
	this.level = lvl;
  }

  public void setOutput(OutputStream output) {
	// getOutput and getOutputStream both return this stream, which the constructor sets to its
	// errors argument.
	this.outStream = output;
  }

  public OutputStream getOutputStream() {
	return this.outStream;
  }

  public ConnectionConfig getSettings() {
	return this.options;
  }

  /**
   * Generates a list of objects with their names.
   * @return vector containing all objects names, empty if it does not have any, but never null.
   */
  public Vector listObjectNames() {
	// Names come back upper-cased, in Hashtable enumeration order.
	Vector objectNames = new Vector();
	Enumeration values = this.objects.keys();
	while (values.hasMoreElements()) {
	  objectNames.add((String) values.nextElement());
	}
	return objectNames;
  }

  public Object getObject(String objName) throws CodedException2 {
	if (objName != null) {
	  // Keys are upper-cased on both get and set, so "Conn" and "CONN" name the same object; a
	  // null name gives null here.
	  objName = objName.toUpperCase();
	  if (this.objects.containsKey(objName)) {
		return this.objects.get(objName);
	  }
	}
	return null;
  }

  public void setObject(String objName, Object value) throws CodedException2 {
	if (objName != null) {
	  objName = objName.toUpperCase();
	  // A null value removes the entry instead of storing it, while a null name throws.
	  if (value != null) {
		this.objects.put(objName, value);
	  } else {
		// A null value removes the object
		if (this.objects.containsKey(objName)) {
		  this.objects.remove(objName);
		}
	  }
	} else {
	  throw new CodedException2("rsb:setObject", "The 'objName' can not be null.");
	}
  }
}
