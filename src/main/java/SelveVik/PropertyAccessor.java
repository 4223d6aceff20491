package SelveVik;

/**
 * A "name[index] = value" config setting as the components read it (see ConfigSetting, which also
 * holds the other names its readers call its members by).
 */
public class PropertyAccessor extends ConfigSetting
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
}
