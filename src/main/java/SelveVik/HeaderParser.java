package SelveVik;

import java.util.Vector;

/**
 * The name most callers use for the RFC 5322 header helpers of HeaderBlock; the static members of
 * HeaderBlock are reached through this name too. The methods here are the other names callers use.
 */
class HeaderParser extends HeaderBlock
{
  static String getName(String headerLine)
  {
    return extractLabel(headerLine);
  }

  static String getValue(String headerLine)
  {
    return extractText(headerLine);
  }

  static String headerValueRaw(String headerLine)
  {
    return extractText(headerLine);
  }

  static String unfoldValue(String text)
  {
    return unfold(text);
  }

  public static void parseHeaders(Vector v, String allText)
  {
    parse(v, allText);
  }

  public static String joinHeaders(Vector v)
  {
    return serialize(v);
  }

  /** Appends the header field(s) of one header line to v, keeping what v holds. */
  public static void addHeaderLine(Vector v, String headerLine)
  {
    Vector parsed = new Vector();
    parse(parsed, headerLine);
    v.addAll(parsed);
  }
}
