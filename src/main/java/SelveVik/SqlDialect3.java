package SelveVik;

/**
 * Text pieces used to render SQL for one dialect.
 */
public interface SqlDialect3 {
  String getPrefix();

  String getSuffix();

  String quoteName(String name);

  String getSeparator();

  String getNullLiteral();

  String getTrueLiteral();

  String quoteValue(String value);

  String getEscapeChar();

  String getWildcard();

  String escapeName(String name);
}
