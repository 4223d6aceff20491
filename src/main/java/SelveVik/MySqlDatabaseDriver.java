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
    // A copy is a new dialect that carries a copy of this instance's options.
    DatabaseDriver copy = new MySqlDatabaseDriver();
    copy.setOptions( getOptions().copy() );
    return copy;
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return copy();
  }

}
