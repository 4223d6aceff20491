package SelveVik;

public class DerivedValues {
  public static boolean isDerivedValues(QueryNode2 expression) {
    return (expression.hasValue() && StringUtils.equalsIgnoreCase(expression.getName(), "VALUES_DERIVED_TABLE"));
  }
}
