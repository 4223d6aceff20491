/*
 * Finds the next character from a flat array of key and replacement pairs in a string and keeps
 * that key's replacement for getMatched. The static tables swap carriage return and newline with
 * the letters r and n.
 */
package SelveVik;

class CharScanner
{
  private java.lang.String text;
  private int pos;
  private char matched;
  private char[] pairs;
  public static char[] escapePairs = {'\r', 'r', '\n', 'n'};
  public static char[] unescapePairs = {'r', '\r', 'n', '\n'};
  
  public CharScanner(java.lang.String t, char[] chars)
  {
    text = t;
    pos = 0;
    pairs = chars;
  }
  
  /**
   * Scans from target. With isSearchEscape a key counts only right after a backslash, and the
   * backslash's index is returned: for the three characters x, backslash, n with unescapePairs the
   * result is 1 and getMatched gives a newline. Returns -1 if nothing matches.
   */
  public int indexOfPair(int target, boolean isSearchEscape)
  {
    pos = target;
    boolean shouldCheck;
    while (pos < text.length())
    {
      shouldCheck = true;
      if (isSearchEscape)
      {
        shouldCheck = pos > 0 && text.charAt(pos - 1) == '\\';
      }
      char ch = text.charAt(pos);
      for (int i = 0; i < pairs.length - 1; i += 2)
      {
        char item = pairs[i];
        if ((shouldCheck) && (ch == item))
        {
          matched = pairs[(i + 1)];
          return isSearchEscape ? pos - 1 : pos;
        }
      }
      pos += 1;
    }
    return -1;
  }
  
  public char getMatched()
  {
    return matched;
  }
}
