package SelveVik;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProtectionDomain;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Pattern;

public class NameUtil {

	// item parsing state values
	static int STATE_NUMBER = 2;
	static int STATE_NAME = 1;
	static int STATE_AT = 3;
	static int STATE_START = 0;
	static int FORMAT_OPS = 0;
	static int FORMAT_COLON = 1;

	public static boolean strictMode = false;

	// cache for item references parsed with case preserved
	// cache for item references parsed with names lowercased
	private static LruCache<String,ParamMapping> sharedCache = new LruCache<String,ParamMapping>(256);
	private static LruCache<String,ParamMapping> localCache = new LruCache<String,ParamMapping>(256);

	private static Pattern urlPattern = null;
	private static Pattern pathPattern = null;

	private static boolean initialized = false;

	/**
	 * Tests a string for null or zero-length.
	 */
	public static boolean isEmpty(String value) {
		if (value == null || value.length() <= 0)
			return true;
		return false;
	}

	/**
	 * Compares two strings without case sensitivity.
	 */
	public static boolean isEqual(String string1, String string2) {
		return StringUtil.equalsIgnoreCaseDefault(string1, string2);
	}

	/**
	 * Normalize item names to a simple lowercase representation.
	 */
	public static String normalize(String value) {
		return StringUtil.toLowerCaseInvariant(value);
	}

	/**
	 * Converts item namespace to OPS namespace by uppercasing the first letter.
	 */
	public static String toOpsFormat(String itemName) {
		return formatName(itemName, FORMAT_OPS);
	}

	/**
	 * Converts item namespace to colon format by uppercasing the first letter.
	 */
	public static String toColonFormat(String itemName) {
		return formatName(itemName, FORMAT_COLON);
	}

	/**
	 * Converts the item name to OPS or colon format.
	 */
	static String formatName(String itemName, int mode) {
		if (itemName == null || itemName.length() == 0)
			return null;
		int saveIndex;
		char ch, upCh;
		int index = itemName.lastIndexOf('.');

		char[] itemNameBuf = itemName.toCharArray();

		// dotted names and names starting with an uppercase letter are not converted
		if (index != -1 || (itemNameBuf[0] >= 'A' && itemNameBuf[0] <= 'Z'))
			return null;

		// look for first uppercase character
		saveIndex = -1;
		for (index = 0; index < itemNameBuf.length; index++) {
			ch = itemNameBuf[index];
			if (ch >= 'A' && ch <= 'Z') {
				saveIndex = index;
				break;
			}
		}

		// no uppercase character after the first one
		if (saveIndex == -1 || saveIndex == 0)
			return null;

		String tempName;

		upCh = itemNameBuf[0];
		// Subtracting the case offset assumes a lowercase ASCII first letter. Any other character
		// shifts to an unrelated code, but normalize lowercases the prefix again afterwards.
		itemNameBuf[0] = (char) (upCh - ('a' - 'A'));
		if (mode == FORMAT_OPS) {
			tempName = normalize(new String(itemNameBuf, 0, saveIndex)) + "ops." + itemName.substring(saveIndex);
		} else if (mode == FORMAT_COLON) {
			tempName = normalize(new String(itemNameBuf, 0, saveIndex)) + ":" + normalize(itemName.substring(saveIndex));
		} else {
			tempName = null;
		}
		return tempName;
	}

	/**
	 * Gets the fully qualified class name of the component.
	 */
	public static String getClassName(Resolvable component) {
		return component.getClass().getName();
	}

	/**
	 * Appends the specified text, preceded by a tab, to the configuration's protocol text.
	 */
	public static void appendLine(String text, ConnectionConfig info) {
		if (text == null || info == null)
			return;

		if (info.protocol == null)
			info.protocol = "";

		info.protocol = info.protocol + '\t' + text;
	}

	/**
	 * Tests whether the configuration's protocol text contains the specified text, ignoring case.
	 */
	static boolean containsText(String text, ConnectionConfig info) {
		if (text == null || info == null || info.protocol == null)
			return false;

		if (info.protocol.toLowerCase().indexOf(text.toLowerCase()) != -1)
			return true;
		return false;
	}

	/**
	 * Escapes special characters in the specified string with the specified escape character.
	 */
	static String escapeChars(String value, char[] specialChars, char escapeChar) {
		int i, k;
		char ch;
		String tempValue = "";

		for (i = 0; i < value.length(); i++) {
			ch = value.charAt(i);

			// The escape character itself is always doubled, so an escaped string can be unescaped
			// without ambiguity. For example, with escape '\' and special ',', "a,\" becomes
			// "a\,\\".
			if (ch != escapeChar) {
				for (k = 0; k < specialChars.length; k++) {
					if (ch == specialChars[k]) {
						tempValue = tempValue + escapeChar;
						break;
					}
				}
			} else {
				tempValue = tempValue + escapeChar;
			}
			tempValue = tempValue + ch;
		}
		return tempValue;
	}

	/**
	 * Escapes XML special characters (&lt;, &gt;, &amp;, &quot;, &apos;) in the specified string.
	 * <BR>Characters above 127 are escaped as &#XXXX; decimal character references; surrogate pairs are
	 * written as a single code point.
	 * <BR>All other characters are kept as they are.
	 */
	static String escapeXml(String value) {

		if (value == null)
			return null;

		StringBuffer escapedValue = new StringBuffer(value.length());

		for (int i = 0; i < value.length(); i++) {

			char ch = value.charAt(i);

			if (ch <= 127) {

				// Tab, line feed and carriage return pass through. Other control characters fall
				// to the default case and are copied unchanged.
				if (ch < 32 && (ch == 9 || ch == 10 || ch == 13))
					escapedValue.append(ch);
				else {

					switch (ch) {

						case '&':
							escapedValue.append("&amp;");   // ampersand
							break;

						case '<':
							escapedValue.append("&lt;");    // left angle bracket
							break;

						case '>':
							escapedValue.append("&gt;");    // right angle bracket
							break;

						case '\"':
							escapedValue.append("&quot;");  // double quote
							break;

						case '\'':
							escapedValue.append("&apos;");  // single quote
							break;

						default:
							escapedValue.append(ch);
							break;
					}
				}
			} else {
				// character is surrogate or extended ascii; encode as decimal character reference
				if (ch >= 256 && i < value.length() - 1) {
					if (i < value.length() - 1) {
						char nextChar = value.charAt(i + 1);
						if (Character.isSurrogatePair(ch, nextChar)) {
							escapedValue.append("&#" + Character.toCodePoint(ch, nextChar) + ";");
							i++;
						} else
							escapedValue.append("&#" + (int) ch + ";");
					}
				} else {
					escapedValue.append("&#" + (int) ch + ";");
				}
			}
		}
		return escapedValue.toString();
	}

	/**
	 * Escapes regex charcters.
	 */
	public static String quoteRegex(String data) {
		if (isEmpty(data))
			return data;
		if (data.indexOf("\\E") == -1)
			return "\\Q" + data + "\\E";


		StringBuffer sb = new StringBuffer(data.length() * 2);
		sb.append("\\Q");
		String e = "\\E";
		int slashEIndex;
		int current = 0;
		while (true) {
			if ((slashEIndex = data.indexOf(e, current)) != -1) {
				sb.append(data.substring(current, slashEIndex));
				current = slashEIndex + 2;
				sb.append("\\E\\\\E\\Q");
			} else {
				sb.append(data.substring(current, data.length()));
				break;
			}
		}
		sb.append("\\E");
		return sb.toString();
	}

