package SelveVik;

/**
 * The request settings of a call to a remote feed, registered with the context under the
 * operation URL (query stripped) so the feed loader can find them.
 */
public class FeedOptions
{
	/** The operation URL the settings belong to. */
	public String operation;
	public String method;
	public String headers;
	public String user;
	public String password;
	public String authToken;
	/** 0 basic, 1 digest. */
	public int authType;
	public String proxyHost;
	public int proxyPort;
	public String proxyUser;
	public String proxyPassword;
	/** 0 basic, 1 digest. */
	public int proxyAuthType;
	/** Proxy SSL: 0 auto, 1 always, 2 never, 3 tunnel. */
	public int proxySslType;
	/** NameUtil.parseSslProtocols mask; -1 when not set. */
	public int sslProtocols = -1;
}
