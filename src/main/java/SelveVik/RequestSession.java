/*
 * A session that wires a RequestEventQueue, a ProviderLogger built on it and a ClassPathFinder. It
 * reads settings from a GlobalProfile for its config together with ConnectionHelper settings, and
 * turns each execute call into a ScriptCallContext around a new Context. Several settings are
 * static fields, so each construction overwrites them for every session in the process.
 * populateInput and applyMetaLinks fill the "_input" and "_meta" items of a Context. release stops
 * the queue and drops the queue and the logger.
 */
package SelveVik;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * The main interface to a session host.
 */
public class RequestSession {

  public static boolean useNativeJavaCaller = false;

  public static String productName = "";
  public static String companyName = "";
  public static String productKey = "";
  public static String productHash = "";
  public static String productVersion = "";
  public static String licenseHash = "";
  public static String licenseChecksum = "";
  public static String buildNumber = "";
  public static String buildRevision = "";

  // boolean to enable/disable whether querystring parsing for post requests
  public static boolean parsePostQuerystring = true;

  private static Set allowedFiles = null;
  private File[] tempFiles = null;

  public static String platform = "Java"; // could be "google_app_engine"
  // Script run for an event that failed, and resource log entries are posted to; empty = none.
  public static String ERROR_EVENT_NAME = "";
  public static String logResource = "";
  // Scripts that authorize a request, authenticate a user, resolve a file path and open a database; empty = none.
  public static String authorizationScript = "";
  public static String authenticationScript = "";
  public static String fileResolverScript = "";
  public static String databaseScript = "";
  private String config = null;
  private String sessionId = null;
  private ProviderLogger connector = null;
  private RequestEventQueue requestProcessor = null;
  /**
   * execute copies this into options.serialNumber on every call.
   */
  private String undefinedSnoMarker = "INVALID_UNDEFINED_SNO";
  private int counter = 0;

  private ChildLookup caller = null;

  /**
   * A null config is stored as "". The queue is created first because the logger's constructor
   * takes it, and the logger before the finder for the same reason.
   */
  public RequestSession(String config, String sessionId) throws CodedException2 {
    this.config = (config == null ? "" : config);
    this.sessionId = sessionId;
    GlobalProfile pro = new GlobalProfile(this.config);
    requestProcessor = new RequestEventQueue(this);
    connector = new ProviderLogger(requestProcessor);
    caller = new ClassPathFinder(null, connector);
    // Only the text "true", ignoring case, turns this on; any other value, or no value, turns it
    // off, and the google_app_engine platform below forces it back on.
    useNativeJavaCaller = "true".equalsIgnoreCase(StringUtil.orDefault(pro.getProfileValue("use_native_java_caller"), ConnectionHelper.getSetting("use_native_java_caller")));
    String platp = StringUtil.orDefault(pro.getProfileValue("platform"), ConnectionHelper.getSetting("platform"));
    if (platp != null) {
      if (platp.equalsIgnoreCase("google_app_engine")) {
        useNativeJavaCaller = true;
      }
      // Assigns the static platform, so the change applies to all sessions; with no setting it
      // keeps "Java" or its last value.
      this.platform = platp;
    }

    String usemsp = StringUtil.orDefault(pro.getProfileValue("use_managed_security_api"), ConnectionHelper.getSetting("use_managed_security_api"));
    if (!StringUtil.isEmpty(usemsp)) {
      SslClientWrapper hpw = new SslClientWrapper();
      // Passes the setting as a "UseManagedSecurityAPI=value" string, reads it back as a strict
      // boolean that defaults to false, and sets a timeout of 1 only when the result is false.
      hpw.getValue("UseManagedSecurityAPI=" + usemsp);
      boolean useMSP = StringUtil.parseBooleanStrict(hpw.getValue("UseManagedSecurityAPI"), false);

      if (!useMSP) {
        hpw.setTimeout(1);
      }
    }
    String parsePostQStr = StringUtil.orDefault(pro.getProfileValue("parse_querystring_for_post_request"), ConnectionHelper.getSetting("parse_querystring_for_post_request"));
    if (!StringUtil.isEmpty(parsePostQStr)) {
      // An empty setting leaves the static flag as it was; otherwise the text is parsed with true
      // as the default.
      parsePostQuerystring = StringUtil.parseBoolean(parsePostQStr, true);
    }

  }

  public ChildLookup getCaller() {
    return caller;
  }

  public String getConfig() {
    return config;
  }

  public ProviderLogger getConnector() {
    return connector;
  }

  public RequestEventQueue getRequestProcessor() {
    return requestProcessor;
  }

