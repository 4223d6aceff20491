package SelveVik;

public class StringUtil2 extends StringUtil
{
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
}
