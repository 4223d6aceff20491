/*
 * Base for named schema items of a given kind. Name comparison ignores surrounding spaces and one
 * pair of enclosing parentheses and, by default, letter case. equals goes through matches and
 * hashCode folds the name the same way, so names that compare equal also hash equal.
 * isValidIdentifier checks a name character by character, with a Flag carrying whether the current
 * character is the first one.
 */
package SelveVik;

abstract class NamedItem
  implements NamedObject
{
  public static int instanceCount = 0;
  private String alias;
  private String name;
  private ItemKind type;
  
  public NamedItem(ItemKind type, String name, String alias) {
    setType(type);
    this.name = name;
    this.alias = alias;
  }
  
  public static boolean matches(String sourceName, String targetName) {
    return matchesMode(sourceName, targetName, true);
  }
  
  public static boolean matchesMode(String sourceName, String targetName, boolean caseInsensitive) {
    if (sourceName != null) {
      sourceName = sourceName.trim();
      // A leading '(' is removed, and a trailing ')' too if present, then the inside is trimmed: '
      // (Orders) ' becomes 'Orders', and '(Orders' also becomes 'Orders'.
      if (sourceName.charAt(0) == '(') {
        int endIndex = sourceName.length();
        if (sourceName.charAt(endIndex - 1) == ')') {
          endIndex--;
        }
        sourceName = sourceName.substring(1, endIndex).trim();
      }
    }
    
    if (targetName != null) {
      targetName = targetName.trim();
      if (targetName.charAt(0) == '(') {
        int endIndex = targetName.length();
        if (targetName.charAt(endIndex - 1) == ')') {
          endIndex--;
        }
        targetName = targetName.substring(1, endIndex).trim();
      }
    }
    if (caseInsensitive) {
      return StringUtil2.equalsIgnoreCase(sourceName, targetName);
    }
    return StringUtil2.equalsNullSafe(sourceName, targetName);
  }
  
  public boolean isValidIdentifier(String name) {
    if (name.length() == 0) {
      return false;
    }
    int startPos = 0;
    int endPos = name.length();
    // Brackets are stripped only as a matching pair; '()' leaves nothing and is rejected below.
    if (name.charAt(startPos) == '(' && name.charAt(endPos - 1) == ')') {
      startPos++;
      endPos--;
    }
    
    if (endPos <= startPos) {
      return false;
    }
    
    boolean firstChar = true;
    for (int i = startPos; i < endPos; i++) {
      char ch = name.charAt(i);
      Flag f = new Flag(firstChar);
      // spaces are accepted in every name
      if (!isIdentifierChar(ch, f, true)) {
        return false;
      }
      // After the first character the flag stays false, so digits are refused only in first place:
      // 'a1' passes and '1a' fails.
      firstChar = f.flag;
    }
    return true;
  }

  public static boolean isIdentifierChar(char ch, Flag f, boolean insideBrackets) {
    try {
      return isWordChar(ch, f.flag, insideBrackets);
    } finally {
      // Clearing the flag in finally means only the first call per Flag sees firstChar as true,
      // whatever isWordChar returns.
      f.flag = false;
    } 
  }
  
  public static boolean isWordChar(char ch, boolean firstChar, boolean insideBrackets) {
    return (Character.isLetter(ch) || ch == '_' || (
      !firstChar && Character.isDigit(ch)) || (insideBrackets && 
      Character.isSpaceChar(ch)));
  }

  @Override
  public String getName() {
    return this.name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  @Override
  public boolean equals(Object obj) {
    NamedItem other = (NamedItem)obj;
    return matches(this.name, other.getName());
  }
  
  @Override
  public int hashCode() {
    String n = this.name;
    if (n == null) {
      return 0;
    }
    n = n.trim();
    if (n.length() > 0 && n.charAt(0) == '(') {
      int endIndex = n.length();
      if (n.charAt(endIndex - 1) == ')') {
        endIndex--;
      }
      n = n.substring(1, endIndex).trim();
    }
    int h = 0;
    for (int i = 0; i < n.length(); i++) {
      // Upper- then lower-casing each character makes 'Orders' and 'ORDERS' hash alike, in line
      // with the case-insensitive equals.
      h = 31 * h + Character.toLowerCase(Character.toUpperCase(n.charAt(i)));
    }
    return h;
  }

  @Override
  public void release() {}

  private void setType(ItemKind itemKind) {
    this.type = itemKind;
  }
  
  public class Flag {
    public boolean flag = false; public Flag(boolean f) {
      this.flag = f;
    }
  }
  
  /**
   * A fixed set of item kinds compared by creation order: TABLE 0, INDEX 1, COLUMN 2, MEMO 3.
   */
  public static final class ItemKind implements Comparable { private final String label;
    public static final ItemKind TABLE; public static final ItemKind INDEX; public static final ItemKind COLUMN;
    private final int ordinal;
    
    static {
      TABLE = new ItemKind("Table");
      INDEX = new ItemKind("Index");
      COLUMN = new ItemKind("Column");
      MEMO = new ItemKind("Memo");
      // counter is reset only after all four kinds have taken their ordinals.
      counter = 0; } public static final ItemKind MEMO; private static int counter;
    
    private ItemKind(String sign) {
      this.ordinal = counter++;
      this.label = sign;
    }
    
    @Override
    public String toString() {
      return this.label;
    }
    
    public int ordinalDiff(ItemKind type) {
      return this.ordinal - type.ordinal;
    }

    @Override
    public int hashCode() {
      return super.hashCode();
    }

    @Override
    public int compareTo(Object other) {
      return ordinalDiff((ItemKind)other);
    } }
}
