/*
 * Base for user and schema privilege sets: each has a fixed name, and subclasses store a YesNo
 * value per Privilege through setPrivilege and getPrivilege. A static table pairs each Privilege
 * constant with the SQL wording used for it, such as Grant_priv with GRANT OPTION and
 * Create_tmp_table_priv with CREATE TEMPORARY TABLES.
 */
package SelveVik;

import java.util.HashMap;

/**
 * Serves as an abstract class for user and schema privileges Provides common
 * Privilege names.
 */
abstract class PrivilegeBase
  {
  ///Declares the name of the user or schema
  private final String name;

   /**
   * Translates Privilege to human readable string.
   */
  private final static HashMap<Privilege, String> privilegeNames = new HashMap<Privilege,
      String> ();
  /**
   * Filled once when the class loads; the table is private and this class does not change it
   * afterwards.
   */
  static
    {
    // Names differ from the constants where the SQL wording does: Proxies_priv is PROXY,
    // Show_db_priv is SHOW DATABASES and Repl_slave_priv is REPLICATION SLAVE.
    privilegeNames.put(Privilege.All_priv, "ALL");
    privilegeNames.put(Privilege.Alter_priv, "ALTER");
    privilegeNames.put(Privilege.Alter_routine_priv, "ALTER ROUTINE");
    privilegeNames.put(Privilege.Create_priv, "CREATE");
    privilegeNames.put(Privilege.Create_routine_priv, "CREATE ROUTINE");
    privilegeNames.put(Privilege.Create_tablespace_priv, "CREATE TABLESPACE");
    privilegeNames.put(Privilege.Create_tmp_table_priv,
                       "CREATE TEMPORARY TABLES");
    privilegeNames.put(Privilege.Create_user_priv, "CREATE USER");
    privilegeNames.put(Privilege.Create_view_priv, "CREATE VIEW");
    privilegeNames.put(Privilege.Delete_priv, "DELETE");
    privilegeNames.put(Privilege.Drop_priv, "DROP");
    privilegeNames.put(Privilege.Event_priv, "EVENT");
    privilegeNames.put(Privilege.Execute_priv, "EXECUTE");
    privilegeNames.put(Privilege.File_priv, "FILE");
    privilegeNames.put(Privilege.Grant_priv, "GRANT OPTION");
    privilegeNames.put(Privilege.Index_priv, "INDEX");
    privilegeNames.put(Privilege.Insert_priv, "INSERT");
    privilegeNames.put(Privilege.Lock_tables_priv, "LOCK TABLES");
    privilegeNames.put(Privilege.Proxies_priv, "PROXY");
    privilegeNames.put(Privilege.References_priv, "REFERENCES");
    privilegeNames.put(Privilege.Reload_priv, "RELOAD");
    privilegeNames.put(Privilege.Repl_client_priv, "REPLICATION CLIENT");
    privilegeNames.put(Privilege.Repl_slave_priv, "REPLICATION SLAVE");
    privilegeNames.put(Privilege.Select_priv, "SELECT");
    privilegeNames.put(Privilege.Show_db_priv, "SHOW DATABASES");
    privilegeNames.put(Privilege.Show_view_priv, "SHOW VIEW");
    privilegeNames.put(Privilege.Shutdown_priv, "SHUTDOWN");
    privilegeNames.put(Privilege.Super_priv, "SUPER");
    privilegeNames.put(Privilege.Trigger_priv, "TRIGGER");
    privilegeNames.put(Privilege.Update_priv, "UPDATE");
    }


  /**
   * Create a new schema or user privileges
   * 
   * @param name
   *            Name of the user or schema.
   */
  protected PrivilegeBase(String name)
    {
    // The name is final, so a privilege set cannot be renamed; a different name needs a new
    // object.
    this.name = name;
    }

  public String getName()
    {
    return this.name;
    }

  public abstract void setPrivilege(Privilege a_privilege, YesNo a_value);

  public abstract YesNo getPrivilege(Privilege a_privilege);
  
  /**
   * Redeclared public and without a checked exception, so each subclass must supply its own copy
   * and callers need not catch CloneNotSupportedException.
   */
  @Override
  public abstract Object clone();

  }
