/*
 * Static string helpers. They cover null-safe and locale-aware comparison, character and digit
 * tests, identifier cleanup and strict date checks. There are also ProviderException factories
 * with fixed numeric codes, and thin wrappers over StringUtil and the platform default charset.
 * The only shared state is the root locale used for case folding.
 */
package SelveVik;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

class TextUtil {
  /**
   * The root locale keeps case-insensitive comparison independent of the JVM default locale.
   */
  private static final Locale ROOT_LOCALE = new Locale("");
  
  /**
   * Null and length 0 count as empty; whitespace-only text does not.
   */
  public static boolean isEmpty(String value) {
    return (value == null) || (value.length() <= 0);
  }
  
  public static boolean equalsNullSafe(String a, String b) {
    if (a == null) {
      return b == null;
    }
    return a.equals(b);
  }
  
  public static boolean equalsIgnoreCase(String a, String b) {
    return equalsIgnoreCaseInLocale(a, b, ROOT_LOCALE);
  }

  public static boolean equalsIgnoreCaseDefault(String a, String b) {
    return StringUtil.equalsIgnoreCaseDefault(a, b);
  }
  
  /**
   * Two nulls are equal and one null is not. Different lengths fail before any folding, so a case
   * mapping that changes length never matches. Otherwise the strings are compared exactly, then
   * lowercased, then as uppercase of the lowercase forms; the last round catches characters whose
   * lowercase forms differ but share an uppercase form.
   */
  public static boolean equalsIgnoreCaseInLocale(String a, String b, Locale inLocale)
  {
    if ((a == null) && (b == null)) {
      return true;
    }
    if ((a == null) || (b == null)) {
      return false;
    }
    if (a.length() != b.length()) {
      return false;
    }
    if (inLocale == null) {
      return a.equalsIgnoreCase(b);
    }
    if (a.equals(b)) {
      return true;
    }
    String al = a.toLowerCase(inLocale);
    String bl = b.toLowerCase(inLocale);
    if (al.equals(bl)) {
      return true;
    }
    String au = al.toUpperCase(inLocale);
    String bu = bl.toUpperCase(inLocale);
    return au.equals(bu);
  }
  
  public static int parseInteger(String s) {
    return Integer.parseInt(s);
  }
  
  public static String intToString(int i) {
    return Integer.toString(i);
  }
  
  /**
   * A single digit gets a leading zero: ("x", 7) gives "x07" and ("x", 123) gives "x123". A
   * negative number is never padded, since "-5" already has two characters.
   */
  public static String appendTwoDigitInt(String a, int i)
  {
    String nrString = intToString(i);
    if (nrString.length() == 1) {
      nrString = '0' + nrString;
    }
    return a + nrString;
  }
  
  public static boolean isAsciiDigit(char c) {
    return (c >= '0') && (c <= '9');
  }
  
  /**
   * An empty string counts as all digits; null throws NullPointerException.
   */
  public static boolean isAllDigits(String s) {
    for (int i = 0; i < s.length(); i++) {
      if (!isAsciiDigit(s.charAt(i))) {
        return false;
      }
    }
    return true;
  }
  
  public static boolean isWhitespaceChar(char c) {
    return Character.isWhitespace(c);
  }
  
  public static String toIdentifier(String input) {
    return toIdentifierWith(input, '_');
  }
  
  /**
   * A first character that is neither a letter nor '_' gets the substitute placed before it but is
   * kept. Later characters are replaced with '_' whatever the substitute: "9 a" gives "_9_a".
   */
  public static String toIdentifierWith(String input, char substitute)
  {
    if (isEmpty(input)) {
      return "";
    }
    StringBuilder output = new StringBuilder();
    char cur = input.charAt(0);
    if ((cur != '_') && (!isLetterChar(cur))) {
      output.append(substitute);
    }
    output.append(cur);
    int len = input.length();
    for (int i = 1; i < len; i++) {
      cur = input.charAt(i);
      if ((!isLetterChar(cur)) && (!isDigitChar(cur)) && (cur != '-') && (cur != '_') && (cur != '.'))
      {

        output.append('_');
      } else {
        output.append(cur);
      }
    }
    return output.toString();
  }
  
