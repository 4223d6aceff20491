/*
 * Returns one of two caller-chosen texts, telling whether a string is non-empty and contains only
 * letters and digits.
 */
package SelveVik;

/**
 * The AlphanumericFunction class determines if a passed string contains only letters and digits.
 */
public class AlphanumericFunction extends BaseFunction3 implements StringArrayFunction {
  @Override
  public String evaluate(String value, String[] parameters) throws CodedException2 {
    String trueText;
    String falseText;

    // Missing parameters fall back to "true" and "false", so a one-element array replaces only the
    // true text.
    trueText = ((parameters != null) && (parameters.length > 0)) ? parameters[0] : "true";
    falseText = ((parameters != null) && (parameters.length > 1)) ? parameters[1] : "false";

    // An empty value yields the false text; otherwise the loop would return the true text for zero
    // characters.
    if (StringUtil.isEmpty(value)) {
      return falseText;
    }

    for (int i = 0; i < value.length(); i ++) {
      if (!Character.isLetterOrDigit(value.charAt(i))) {
        return (falseText);
      }
    }
    return (trueText);
  }
} // AlphanumericFunction
