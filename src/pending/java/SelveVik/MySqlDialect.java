package SelveVik;

import java.util.List;

class MySqlDialect
  extends Connection2
{
  public static final SqlNodeVisitor DEFAULT_MAPPING = new MySqlNodeVisitor();
  
  @Override
  public String a()
  {
    return "com.mysql.jdbc.Driver";
  }
  
  @Override
  public SqlNodeVisitor g()
  {
    return DEFAULT_MAPPING;
  }
  
  @Override
  public String b()
  {
    return "`%s`";
  }
  
  @Override
  public Connection2 c()
  {
    return new MySqlDialect();
  }
  
  @Override
  public boolean d()
  {
    return true;
  }
  
  @Override
  public boolean e()
  {
    return false;
  }
  
  @Override
  public boolean f()
  {
    return true;
  }
  
  @Override
  public String a(String paramString1, String paramString2, List<String> paramList, int[] paramArrayOfInt)
    throws Exception
  {
    StringBuilder localStringBuilder = new StringBuilder();
    for (int i = 0; i < paramList.size(); i++)
    {
      String str = paramList.get(i);
      if (localStringBuilder.length() > 0) {
        localStringBuilder.append(",");
      }
      // Each column is set from the incoming row aliased B, for example `a`=B.`a`.
      localStringBuilder.append(d(str)).append("=").append("B.").append(d(str));
    }
    // Rows of the source table are inserted, and key collisions update the listed columns instead
    // of failing.
    return "INSERT INTO " + paramString1 + " SELECT * FROM " + paramString2 + " AS B " + "ON DUPLICATE KEY UPDATE " + localStringBuilder.toString();
  }
  
  @Override
  public String i()
    throws Exception
  {
    return "4.1.0";
  }
  
  @Override
  public String e(String paramString)
  {
    if ((!StringUtil.G(paramString)) && (paramString.indexOf('`') != -1)) {
      // Backticks are doubled so the name stays inside one quoted identifier, e.g. a`b becomes
      // `a``b`.
      paramString = StringUtil.replaceAll2(paramString, "`", "``");
    }
    return String.format(b(), new Object[] { paramString });
  }
}
