package SelveVik;

import java.util.Vector;

public class Cookie extends BaseObject
{
  private String name;
  private String value;
  private String expires;
  private String domain;
  private String path;
  private boolean secure;
  private boolean httpOnly;

  // Parses a textual cookie definition into a new cookie.
  public static Cookie parse(String text) {
    String name, value, expires, domain, path;
    boolean secure;

    // Parse the set-cookie header value.

    Vector parameters = HeaderParameter.parseHeaderParameters(text);
    if (parameters.size() > 0) {
      // The first parameter determines the name of the cookie and the value.

      HeaderParameter item = (HeaderParameter)parameters.elementAt(0);
      name = item.getName();
      value = item.getValue();

      // Get out the other parameter values.

      expires = HeaderParameter.getParameterValue(parameters, "expires");
      domain = HeaderParameter.getParameterValue(parameters, "domain");
      path = HeaderParameter.getParameterValue(parameters, "path");
      secure = HeaderParameter.hasParameter(parameters, "secure");

      // Create a cookie record to hold the parsed values.

      return new Cookie(name, value, expires, domain, path, secure, false);
    }
    return null;
  }

  public Cookie() {
    this("", "", "", "", "", false, true);
  }

  public Cookie(String name, String value) {
    this(name, value, "", "", "", false, true);
  }

  public Cookie(String name, String value, String expires, String domain,
    String path, boolean secure, boolean httpOnly) {
    this.name = name;
    this.value = value;
    this.expires = expires;
    this.domain = domain;
    this.path = path;
    this.secure = secure;
    this.httpOnly = httpOnly;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public String getExpires() {
    return expires;
  }

  public String getDomain() {
    return domain;
  }

  public String getPath() {
    return path;
  }

  public boolean isSecure() {
    return secure;
  }

  public boolean isHttpOnly() {
    return httpOnly;
  }

  @Override
  public boolean equals(Object obj) {
    // A plain string compares against the name only.
    if (obj instanceof String) {
      return name.equals(obj);
    }
    if (obj instanceof Cookie) {
      Cookie other = (Cookie)obj;
      // Equality uses name, domain and path but not value; hashCode uses the name, so equal cookies
      // hash alike.
      return (name.equals(other.name) &&
              domain.equals(other.domain) &&
              path.equals(other.path));
    }
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }

  @Override
  public String toString() {
    return name + "=" + value;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
