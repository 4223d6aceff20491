/*
 * Holds an enabled flag and host, user, password and database values; user and password are set
 * only through the two-argument constructor, and only the flag can be read back.
 */
package SelveVik;

class ObjectDefinition
{
  private boolean enabled;
  private String host;
  private String user;
  private String password;
  private String database;
  
  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public void setDatabase(String database)
  {
    this.database = database;
  }
  
  public ObjectDefinition()
  {
  }

  public ObjectDefinition(String user, String password)
  {
    this.user = user;
    this.password = password;
  }
}
