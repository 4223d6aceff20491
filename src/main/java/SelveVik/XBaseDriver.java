/*
 * Acts as a JDBC driver for xBase data: acceptsURL recognises two URL prefixes and their
 * alias-qualified forms, connect turns an accepted URL plus caller Properties into a connection,
 * and getPropertyInfo lists the connection properties a tool can offer. In connect, caller
 * properties are normalised and merged with registry defaults, then the URL's own key=value pairs
 * override them, and PoolRegistry builds the data source that xBaseConnection wraps. Loading the
 * class registers one instance with DriverManager. The static alias array and the static
 * runtimeKey are shared by every instance, and runtimeKey is read on each connect.
 */
package SelveVik;

import cdata.jdbc.xbase.xBaseConnection;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * checkProperty, called in connect, is not declared here, so it comes through the
 * ConnectionPropertyValidator hierarchy; the Driver methods below are the ones DriverManager
 * calls.
 */
public class XBaseDriver extends ConnectionPropertyValidator implements Driver {
	/**
	 * Holds the same array object as DriverRegistry.ALIASES, not a copy, so changes made to that
	 * array are seen here. Every loop over it starts at index 1, so the entry at index 0 never
	 * counts as a URL alias.
	 */
	private static final String[] productNames = DriverRegistry.ALIASES;

	/**
	 * Static and public, so one value is shared by every driver instance and thread. connect
	 * copies it into the rtk connection property only when neither the URL nor the caller supplied
	 * a non-empty rtk.
	 */
	public static String runtimeKey = null;

