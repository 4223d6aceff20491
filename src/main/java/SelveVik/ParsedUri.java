/*
 * Parses a URI string and normalizes its path by removing . and .. segments. It answers host,
 * path, scheme and port queries, filling in a default port from the scheme when none is given.
 * normalize returns an empty string when parsing fails.
 */
package SelveVik;

import java.net.URI;
import java.net.URISyntaxException;

public class ParsedUri
{
  private URI uri;
  private final String original;

  public ParsedUri(String aURI)
    throws URISyntaxException
  {
    this.uri = new URI(aURI).normalize();
    this.original = aURI;
  }

  public String getHost()
  {
    return this.uri.getHost();
  }

  public String getPath()
  {
    return this.uri.getPath();
  }

  public String getRawPath()
  {
    return this.uri.getPath();
  }

  public int getEffectivePort()
  {
    return this.uri.getPort() > 0 ? this.uri.getPort() : defaultPort();
  }

  private int defaultPort()
  {
    String scheme = getScheme();

    if (scheme == null)
      return -1;
    if (scheme.equals("http"))
      return 80;
    if (scheme.equals("https"))
      return 443;
    if (scheme.equals("ftp"))
      return 21;
    if (scheme.equals("ssh")) {
      return 22;
    }
    return -1;
  }

  public String getScheme()
  {
    return this.uri.getScheme();
  }

  public boolean usesDefaultPort()
  {
    // Also true when no port is given and the scheme has no default, since both sides are then -1.
    return getEffectivePort() == defaultPort();
  }

  public String toNormalizedString() throws URISyntaxException {
    URI tmp = new URI(this.uri.getScheme(), this.uri.getAuthority(), this.uri.getPath(), null, null);

    return tmp.toString();
  }

  public static String normalize(String aURI) {
    try {
      ParsedUri uri = new ParsedUri(aURI);
      return uri.toNormalizedString(); } catch (Exception ex) {
    }
    return "";
  }
}
