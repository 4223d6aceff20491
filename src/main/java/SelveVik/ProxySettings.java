package SelveVik;

/**
 * Settings for the HTTP proxy.
 */
public class ProxySettings extends CloneableBase
{
	/** HTTP Authorization header. */
	public String authorizationHeader = "";

	/** Password for the proxy server. */
	private String password = "";

	/** TCP port number for the proxy server. Default: 80. */
	private int port = 80;

	/** Hostname of the proxy server. */
	private String host = "";

	/** Type of authorization to use with the proxy server. */
	private int authType = 0;

	/** Username for the proxy server. */
	private String username = "";

	/** Authorization scheme. */
	private int scheme = 0;

	/** Realm. */
	private String realm = "";

	/** Whether automatic proxy detection is requested. */
	private boolean autoDetect = false;

	/** Enabled flag. */
	private boolean enabled = true;

	/** Domain name. */
	private String domain = "";

	/** Workstation name. */
	private String workstation = "";

	/** Host name. */
	private String hostName = "";

	/** How the proxy is reached for TLS (setSsl). */
	private int ssl = 0;

	/** NTLMv2 flag. */
	private boolean useNtlmV2 = false;

	/**
	 * Constructs a new data object.
	 */
	public ProxySettings()
	{
	}

	/**
	 * Constructs a new data object.
	 *
	 * @param host Hostname of a proxy server to use.
	 * @param port TCP port number for the proxy.
	 */
	public ProxySettings(String host, int port)
	{
		// The two-argument form asks for no credentials, auth type 0 and no auto-detect.
		this(host, port, "", "", 0, false);
	}

	/**
	 * Constructs a new data object.
	 *
	 * @param host Hostname of a proxy server to use.
	 * @param port TCP port number for the proxy.
	 * @param username Username for the proxy server.
	 * @param password Password for the proxy server.
	 * @param authType Type of authorization to use with the proxy server.
	 * @param autoDetect Whether automatic proxy detection is requested.
	 */
	public ProxySettings(String host, int port, String username, String password, int authType, boolean autoDetect)
	{
		// Setting the password and username each rebuild the header from the current scheme.
		setHost(host);
		setPassword(password);
		setPort(port);
		setAuthType(authType);
		setUsername(username);
		// Throws on platforms where auto-detect is not available, only when the flag is true.
		setAutoDetect(autoDetect);
	}

	/**
	 * Returns the scheme by name
	 */
	public String getSchemeName()
	{
		return schemeName(scheme);
	}

	/**
	 * Returns the authorization scheme.
	 */
	public int getScheme()
	{
		return scheme;
	}

	/**
	 * Returns the HTTP Authorization header, or an empty string if none is set.
	 */
	public String getAuthorizationHeader()
	{
		return authorizationHeader;
	}

	/**
	 * Returns the password for the proxy server.
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Returns the TCP port number for the proxy server. Default: 80.
	 */
	public int getPort()
	{
		return port;
	}

	/**
	 * Returns the hostname of the proxy server.
	 */
	public String getHost()
	{
		return host;
	}

	/**
	 * Returns the type of authorization to use with the proxy server.
	 */
	public int getAuthType()
	{
		return authType;
	}

	/**
	 * Returns the authentication type, or 3 if it is 0 and the flag is set.
	 * @param winNTLM whether to substitute type 3 for type 0
	 * @return the authentication type
	 */
	public int getAuthTypeOrDefault(boolean winNTLM)
	{
		if (authType == 0 && winNTLM) {
			// Type 3 replaces 0 only when the caller asks for it; any other value is returned
			// unchanged.
			return 3;
		}
		return authType;
	}

	/**
	 * Returns the username for the proxy server.
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * Returns whether automatic proxy detection is requested.
	 */
	public boolean isAutoDetect()
	{
		return autoDetect;
	}

	/**
	 * Sets the authorization scheme; changing it clears the authorization header, and scheme 3 also clears the credentials.
	 *
	 * @param scheme Authorization scheme.
	 */
	public void setScheme(int scheme)
	{
		if (this.scheme != scheme) {
			// Any change of scheme drops a header built for the previous one.
			authorizationHeader = "";
			if (scheme == 3) {
				password = "";
				username = "";
			}
		}
		this.scheme = scheme;
	}

