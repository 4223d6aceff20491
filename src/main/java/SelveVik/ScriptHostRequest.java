package SelveVik;

/**
 * The HTTP request of the server host that runs scripts (ThreadContext.current().getParser()).
 * The first members carry scrambled names; callers use the named forms below, mapped as
 * OpenApiDocumentBuilder and NameUtil use the scrambled ones.
 */
public interface ScriptHostRequest {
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

  String getMethod();

  String getBasePath();

  String getRemoteAddress();

  default String getHeader(String name) {
    return quoteName(name);
  }

  default String getServerVariable(String name) {
    return quoteValue(name);
  }

  default String getParameter(String name) {
    return escapeName(name);
  }

  default String getPath() {
    return getNullLiteral();
  }

  default String getUrl() {
    return getEscapeChar();
  }
}
