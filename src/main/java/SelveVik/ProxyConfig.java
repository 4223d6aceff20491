/*
 * Holds proxy or firewall settings for one connection: host, port, type, credentials,
 * auto-detection, non-proxy hosts and domain, plus per-attempt state. Callers set values before
 * connecting. Once setConnected(true) is called, the setters for authorization, host, password,
 * port, type, user and auto-detect throw ProviderException 211 until the flag is cleared. setUser
 * and setPassword recompute the authorization string from the credentials, and setType fills in a
 * default port. equals compares only the settings, while clone copies every field.
 */
package SelveVik;

public class ProxyConfig extends BaseObject {

    private boolean connected;
    private String authorization;
    private String host;
    private String password;
    private int port;
    private int type;
    private String user;

    private boolean autoDetect;
    private String nonProxyHosts;
    private String domain;
private boolean useDefault;
    private boolean localOnly;
/**
 * Strings start as "" rather than null, and the host and credential setters map null to "", so
 * equals and updateAuthorization can call methods on them directly; useDefault starts true.
 */
public ProxyConfig()
{
    this.connected = false;

    this.authorization = "";
    this.host = "";
    this.password = "";
    this.port = 0;
    this.type = 0;
    this.user = "";

    this.autoDetect = false;
    this.nonProxyHosts = "";
    this.domain = "";
    this.useDefault = true;
    this.localOnly=false;
}
    public String getAuthorization() {
        return authorization;
    }

    public String getHost() {
        return host;
    }

    public String getPassword() {
        return password;
    }

    public int getPort() {
        return port;
    }

    public int getType() {
        return type;
    }

    public String getUser() {
        return user;
    }

    public boolean getConnected()
    {
        return this.connected;
    }

    public boolean getAutoDetect() {
        return autoDetect;
    }

    public boolean getLocalOnly() {
        return localOnly;
    }

    public String getNonProxyHosts() {
        return nonProxyHosts;
    }

    public String getDomain() {
        return domain;
    }

    public boolean getUseDefault() {
        return useDefault;
    }
/**
 * The value is kept only until setUser or setPassword runs, since both rebuild authorization from
 * the credentials.
 */
public void setAuthorization(String value) throws ProviderException
{
    if (connected)
        throw new ProviderException(211, "Cannot change Firewall Authorization while connected.");
    else
        authorization = value != null ? value : "";
}

public void setHost(String value)
{
    if (connected)
        throw new ProviderException(211, "Cannot change Firewall Host while connected.");
    host = value != null ? value : "";
}

public void setPassword(String value)
{
    if (connected)
        throw new ProviderException(211, "Cannot change Firewall Password while connected.");

    password = value != null ? value : "";

    updateAuthorization();
}

public void setPort(int value)
{
    if (connected)
        throw new ProviderException(211, "Cannot change Firewall Port while connected.");

    // The port is stored as given; leaving it at 0 lets setType choose a default.
    port = value;
}

public void setType(int value)
{
    if (connected)
        throw new ProviderException(211, "Cannot change Firewall Type while connected.");

    type = value;

    // A default port is filled in only when none is set and the type is non-zero: type 1 gives 80,
    // and any other non-zero type gives 1080. A port already set to 8080 is kept.
    if (port == 0 && type != 0)
    {
        if (type == 1)
            port = 80;
        else
            port = 1080;
    }
}

public void setUser(String value)
{
    if (connected)
        throw new ProviderException(211, "Cannot change Firewall User while connected.");

    user = value != null ? value : "";
    updateAuthorization();
}

public void setAutoDetect(boolean value)
{
    // Turning detection on fails with 702 when androidRelease is set. Turning it off is always
    // allowed by this check.
    if (value && StringUtil.isNonEmpty(ScriptSession.androidRelease))
        throw new ProviderException(702, "Automatic firewall detection functionality is not available in android.");

    if (connected)
        throw new ProviderException(211, "Cannot change Firewall AutoDetect while connected.");

    autoDetect = value;
}

/**
 * Unlike the other setters, these two store the value as given, with no connected check and no
 * null mapping.
 */
public void setNonProxyHosts(String value)
{
    nonProxyHosts = value;
}

public void setDomain(String value)
{
    domain = value;
}

private void updateAuthorization()
{
    // Clearing both user and password empties the authorization. One non-empty part is enough to
    // encode; for example, user "u" with an empty password encodes "u:".
    if (user.length() == 0 && password.length() == 0)
    {
        authorization = "";
    }
    else
    {
        AuthBuffer call = new AuthBuffer(null, new Object());
        // Base64 (format 1) in a single line.
        call.setFormat(1);
        byte[] credentials = StringUtil.encodeString(user + ":" + password);
        call.setPlainData(credentials, 0, credentials.length);

        try
        {
            // A ProviderException from convert is ignored, and the bytes are read regardless.
            call.convert(1);
        }
        catch (ProviderException ex)
        {
        }

        // The encoded bytes are turned back into text and become the new authorization.
        authorization = StringUtil.decodeString(call.getEncodedData());
    }
}
public void setUseDefault(boolean value)
{
    useDefault = value;
}
/**
 * This flag is the lock the setters consult, so it has to be cleared before settings can change
 * again.
 */
public void setConnected(boolean value)
{
    connected = value;
}
@Override
public boolean equals(Object o)
{
    if (this == o) return true;
    if (!(o instanceof ProxyConfig)) return false;
    ProxyConfig p = (ProxyConfig)o;
    // connected, localOnly, enabled, digestAuthUri and userAgent are left out, so a connected
    // instance equals an idle one with the same settings.
    return authorization.equals(p.authorization) 
        && host.equals(p.host)
        && password.equals(p.password)
        && user.equals(p.user)
        && nonProxyHosts.equals(p.nonProxyHosts)
        && domain.equals(p.domain)
        && autoDetect == p.autoDetect
        && useDefault == p.useDefault
        && port == p.port
        && type == p.type;
}
    // Per-connection state kept beside the settings: whether the proxy is used for the current
    // attempt (host exceptions turn it off), the digest-auth URI and the User-Agent sent to it.
    private boolean enabled = true;
    private String digestAuthUri = "";
    private String userAgent = "";

    // A copy for one client, so its connect-time changes (auto-detect, enabled) stay its own.
    public Object clone() {
        // Because the copy starts from the constructor and then has every field overwritten, it
        // carries the source's connected flag and per-attempt state, not the defaults.
        ProxyConfig copy = new ProxyConfig();
        copy.connected = connected;
        copy.authorization = authorization;
        copy.host = host;
        copy.password = password;
        copy.port = port;
        copy.type = type;
        copy.user = user;
        copy.autoDetect = autoDetect;
        copy.nonProxyHosts = nonProxyHosts;
        copy.domain = domain;
        copy.useDefault = useDefault;
        copy.localOnly = localOnly;
        copy.enabled = enabled;
        copy.digestAuthUri = digestAuthUri;
        copy.userAgent = userAgent;
        return copy;
    }

    public boolean isAutoDetect() {
        return getAutoDetect();
    }

    // A proxy counts as found once a type and host are set, by hand or by auto-detection.
    public boolean isResolved() {
        return type != 0 && host.length() > 0;
    }

    /**
     * Busy is the same flag as connected.
     */
    public boolean isBusy() {
        return connected;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public String getDigestAuthUri() {
        return digestAuthUri;
    }

    /**
     * null becomes "", matching the other string fields.
     */
    public void setDigestAuthUri(String value) {
        this.digestAuthUri = value == null ? "" : value;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String value) {
        this.userAgent = value == null ? "" : value;
    }
}