	/**
	 * Sets the HTTP Authorization header and switches to scheme 2.
	 *
	 * @param authorization Desired HTTP Authorization header.
	 */
	public void setAuthorizationHeader(String authorization)
	{
		this.authorizationHeader = authorization != null ? authorization : "";
		// Any header set by hand forces scheme 2, even an empty one, and bypasses the username and
		// password.
		this.scheme = 2;
	}

	/**
	 * Specifies the password for the proxy server.
	 */
	public void setPassword(String password)
	{
		this.password = StringUtil.nullToEmpty(password);
		updateAuthorization();
	}

	/**
	 * Sets the TCP port number for the proxy server. Default: 80.
	 */
	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * Specifies the hostname of the proxy server to use.
	 */
	public void setHost(String host)
	{
		this.host = host != null ? host : "";
	}

	public void setServer(String host)
	{
		setHost(host);
	}

	/**
	 * Sets the type of authorization to use with the proxy server.
	 */
	public void setAuthType(int authType)
	{
		this.authType = authType;
	}

	/**
	 * Specifies the user name for the proxy server.
	 */
	public void setUsername(String username)
	{
		this.username = StringUtil.nullToEmpty(username);
		updateAuthorization();
	}

	/**
	 * Sets the enabled flag.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Sets the realm.
	 */
	public void setRealm(String val)
	{
		realm = val;
	}

	/**
	 * Returns the realm.
	 */
	public String getRealm()
	{
		return realm;
	}

	/**
	 * Domain name for the proxy server.
	 */
	public void setDomain(String val)
	{
		domain = val;
	}

	/**
	 * Domain name for the proxy server.
	 */
	public String getDomain()
	{
		return domain;
	}

	/**
	 * Workstation name.
	 */
	public void setWorkstation(String value)
	{
		workstation = value;
	}

	/**
	 * Workstation name.
	 */
	public String getWorkstation()
	{
		return workstation;
	}

	/**
	 * Sets the host name.
	 */
	public void setHostName(String val)
	{
		hostName = val;
	}

	/**
	 * Returns the host name.
	 */
	public String getHostName()
	{
		return hostName;
	}

	/**
	 * Sets the NTLMv2 flag.
	 */
	public void setUseNtlmV2(boolean val)
	{
		useNtlmV2 = val;
	}

	/**
	 * Returns the NTLMv2 flag.
	 */
	public boolean isUseNtlmV2()
	{
		return useNtlmV2;
	}

	/**
	 * Sets whether automatic proxy detection is requested.
	 */
	// The names the S3 facade's proxy settings use (its enum comments name the auth schemes and the
	// SSL modes): path style is AutoDetect, credentials name the password, retry count the port,
	// region name the server, retry delay the SSL mode, storage class the user.
	public void setPathStyle(boolean value) { setAutoDetect(value); }
	public void setCredentialsName(String value) { setPassword(value); }
	public void setRetryCount(int value) { setPort(value); }
	public void setRegionName(String value) { setServer(value); }
	public void setRetryDelay(int value) { setSsl(value); }
	public void setStorageClass(String value) { setUsername(value); }

	/** 0 automatic (a tunnel for https), 1 always a tunnel, 2 never, 3 a tunnel. */
	public void setSsl(int value)
	{
		this.ssl = value;
	}

	public int getSsl()
	{
		return ssl;
	}

	public void setAutoDetect(boolean value)
	{
		// The check runs before the value is stored, so a failure leaves the old flag in place.
		if (value && !StringUtil.isPlatformAvailable(BaseConnection2.androidRelease)) {
			throw new ProviderException(702, "Automatic proxy detection functionality is not available in android.");
		}
		this.autoDetect = value;
	}

	/**
	 * Returns the name of an authorization scheme.
	 *
	 * @param scheme Scheme identifier from 0 to 6.
	 * @return Scheme name or empty string if the value is out of range.
	 */
	public static String schemeName(int scheme)
	{
		switch (scheme) {
		case 0:
			return "Basic";
		case 1:
			return "Digest";
		case 2:
			return "Proprietary";
		case 3:
			return "None";
		case 4:
			return "NTLM";
		case 5:
			return "Negotiate";
		case 6:
			return "Automatic";
		default:
			return "";
		}
	}

	/**
	 * Returns {@code true} if the Windows internet settings have the proxy enabled.
	 */
	public static boolean readWindowsProxyEnable(boolean throwEx) throws ProviderException
	{
		if (!BaseConnection2.isOsName("windows")) {
			return false;
		}
		try {
			String subKey = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
			return LogHelper.format(subKey, "ProxyEnable").equals("1");
		} catch (Exception ex) {
			if (throwEx) {
				throw new ProviderException(0, ProviderException.describe(ex));
			}
		}
		return false;
	}

