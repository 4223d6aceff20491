/*
 * Static helpers for converting between bytes and strings, parsing hex text and slicing strings or
 * StringBuffers. The Latin-1 conversions try ISO-8859-1 and fall back to the platform default
 * charset when that name is unsupported. decodeRange and encodeDefault always use the platform
 * default. The PEM certificate markers are stored as Latin-1 bytes, computed once when the class
 * loads.
 */
package SelveVik;

import java.io.UnsupportedEncodingException;

public class EncodingUtils
    extends PlatformConstants
{

  static
  final byte[] BEGIN_CERT = encodeLatin1("-----BEGIN CERTIFICATE-----");

  static
  final byte[] END_CERT = encodeLatin1("-----END CERTIFICATE-----");

  static
  final String[] CHARSETS =
  {
    "ISO-2022-JP",
    "UTF-8",
    "SHIFT_JIS",
    "EUC-JP"
  };


  static
  String decodeRange(
      byte[] buffer,
      int offset,
      int count)
  {
    // Uses the platform default charset, so the same bytes can decode differently on different
    // machines.
    return new String(buffer, offset, count);
  }

  static
  String decodeLatin1(
      byte[] blob)
  {
    String latin1 = null;

    try
    {
      latin1 = new String(blob, "ISO-8859-1");
    }

    catch (UnsupportedEncodingException caught)
    {
      // Fallback used only if ISO-8859-1 is unsupported; the result then depends on the platform
      // charset.
      latin1 = new String(blob);
    }
    //  Return
    return latin1;
  }

  static
  byte[] encodeDefault(
      String blob)
  {
    //  Encode byte array
    return blob.getBytes();
  }


  static
  byte[] encodeLatin1(
      String blob)
  {
    byte[] latin1 = null;

    try
    {
      latin1 = blob.getBytes("ISO-8859-1");
    }

    catch (UnsupportedEncodingException caught)
    {
      // Same fallback rule as decodeLatin1, applied to encoding.
      latin1 = blob.getBytes();
    }
    //  Return
    return latin1;
  }


    static
    long parseHexLong(
        String string)
    {
        //  Parse as integer
        return Long.parseLong(string, 16);
    }

    public static char charAtIndex(StringBuffer in, int index) {
        return in.charAt(index);
    }


    public static String substringRangeBuffer(StringBuffer in, int start, int end) {
        return in.substring(start, end);
    }


    public static String substringFromBuffer(StringBuffer in, int start) {
        return in.substring(start);
    }


    public static String substringFrom(String in, int start) {
        return in.substring(start);
    }


    public static String substringRange(String in, int start, int end) {
        return in.substring(start, end);
    }


    public static boolean equalsIgnoreCase(String in, String other) {
        // A null first argument throws NullPointerException; a null second argument returns false.
        return in.equalsIgnoreCase(other);
    }

}
