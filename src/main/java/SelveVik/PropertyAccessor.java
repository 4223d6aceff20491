package SelveVik;

/**
 * A "name[index] = value" config setting as the components read it (see Attribute4), under the
 * other names its readers call its members by.
 */
public class PropertyAccessor extends Attribute4
{
  public PropertyAccessor(String content) {
    super(content);
  }

  public PropertyAccessor(String content, boolean unescapeBackslash) {
    super(content, unescapeBackslash);
  }

  /** Wildcard match without regard to case (* any run, ? one character). */
  public static boolean matches(String value, String pattern) {
    return StringUtil.matches(value, pattern);
  }

  public boolean matches(String name) {
    return matchesName(name);
  }

  public boolean isNamed(String name) {
    return matchesName(name);
  }

  public boolean hasName(String name) {
    return matchesName(name);
  }

  /** A bare setting (no '=') asks for the current value. */
  public boolean isGet() {
    return isBare();
  }

  public boolean isQuery() {
    return isBare();
  }

  public String getString() {
    return getValue();
  }

  public String getStringValue() {
    return getValue();
  }

  public String getText() {
    return getValue();
  }

  public boolean getBooleanValue() throws ProviderException {
    return getBoolean();
  }

  public int getIntValue() throws ProviderException {
    return getInt();
  }
}
