package SelveVik;

class MySqlDatabaseDriver
  extends DatabaseDriver
{
  public MySqlDatabaseDriver()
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
    return new MySqlDatabaseDriver();
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return copy();
  }

}
