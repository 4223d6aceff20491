package SelveVik;

/**
 * Rewrites the fixed metadata queries ("SELECT * FROM ASYS_TABLES"...) into the SQL that answers
 * them; subclasses give the replacement for each query they know. Any other query is passed on
 * as it is.
 */
abstract class QueryProvider {

  /** The connection whose metadata the queries read. */
  protected CacheConnectionBase connection;

  protected QueryProvider(CacheConnectionBase connection) {
    this.connection = connection;
  }

  /** The SQL that answers the query, or null when this provider has no replacement for it. */
  protected abstract String replacementFor(String sql);

  /**
   * The SQL to run for a query: the replacement when there is one, else the query itself. The
   * query is matched with its white space runs collapsed to single spaces and trimmed.
   */
  public String buildSql(String sql) {
    if (sql == null)
      return null;
    String replacement = replacementFor(sql.trim().replaceAll("\\s+", " "));
    return replacement == null ? sql : replacement;
  }

  /** The values as a comma-separated list of SQL string literals, or "" when there are none. */
  protected static String toSqlList(String[] values) {
    StringBuilder list = new StringBuilder();
    if (values != null) {
      for (String value : values) {
        if (value == null)
          continue;
        if (list.length() > 0)
          list.append(", ");
        list.append('\'').append(value.replace("'", "''")).append('\'');
      }
    }
    return list.toString();
  }
}