	// DriverManager finds the class through META-INF/services/java.sql.Driver; loading it registers
	// an instance.
	static {
		try {
			java.sql.DriverManager.registerDriver(new XBaseDriver());
		} catch (SQLException e) {
			// A failed registration surfaces as ExceptionInInitializerError, which makes class
			// initialisation fail, and later uses of the class then fail with
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Does no work; the static block has already registered an instance, and the driver keeps no
	 * per-instance fields.
	 */
	public XBaseDriver() throws SQLException {
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		// Read on every call and false by default; when true, the bare short prefix jdbc:xbase: is
		// refused while the longer prefix and both alias forms are still accepted.
		boolean useCustomUrl = Boolean.parseBoolean(StringUtil.getSystemProperty("cdata.jdbc.useCDataPrefixOnly", "false"));

		// Null or empty URLs fall through to false, so connect returns null for them, as JDBC
		// expects when a driver does not handle a URL.
		if (url != null && !url.isEmpty()) {
			// Lowercasing makes prefix matching case-insensitive, e.g. JDBC:XBASE:DataSource=x is
			// accepted just like its lowercase form.
			String urlLower = url.toLowerCase();
			if (urlLower.startsWith("jdbc:cdata:xbase:") || ((!useCustomUrl && urlLower.startsWith("jdbc:xbase:")))) {
				return true;
			}
			// Each alias from index 1 is tried as alias:prefix with both prefixes; either form is
			// accepted, and the system property above has no effect on these alias forms.
			for (int i = 1; i < productNames.length; i++) {
				if (urlLower.startsWith((productNames[i]) + ":" + "jdbc:cdata:xbase:") ||
						(urlLower.startsWith((productNames[i]) + ":" + "jdbc:xbase:"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Builds a fresh list on each call, so connect may extend its own set from it without
	 * affecting later calls. These names are accepted keys in connect and, after the registry
	 * defaults, are copied from the caller's properties with no default of their own.
	 */
	private static ArrayList<String> getPropertyNames() {
		ArrayList<String> propertyNames = new ArrayList<String>();
		// Every name is lowercase and free of spaces and underscores, matching how connect
		// normalises keys before checkProperty and before looking values up.
		propertyNames.add("allownormalizebitasbool");
		propertyNames.add("allowreadonlycolumnsinupdate");
		propertyNames.add("appendzerosuffixtodecimal");
		propertyNames.add("booleanasbit");
		propertyNames.add("booleancolumnsize");
		propertyNames.add("cachecommandtimeout");
		propertyNames.add("cachedbhaspoolingenabled");
		propertyNames.add("cacheoptions");
		propertyNames.add("cacheschema");
		propertyNames.add("cachestatusconnection");
		propertyNames.add("cachestatusprovider");
		propertyNames.add("cachetransactionsize");
		propertyNames.add("charset");
		propertyNames.add("checkpromptmode");
		propertyNames.add("class");
		propertyNames.add("clientculture");
		propertyNames.add("connecttimeout");
		propertyNames.add("contentbidiformatstr");
		propertyNames.add("convertdatetimetogmt");
		propertyNames.add("culture");
		propertyNames.add("customizeddefaultcatalogname");
		propertyNames.add("customizeddefaultschemaname");
		propertyNames.add("customizedlog");
		propertyNames.add("database");
		propertyNames.add("datestringformat");
		propertyNames.add("datetimestringformat");
		propertyNames.add("dbtable");
		propertyNames.add("decimalroundingmode");
		propertyNames.add("defaultbinarysize");
		propertyNames.add("defaultcolumnsize");
		propertyNames.add("defaultdecimalprecision");
		propertyNames.add("defaultdecimalscale");
		propertyNames.add("defaultlongvarcharcolumnsize");
		propertyNames.add("defaulttimestampscale");
		propertyNames.add("disabletelemetry");
		propertyNames.add("driver");
		propertyNames.add("driverconfigonly");
		propertyNames.add("emptydatevalue");
		propertyNames.add("enabledscripttypes");
		propertyNames.add("enableexecspschemaonlyquery");
		propertyNames.add("enableloosecriteriaevaluation");
		propertyNames.add("enablemultipesyncs");
		propertyNames.add("enablepowerbicriteriamodifier");
		propertyNames.add("encalgo");
		propertyNames.add("enciv");
		propertyNames.add("enckey");
		propertyNames.add("enckeylen");
		propertyNames.add("excludeembeddedschemas");
		propertyNames.add("executestoredprocforschema");
		propertyNames.add("fetchsize");
		propertyNames.add("hideconnectionstringinlog");
		propertyNames.add("hidecustomerdatainexceptions");
		propertyNames.add("hideproperties");
		propertyNames.add("identifierquotestring");
		propertyNames.add("ignoretypeerrors");
		propertyNames.add("ignoretypes");
		propertyNames.add("includespresultcolumns");
		propertyNames.add("includesynonyms");
		propertyNames.add("intconfigguiavailable");
		propertyNames.add("invariantdecimalstring");
		propertyNames.add("jar");
		propertyNames.add("javatruststorepassword");
		propertyNames.add("javatruststorepath");
		propertyNames.add("javatruststoreprovider");
		propertyNames.add("javatruststoretype");
		propertyNames.add("jdbcdriverclassname");
		propertyNames.add("jdbcurl");
		propertyNames.add("logprefix");
		propertyNames.add("maxbinarysize");
		propertyNames.add("maxkeycolumnsize");
		propertyNames.add("maxprecision");
		propertyNames.add("maxthreads");
		propertyNames.add("metadatabidiformatstr");
		propertyNames.add("metadatasources");
		propertyNames.add("minimumdatetime");
		propertyNames.add("oauthencryptkey");
		propertyNames.add("odadriverclass");
		propertyNames.add("odajndiname");
		propertyNames.add("odapassword");
		propertyNames.add("odapropertyconfigid");
		propertyNames.add("odaurl");
		propertyNames.add("odauser");
		propertyNames.add("oemkey");
		propertyNames.add("password");
		propertyNames.add("pli");
		propertyNames.add("preferreddateformats");
		propertyNames.add("preferredtimeformats");
		propertyNames.add("preloaddatalocation");
		propertyNames.add("prompt");
		propertyNames.add("providerpermissions");
		propertyNames.add("pwd");
		propertyNames.add("query");
		propertyNames.add("querycache");
		propertyNames.add("queryenginemode");
		propertyNames.add("readonly");
		propertyNames.add("refreshmetadataonschemadiscovery");
		propertyNames.add("remarksreporting");
		propertyNames.add("replaceinvaliddateswithnull");
		propertyNames.add("replaceinvalidtypeswithnull");
		propertyNames.add("replaceinvalidvalueswithnull");
		propertyNames.add("replicateignoredeletederrors");
		propertyNames.add("replicateinterval");
		propertyNames.add("replicatestartdate");
		propertyNames.add("reportmetadataexceptions");
		propertyNames.add("returncatalog");
		propertyNames.add("returnschema");
		propertyNames.add("returnviewsastables");
		propertyNames.add("schemacacheduration");
		propertyNames.add("selectmethod");
		propertyNames.add("serialization.format");
		propertyNames.add("setbigstringtryclob");
		propertyNames.add("sqldbmsname");
		propertyNames.add("sslcert");
		propertyNames.add("supportaccesslinkedmode");
		propertyNames.add("supportenhancedsql");
		propertyNames.add("supportnativedatatype");
		propertyNames.add("supportscatalogsintabledefinitions");
		propertyNames.add("supportsschemasintabledefinitions");
		propertyNames.add("testpooledconnection");
		propertyNames.add("throwskeynotfound");
		propertyNames.add("timestringformat");
		propertyNames.add("transactionasbatch");
		propertyNames.add("uid");
		propertyNames.add("url");
		propertyNames.add("usecacheinaccesslinkedmode");
		propertyNames.add("usecolumnlabelascolumnname");
		propertyNames.add("useinternalsecurityapi");
		propertyNames.add("useplatformsslvalidator");
		propertyNames.add("user");
		propertyNames.add("username");
		propertyNames.add("userviewsschemaname");
		propertyNames.add("validatestoredprocedureparameters");
		propertyNames.add("webservertimeout");
		return propertyNames;
	}

	@Override
	public Connection connect(String url, java.util.Properties user_properties) throws SQLException {
		// Returning null rather than throwing lets DriverManager move on to the next registered
		// driver for URLs this one does not handle.
		if (!(acceptsURL(url))) {
			return null;
		}

		// Collects every key checkProperty will accept when validation is on: these names plus
		// those from getPropertyNames. Keys are compared after spaces and underscores are removed
		// and case is lowered, so none of these entries carries those characters.
		java.util.HashSet<String> driverProps = new java.util.HashSet<String>();
		driverProps.add("autocache");
		driverProps.add("batchsize");
		driverProps.add("browsableschemas");
		driverProps.add("cacheconnection");
		driverProps.add("cachedriver");
		driverProps.add("cachelocation");
		driverProps.add("cachemetadata");
		driverProps.add("cachetolerance");
		driverProps.add("codepage");
		driverProps.add("connectionlifetime");
		driverProps.add("connectonopen");
		driverProps.add("datasource");
		driverProps.add("emptystringisnull");
		driverProps.add("excludefileextensions");
		driverProps.add("includefiles");
		driverProps.add("location");
		driverProps.add("logfile");
		driverProps.add("logmodules");
		driverProps.add("maxlogfilecount");
		driverProps.add("maxlogfilesize");
		driverProps.add("maxrows");
		driverProps.add("offline");
		driverProps.add("other");
		driverProps.add("poolidletimeout");
		driverProps.add("poolmaxsize");
		driverProps.add("poolminsize");
		driverProps.add("poolwaittime");
		driverProps.add("pseudocolumns");
		driverProps.add("rtk");
		driverProps.add("setexacton");
		driverProps.add("tables");
		driverProps.add("useconnectionpooling");
		driverProps.add("userdefinedviews");
		driverProps.add("verbosity");
		driverProps.add("views");

		// The same list is reused after the defaults loop to copy caller values for these names.
		ArrayList<String> liveConnectProps = getPropertyNames();
		for(java.lang.String propName : liveConnectProps){
			driverProps.add(propName);
		}

		// c stays null unless an alias prefix matches; that decides whether caller values are
		// copied at once and which registry rows supply defaults.
		StringBatchCursor c = null;
		String connStr = "";
		boolean driverConfigOnly = false;

		// The config: form must be tested before the plain long prefix, because such URLs also
		// start with it; its remainder is parsed like any other, but the connection is flagged
		// driverconfigonly=true.
		if ((url.toLowerCase().startsWith("jdbc:cdata:xbase:config:"))) {
			connStr = url.substring("jdbc:cdata:xbase:config:".length());
			driverConfigOnly = true;
		} else if ((url.toLowerCase().startsWith("jdbc:cdata:xbase:")) && (url.length() > "jdbc:cdata:xbase:".length())) {
			// Matching uses the lowercased URL, but the substring is cut from the original, so
			// connStr keeps the caller's case in values such as file paths.
			connStr = url.substring("jdbc:cdata:xbase:".length());
		} else if ((url.toLowerCase().startsWith("jdbc:xbase:")) && (url.length() > "jdbc:xbase:".length())) {
			connStr = url.substring("jdbc:xbase:".length());
		} else {
			// URLs prefixed with a product alias use that product's property definitions
			String urlLower = url.toLowerCase();
			// Aliases are checked in order from index 1; the first whose short form or long form
			// prefixes the URL wins, its registry rows become c, and for one alias the short form
			// is tried before the long form.
			for (int i = 1; i < productNames.length; i++) {
				String custom = (productNames[i]) + ":" + "jdbc:xbase:";
				String longForm = (productNames[i]) + ":" + "jdbc:cdata:xbase:";
				if (urlLower.startsWith(custom)) {
					connStr = url.substring(custom.length());
					c = DriverRegistry.lookup(productNames[i]);
					break;
				}
				if (urlLower.startsWith(longForm)) {
					connStr = url.substring(longForm.length());
					c = DriverRegistry.lookup(productNames[i]);
					break;
				}
			}
		}

		// A novalidation: marker at the start of the remainder turns off checkProperty for both
		// caller and URL keys and is stripped before parsing, e.g. novalidation:DataSource=/data
		// becomes DataSource=/data. The marker is matched case-sensitively.
		boolean validateProps = true;
		if (connStr.startsWith("novalidation:")) {
			validateProps = false;
			connStr = connStr.substring("novalidation:".length());
		}

		// properties keeps normalised caller values for applyProperties, connectionProps is what
		// the pool registry connects with, and persistentProps gathers caller and URL values
		// without any registry defaults.
		java.util.Properties properties = new java.util.Properties();
		java.util.Hashtable<String, Object> connectionProps = new java.util.Hashtable<String, Object>();
		java.util.Hashtable<String, Object> persistentProps = new java.util.Hashtable<String, Object>();
		// When a pool is already registered under this exact connection string, caller properties
		// and registry defaults are skipped entirely, so only URL values reach connectionProps and
		// properties stays empty.
		boolean registeredPool = PoolRegistry.getInstance().getPool(connStr) != null;
		if (!registeredPool) {
			// The cast requires every key in the caller's Properties to be a String.
			for(java.util.Iterator<?> it = user_properties.keySet().iterator(); it.hasNext(); ) {
				String k = (String)it.next();
				// Keys are normalised so spellings that differ only in spaces, underscores or case
				// map to one entry, e.g. "Max_Log File Size" becomes "maxlogfilesize". Keys
				// starting with _persist_ keep their underscores and skip validation.
				String key = k.replace(" ", "").toLowerCase();
				if(!key.startsWith("_persist_")) {
					key = key.replace("_", "");
					if(validateProps) {
						checkProperty(driverProps, key.toLowerCase());
					}
				}
				// Properties is a Hashtable, which holds no null values, so the value copied here
				// is never null when putValue calls toString on it below.
				properties.put(key, user_properties.get(k));
				persistentProps.put(key, user_properties.get(k));
				// With an alias source every caller value goes into connectionProps at once;
				// without one, only names from the registry rows or getPropertyNames reach
				// connectionProps from the caller, though all remain in properties and
				// persistentProps.
				if (c != null) {
					putValue(connectionProps, key, properties.get(key));
				}
			}

			boolean dsnLookup = true;
			// Without an alias, the rows registered under jdbc supply the defaults and dsnLookup
			// becomes false.
			if (c == null) {
				c = DriverRegistry.lookup("jdbc");
				dsnLookup = false;
			}
			if (c == null)
			{
				// A missing jdbc entry is fatal and is thrown as is, outside the try block below.
				throw new SQLException("No property definitions found for product: " + "jdbc");
			}
			// Each cursor row describes one property: column 0 is its name and column 3 its
			// default. A caller value under the lowercased name wins over that default.
			while (c.advance()) {
				// Without an alias, only rows whose hasError() returns true reach
				// addConfiguredValue; under an alias every row is applied.
				if (!dsnLookup & !c.hasError()) {
					continue;
				}
				addConfiguredValue(connectionProps, c.itemAt(0), properties, c.itemAt(0).toLowerCase(), c.itemAt(3));
			}

			// Applied after the rows, so for a name in both lists a caller value is written again,
			// and a default from the rows is kept when the caller gave none, since no default is
			// passed here.
			for(String v : liveConnectProps){
				addConfiguredValue(connectionProps, v, properties, v.toLowerCase(), null);
			}
		}

		try {
			// Both getJdbcUrl and the parser run inside the try, so their failures reach the
			// caller through SqlExceptions.toSqlException.
			String originalConnStr = SqlExceptionUtils.getJdbcUrl(connStr);
			java.util.Hashtable<String,String> props = ConnectionStringParser.parseConnectionString(originalConnStr);
			for(java.util.Enumeration<?> en = props.keys(); en.hasMoreElements(); ) {
				Object enKey = en.nextElement();
				String prop = (String)enKey;
				// Values are trimmed and keys normalised as for caller properties; URL values are
				// put last, so they override caller values and defaults for the same key, e.g.
				// caller Verbosity=1 with URL Verbosity=3 leaves verbosity=3.
				String val = props.get(prop).trim();
				String key = prop.replace(" ", "").toLowerCase();
				if(!key.startsWith("_persist_")) {
					key = key.replace("_", "");
					if(validateProps) {
						checkProperty(driverProps, key.toLowerCase());
					}
				}
				connectionProps.put(key, val);
				persistentProps.put(key, val);
			}

			// Runs after the URL merge, so an explicit non-empty rtk from the URL or caller is
			// kept and the static key only fills a gap.
			if (runtimeKey != null) {
				if (connectionProps.get("rtk") == null || connectionProps.get("rtk").toString().isEmpty()) {
					connectionProps.put("rtk", runtimeKey);
				}
			}

			// Set last, so a driverconfigonly value from the URL or caller cannot turn the flag
			// off for config: URLs.
			if (driverConfigOnly) {
				connectionProps.put("DriverConfigOnly".toLowerCase(), "true");
			}

			// The pool registry receives the parsed connection string, the merged properties and
			// the caller-plus-URL set; its result must be a DataSourceConfig or the cast throws
			// ClassCastException, which the catch converts.
			Object b = PoolRegistry.getInstance().connectWithOverrides("JDBC Driver", originalConnStr, connectionProps, persistentProps);

			xBaseConnection connection = new xBaseConnection((DataSourceConfig) b);
			// applyProperties gets the normalised caller values, empty when a pool was already
			// registered, and setSchemaName gets the full URL with its prefix.
			AbstractConnection h = (AbstractConnection)SqlExceptionUtils.unwrap(connection);
			h.applyProperties(this, properties);
			h.setSchemaName(url);
			return connection;
		} catch (Exception e) {
			// Every failure inside the try, including checkProperty rejections of URL keys, leaves
			// as a SQLException through this conversion; rejections of caller keys happen earlier
			// and are thrown as they are.
			throw SqlExceptions.toSqlException(e);
		}
	}

	@Override
	public int getMajorVersion() {
		// Fixed literal major and minor versions; nothing in this class computes them.
		return 25;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		// A null info is replaced with an empty set, so every value below falls back to its
		// default.
		if (info == null) {
			info = new Properties();
		}
		String connStr = "";
		// Prefix handling follows connect: the long prefix, then the short one, then aliases from
		// index 1.
		if ((url.toLowerCase().startsWith("jdbc:cdata:xbase:")) && (url.length() > "jdbc:cdata:xbase:".length())) {
			connStr = url.substring("jdbc:cdata:xbase:".length());
		} else if ((url.toLowerCase().startsWith("jdbc:xbase:")) && (url.length() > "jdbc:xbase:".length())) {
			connStr = url.substring("jdbc:xbase:".length());
		} else {
			String urlLower = url.toLowerCase();
			for (int i = 1; i < productNames.length;i++) {
				if (urlLower.startsWith((productNames[i]) + ":" + "jdbc:xbase:") || (urlLower.startsWith((productNames[i]) + ":" + "jdbc:cdata:xbase:"))) {
					// An alias URL returns straight away with one entry per registry row for that
					// alias; URL values and info are not consulted on this path.
					return buildPropertyInfo(DriverRegistry.lookup(productNames[i]));
				}
			}
		}

		// Filled only when the URL starts with one of the two prefixes exactly as written in
		// lowercase; otherwise no URL value reaches the entries below.
		java.util.Hashtable<String, String> props = new java.util.Hashtable<String, String>();
		if (url != null) {
			if (url.startsWith("jdbc:xbase:") || url.startsWith("jdbc:cdata:xbase:")) {
				try {
					props = ConnectionStringParser
							.parseConnectionString(SqlExceptionUtils.getJdbcUrl(connStr));
				} catch (Exception e) {
					// A parse failure surfaces as SQLException rather than as an empty
					// description.
					throw SqlExceptions.toSqlException(e);
				}
			}
		}
		// Keys lose their spaces but keep their case, while each lookup below uses the lowercased
		// display name, e.g. datasource=/data matches the DataSource entry.
		java.util.Hashtable<String, DriverProperty> replacements = new java.util.Hashtable<String, DriverProperty>();
		for (java.util.Enumeration<?> en = props.keys(); en.hasMoreElements();) {
			String k = (String) en.nextElement();
			String v = props.get(k).trim();
			// Each URL pair becomes a DriverProperty carrying the URL value; if it matches a known
			// name below, its description, name, required flag and choices are overwritten, so
			// only the value survives.
			replacements.put(k.replace(" ", ""), new DriverProperty(k, v, false, null, null));
		}
		java.util.List<DriverProperty> conProps = new java.util.ArrayList<DriverProperty>();

		// These locals are reset for every property; each block below sets name, description,
		// default and choices, then reuses the URL entry or builds one from info or the default.
		String name = "", defaultValue = "", description = "", value = "";
		String[] choices = null;
		boolean required = false;
		name = "DataSource";
		description = "The path to the folder containing the .dbf files.";
		defaultValue = "./";
		// Splitting an empty string on commas gives a one-element array, and the length-1 test
		// turns that into null, so no property built here offers a choice list.
		choices = "".split(",");
		// DataSource is the only entry marked required; every other block sets required to false.
		required = true;
		// info is looked up by the lowercase key only; with no such entry the default ./ is
		// reported.
		value = info.getProperty("datasource", defaultValue).toString();
		DriverProperty cp = null;
		// A URL entry takes precedence over info and the default, since it already carries the
		// URL's value.
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		// Entries are appended in this fixed order, which becomes the order of the returned array.
		conProps.add(cp);
		name = "IncludeFiles";
		description = "Comma-separated list of file extensions to include into the set of table-content files.";
		defaultValue = "";
		choices = "".split(",");
		required = false;
		// Values from info or a default are passed on as strings; nothing in this method checks
		// them, e.g. includefiles=csv in info is reported unchanged.
		value = info.getProperty("includefiles", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "CodePage";
		description = "The code page to use for decoding character fields.";
		defaultValue = "UTF-8";
		choices = "".split(",");
		required = false;
		// These defaults are only what a tool is shown; connect takes its defaults from the
		// registry rows and never calls this method.
		value = info.getProperty("codepage", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "Logfile";
		description = "Specifes the file path to the log file where the provider records its activities, such as authentication, query execution, and connection details.";
		defaultValue = "";
		choices = "".split(",");
		required = false;
		value = info.getProperty("logfile", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "Verbosity";
		description = "Specifies the verbosity level of the log file, which controls the amount of detail logged. Supported values range from 1 to 5.";
		defaultValue = "1";
		choices = "".split(",");
		required = false;
		value = info.getProperty("verbosity", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "LogModules";
		description = "Specifies the core modules to include in the log file. Use a semicolon-separated list of module names. By default, all modules are logged.";
		defaultValue = "";
		choices = "".split(",");
		required = false;
		value = info.getProperty("logmodules", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "MaxLogFileSize";
		description = "Specifies the maximum size of a single log file in bytes. For example, '10 MB'. When the file reaches the limit, the provider creates a new log file with the date and time appended to the name.";
		// Defaults are strings as a user would type them, so 100MB is reported as written and not
		// converted to a byte count here.
		defaultValue = "100MB";
		choices = "".split(",");
		required = false;
		value = info.getProperty("maxlogfilesize", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "MaxLogFileCount";
		description = "Specifies the maximum number of log files the provider retains. When the limit is reached, the oldest log file is deleted to make space for a new one.";
		defaultValue = "-1";
		choices = "".split(",");
		required = false;
		value = info.getProperty("maxlogfilecount", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "Location";
		description = "Specifies the location of a directory containing schema files that define tables, views, and stored procedures. Depending on your service's requirements, this may be expressed as either an absolute path or a relative path.";
		// The default holds an environment-variable placeholder with backslashes escaped for Java;
		// it is reported as literal text, with no expansion here.
		defaultValue = "%APPDATA%\\ExampleVendor\\xBase Data Provider\\Schema";
		choices = "".split(",");
		required = false;
		value = info.getProperty("location", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "BrowsableSchemas";
		description = "Optional setting that restricts the schemas reported to a subset of all available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC .";
		defaultValue = "";
		choices = "".split(",");
		required = false;
		value = info.getProperty("browsableschemas", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "Tables";
		description = "Optional setting that restricts the tables reported to a subset of all available tables. For example, Tables=TableA,TableB,TableC .";
		defaultValue = "";
		choices = "".split(",");
		required = false;
		value = info.getProperty("tables", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "Views";
		description = "Optional setting that restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC .";
		defaultValue = "";
		choices = "".split(",");
		required = false;
		value = info.getProperty("views", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "AutoCache";
		description = "Specifies whether the content of tables targeted by SELECT queries is automatically cached to the specified cache database.";
		defaultValue = "false";
		choices = "".split(",");
		required = false;
		value = info.getProperty("autocache", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "CacheDriver";
		description = "The driver class of a JDBC driver. The specified driver is used to connect to the target database for all caching operations.";
		defaultValue = "";
		choices = "".split(",");
		required = false;
		value = info.getProperty("cachedriver", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "CacheConnection";
		description = "Specifies the connection string for the specified cache database.";
		defaultValue = "";
		choices = "".split(",");
		required = false;
		value = info.getProperty("cacheconnection", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "CacheLocation";
		description = "Specifies the path to the cache when caching to a file.";
		defaultValue = "%APPDATA%\\ExampleVendor\\xBase Data Provider";
		choices = "".split(",");
		required = false;
		value = info.getProperty("cachelocation", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "CacheTolerance";
		description = "Notes the tolerance, in seconds, for stale data in the specified cache database. Requires AutoCache to be set to True.";
		defaultValue = "600";
		choices = "".split(",");
		required = false;
		value = info.getProperty("cachetolerance", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "Offline";
		description = "Gets the data from the specified cache database instead of live xBase data.";
		defaultValue = "false";
		choices = "".split(",");
		required = false;
		value = info.getProperty("offline", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "CacheMetadata";
		description = "Determines whether the provider caches table metadata to a file-based cache database.";
		defaultValue = "false";
		choices = "".split(",");
		required = false;
		value = info.getProperty("cachemetadata", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "BatchSize";
		description = "Specifies the maximum number of rows included in each batch submitted during batch operations. To submit the entire batch as a single request, set BatchSize to 0 .";
		defaultValue = "0";
		choices = "".split(",");
		required = false;
		value = info.getProperty("batchsize", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "ConnectionLifeTime";
		description = "Specifies the maximum lifetime of a connection in seconds. When the specified time elapses, the provider closes the connection.";
		defaultValue = "0";
		choices = "".split(",");
		required = false;
		value = info.getProperty("connectionlifetime", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "ConnectOnOpen";
		description = "Specifies whether the provider establishes a connection to xBase immediately upon opening the connection. Set ConnectOnOpen to True if immediate connectivity verification is necessary.";
		defaultValue = "false";
		choices = "".split(",");
		required = false;
		value = info.getProperty("connectonopen", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "EmptyStringIsNull";
		description = "Tells provider to expose empty strings as null values.";
		defaultValue = "false";
		choices = "".split(",");
		required = false;
		value = info.getProperty("emptystringisnull", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "ExcludeFileExtensions";
		description = "Set to true if file extensions should be excluded from table names.";
		// Default spellings differ in case, False here and false elsewhere; each is reported
		// exactly as written.
		defaultValue = "False";
		choices = "".split(",");
		required = false;
		value = info.getProperty("excludefileextensions", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "MaxRows";
		description = "Specifies the maximum number of rows returned for queries that do not include either aggregation or GROUP BY.";
		defaultValue = "-1";
		choices = "".split(",");
		required = false;
		value = info.getProperty("maxrows", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "Other";
		description = "Specifies advanced connection properties for specialized scenarios. Use this property only under the guidance of our Support team to address specific issues.";
		defaultValue = "";
		choices = "".split(",");
		required = false;
		value = info.getProperty("other", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "PoolIdleTimeout";
		description = "Specifies the maximum idle time, in seconds, that a connection can remain in the pool before being closed.  Requires UseConnectionPooling=True.";
		defaultValue = "60";
		choices = "".split(",");
		required = false;
		value = info.getProperty("poolidletimeout", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "PoolMaxSize";
		description = "Specifies the maximum number of connections allowed in the connection pool.";
		defaultValue = "100";
		choices = "".split(",");
		required = false;
		value = info.getProperty("poolmaxsize", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "PoolMinSize";
		description = "Specifies the minimum number of connections to be maintained in the connection pool at all times.";
		defaultValue = "1";
		choices = "".split(",");
		required = false;
		value = info.getProperty("poolminsize", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "PoolWaitTime";
		description = "Specifies the maximum number of seconds a connection request waits for an available connection in the pool. If the wait exceeds this time, an error is returned.";
		defaultValue = "60";
		choices = "".split(",");
		required = false;
		value = info.getProperty("poolwaittime", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "PseudoColumns";
		description = "Specifies the pseudocolumns to expose as table columns, expressed as a string in the format 'TableName=ColumnName;TableName=ColumnName'.";
		defaultValue = "";
		choices = "".split(",");
		required = false;
		value = info.getProperty("pseudocolumns", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "RTK";
		description = "Specifies the runtime key for licensing the provider. If unset or invalid, the provider defaults to the standard licensing method. This property is only required in environments where the standard licensing method is unsupported or requires a runtime key.";
		defaultValue = "";
		choices = "".split(",");
		required = false;
		// Reported like any other entry, with a value only from the URL, info or the empty
		// default; the static runtimeKey is not consulted here.
		value = info.getProperty("rtk", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "SetExactOn";
		description = "Mimics beahviour of SET EXACT ON mode in Microsoft OLE DB provider.";
		defaultValue = "false";
		choices = "".split(",");
		required = false;
		value = info.getProperty("setexacton", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "UseConnectionPooling";
		description = "Enables the connection pooling feature, which allows the provider to reuse existing connections instead of creating new ones for each request.";
		defaultValue = "False";
		choices = "".split(",");
		required = false;
		value = info.getProperty("useconnectionpooling", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		name = "UserDefinedViews";
		description = "Specifies a filepath to a JSON configuration file that defines custom views. The provider automatically detects and uses the views specified in this file.";
		defaultValue = "";
		choices = "".split(",");
		required = false;
		value = info.getProperty("userdefinedviews", defaultValue).toString();
		cp = null;
		if (replacements.containsKey(name.toLowerCase()))
		{
			cp = replacements.get(name.toLowerCase());
			cp.description = description;
			cp.name = name;
			cp.required = required;
			cp.choices = choices.length == 1 ? null : choices;
		}
		else
		{
			cp = new DriverProperty(name, value, required, description, choices.length == 1 ? null : choices);
		}
		conProps.add(cp);
		// Converts each collected entry in list order; entries taken from the URL and entries
		// built fresh are treated alike.
		java.util.List<DriverPropertyInfo> dpis = new java.util.ArrayList<DriverPropertyInfo>();
		for (int i = 0; i < conProps.size(); i++)
		{
			cp = conProps.get(i);
			String cpName = cp.name;
			// A name equal to user or password, ignoring case, gets one trailing space appended
			// before conversion.
			if (cpName.equalsIgnoreCase("user"))
			{
				cpName = cpName + " ";
			}
			else if (cpName.equalsIgnoreCase("password"))
			{
				cpName = cpName + " ";
			}
			dpis.add(createPropertyInfo(cpName, cp.value, cp.required, cp.description, cp.choices));

		}
		// The zero-length array argument only fixes the element type; toArray allocates an array
		// of the right size.
		return dpis.toArray(new DriverPropertyInfo[0]);
	}

	/**
	 * Mutable holder for one entry while getPropertyInfo assembles its list; public fields let an
	 * entry parsed from the URL be updated in place. As a non-static inner class, each instance is
	 * tied to the driver that created it.
	 */
	class DriverProperty {
		public String name = null;
		public String value = null;
		public boolean required = false;
		public String description = null;
		public String[] choices = null;

		public DriverProperty(String name, String value, boolean required, String description, String[] choices)
		{
			this.name = name;
			this.value = value;
			this.required = required;
			this.description = description;
			this.choices = choices;
		}
	}

	/**
	 * Reads rows until advance() returns false, mapping column 0 to the name, 3 to the value, 5 to
	 * the description, 6 to the required flag and 4 to the choices. Choices are split only when
	 * column 4 holds a comma, e.g. true,false gives two choices while a single word gives null.
	 * Required is true only for the text true, in any case.
	 */
	private DriverPropertyInfo[] buildPropertyInfo(StringBatchCursor c) {
		List<DriverPropertyInfo> results = new ArrayList<DriverPropertyInfo>();
		while (c.advance()) {
			String cx = c.itemAt(4);
			results.add(createPropertyInfo(
					c.itemAt(0),
					c.itemAt(3),
					c.itemAt(6).equalsIgnoreCase("true"),
					c.itemAt(5),
					(cx.indexOf(",") > -1) ? cx.split(",") : null));
		}
		return results.toArray(new DriverPropertyInfo[results.size()]);
	}


	/**
	 * Copies one property from properties into connectionProps, or falls back to defaultValue when
	 * it is absent; with no value and a null default nothing is written, so any earlier entry for
	 * prop is left as it is.
	 */
	private static void addConfiguredValue(java.util.Hashtable<String, Object> connectionProps, String key, java.util.Properties properties, String prop, String defaultValue) {
		Object value = properties.get(prop);
		// The comparison ignores case, so the lowercased customizedlog key reaches this branch;
		// its value is stored as the object given, and no default is ever applied to it.
		if ( StringUtil.equalsIgnoreCase("CustomizedLog", prop)) {
			if (properties.containsKey(prop)) {
				connectionProps.put(prop, value);
			}
		} else if ( value instanceof java.io.InputStream) {
			connectionProps.put(prop, value);
		} else if ( properties.containsKey(prop)) {
			// Any other value that is present is stored as its toString text.
			connectionProps.put(prop, value.toString());
		} else if ( defaultValue != null) {
			connectionProps.put(prop, defaultValue);
		}

	}

	/**
	 * Same storage rule as addConfiguredValue without the lookup or default: streams as objects,
	 * everything else as text; a null value would throw NullPointerException.
	 */
	private static void putValue(java.util.Hashtable<String, Object> connectionProps, String prop, Object value) {
		if (value instanceof java.io.InputStream) {
			connectionProps.put(prop, value);
		} else {
			connectionProps.put(prop, value.toString());
		}
	}


	private DriverPropertyInfo createPropertyInfo(String name, String value, boolean required, String description, String[] choices) {
		DriverPropertyInfo prop = new DriverPropertyInfo(name, null);
		// The value argument is already a String, so toString returns it unchanged, and null stays
		// null.
		prop.value = value != null ? value.toString() : null;
		prop.required = required;
		prop.description = description;
		prop.choices = choices;
		return prop;
	}

	@Override
	public boolean jdbcCompliant() {
		// Reports non-compliance, which tells tools not to assume full JDBC and SQL-92
		// conformance.
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Every call throws this unchecked exception, so callers cannot obtain a logger from the
		// driver.
		throw new UnsupportedOperationException("Not supported yet.");
	}


}