	/**
	 * Retrieves the script registered under the specified resource name, or null if there is no registry.
	 */
	public static String getResourceText(String resourceName) throws CodedException2 {
		ScriptRegistry resourceManager = ScriptRegistry.getDefault();
		if (resourceManager == null)
			return null;

		return resourceManager.getScript(resourceName);
	}

	/**
	 * Parses URL query parameters from an address string into the parameter container.
	 * Example: text=value -> params["text#"]=value
	 * Returns the address without the query string.
	 */

	public static String parseQueryParams(String address, Attribute params) throws CodedException2 {
		String baseUrl = address;
		String queryString = "";
		int index = address.indexOf('?');

		if (index != -1) {
			baseUrl = address.substring(0, index);
			queryString = address.substring(index + 1);

			// Each pair is split on its first '=' only, so values may contain '='. Every name gets
			// a '#' suffix, so repeated names add separate values.
			String[] parts = queryString.split("&");
			for (int i = 0; i < parts.length; i++) {
				String[] paramParts = parts[i].split("=", 2);
				String paramName, paramValue;

				paramName = urlDecode(paramParts[0]);

				/*
				 * Query parameter with no name
				 * example: test?
				 */

				if (paramName.equals(""))
					continue;

				paramValue = "";

				if (paramParts.length > 1)
					paramValue = urlDecode(paramParts[1]);

				params.addValue(paramName + '#', paramValue);
			}
		}
		return baseUrl;
	}

	/**
	 * Returns an ISO 8601 timestamp.
	 */
	public static String getIsoTimestamp() {
		String timestamp = "";

		Date newDate = new Date();
		// Uses the UTC time zone, so the fields match the 'Z' suffix.
		Calendar utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utcCalendar.setTime(newDate);

		timestamp = timestamp + utcCalendar.get(Calendar.YEAR) + "-";
		timestamp = timestamp + padNumber(utcCalendar.get(Calendar.MONTH) + 1, 2) + "-";    // JAN is 0, FEB is 1, etc
		timestamp = timestamp + padNumber(utcCalendar.get(Calendar.DAY_OF_MONTH), 2) + 'T';

		timestamp = timestamp + padNumber(utcCalendar.get(Calendar.HOUR_OF_DAY), 2) + ':';
		timestamp = timestamp + padNumber(utcCalendar.get(Calendar.MINUTE), 2) + ':';
		timestamp = timestamp + padNumber(utcCalendar.get(Calendar.SECOND), 2) + 'Z';

		return timestamp;
	}

	/**
	 * Returns a query string built from the attributes using URL escaping.
	 */
	static String buildQueryString(Attribute params) throws CodedException2 {
		StringBuffer queryString = new StringBuffer();
		String paramName, paramValue;

		Vector paramNames = params.getNames(null, false);

		for (int i = 0; i < paramNames.size(); i++) {
			paramName = (String) paramNames.elementAt(i);
			paramValue = params.getValue(paramName, false);
			if (i != 0)
				queryString.append('&');
			queryString.append(urlEncode(paramName));
			queryString.append('=');
			queryString.append(urlEncode(paramValue));
		}
		return queryString.toString();
	}

	/**
	 * Opens a specified URL and sets up data stream requirements.
	 */
	public static ColumnAction openUrl(String url, String params) throws CodedException2 {
		return openUrlSource(null, url, params);
	}

	/**
	 * Creates a stream source from the specified resource name.
	 */
	public static ColumnAction createSource(Context context, String resourceName) throws CodedException2 {

		if (context != null && context.getSettings().useCollectTag) {
			return new TemplateResource(context, resourceName);
		} else {
			return new TemplateResource(context, resourceName);
		}
	}

	/**
	 * Creates a stream source from the specified resource name and parameters.
	 */
	public static ColumnAction createSource(Context context, String resourceName, String outputMap) throws CodedException2 {

		if (context != null && context.getSettings().useCollectTag) {
			return new TemplateResource(context, resourceName, outputMap);
		} else {
			return new TemplateResource(context, resourceName, outputMap);
		}
	}

	/**
	 * Opens a specified URL source and sets up data stream requirements.
	 */
	public static ColumnAction openUrlSource(Context context, String parameters, String url) throws CodedException2 {
		ColumnAction source = null;

		if (url != null && url.length() > 0) {
			int pos = url.indexOf('?');
			// Scheme and extension tests use the lowercased URL without its query. The original
			// url, which keeps the query, is what the sources receive.
			String lurl = url.toLowerCase();
			if (pos != -1)
				lurl = lurl.substring(0, pos);

			// resolve local file
			if (context != null && context.getSettings().protectedMode) {
				boolean isLocalMacro = false;

				if (context.getSettings().macroPath != null &&
					context.getSettings().macroPath.length() > 0) {
					String macroUrl = resolveRelative(context.getSettings().macroPath, lurl);

					File macroFile = new File(macroUrl);
					if (StringUtil.fileExists(macroFile))
						isLocalMacro = true;
				}

				// use an embedded macro (resource://MACRONAME) when no local file exists
				if (!isLocalMacro) {
					if (ScriptRegistry.getDefault() != null &&
						ScriptRegistry.getDefault().getScript(lurl.toUpperCase()) != null) {
						url = "resource://" + lurl.toUpperCase() + (pos != -1 ? url.substring(pos) : "");
						lurl = "resource://" + lurl;
					}
				}
			}

			if (lurl.startsWith("http://") || lurl.startsWith("https://")) {
				// HTTP calls
				if (RequestSession.useNativeJavaCaller) {
					source = new RemoteFeedLoader(url);
				} else {
					source = new FeedFetcher(url);
				}
			} else if (lurl.startsWith("rsbcache://local/")) {
				// Saved Feed calls
				source = new LocalCacheSource(url);
			} else if (lurl.startsWith("file://")) {
				// File calls
				String filename = stripQuery(url).substring("file://".length());
				filename = resolveFile(context, parameters, filename);
				source = new FileFeedLoader("file://" + filename);
			} else if (lurl.startsWith("resource://") || lurl.startsWith("jar://")) {
				if (lurl.endsWith(".rsb") || lurl.endsWith(".rsd")) {
					source = createSource(context, url);
				} else {
					throw new CodedException2("rsb:call", "Only .rsb resources can be executed using a resource:// call.");
				}
			} else if (lurl.startsWith("compiled://") || lurl.startsWith("template://") || lurl.endsWith(".xlsx") || lurl.endsWith(".xltx")) {
				source = createSource(context, url, parameters);
			} else if (lurl.startsWith("database://")) {
				source = createSource(context, url);
			} else if (lurl.endsWith(".rsb") || lurl.endsWith(".rst") || lurl.endsWith(".rsd") || lurl.endsWith(".rsc") || lurl.endsWith(".rse")) {
				String localUrl = resolveFile(context, parameters, url);
				if (context != null) {
					ResolvedLocation location = resolveLocation(context, localUrl);

					LocalFileService fileService = new LocalFileService(context);

					// the .rst file next to the resolved script
					String queryFilePath = resolveFile(context, location.value, ".rst");

					String extension = "";

					try {
						// decide whether to run the script directly, or as the content of the .rst file template
						extension = fileService.resolve(localUrl);
						// When a sibling .rst template exists and the resolved file is not itself
						// .rst, an .rst request runs the template, and the script path is passed
						// through the "_master" item.
						if (!extension.equals(".rst") &&
							(fileService.hasEntry(queryFilePath, null) || context.readText(queryFilePath) != null)) {
							// master
							if (lurl.endsWith(".rst")) {
								Attribute master = context.ensureItem("_master");
								context.options.attachments.add("_master");
								master.setValue("content", location.name);

								// run the query using the rst configuration file template
								location.name = queryFilePath;
							}
						}

						if (fileService.hasEntry(location.name, "") || context.readText(location.name) != null)
							source = createSource(context, location.name, location.value);
					} catch (IOException | CodedException2 e) {
						// continue
					}

					if (source == null)
						source = createSource(context, localUrl);
				} else {
					source = createSource(context, localUrl);
				}
			} else {
				source = new RsbOperation(url);
			}
		} else
			throw new CodedException2("rsb:url_check", "The URL was null or empty.");

		return source;
	}

