/*
 * Reports whether a table source has a value and is named VALUES_DERIVED_TABLE, with case ignored
 * in the name check.
 */
package SelveVik;

public class DerivedValues {
  public static boolean isDerivedValues(TableSource expression) {
    return (expression.hasValue() && StringUtils.equalsIgnoreCase(expression.getName(), "VALUES_DERIVED_TABLE"));
  }
}
