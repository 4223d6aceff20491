/*
 * Describes the MySQL flavour of SqlValue: backtick quoting, LIMIT/OFFSET and catalogs are
 * supported, sequences are not, and the reported version is fixed. buildUpsertSql copies every row
 * of a source table into the target and, on a duplicate key, updates the listed columns from the
 * source row.
 */
package SelveVik;

import java.util.List;

class MySqlDialect
  extends SqlValue
{
  public static final SqlNodeVisitor DEFAULT_MAPPING = CommandParserFactory.getInstance();
  
  @Override
  public String getDriverClassName()
  {
    return "com.mysql.jdbc.Driver";
  }
  
  @Override
  public SqlNodeVisitor getTypeMapping()
  {
    return DEFAULT_MAPPING;
  }
  
  @Override
  public String getQuoteFormat()
  {
    return "`%s`";
  }
  
  @Override
  public SqlValue createDialect()
  {
    return new MySqlDialect();
  }
  
  @Override
  public boolean supportsLimitOffset()
  {
    return true;
  }
  
  @Override
  public boolean supportsSequences()
  {
    return false;
  }
  
  @Override
  public boolean supportsCatalogs()
  {
    return true;
  }
  
  @Override
  public String buildUpsertSql(String paramString1, String paramString2, List<String> paramList, int[] paramArrayOfInt)
    throws Exception
  {
    StringBuilder localStringBuilder = new StringBuilder();
    for (int i = 0; i < paramList.size(); i++)
    {
      String str = paramList.get(i);
      if (localStringBuilder.length() > 0) {
        localStringBuilder.append(",");
      }
      // For columns a and b this builds "`a`=B.`a`,`b`=B.`b`". A comma goes before every column
      // except the first.
      localStringBuilder.append(quoteIdentifier(str)).append("=").append("B.").append(quoteIdentifier(str));
    }
    // Both table names are concatenated exactly as passed, without going through quoteIdentifier.
    return "INSERT INTO " + paramString1 + " SELECT * FROM " + paramString2 + " AS B " + "ON DUPLICATE KEY UPDATE " + localStringBuilder.toString();
  }
  
  @Override
  public String getVersion()
    throws Exception
  {
    return "4.1.0";
  }
  
  @Override
  public String quoteIdentifier(String paramString)
  {
    // Backticks are doubled before wrapping, so a`b becomes `a``b`.
    if ((!StringUtil.isEmpty(paramString)) && (paramString.indexOf('`') != -1)) {
      paramString = StringUtil.replace(paramString, "`", "``");
    }
    return String.format(getQuoteFormat(), new Object[] { paramString });
  }
}