	/**
	 * Resolves the item definition for the specified path and sets its forward path.
	 *
	 * @param context Current execution context.
	 * @param path    Path of the item; it is made relative to the home folder.
	 * @param url     Passed on when setting the forward path.
	 * @param baseUrl Passed on when setting the forward path.
	 * @return The item definition, or null if it is not found.
	 */
	public static ExecutableScript loadDataItem(Context context, String path, String url, String baseUrl) {
		ExecutableScript handler = null;
		String fileName;

		try {
			fileName = makeRelative(path);
			if (NameUtil.isEmpty(fileName))
				fileName = path;

			String itemName = ClassFileNames.getPackageName(fileName) + "." + ClassFileNames.getClassName(fileName);

			if (context.getEngine().getHandle(itemName, 5) != null) {
				handler = context.resolveDefinition(itemName);
				ResourceReference.setForwardPath(context, handler, url, baseUrl);
			}
		} catch (CodedException2 e) {
		}
		return handler;
	}

	/**
	 * Loads a script parser object for the specified script.
	 *
	 * @param context    Current execution context.
	 * @param scriptName
	 *					Script name to parse.  Can be a filesystem path.
	 * @param scriptPath
	 *					Typically used as the virtual path (relative) to the current RSB.
	 * @return The script handler, or null if the script is not found.
	 * @throws CodedException2
	 */
	public static RsbScriptHandler loadScript(Context context, String scriptName, String scriptPath) throws CodedException2 {
		RsbScriptHandler scriptHandler = null;

		String scriptText = context.readText(scriptName);

		// parse resource data
		if (scriptText != null) {
			scriptHandler = new RsbScriptHandler(null);

			scriptHandler.parseSource(scriptPath, scriptName, scriptText, null, null);
		} else {
			if (!StringUtil.isEmpty(scriptName)) {
				try {
					LocalFileService fileService = new LocalFileService(null);
					if (fileService.hasEntry(scriptName, "")) {
						scriptHandler = new RsbScriptHandler(scriptName, scriptPath);
						scriptHandler.parseScriptFile();
					}
				} catch (IOException ioe) {
				}
			}
		}
		return scriptHandler;
	}

	/**
	 * Returns the absolute path of the parent folder, or the path itself if it has no parent.
	 */
	public static String getParentPath(String path) {
		String result = path;

		File file = new File(path);
		if (file.getParentFile() != null)
			result = file.getParentFile().getAbsolutePath();

		return result;
	}

	/**
	 * Resolves a macro file, or data source, using the specified resource or URL.
	 * <BR>Returns the resolved location (with query string) as name and its parent folder as value.
	 */
	public static ResolvedLocation resolveLocation(Context context, String url) throws CodedException2 {
		ResolvedLocation returnPair = new ResolvedLocation();

		if (isEmpty(url))
			return returnPair;

		String urlPrefix = "";
		String urlSuffix = ""; // includes querystring parameters
		int queryPos = url.indexOf('?');
		if (queryPos != -1) {
			// example: jar://file.rsb?TABLENAME('titles')
			urlPrefix = url.substring(0, queryPos);
			urlSuffix = url.substring(queryPos);
		} else
			urlPrefix = url;

		try {
			LocalFileService fileService = new LocalFileService(context);

			// The resolver script is consulted only when the path is neither a plain file nor
			// registry text. A directory entry counts as not found. The script gets the path
			// relative to the home folder, with any "~/" removed.
			if (!isEmpty(RequestSession.fileResolverScript) &&
				((!fileService.hasEntry(urlPrefix, "") || fileService.readEntry(urlPrefix, "").equals("dir")) && context.readText(urlPrefix) == null)) {

				String relativePath = urlPrefix;
				if (!(new File(relativePath).isAbsolute()))
					relativePath = resolvePath(context, relativePath);

				String homePrefix = context.options.fileName.replaceAll("\\\\", "/");
				if (!homePrefix.endsWith("/"))
					homePrefix = homePrefix + "/";
				String absolutePath = relativePath.replaceAll("\\\\", "/");
				if (absolutePath.startsWith(homePrefix))
					absolutePath = absolutePath.substring(homePrefix.length());
				if (absolutePath.startsWith("~/"))
					absolutePath = absolutePath.substring(2);

				// Works on a forked context with copied options so the resolver script cannot
				// change the caller's options or encoding.
				Context localContext = context.forkCleanContext(context.currentCallback(), context.stream, context.outStream);
				localContext.options = ConnectionConfig.copyOf(context.options);
				localContext.options.encoding = null;

				ScriptContext scriptContext = new ScriptCallContext(localContext);
				if (!ConnectionConfig.isFlagSet(0)) {
					ResultRow request = scriptContext.getResult();

					request.setAttribute("path", absolutePath);
					ScriptHostRequest config = ThreadContext.current() == null ? null : ThreadContext.current().getParser();
					if (config != null) {
						request.setAttribute("apppath", config.getPrefix());
						request.setAttribute("filepath", config.getSuffix());
					}
					ResultRow[] result = scriptContext.evaluate(RequestSession.fileResolverScript, request);
					if (result != null && result.length > 0) {
						String isFound = result[0].getAttribute("isfound");
						// The path is replaced only when the script reports isfound as true.
						// Otherwise the original prefix is kept.
						if (StringUtil.parseBoolean(isFound, false))
							urlPrefix = result[0].getAttribute("path");
					}
				}
			}
		} catch (IOException ioe) {
		}

		String localUrl = urlPrefix + urlSuffix;  // append parameters

		returnPair.name = localUrl;

		String parentPath = getParentPath(urlPrefix);
		returnPair.value = parentPath;

		return returnPair;
	}

	/**
	 * Returns the URL of this server instance.
	 */
	public static String getServerUrl() {
		String url = "";

		if (ThreadContext.current() != null) {
			try {
				ScriptHostRequest parser = ThreadContext.current().getParser();

				ParsedUri srvUrl = new ParsedUri(parser.getEscapeChar());

				String portString = "";
				if (!srvUrl.usesDefaultPort())
					portString = ":" + srvUrl.getEffectivePort();

				url = srvUrl.getScheme() + "://" +
					srvUrl.getHost() +
					portString +
					srvUrl.getPath();
			} catch (Exception e) {

			}
		}
		return url;
	}

