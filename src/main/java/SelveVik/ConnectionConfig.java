package SelveVik;

import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ConnectionConfig {
	public String user;
	public boolean verbose = false;
	public TableAccessor tunnel;
	public java.lang.String path;

	public Stack stack = new Stack();
	public Hashtable properties = new Hashtable();
	public java.util.Vector attachments = new java.util.Vector();

	public java.lang.String charset;
	public String encoding;
	public String protocol;
	public byte[] salt;

	public boolean secure;
	public boolean trusted;
	public String realm;
	public String origin;
	public boolean persistent;
	public java.lang.String label;
	public boolean readOnly;
	public boolean hidden;
	public boolean enabled = true;
	public java.lang.String title;
	public java.lang.String subject;
	public String body;
	public String sender;
	public String recipient;
	public String replyTo;
	public String copyTo;
	public String blindCopyTo;
	public String headerLine;
	public String mimeType;
	public String fileName;
	public String disposition;
	public String comment;
	public int priority = -1;
	public String status;
	public boolean flag;

	// The running scripts' stack and the operations by name, under the names callers use (one
	// object each; reassign only stack and properties).
	public Stack operationStack = stack, registry = stack, scripts = stack;
	public Hashtable operations = properties, operationsByName = properties;
	/** Names of the resolvers registered with the context. */
	public Vector items = new Vector();
	public Stack includeStack = new Stack();
	public Stack renderStack = new Stack();
	public Vector paramNames = new Vector();
	/** Named string settings (setValue/getString). */
	public Hashtable values = new Hashtable();

	public String name;
	public String prefix;
	public byte[] output;
	public String file;
	public String certFileName;
	public String queryString;
	public String sessionId;
	public String config;
	public String serialNumber;
	public String appBin;
	public String macroPath;
	public String maxLength;
	public String proxyServer;
	public String proxyPort;
	public String proxyUser;
	public String proxyPassword;
	public String proxySsl;
	public String proxyAuthScheme;
	public String proxyAuto;
	/** NameUtil.parseSslProtocols mask; -1 when not set. */
	public int sslEnabledProtocols = -1;
	public boolean resetInput;
	public boolean providerMode;
	public boolean providerFeatures;
	public boolean useCache;
	public boolean useCollectTag;
	public boolean protectedMode;
	public boolean strictOutput;
	public boolean cloneItems;
	public boolean copyPushedItems;

	public void setValue(String name, String value) {
		values.put(name, value);
	}

	/**
	 * The named setting or null; with ignoreCase the name matches whatever its case.
	 */
	public String getString(String name, boolean ignoreCase) {
		Object v = values.get(name);
		if (v == null && ignoreCase) {
			for (Enumeration e = values.keys(); e.hasMoreElements(); ) {
				String key = (String) e.nextElement();
				if (key.equalsIgnoreCase(name))
					return (String) values.get(key);
			}
		}
		return (String) v;
	}

	/**
	 * Shallow copy: the stack, properties and attachments get new containers holding the same
	 * element objects, and only salt is copied by bytes.
	 */
	public static ConnectionConfig copyOf(ConnectionConfig source) {
		ConnectionConfig clone = new ConnectionConfig();
		clone.user = source.user;
		clone.verbose = source.verbose;
		clone.tunnel = source.tunnel;
		clone.path = source.path;

		clone.charset = source.charset;
		clone.encoding = source.encoding;
		clone.protocol = source.protocol;
		clone.salt = ByteStringUtils.copyBytes(source.salt);

		clone.secure = source.secure;
		clone.trusted = source.trusted;
		clone.realm = source.realm;
		clone.origin = source.origin;
		clone.persistent = source.persistent;
		clone.label = source.label;
		clone.readOnly = source.readOnly;
		clone.hidden = source.hidden;
		clone.enabled = source.enabled;
		clone.title = source.title;
		clone.subject = source.subject;
		clone.body = source.body;
		clone.sender = source.sender;
		clone.recipient = source.recipient;
		clone.replyTo = source.replyTo;
		clone.copyTo = source.copyTo;
		clone.blindCopyTo = source.blindCopyTo;
		clone.headerLine = source.headerLine;
		clone.mimeType = source.mimeType;
		clone.fileName = source.fileName;
		clone.disposition = source.disposition;
		clone.comment = source.comment;
		clone.status = source.status;
		clone.flag = source.flag;
		clone.priority = source.priority;

		clone.name = source.name;
		clone.prefix = source.prefix;
		clone.output = source.output;
		clone.file = source.file;
		clone.certFileName = source.certFileName;
		clone.queryString = source.queryString;
		clone.sessionId = source.sessionId;
		clone.config = source.config;
		clone.serialNumber = source.serialNumber;
		clone.appBin = source.appBin;
		clone.macroPath = source.macroPath;
		clone.maxLength = source.maxLength;
		clone.proxyServer = source.proxyServer;
		clone.proxyPort = source.proxyPort;
		clone.proxyUser = source.proxyUser;
		clone.proxyPassword = source.proxyPassword;
		clone.proxySsl = source.proxySsl;
		clone.proxyAuthScheme = source.proxyAuthScheme;
		clone.proxyAuto = source.proxyAuto;
		clone.sslEnabledProtocols = source.sslEnabledProtocols;
		clone.resetInput = source.resetInput;
		clone.providerMode = source.providerMode;
		clone.providerFeatures = source.providerFeatures;
		clone.useCache = source.useCache;
		clone.useCollectTag = source.useCollectTag;
		clone.protectedMode = source.protectedMode;
		clone.strictOutput = source.strictOutput;
		clone.cloneItems = source.cloneItems;
		clone.copyPushedItems = source.copyPushedItems;
		clone.items.addAll(source.items);
		clone.includeStack.addAll(source.includeStack);
		clone.renderStack.addAll(source.renderStack);
		clone.paramNames.addAll(source.paramNames);
		clone.values.putAll(source.values);

		// Pushing in index order keeps the copy's top the same as the source's.
		for (int i = 0; i < source.stack.size(); i++) {
			clone.stack.push(source.stack.get(i));
		}
		for (Enumeration e = source.properties.keys(); e.hasMoreElements(); ) {
			Object key = e.nextElement();
			clone.properties.put(key, source.properties.get(key));
		}
		clone.attachments.addAll(source.attachments);

		return clone;
	}


	private static final Object lock = new Object();
	private static long flags = 0;

	static {
		// Flag 1 is set when the JVM was started with a JDWP agent argument; any failure while
		// reading the arguments is swallowed.
		synchronized (lock) {
			try {
				String rtJdwp = "-agentlib:jdwp";
				String rtName = ManagementFactory.getRuntimeMXBean().getInputArguments().toString();
				if (StringUtil.contains(rtName, rtJdwp, true)) {
					setFlag(1, true);
				}
				setFlag(10, false);
				setFlag(2, false);
				setFlag(3, false);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Numbers at 64 or above are ignored, since flags are stored in one long.
	 */
	public static void setFlag(int n, boolean value) {
		if (n >= 64)
			return;

		synchronized (lock) {
			// For flags 0 and 1 a stored 0 bit means true; for the others a stored 1 bit means
			// true.
			if (value ^ isReservedFlag(n)) {
				flags &= ~(1L << n);
			} else {
				flags |= (1L << n);
			}
		}
	}

	public static boolean isFlagSet(int n) {
		if (n >= 64)
			return false;

		// This read does not take the lock.
		return (((flags >> n) & 1L) == 0L) ^ isReservedFlag(n);
	}

	// flags 0 and 1 are stored inverted
	private static boolean isReservedFlag(int n) {
		if (n >= 64) {
			return false;
		}
		return n == 1 || n == 0;
	}
}