  public ScriptContext execute(Visitor ser, OutputStream down, OutputStream err, ClassResolver2 context, int metamode) throws CodedException2 {
    SessionContext sc = null;
    Context local = new Context(this, ser, down, err, context, metamode);
    sc = ThreadContext.current();

    // HTTP fields are filled only when the thread has a request parser and metamode is not 8.
    if (sc != null && sc.getParser() != null && metamode != 8) {// server
      applyMetaLinks(local);
      String httpmethod = sc.getParser().getMethod().toLowerCase();
      // The method and this header are both stored in lower case; the header is ignored unless the
      // method is POST.
      String httpm2 = sc.getParser().getHeader("X-HTTP-Method");
      // the X-HTTP-Method header overrides the method of a POST request
      if (httpmethod.equalsIgnoreCase("post") && httpm2 != null)
        local.currentMeta().setField("data:httpmethod", httpm2.toLowerCase());
      else
        local.currentMeta().setField("data:httpmethod", httpmethod.toLowerCase());

      String agent = sc.getParser().getHeader("User-Agent");
      if (agent != null)
        local.currentMeta().setField("data:useragent", agent.toLowerCase());
    }

    local.options.sessionId = sessionId;
    // The profile is read again on every call, and each proxy or SSL option is set only when
    // present; otherwise the option keeps whatever it held.
    GlobalProfile pro = new GlobalProfile(config);
    String psvr = null;
    if ((psvr = pro.getProfileValue("proxy_server")) != null)
      local.options.proxyServer = psvr;

    if ((psvr = pro.getProfileValue("proxy_port")) != null)
      local.options.proxyPort = psvr;

    if ((psvr = pro.getProfileValue("proxy_user")) != null)
      local.options.proxyUser = psvr;

    if ((psvr = pro.getProfileValue("proxy_password")) != null)
      local.options.proxyPassword = psvr;

    if ((psvr = pro.getProfileValue("proxy_ssl")) != null)
      local.options.proxySsl = psvr;

    if ((psvr = pro.getProfileValue("proxy_authscheme")) != null)
      local.options.proxyAuthScheme = psvr;

    if ((psvr = pro.getProfileValue("proxy_auto")) != null)
      local.options.proxyAuto = psvr;

    if ((psvr = pro.getProfileValue("ssl_enabled_protocols")) != null)
      local.options.sslEnabledProtocols = NameUtil.parseSslProtocols(psvr);

    local.options.config = config;
    local.options.serialNumber = undefinedSnoMarker;

    return new ScriptCallContext(local);
  }

  private static void applyMetaLinks(Context ec) throws CodedException2 {
    String qs = NameUtil.buildQueryString(ec.currentItem());
    Attribute config = ec.ensureItem("_meta");
    config.setField("rss:link", NameUtil.getServerUrl() + "?@html");
    ec.options.queryString = qs;

  }

  /**
   * Clears "_input" and refills it from p. String values become fields, each element of a list is
   * added under key+"#", and input or output streams are stored as "stream:"+key objects; other
   * value types are skipped. A null map only clears the item before processFormat and
   * applyMetaLinks run.
   */
  public static void populateInput(Context ec, Map p) throws CodedException2 {
    Attribute input = ec.ensureItem("_input");
    input.removeFields("*");// first clear all fields
    if (p != null) {
      Enumeration keys = Collections.enumeration(p.keySet());

      while (keys.hasMoreElements()) {
        String k = (String) keys.nextElement();
        Object value = HashtableUtil.mapGet(p, k);
        if (NameUtil.parseItemRef(k) == null)
          k = StringUtil.toSafeName(k);

        if (value instanceof String) {
          input.addField(k, (String) value);
        } else if (value instanceof List) {
          Iterator ir2 = ((List) value).iterator(); // List
          while (ir2.hasNext()) {
            input.addField(k + "#", (String) ir2.next());
          }
        } else if (value instanceof InputStream) {
          ec.setObject("stream:" + k, (InputStream) value);
        } else if (value instanceof OutputStream) {
          ec.setObject("stream:" + k, (OutputStream) value);
        }

      }
    }
    ec.processFormat();
    applyMetaLinks(ec);
  }

  /**
   * A second call finds the queue null and only clears the fields again; finalize also calls this.
   */
  public void release() {
    if (requestProcessor != null) {
      requestProcessor.stop();
    }
    requestProcessor = null;
    connector = null;
  }

  @Override
  public void finalize() throws Throwable {
    release();
    super.finalize();

  }

  private static Hashtable registry = new Hashtable();
  private static Vector entries = new Vector();
  private static Vector entryLists = new Vector();
  private static Vector slots = new Vector();

  public static Hashtable getRegistry() {
    return registry;
  }

  /**
   * Returns the index of the last entry whose class is exactly de's class, so subclasses do not
   * match, or -1 when no entry matches.
   */
  public static int indexOfType(Resolvable de) {
    int to = -1;
    Resolvable aRequest = null;
    for (int i = 0; i < entries.size(); i++) {
      aRequest = (Resolvable) entries.get(i);
      if (de.getClass() == aRequest.getClass()) to = i;
    }
    return to;
  }

  /**
   * -1 gives null, and a stored null becomes an empty array; any other index must lie within
   * entryLists, or Vector.get throws.
   */
  public static ResultRow[] getEntriesAt(int order) {
    ResultRow[] aMsg = null;
    if (order != -1) {
      aMsg = (ResultRow[]) entryLists.get(order);
      if (aMsg == null) {
        aMsg = new ResultRow[0];
      }
    }
    return aMsg;
  }

  /**
   * Grows slots with null entries when order is past the end; for example, order 5 on an empty
   * vector gives size 6.
   */
  public static void setSlot(ResultRow slot, int order) {
    if (order >= slots.size()) slots.setSize(order + 1);
    slots.set(order, slot);
  }
}
