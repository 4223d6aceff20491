package SelveVik;

import java.util.List;

/**
 * Immutable connection settings with a header list used for name lookups.
 */
public final class ProcedureColumn implements StringLookup {

	private final int port;
	private final String host;

	private final String path;
	
	private final String user;
	private final String password;

	private final String realm;
	private final String nonce;

	private final int timeout;
	private final int retries;
	private final int bufferSize;
	private final int chunkSize;
	private final int pageSize;

	private final boolean secure;
	private final boolean compressed;

	private final String proxyHost;
	private final String proxyUser;

	private final boolean verbose;
	
	/**
	 * Stored by reference, so copies share this list, and later changes by its owner are seen by
	 * every copy.
	 */
	private final List<String> headerList;

	/** Constructor that uses the password as realm, with verbose=false. */
	public ProcedureColumn(int port, String host, String path, 
			String user, String password, String nonce, 
			int timeout, int retries, int bufferSize, int chunkSize, int pageSize,
			boolean secure, boolean compressed, String proxyHost, String proxyUser,
			List<String> headerList) {
		// The password is passed as the realm as well.
		this(port, host, path, user, password, password, nonce, 
				timeout, retries, bufferSize, chunkSize, pageSize,
				secure, compressed, proxyHost, proxyUser, headerList);
	}

	/** Constructor with verbose=false. */
	public ProcedureColumn(int port, String host, String path, 
			String user, String password, String realm, String nonce, 
			int timeout, int retries, int bufferSize, int chunkSize, int pageSize,
			boolean secure, boolean compressed, String proxyHost, String proxyUser,
			List<String> headerList) {
		this(port, host, path, user, password, realm, nonce, 
				timeout, retries, bufferSize, chunkSize, pageSize,
				secure, compressed, proxyHost, proxyUser, false, headerList);
	}

	/** Constructor with verbose argument. */
	public ProcedureColumn(int port, String host, String path, 
			String user, String password, String realm, String nonce, 
			int timeout, int retries, int bufferSize, int chunkSize, int pageSize,
			boolean secure, boolean compressed, String proxyHost, String proxyUser, 
			boolean verbose, List<String> headerList) {
		
		this.port = port;
		this.host = host;
		this.path = path;
		this.user = user;
		this.password = password;
		this.realm = realm;
		this.nonce = nonce;
		this.timeout = timeout;
		this.retries = retries;
		this.bufferSize = bufferSize;
		this.chunkSize = chunkSize;
		this.pageSize = pageSize;
		this.secure = secure;
		this.compressed = compressed;
		this.proxyHost = proxyHost;
		this.proxyUser = proxyUser;
		this.verbose = verbose;
		
		this.headerList = headerList;
	}

	/**
	 * Creates a new object with the given values, keeping the realm and header list of 'original'.
	 * The argument 'original' must not be null.
	 */
	public static ProcedureColumn withConnection(ProcedureColumn original,
			int port, String host, String path, 
			String user, String password, String nonce, 
			int timeout, int retries, int bufferSize, int chunkSize, int pageSize,
			boolean secure, boolean compressed, String proxyHost, String proxyUser) {
		return new ProcedureColumn(port, host, path, user, password, 
				original.realm, nonce, timeout, retries, bufferSize, chunkSize, pageSize,
				secure, compressed, proxyHost, proxyUser, original.headerList);
	}
	
	/**
	 * Creates a new object with the given values, keeping the header list of 'original'.
	 * The argument 'original' must not be null.
	 */
	public static ProcedureColumn withProxy(ProcedureColumn original, 
			int port, String host, String path, 
			String user, String password, String realm, String nonce, 
			int timeout, int retries, int bufferSize, int chunkSize, int pageSize,
			boolean secure, boolean compressed, String proxyHost, String proxyUser) {
		return new ProcedureColumn(port, host, path, user, password, 
				realm, nonce, timeout, retries, bufferSize, chunkSize, pageSize,
				secure, compressed, proxyHost, proxyUser, original.headerList);
	}

	public int getPort() {
		return port;
	}

	public String getHost() {
		return host;
	}

	public String getPath() {
		return path;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getRealm() {
		return realm;
	}

	public String getNonce() {
		return nonce;
	}
	
	public int getTimeout() {
		return timeout;
	}

	public int getRetries() {
		return retries;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getChunkSize() {
		return chunkSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	public boolean isSecure() {
		return secure;
	}
	
	public boolean isCompressed() {
		return compressed;
	}
	
	public String getProxyHost() {
		return proxyHost;
	}

	public String getProxyUser() {
		return proxyUser;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public String getAttribute(String name) {
		return lookup(name);
	}

	public String getValue(String name) {
		return lookup(name);
	}

	/**
	 * Get named header.
	 * @param name  Header name
	 * @return  Header value
	 */
	@Override
	public String lookup(String name) {
		return NameValueUtil.valueOf(headerList, name);
	}
	
	/**
	 * Get the header names as strings.
	 * @return  The header names.
	 */
	@Override
	public String[] listKeys() {
		return NameValueUtil.toArray(headerList);
	}

	/** Clones this object. */
	public ProcedureColumn copy() {
		return new ProcedureColumn(port, host, path, user, password, realm, nonce,
				timeout, retries, bufferSize, chunkSize, pageSize, secure, compressed, proxyHost, proxyUser, verbose, headerList);
	}

	/** Overrides Object.clone(). */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