	/**
	 * Returns the proxy server from the Windows internet settings.
	 */
	public static String readWindowsProxyServer(boolean throwEx) throws ProviderException
	{
		if (!BaseConnection2.isOsName("windows")) {
			return "";
		}
		try {
			String subKey = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";
			return LogHelper.format(subKey, "ProxyServer");
		} catch (Exception ex) {
			if (throwEx) {
				throw new ProviderException(0, ProviderException.describe(ex));
			}
		}
		return "";
	}

	/**
	 * Checks whether a specific hostname is on an exclusion list.
	 */
	public static boolean isHostBypassed(String host, int port, String schemeName)
	{
		if (!BaseConnection2.isOsName("windows")) {
			return false;
		}
		try {
			String value = LogHelper.format("Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings", "ProxyOverride");
			return matchesProxyOverride(value, host, port, schemeName);
		} catch (Exception ex) {
			;
		}
		return false;
	}

	/**
	 * Checks whether a specific hostname matches a proxy override list.
	 */
	public static boolean matchesProxyOverride(String value, String host, int port, String schemeName)
	{
		try {
			// A null or blank override list matches nothing.
			if (value == null || value.trim().length() == 0) {
				return false;
			}
			String[] rv = value.split(";");
			for (int i = 0; i < rv.length; i++) {
				rv[i] = rv[i].trim().toLowerCase();
			}
			if (rv.length == 0) {
				return false;
			}
			if (schemeName != null && schemeName.trim().length() > 0) {
				String val = schemeName.trim().toLowerCase();
				if (!val.endsWith("://")) {
					val += "://";
				}
				for (int i = 0; i < rv.length; i++) {
					if (rv[i].equals(val)) {
						return true;
					}
				}
			}
			if (port > 0) {
				for (int i = 0; i < rv.length; i++) {
					// A bare port entry, such as "8080", bypasses all hosts on that port.
					if (rv[i].equals(port + "")) {
						return true;
					}
				}
			}
			if (host == null || host.trim().length() == 0) {
				return false;
			}
			host = host.trim().toLowerCase();
			for (int i = 0; i < rv.length; i++) {
				if (rv[i].toLowerCase().equals(host)) {
					return true;
				}
				if (rv[i].contains("*")) {
					String val = host;
					String pattern = rv[i];
					boolean matched = false;
					// Glob matching where "*" matches any run, for example "*.example.com"
					// matching "a.example.com".
					while (val.length() > 0 && pattern.length() > 0) {
						if (pattern.equals("*")) {
							matched = true;
							break;
						}
						if (pattern.charAt(0) == '*') {
							while (pattern.length() > 0 && pattern.charAt(0) == '*') {
								pattern = pattern.substring(1);
							}
							if (pattern.length() == 0) {
								matched = true;
								break;
							}
							int q = pattern.indexOf("*");
							String segment = q < 0 ? pattern : pattern.substring(0, q);
							// The first occurrence of the segment is taken without backtracking,
							// so some valid matches can be missed.
							q = val.indexOf(segment);
							if (q < 0) {
								break;
							}
							// Keeps the segment at the front of val so the literal branch can
							// consume it on the next pass.
							val = val.substring(q);
						} else {
							int q = pattern.indexOf("*");
							if (q < 0) {
								matched = pattern.equals(val);
								break;
							}
							// Throws when val is shorter than the literal prefix; the outer catch
							// turns that into false.
							if (!val.substring(0, q).equals(pattern.substring(0, q))) {
								break;
							}
							val = val.substring(q);
							pattern = pattern.substring(q);
						}
					}
					if (matched) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception ex) {
			;
		}
		return false;
	}

	private void updateAuthorization()
	{
		// The header is built only when both username and password are non-empty.
		if (username.length() == 0 || password.length() == 0) {
			authorizationHeader = "";
			return;
		}
		switch (scheme) {
		case 0:
			// Only scheme 0 builds a header here; other schemes leave any existing header
			// unchanged.
			authorizationHeader = "Basic " + StringUtil.encodeBase64(1, username + ":" + password);
			break;
		}
	}

	/**
	 * Creates a copy of the current object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