	/**
	 * Returns the parent directory of the specified path through the file service.
	 *
	 * @return The resolved path, or null on failure.
	 */
	public static String getParentDirName(String url) {
		ResourceProvider provider = new LocalFileService(null);
		try {
			return provider.getParentDirName(url);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads a file using the expected UTF-8 character set encoding.
	 *
	 * @param path , Path of the file to read.
	 * @return File text.
	 * @throws CodedException2
	 */
	public static String readFile(ScriptContext scriptContext, String path) throws CodedException2 {
		return readFileText(scriptContext, path, false);
	}

	/**
	 * Reads a file using the UTF-8 or the platform default character set.
	 *
	 * @param scriptContext context to read with.
	 * @param path          Absolute path (or virtual path) of the file to read.
	 * @param bounded       When true, the platform default character set is used;
	 *                      otherwise, UTF-8.
	 * @return File text.
	 * @throws CodedException2
	 */
	public static String readFileText(ScriptContext scriptContext, String path, boolean bounded) throws CodedException2 {
		// An empty charset selects the platform default in openReader, while "utf-8" selects the
		// BOM-skipping reader.
		return readFileText(scriptContext, path, bounded ? "" : "utf-8");
	}

	/**
	 * Reads a file from disk.
	 *
	 * @param path , Path of the file to read.
	 * @return File text.
	 * @throws CodedException2
	 */
	public static String readFileText(ScriptContext scriptContext, String path, String charset) throws CodedException2 {
		StringBuilder result = new StringBuilder();

		char[] buffer = new char[200 * 1024];
		int bytesRead;
		InputStream inputStream = null;
		BufferedReader fileReader;

		try {
			Context context = null;
			if (scriptContext != null)
				context = ((ScriptCallContext) scriptContext).getSession();

			inputStream = new LocalFileService(context).openInput(path, "r", false);

			fileReader = openReader(inputStream, charset);
			// Reads in 200K-character chunks until read returns zero or -1. Only the underlying
			// stream is closed, which also ends the reader's use of it.
			while ((bytesRead = fileReader.read(buffer, 0, buffer.length)) > 0)
				result.append(buffer, 0, bytesRead);
		} catch (IOException ioe) {
			throw new FunctionException("CRSBUtils", "Could not read the file " + path + ". " + CryptoException.messageOf(ioe));
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (Exception e) {
			}
		}
		return result.toString();
	}

	/**
	 * Creates a new buffered reader for an input stream, using the platform default, UTF-8 or the specified character set.
	 */
	public static BufferedReader openReader(InputStream inputStream, String charset) throws UnsupportedEncodingException {
		BufferedReader bufferedReader = null;
		InputStreamReader inputStreamReader = null;
		if (isEmpty(charset))
			inputStreamReader = new InputStreamReader(inputStream);
		else {
			if (isEqual(charset, "UTF-8"))
				inputStreamReader = new BomSkippingReader(inputStream);
			else
				inputStreamReader = new InputStreamReader(inputStream, charset);
		}
		bufferedReader = new BufferedReader(inputStreamReader);
		return bufferedReader;
	}

	/**
	 * Hashes the concatenation of both values using the MD5 algorithm.
	 * <BR>Returns the hexadecimal rendering of the hash.
	 *
	 * @param ctx execution engine instance.
	 * @param context first part of the hashed text.
	 * @param path second part of the hashed text.
	 */
	static String hashPath(Context ctx, String context, String path) {
		String code;
		byte[] hash = null;

		path = context + path;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			hash = md.digest(path.getBytes());
		} catch (NoSuchAlgorithmException e) {
			// cannot generate MD5 hash
		}

		// If MD5 is unavailable, the raw bytes are hex-encoded instead, so the output is not a
		// fixed length.
		if (hash == null)
			hash = path.getBytes();
		code = toHex(hash);
		return code;
	}

	/**
	 * Hashes a path followed by its length, as reported by the file service, using the MD5 algorithm.
	 * <BR>Returns the hexadecimal rendering of the hash.
	 *
	 * @param context execution engine instance.
	 * @param path file path.
	 */
	static String hashFile(Context context, String path) {
		String length = "";
		ResourceStore file = (ResourceStore) context.createService("file.service");

		try {
			// If the length cannot be read it stays empty, and the hash then covers only the path.
			length = length + file.getLength(path);
		} catch (Exception e) {
		}
		return hashPath(context, path, length);
	}

	/**
	 * Returns only the file name from a path.
	 */
	public static String getFileName(String path) {
		SessionContext session = ThreadContext.current();
		if (session != null && path.startsWith("~"))
			path = session.getSetting(path);

		File file = new File(path);
		return file.getName();
	}

	/**
	 * Returns the canonical path using the '.' and '..' symbols.
	 *
	 * @param path A relative or absolute path, with or without the '.' and '..' symbols.
	 * @return The absolute representation of the relative path.
	 */
	public static String getCanonicalPath(String path) {
		String canonicalPath;
		File file = new File(path);
		try {
			canonicalPath = file.getCanonicalPath();
		} catch (IOException e) {
			canonicalPath = file.getAbsolutePath();
		}
		return canonicalPath;
	}

	/**
	 * Primitive integer parser (prevents errors from propagating).
	 */
	static int parseIntSafe(String number) {
		int intNum = 0;
		try {
			intNum = Integer.parseInt(number);
		} catch (Exception e) {
		}
		return intNum;
	}

	/**
	 * Converts exception stack trace to text.
	 */
	public static String getStackTraceText(Throwable e) {

		String returnString;
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		e.printStackTrace(pw);
		pw.flush();
		sw.flush();
		returnString = sw.toString();

		return returnString;
	}

	/**
	 * Strips the query string from the specified path (e.g.'?param=value') and returns the local file path.
	 */
	public static String stripQuery(String path) {
		String strippedPath = path;
		int index = path.indexOf('?');
		if (index != -1)
			strippedPath = path.substring(0, index);
		return strippedPath;
	}

	/**
	 * Returns the hexadecimal rendering of the bytes of the specified text.
	 *
	 * @param value String value to encode.
	 * @return The result value.
	 */
	static String encodeText(String value) {
		return StringUtil.formatHex(StringUtil.toHex(ByteStringUtils.stringToBytes(value), false));
	}

	/**
	 * Converts binary data to hexadecimal.
	 */
	static String toHex(byte[] data) {
		return StringUtil.formatHex(StringUtil.toHex(data, false));
	}

	/**
	 * Returns base64 binary-decoded value for the specified text.
	 *
	 * @param value String value to decode.
	 * @return The result value.
	 */
	static String decryptText(String value) {
		return (ByteStringUtils.bytesToString(toBytes(value)));
	}

	/**
	 * Returns base64 binary-decoded byte array for the specified text.
	 *
	 * @param value String value to decode.
	 * @return The result value.
	 */
	static byte[] toBytes(String value) {
		return transformBytes(ByteStringUtils.stringToBytes(value));
	}

	/**
	 * Base64-decodes the specified binary value; returns an empty array on failure.
	 */
	public static byte[] transformBytes(byte[] value) {
		try {
			return StringUtil.decodeBase64Bytes(value);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	public static String padNumber(int number, int padding) {
		// Zero-pads on the left to the given width. Longer numbers are returned unchanged, and a
		// negative sign counts toward the width.
		String numberStringTemp = number + "";
		String numberString = "";

		// number doesn't need padding
		if (numberStringTemp.length() >= padding)
			return numberStringTemp;

		for (int i = 0; i < padding - numberStringTemp.length(); i++)
			numberString = numberString + "0";
		numberString = numberString + numberStringTemp;
		return numberString;
	}

	/**
	 * Converts a string to lowercase alphanumeric.
	 *
	 * @param value the string to convert.
	 * @return if parsing is successful, a lowercase alphanumeric representation of the specified string; otherwise, null.
	 */
	public static String toSlug(String value) {
		if (value == null)
			return null;

		String returnValue = "";
		// Any character other than an ASCII letter or digit makes the whole result null. Empty
		// input gives an empty string.
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c >= 'A' && c <= 'Z')
				returnValue = returnValue + (char) (c + ('a' - 'A'));
			else if (c >= 'a' && c <= 'z' || c >= '0' && c <= '9')
				returnValue = returnValue + c;
			else
				return null;
		}

		return returnValue;
	}

	/**
	 * Tests a string to determine whether or not it represents an integer value.
	 * @param number Number.
	 */
	static boolean isInteger(String number) {
		boolean isInteger = false;
		try {
			Integer.parseInt(number);
			isInteger = true;
		} catch (Exception f) {
		}
		return isInteger;
	}

	/**
	 * Tests a string for being neither null nor empty.
	 */
	static boolean isNonEmpty(String value) {
		if (value == null || value.equals(""))
			return false;
		return true;
	}

	/**
	 * Parses an item reference and extracts the embedded item name and column name.
	 */
	public static ParamMapping parseItemRef(String itemName) {
		return lookupItemRef(itemName, false);
	}

	/**
	 * Looks up (and caches) an item reference in the local or process cache.
	 * <BR>Returns the result if available; otherwise, parses the item and caches the result.
	 */
	static ParamMapping lookupItemRef(String itemName, boolean processScoped) {
		// The process-scoped cache holds case-preserved names and the local cache holds lowercased
		// ones. Each holds at most 256 entries.
		LruCache<String,ParamMapping> cache = processScoped ? sharedCache : localCache;

		ParamMapping[] out = new ParamMapping[1];

		boolean inCache = false;
		try {
			inCache = cache.tryGet(itemName, out);
		} catch (CodedException2 e) {
			// continue
		}

		if (inCache)
			return out[0];
		else {
			ParamMapping resultIref = NameUtil.parseItemRefUncached(itemName, processScoped);
			if (resultIref != null)
				cache.put(itemName, resultIref);
			return resultIref;
		}
	}

	/**
	 * Parses an item reference and extracts the embedded item name and column name.
	 */
	static ParamMapping parseItemRefUncached(String itemName, boolean processScoped) {
		// Walks the reference once as a small state machine: an optional leading '@', an optional
		// "prefix:" split, a name that may hold '*', then an optional "#N" index of digits only.
		// Returns null on any rule break, so callers treat null as "not a valid reference".
		boolean processReference = false;

		if (itemName == null || itemName.equals(""))
			return null;

		// One output slot per input character is enough, because every case appends at most one
		// character per input character.
		char[] finalName = new char[itemName.length()];
		int finalPos = 0;
		int i;
		char ch;
		int currentState = STATE_START;
		ParamMapping resultIref = new ParamMapping();

		boolean allowColon = true;

		for (i = 0; i < itemName.length(); i++) {
			ch = itemName.charAt(i);

			// case 1: lower-case item character
			if ((ch >= 'a' && ch <= 'z') || ch == '_' || ch == '-' || ch == '@') {
				// case 1.1: initial '@' prefix
				if (i == 0 && ch == '@') {
					currentState = STATE_AT;
					resultIref.atPrefixed = true;
					continue;
				}

				// only digits are allowed after '#'
				if (currentState == STATE_NUMBER)
					return null;
				else {
					finalName[finalPos++] = ch;
					continue;
				}
			} else if (ch >= 'A' && ch <= 'Z') {
				// case 2: upper-case item character
				if (currentState == STATE_NUMBER)
					return null;
				else if (currentState != STATE_AT)
					finalName[finalPos++] = processScoped ? ch : (char) (ch + 'a' - 'A');
				else finalName[finalPos++] = ch;
			} else if (ch >= '0' && ch <= '9') {
				// case 3: numeric character
				finalName[finalPos++] = ch;
			} else if (ch == ':') {
				// case 4: colon character
				// name resolution
				if (currentState == STATE_START || currentState == STATE_AT) {
					resultIref.prefix = finalPos > 0 ? new String(finalName, 0, finalPos) : null;
					finalPos = 0;
					currentState = STATE_NAME;
				} else if (allowColon)
					finalName[finalPos++] = ch;
				else return null;
			} else if (ch == '#') {
				// case 5: hash character
				if (currentState == STATE_AT)
					finalName[finalPos++] = ch;
				else if (finalPos == 0)
					return null; // can not have '#' at start
				else if (currentState == STATE_NUMBER)
					return null; // can not have '#' in column number
				else if (resultIref.hasWildcard)
					return null; // can not have '#' after '*'
				else {
					// from this point forward, can only have numbers
					resultIref.name = new String(finalName, 0, finalPos);
					resultIref.hasIndex = true;
					finalPos = 0;
					currentState = STATE_NUMBER;
				}
			} else if (ch == '*') {
				// case 6: asterisk character
				if (currentState == STATE_NUMBER)
					return null;    // can't have '*' after '#'
				if (currentState == STATE_AT)
					finalName[finalPos++] = ch;
				else {
					resultIref.hasWildcard = true;
					finalName[finalPos++] = ch;
				}
			} else {
				// case 7: all other characters are allowed only if colon character is allowed
				if (currentState == STATE_AT) {
					finalName[finalPos++] = ch;
					continue;
				}

				if (allowColon)
					finalName[finalPos++] = ch;
				else
					return null;
			}
		}

		// include the final range
		if (finalPos > 0) {
			if (currentState == STATE_AT) {
				ParamMapping reference = parseItemRef(new String(finalName, 0, finalPos));
				if (reference == null)
					return null;

				resultIref.name = '@' + reference.name;
			} else if (currentState == STATE_NUMBER) {
				resultIref.indexText = new String(finalName, 0, finalPos);
				try {
					resultIref.index = Integer.parseInt(resultIref.indexText);
					// Indexes are 1-based: "#0" is rejected, and so is a number too large for an
					// int.
					if (resultIref.index == 0)
						return null;
				} catch (Exception e) {
					return null;
				}

			} else resultIref.name = new String(finalName, 0, finalPos);
		}

		// A reference that ends right after '#' with no digits still has a name but no indexText.
		// It is then treated like a plain name. A reference made only of a prefix and a colon has
		// no name, so it yields null.
		if (resultIref.name != null) {
			if (resultIref.prefix == null && resultIref.indexText == null) {
				resultIref.qualifiedName = resultIref.name;
				resultIref.fullName = resultIref.name;
			} else {
				int length = resultIref.prefix != null ? resultIref.prefix.length() : 0;
				length += resultIref.name.length();
				// The extra 2 leaves room for the ':' separator and the '#'. The index digits may
				// grow the buffer beyond this.
				length += 2;

				StringBuffer ret = new StringBuffer(length);

				if (resultIref.prefix != null)
					ret.append(resultIref.prefix).append(':');
				ret.append(resultIref.name);

				// qualifiedName never includes the index, while fullName appends "#index". For
				// example "p:n#3" gives qualifiedName "p:n" and fullName "p:n#3".
				resultIref.qualifiedName = resultIref.prefix == null ? resultIref.name : ret.toString();

				if (resultIref.indexText != null)
					ret.append('#').append(resultIref.indexText);

				resultIref.fullName = ret.toString();
			}
		} else return null;

		return resultIref;
	}

	/**
	 * Returns a normalized item name.
	 */
	static String normalizeItemName(String itemName) throws CodedException2 {
		char ch;

		StringBuffer name = new StringBuffer();

		if (itemName == null || itemName.equals(""))
			throw new CodedException2("rsb:name_check", "The item name was null or empty.");

		for (int i = 0; i < itemName.length(); i++) {
			ch = itemName.charAt(i);

			// capitals are permitted
			if (ch >= 'A' && ch <= 'Z')
				name.append((char) (ch + ('a' - 'A')));
			else if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9'))
				name.append(ch);
			else if (ch == '_')
				name.append(ch);
			else
				throw new CodedException2("rsb:name_check", "The item name '" + itemName + "' is not a valid FeedServer item name.");
		}

		return name.toString();
	}

	/**
	 * Reads the text of the specified class path resource with line breaks removed;
	 * returns null if it is not found or cannot be read.
	 */
	public static String readResourceText(String resourceName) {
		String resourceValue = null;

		InputStream is = null;
		ClassLoader classLoader = null;

		is = ClassLoader.getSystemResourceAsStream(resourceName);

		if (is == null) {
			ProtectionDomain pd = NameUtil.class.getProtectionDomain();
			if (pd != null) {
				classLoader = pd.getClassLoader();
				if (classLoader != null)
					is = classLoader.getResourceAsStream(resourceName);
			}
		}

		if (is != null) {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader reader = new BufferedReader(isr);
			StringBuffer temp = new StringBuffer();
			String line;

			try {
				while ((line = reader.readLine()) != null) {
					temp.append(line);
				}
				resourceValue = temp.toString();
			} catch (IOException e) {
				resourceValue = null;
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
				}
				try {
					isr.close();
				} catch (IOException e) {
				}
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return resourceValue;
	}

	/**
	 * Resolves a path against the current home path (~/.)
	 */
	public static String resolvePath(Context ctx, String path) {
		String tempPath = path;
		if (tempPath != null && tempPath.length() > 0) {
			// Paths starting with '~' resolve through the session, or through the context's
			// current name when there is no session. HTTP(S) addresses are left unchanged.
			if (tempPath.charAt(0) == '~') {
				SessionContext session = ThreadContext.current();
				if (session != null)
					tempPath = session.getSetting(tempPath);
				else if (ctx != null)
					tempPath = resolveFile(ctx, (String) ctx.names.peek(), tempPath);
			} else if (ctx != null && !path.startsWith("http://") && !path.startsWith("https://"))
				tempPath = resolveFile(ctx, (String) ctx.names.peek(), tempPath);
		} else
			tempPath = "";
		return tempPath;
	}

	/**
	 * Returns the path relative to the current home path.
	 */
	public static String makeRelative(String fileName) {
		SessionContext session = ThreadContext.current();
		String savePath = "";

		if (!isEmpty(fileName)) {
			// convert Windows file separators
			fileName = toForwardSlashes(fileName);

			if (session != null) {
				savePath = session.getSetting("~");
			} else {
				savePath = ScriptConstants.getManagerInfo();
			}

			if (!isEmpty(savePath)) {
				savePath = toForwardSlashes(savePath);

				// convert path to be relative to the home folder
				if (fileName.startsWith(savePath))
					fileName = fileName.substring(savePath.length());
				if (fileName.startsWith("/"))
					fileName = fileName.length() > 1 ? fileName.substring(1) : "";
			}
		}
		return fileName;
	}

	/**
	 * Resolves the specified path (relative or absolute) based on the supplied home folder.
	 */
	public static String resolveRelative(String homePath, String relativePath) {
		return resolveFile(null, homePath, relativePath);
	}

	/**
	 * Resolves the specified path (relative or absolute) based on the supplied home folder.
	 */
	public static String resolveFile(Context context, String homePath, String relativePath) {
		String resolvedFileName;
		File file;
		if (relativePath == null)
			return null;

		if (relativePath.length() == 0)
			return homePath;

		resolvedFileName = relativePath;
		// support the tilde path prefix for the home folder
		if (resolvedFileName.charAt(0) == '~') {
			SessionContext session = ThreadContext.current();
			if (session != null) {
				String query = "";
				int pos;

				// keep the query string out of the path resolution
				if ((pos = resolvedFileName.indexOf('?')) != -1) {
					query = resolvedFileName.substring(pos);
					resolvedFileName = resolvedFileName.substring(0, pos);
				}

				resolvedFileName = session.getSetting(resolvedFileName) + query;

				return resolvedFileName;
			} else if (context != null) {
				if (relativePath.length() <= 1)
					return context.options.fileName;

				return resolveFile(context, context.options.fileName, relativePath.replaceAll("~/", "").replaceFirst("^~", ""));
			}
		}

		file = new File(relativePath);

		// resolve relative paths against the home path, or its folder if it is a file
		if (!isEmpty(homePath) && !file.isAbsolute()) {
			File baseFile = new File(homePath);
			// When the home path names an existing file, its folder is used as the base.
			if (baseFile.isFile())
				baseFile = baseFile.getParentFile();

			resolvedFileName = new File(baseFile, relativePath).getPath();
		}
		return resolvedFileName;
	}

	/**
	 * Converts all backslashes to forward slashes.
	 */
	public static String toForwardSlashes(String pathFileName) {
		String pathTemp = pathFileName;
		pathTemp = pathFileName.replaceAll("\\\\", "/");
		return pathTemp;
	}

	/**
	 * Declares the namespaces for the prefixes of the attribute names that are not declared yet.
	 */
	public static String declareNamespaces(Attribute params, Hashtable aprefixes, boolean odata) {
		int pos;
		String prefix;
		Vector colNames;
		String returnStr = "";
		String nsDef;

		XmlNamespaceDeclaration namespaceDecl = new XmlNamespaceDeclaration();

		colNames = params.getNames(null, false);

		for (int i = 0; i < colNames.size(); i++) {
			pos = 0;
			nsDef = "";
			String colName = (String) colNames.elementAt(i);

			if ((pos = colName.indexOf(':')) != -1) {
				prefix = colName.substring(0, pos);
				// The "rss" prefix and prefixes already in aprefixes are skipped, so each prefix
				// is declared at most once per map. Names with no prefix share a single "x"
				// declaration.
				if (prefix.equals("rss") || aprefixes.get(prefix) != null) {
					continue;
				}

				if (odata)
					nsDef = "http://schemas.microsoft.com/ado/2007/08/dataservices";
				else {
					nsDef = params.getNamespace(prefix);
				}

				if (nsDef != null) {
					namespaceDecl.declarePrefix(prefix, nsDef);
					aprefixes.put(prefix, namespaceDecl.declaration);
					returnStr = returnStr + " " + namespaceDecl.declaration;
				} else {
					// if a prefix was not declared, we'll just make one up
					aprefixes.put(prefix, "xmlns:" + prefix + "=\"" + "http://www.feeds.example/ns?FeedOps/v2/anonymous/" + "\"");
					returnStr = returnStr + " " + "xmlns:" + prefix + "=\"" + "http://www.feeds.example/ns?FeedOps/v2/anonymous/" + "\"";
				}
			} else {
				if (aprefixes.get("x") == null) {
					aprefixes.put("x", "xmlns:x=\"http://www.feeds.example/ns?FeedOps/v2/anonymous/\"");
					returnStr = returnStr + " xmlns:x=\"http://www.feeds.example/ns?FeedOps/v2/anonymous/\"";
				}
			}

		}

		return (returnStr);
	}

	/**
	 * Tokenizes a string based on whitespace, tabs and commas.
	 */
	public static java.util.Vector splitTokens(String str, String delim) {
		boolean matches;

		if (delim == null)
			delim = " ,\t";

		Vector tokens = new Vector();
		String token = "";

		for (int x = 0; x < str.length(); x++) {
			matches = false;
			char ch = str.charAt(x);

			for (int i = 0; i < delim.length(); i++) {
				if (ch == delim.charAt(i)) {
					matches = true;
					// Runs of delimiters produce no empty tokens. Tokens are trimmed, which only
					// matters when whitespace is not a delimiter.
					if (!token.equals("")) {
						tokens.add(token.trim());
						token = "";
					}
					break;
				}
			}

			if (!matches)
				token = token + ch;
		}
		if (!token.equals(""))
			tokens.add(token.trim());
		return tokens;
	}

	/**
	 * Adds default content-type value based on the current data format.
	 */
	static void applyContentType(Context context) throws CodedException2 {
		if (context.getItem("_httpheaders") == null)
			return;

		if (context.options.origin != null)
			return;

		// The content type is chosen from the charset option. It is set only when a _httpheaders
		// item exists and no origin is set. Unlisted formats leave the headers as they are.
		String format = context.options.charset;
		if (format != null) {
			if (format.equals("rss")) {
				context.getItem("_httpheaders").put("Content-Type", "application/xml");
				return;
			}
			if (format.equals("json") || format.equals("odata_json") || format.equals("dsdefault_json") || format.equals("odata_action_json")) {
				context.getItem("_httpheaders").put("Content-Type", "application/json;charset=utf-8");
				return;
			}
			if (format.equals("jsonp")) {
				context.getItem("_httpheaders").put("Content-Type", "application/javascript");
				return;
			}
			if (format.equals("atom") || format.equals("odata") || format.equals("odata_action")) {
				context.getItem("_httpheaders").put("Content-Type", "application/atom+xml");
				return;
			}
			if (format.equals("html") || format.equals("phone") || format.equals("phoneinfo")) {
				context.getItem("_httpheaders").put("Content-Type", "text/html");
				return;
			}
			if (format.equals("csv")) {
				context.getItem("_httpheaders").put("Content-Type", "application/vnd.ms-excel");
				return;
			}
			if (format.equals("tsv")) {
				context.getItem("_httpheaders").put("Content-Type", "text/tsv");
				return;
			}
			if (format.equals("infoxml") || format.equals("dsmetadata") || format.equals("dsdefault")) {
				context.getItem("_httpheaders").put("Content-Type", "application/xml");
				return;
			}
			if (format.equals("iqy")) {
				context.getItem("_httpheaders").put("Content-Type", "application/force-download");
				return;
			}
			if (format.equals("wsdl")) {
				context.getItem("_httpheaders").put("Content-Type", "text/xml");
				return;
			}
			if (format.equals("soap")) {
				context.getItem("_httpheaders").put("Content-Type", "text/xml");
				return;
			}
			if (format.equals("null"))
				return;
		}
	}


	/**
	 * Builds a URL-encoded parameter string from all values of all attributes.
	 */
	static String buildParamString(Attribute params) throws CodedException2 {
		Vector paramVector = params.getNames("*", true);

		StringBuffer paramString = new StringBuffer();
		for (int i = 0; i < paramVector.size(); i++) {
			if (i != 0)
				paramString.append("&");
			String paramName = (String) paramVector.elementAt(i);
			Vector stringsInside = params.getValues(paramName, true);

			for (int z = 0; z < stringsInside.size(); z++) {
				if (z != 0)
					paramString.append("&");
				paramString.append(urlEncode(paramName));

				String paramValue = urlEncode((String) stringsInside.elementAt(z));

				// possibly a blank value
				if (paramValue.equals(""))
					paramValue = " ";

				if (!paramValue.equals("")) {
					paramString.append("=");
					paramString.append(paramValue);
				}
			}
		}
		return paramString.toString();
	}

	/**
	 * URLDecodes the specified value.
	 */
	public static String urlDecode(String value) {
		if (value != null && value.length() > 0) {
			try {
				return StringUtil.urlDecode(value);
			} catch (CodedException2 e) {
				return "";
			}
		} else
			return value;
	}

	/**
	 * URLEncodes the specified value.
	 */
	public static String urlEncode(String value) {
		if (value != null && value.length() > 0)
			return StringUtil.urlEncode(value);
		else
			return value;
	}

	/**
	 * Strips non-escaped parameter prefixes from the specified name; for example, folder:name -> name
	 */
	public static String stripPrefix(String name) {
		String resultName = name;
		int pos = resultName.indexOf(':');
		if (pos > -1) {
			resultName = resultName.substring(pos + 1);
		}
		return resultName;
	}

	/**
	 * Parses function arguments from the name string.
	 *
	 * @param name This is the text input.
	 * @param result Storage for resulting values.
	 * @return Whether arguments were found.
	 */
	public static boolean parseFunctionArgs(String name, Attribute result) {
		String funcArgs = null;
		boolean found = false;

		if (name == null) {
			return found;
		}
		int p1 = name.indexOf('(');
		int p2 = name.lastIndexOf(')');
		// Arguments are read only when the parentheses hold at least one character. Quotes group
		// text, and unquoted spaces and tabs are dropped. For example "f(a='x y', 3)" sets a="x y"
		// and _defaultVALUE="3".
		if (p1 != -1 && p2 != -1 && p2 > p1 + 1) {
			found = true;
			funcArgs = name.substring(p1 + 1, p2);

			int state = 0;
			char quoteSymbol = '\'';
			StringBuilder arg = new StringBuilder();
			String[] args = null;
			Vector<String> argList = new Vector<String>();

			for (int i = 0; i < funcArgs.length(); i++) {
				char ch;
				ch = funcArgs.charAt(i);
				if (state != 0) {
					if (ch == quoteSymbol) {
						state = 0;
					} else
						arg.append(ch);
				} else {
					if (ch == '\'' || ch == '"') {
						state = 1;
						quoteSymbol = ch;
					} else if (ch == ',') {
						if (arg.length() > 0)
							argList.add(arg.toString());
						arg.setLength(0);
					} else if (ch != ' ' && ch != '\t')
						arg.append(ch);
				}
			}
			if (arg.length() > 0 || argList.isEmpty())
				argList.add(arg.toString());

			// arguments without a name are stored as the default value
			args = argList.toArray(new String[0]);

			for (int i = 0; i < args.length; i++) {
				int pos = args[i].indexOf('=');
				if (pos != -1) {
					result.setValue(args[i].substring(0, pos).toLowerCase(), args[i].substring(pos + 1));
				} else
					result.setValue("_defaultVALUE", args[i]);
			}
		}
		return found;
	}

	/**
	 * Parses the post data.
	 */
	public static void parseBody(Context context, Attribute params, String postData, boolean odata) {
		if (postData == null || postData.equals(""))
			return;

		try {
			if (odata)
				new FeedParser().parse(params, postData, context.currentMeta(), params.getItemAttributes().isCaseSensitive());
			else new FeedHandler().parseFeed(params, postData);
		} catch (CodedException2 ex) {
			context.writer.logException("InvalidPOSTData", ex);
		}


		// move values in the OData namespaces to unprefixed names
		try {
			Vector colNames = params.findNames("*");
			for (int i = 0; i < colNames.size(); i++) {
				int pos;
				String colName = (String) colNames.elementAt(i);
				String changeColName = colName;
				String key = "";
				if ((pos = colName.indexOf(":")) > 0) {
					changeColName = colName.substring(pos + 1);
					key = colName.substring(0, pos);
				}

				String val = (String) params.getNamespaceMap().get(key);

				// Values whose prefix maps to an OData data namespace, or whose prefix is "d" or
				// "data", are moved to the unprefixed name, and the prefixed entry is removed.
				if (
					(val != null && (val.equals("http://schemas.microsoft.com/ado/2007/08/dataservices") || val.equals("http://docs.oasis-open.org/odata/ns/data"))) ||
					key.equals("d") || key.equals("data")) {
					Vector originalColValues = params.getValues(colName, false);
					params.remove(colName);
					params.setValues(changeColName, originalColValues);
				}
			}
		} catch (CodedException2 ex) {
			context.writer.logException("FailedToMapOdataProperties", ex);
		}
	}

	/**
	 * Matches a value against a pattern, ignoring case.
	 */
	public static boolean equalsIgnoreCase(String actual, String ref) {
		return AngleBracketWildcardMatcher.matchPattern(actual.toLowerCase(), ref.toLowerCase());
	}

	/**
	 * Defines whether this appears to be an AppEngine environment.
	 */
	public static boolean isAppEngine() {
		boolean appEngine = false;
		String appEngineVersion = System.getProperty("com.google.appengine.runtime.version");
		if (!isEmpty(appEngineVersion))
			appEngine = true;
		return appEngine;
	}

	/**
	 * Gets the keys from a HashMap in an enumeration.
	 */
	public static Enumeration keysOf(HashMap aHashMap) {
		return Collections.enumeration(aHashMap.keySet());
	}

	/**
	 * Runs a script in database mode and returns the "data" value of the first result.
	 */
	public static String runDatabaseScript(Context context, String script) throws CodedException2 {
		if (context == null || StringUtil.isEmpty(RequestSession.databaseScript) || StringUtil.isEmpty(script))
			return null;

		Context localContext = context.forkCleanContext(context.currentCallback(), context.stream, context.outStream);
		localContext.options = ConnectionConfig.copyOf(context.options);
		localContext.options.encoding = null;

		ScriptContext scriptContext = new ScriptCallContext(localContext);

		ResultRow row = scriptContext.getResult();

		row.setAttribute("type", "database");
		row.setAttribute("script", script);

		ResultRow[] rows = scriptContext.evaluate(RequestSession.databaseScript, row);
		if (rows != null && rows.length > 0) {
			if (rows[0] != null)
				return rows[0].getAttribute("data");
		}

		return null;
	}


	/**
	 * Removes all server params from the supplied attributes.
	 */
	public static void addServerParam(Attribute in) throws CodedException2 {
		if (in != null) {
			in.remove("server:*");
		}
	}

	/**
	 * Parses an SSL protocols setting, that can be set as integer, or as a comma delimited series of protocol names.
	 */
	public static int parseSslProtocols(String info) {
		int value = -1;
		if (!StringUtil.isEmpty(info)) {
			// Each protocol name sets its own two-bit mask. Unknown names add nothing. If no name
			// matches, the result stays -1, as it does for empty input.
			if (!StringUtil.isInteger(info)) {
				int tempValue = 0;
				String[] values = StringUtil.split(info, true, new char[]{',', ';', ' ', '\t', '\n'}, false, true);
				for (int i = 0; i < values.length; i++) {
					String token = StringUtil.toLowerCaseInvariant(values[i]);
					if (token.equals("sslv2") || token.equals("ssl2")) {
						tempValue |= 0xc;
					} else if (token.equals("sslv3") || token.equals("ssl3")) {
						tempValue |= 0x30;
					} else if (token.equals("tlsv1.0") || token.equals("tls1.0") || token.equals("tls1") || token.equals("tlsv1")) {
						tempValue |= 0xc0;
					} else if (token.equals("tlsv1.1") || token.equals("tls1.1")) {
						tempValue |= 0x300;
					} else if (token.equals("tlsv1.2") || token.equals("tls1.2")) {
						tempValue |= 0xc00;
					} else if (token.equals("tlsv1.3") || token.equals("tls1.3")) {
						tempValue |= 0x3000;
					}
				}
				if (tempValue != 0)
					value = tempValue;
			} else {
				try {
					value = StringUtil.parseInt(info, -1);
				} catch (Throwable e) {
					// ignore
				}
			}
		}
		return value;
	}

	/*
	* UTF-8 reader that skips a byte order mark (U+FEFF) read by the check below.
	*/
	static class BomSkippingReader extends InputStreamReader {
		private boolean skipBom = true;

		public BomSkippingReader(InputStream in) throws UnsupportedEncodingException {
			super(in, "UTF-8");
		}

		@Override
		public int read() throws IOException {
			int result = super.read();

			if (skipBom) {
				if (result == 0xFEFF) {
					result = super.read();
					skipBom = false;
				}
			}

			return result;
		}

		@Override
		public int read(char[] cbuf, int off, int len) throws IOException {
			if (!skipBom) {
				return super.read(cbuf, off, len);
			}

			// Sanity test
			if (((off < 0) || (off > cbuf.length)) || ((len < 0) || ((off + len) > cbuf.length))) {
				throw new IndexOutOfBoundsException();
			}

			if (len == 0)
				return 0;

			// The first character goes through read() so that a leading BOM is dropped before the
			// bulk read. The count includes that first character, so it is at least 1.
			int c = read();
			if (c == -1)
				return -1;

			cbuf[off] = (char) c;

			if (len == 1)
				return 1;

			int n = super.read(cbuf, off + 1, len - 1);

			// If the bulk read after the first character returns -1 or 0, the one character
			// already stored is still reported.
			return (n > 0) ? (n + 1) : 1;
		}
	}
}
