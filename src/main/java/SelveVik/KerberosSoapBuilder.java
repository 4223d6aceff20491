package SelveVik;

/**
 * The Kerberos client component's settings and events: the KDC (Server, Port, 88 by default),
 * the User and Domain (realm) to log in as, the Target service and the Timeout. Tickets and tokens
 * come from the JDK (JAAS Krb5LoginModule and GSS-API, see KerberosTokenProvider); this class holds
 * no KDC protocol of its own.
 */
public class KerberosSoapBuilder extends ScriptSession
{
  private QueryEventListener listener = null;

  private String name = "";
  private int port = 88;
  private String user = "";
  private String server = "";
  private String domain = "";
  private String target = "";
  private boolean secure = false;

  public KerberosSoapBuilder(Object owner, Object sync)
  {
    super(sync);
    // The wrappers pass themselves as owner and receive the events through their listener.
    if (owner instanceof QueryEventListener)
      listener = (QueryEventListener)owner;
  }

  public void setName(String value) { name = value == null ? "" : value; }
  public void setPort(int value) { port = value; }
  public void setUser(String value) { user = value == null ? "" : value; }
  public void setServer(String value) { server = value == null ? "" : value; }
  public void setDomain(String value) { domain = value == null ? "" : value; }
  public void setTarget(String value) { target = value == null ? "" : value; }
  public void setSecure(boolean value) { secure = value; }

  /** A "Name" or "Name=value" configuration setting. */
  public String config(String setting)
  {
    return getConfigValueByName(setting);
  }

  /** The log event: level, message and log type. */
  public void onLog(int level, String message, String logType)
  {
    if (listener != null)
      listener.onError(level, message, logType);
  }

  /** The trail event: direction and description. */
  public void onEvent(int direction, String description)
  {
    if (listener != null)
      listener.onEnd(direction, description);
  }
}
