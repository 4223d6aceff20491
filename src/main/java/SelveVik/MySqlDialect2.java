package SelveVik;

class MySqlDialect2
  extends DatabaseDriver
{
  public MySqlDialect2()
  {
    super( CommandParserFactory.getInstance() );
    // Starts from the default options for MySQL.
    setOptions( DatabaseInfo.MYSQL.getDefaultOptions() );
  }

  @Override
  public String getDriverName()
  {
    return "MySQL";
  }
  
  @Override
  public DatabaseDriver copy()
  {
    // A copy is a new default dialect; options changed on this instance are not carried over.
    return new MySqlDialect2();
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return copy();
  }

}