  /**
   * Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them over.
   * Any Throwable, including from a bad pattern or null input, yields false. DateFormat.parse may
   * stop before the end, so trailing text is not rejected.
   */
  public static boolean isValidDate(String input, String format) {
    try
    {
      SimpleDateFormat formatter = new SimpleDateFormat(format);
      
      formatter.setLenient(false);
      formatter.parse(input);
      return true;
    }
    catch (Throwable t) {}
    return false;
  }
  
  /**
   * Codes used by these factories: 1004 for an unknown tag, 1010 for a plain message, 1011 for a
   * missing element, component or field, and 1020 for both composite mismatches.
   */
  public static ProviderException unknownTagError(String tag) {
    return new ProviderException(1004, "The segment with tag " + tag + " is not defined in the specified schema.");
  }
  
  public static ProviderException plainError(String message)
  {
    return new ProviderException(1010, message);
  }
  
  public static ProviderException missingElementError(String tag, int elementPosition)
  {
    return new ProviderException(1011, "Segment " + tag + " does not have an element at position " + elementPosition);
  }
  
  public static ProviderException compositeElementError(String tag, int elementPosition)
  {
    return new ProviderException(1020, "Element at position " + elementPosition + " in segment " + tag + " is a composite structure.");
  }
  
  public static ProviderException notCompositeError(String tag, int elementPosition)
  {
    return new ProviderException(1020, "Element at position " + elementPosition + " in segment " + tag + " is not a composite structure.");
  }
  
  public static ProviderException missingComponentError(String compositeName, int componentPosition)
  {
    return new ProviderException(1011, "Element " + compositeName + " does not have a component at position " + componentPosition);
  }
  
  public static ProviderException missingFieldError(String tag, String fieldName)
  {
    return new ProviderException(1011, "Segment " + tag + " does not have a value for field " + fieldName);
  }
  
  public static boolean fileExists(String path) {
    return new File(path).exists();
  }
  
  public static boolean isLetterChar(char c) {
    return Character.isLetter(c);
  }
  
  public static boolean isDigitChar(char c) {
    return Character.isDigit(c);
  }
  
  /**
   * Never returns: it always throws, with code 1000 for an IOException and 1099 otherwise, keeping
   * the cause and its message.
   */
  public static ProviderException wrapException(Throwable cause) {
    if ((cause instanceof IOException)) {
      throw new ProviderException(cause, 1000, cause.getMessage());
    }
    throw new ProviderException(cause, 1099, cause.getMessage());
  }
  
  public static void truncate(StringBuilder sb, int len) {
    sb.setLength(len);
  }

  // The names LdapConnection uses for StringUtil's conversions.
  public static byte[] toAsciiBytes(String value) { return StringUtil.toAsciiBytes(value); }
  public static String fromAsciiBytes(byte[] data) { return StringUtil.toAsciiString(data); }
  public static String normalize(String value) { return StringUtil.normalize(value); }
  public static boolean isPlainText(String value) { return StringUtil.isAscii(value); }
  public static String toHex(int value, int bytes, boolean upperCase) { return StringUtil.toHex(value, bytes, upperCase); }
  public static String toHex(byte value, int bytes, boolean upperCase) { return StringUtil.toHex(value, bytes, upperCase); }
  public static String fromUtf8(byte[] data) { return StringUtil.bytesToUtf8String(data); }
  public static byte[] toUtf8(String value) { return StringUtil.encode(value, "UTF-8"); }
  /**
   * These two use the platform default charset, so their results can differ between machines.
   */
  public static String fromDefaultCharset(byte[] data) { return new String(data, java.nio.charset.Charset.defaultCharset()); }
  public static byte[] toDefaultCharset(String value) { return value.getBytes(java.nio.charset.Charset.defaultCharset()); }

  /** Whether any byte is outside US-ASCII. */
  public static boolean isMultiByte(byte[] data) {
    // The loop condition makes a null array return false. A byte with its high bit set, as in any
    // multi-byte UTF-8 sequence, returns true at once.
    for (int i = 0; data != null && i < data.length; i++) {
      if ((data[i] & 0x80) != 0) {
        return true;
      }
    }
    return false;
  }
}
