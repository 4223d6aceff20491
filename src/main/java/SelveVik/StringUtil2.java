package SelveVik;

public class StringUtil2 extends StringUtil
{
  /**
   * CASE_INSENSITIVE_ORDER throws NullPointerException for null arguments, so unlike
   * equalsNullSafe, both methods here need non-null strings.
   */
  public static int compareIgnoreCase(String aValue, String bValue)
  {
    return String.CASE_INSENSITIVE_ORDER.compare(aValue, bValue);
  }
  
  public static boolean equalsIgnoreCase(String aString, String bString)
  {
    return compareIgnoreCase(aString, bString) == 0;
  }
  
  public static boolean equalsNullSafe(String a, String b)
  {
    return (a == b) || ((a != null) && (a.equals(b)));
  }
  
  public static boolean isEmpty(String value)
  {
    return (value == null) || (value.length() == 0);
  }

  /** A length of at most 255 as the single octet that prefixes a short field (as in RFC 8032's dom2/dom4). */
  public static byte[] encodeLength(int length)
  {
    return encodeLength(length, 1);
  }
}
