/*
 * HTML-escapes the text; a first parameter equal to "true" in any letter case sets escapeHtml's
 * flag, and empty input returns an empty string.
 */
package SelveVik;

public class FormatFunction2 extends BaseFunction3 implements StringArrayFunction {

  public FormatFunction2() {
  }

  @Override
  public String evaluate(String sql, String[] parameters) {
    if (StringUtil.isEmpty(sql)) {
      return "";
    }

    if (parameters != null && parameters.length > 0) {
      return StringUtil.escapeHtml(sql, parameters[0].toLowerCase().equals("true"));
    }
    return StringUtil.escapeHtml(sql, false);
  }
}
