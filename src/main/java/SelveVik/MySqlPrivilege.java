/*
 * Keeps one user's MySQL-style grants for a logon host in a map from Privilege to YesNo, where a
 * privilege missing from the map reads as NO. setPrivilege stores only the privileges that
 * isSupported accepts and ignores the rest without an error. The public constructor starts with an
 * empty map. The private constructor takes over whatever map it is given, so clone hands it a
 * shallow copy and the two objects can then change apart. A static table links grant keywords to
 * Privilege values, and PRIVILEGES lists the default set, which leaves out All_priv.
 */
package SelveVik;

import java.util.HashMap;

/**
 * MySQL style privilege implementation
 */
final class MySqlPrivilege extends PrivilegeBase
{
   // Instance variables
   private final String                        host;

   // Map for the privileges
   private final HashMap<Privilege, YesNo> privileges;

   /**
    * Keys are exact upper-case keywords, and HashMap matching is case-sensitive. Some values have
    * two spellings: both "GRANT" and "GRANT OPTION" map to Grant_priv, and both "SHOW" and "SHOW
    * VIEW" map to Show_view_priv.
    */
   private static final HashMap<String, Privilege>  privilegeByName = new HashMap<String, Privilege>();
   /**
    * Runs once when the class loads, so the table is filled before any instance exists.
    */
   static
   {
      privilegeByName.put("ALL", Privilege.All_priv);
      privilegeByName.put("ALTER", Privilege.Alter_priv);
      privilegeByName.put("ALTER ROUTINE", Privilege.Alter_routine_priv);
      privilegeByName.put("CREATE", Privilege.Create_priv);
      privilegeByName.put("CREATE ROUTINE", Privilege.Create_routine_priv);
      privilegeByName.put("CREATE TEMPORARY TABLES", Privilege.Create_tmp_table_priv);
      privilegeByName.put("CREATE VIEW", Privilege.Create_view_priv);
      privilegeByName.put("DELETE", Privilege.Delete_priv);
      privilegeByName.put("DROP", Privilege.Drop_priv);
      privilegeByName.put("EVENT", Privilege.Event_priv);
      privilegeByName.put("EXECUTE", Privilege.Execute_priv);
      privilegeByName.put("GRANT OPTION", Privilege.Grant_priv);
      privilegeByName.put("GRANT", Privilege.Grant_priv);
      privilegeByName.put("INDEX", Privilege.Index_priv);
      privilegeByName.put("INSERT", Privilege.Insert_priv);
      privilegeByName.put("LOCK TABLES", Privilege.Lock_tables_priv);
      privilegeByName.put("REFERENCES", Privilege.References_priv);
      privilegeByName.put("SELECT", Privilege.Select_priv);
      privilegeByName.put("SHOW", Privilege.Show_view_priv);
      privilegeByName.put("SHOW VIEW", Privilege.Show_view_priv);
      privilegeByName.put("TRIGGER", Privilege.Trigger_priv);
      privilegeByName.put("UPDATE", Privilege.Update_priv);
   }

   /**
    * Default list of privileges
    */
   public static final Privilege[] PRIVILEGES = {Privilege.Alter_priv,
                                                Privilege.Alter_routine_priv,
                                                Privilege.Create_priv,
                                                Privilege.Create_routine_priv,
                                                Privilege.Create_tmp_table_priv,
                                                Privilege.Create_view_priv,
                                                Privilege.Delete_priv,
                                                Privilege.Drop_priv,
                                                Privilege.Event_priv,
                                                Privilege.Execute_priv,
                                                Privilege.Grant_priv,
                                                Privilege.Index_priv,
                                                Privilege.Insert_priv,
                                                Privilege.Lock_tables_priv,
                                                Privilege.References_priv,
                                                Privilege.Select_priv,
                                                Privilege.Show_view_priv,
                                                Privilege.Trigger_priv,
                                                Privilege.Update_priv };

   /**
    * Creates the privileges for the user with no grants set.
    *
    * @param host the logon host
    * @param user the user name
    */
   public MySqlPrivilege(String host, String user)
   {
      // With an empty map, getPrivilege returns NO for every privilege until setPrivilege stores
      // one.
      this(host, user, new HashMap<Privilege, YesNo>());
   }

   /**
    * This sets the privileges for the user
    *
    * @param host the logon host
    * @param user the user name
    * @param privileges the privileges of the user
    */
   private MySqlPrivilege(String host, String user, HashMap<Privilege, YesNo> privileges)
   {
      super(user);
      this.host = host;
      // The map is kept by reference, not copied, so callers must pass a map that no other object
      // uses.
      this.privileges = privileges;
   }

   /**
    * Set the new permission for the User
    *
    * @param permission the permission to be changed
    */
   @Override
   public void setPrivilege(Privilege permission, YesNo value)
   {
      // Unsupported privileges are dropped without notice. For example, setPrivilege(Event_priv,
      // YES) stores nothing, so a later getPrivilege(Event_priv) still returns NO.
      if (isSupported(permission))
         privileges.put(permission, value);
   }

   /**
    * Retrieves the requested privilege
    *
    * @param privilege the privilege
    * @return the privilege grant code
    */
   @Override
   public YesNo getPrivilege(Privilege privilege)
   {
      // The containsKey check makes a missing key give NO instead of null. A null value stored
      // through setPrivilege is still returned as null.
      if (privileges.containsKey(privilege))
         return privileges.get(privilege);
      return YesNo.NO;
   }

   /**
    * This creates a clone/copy of this object
    */
   @Override
   public Object clone()
   {
      // Copying the map lets a later setPrivilege on either the original or the clone leave the
      // other unchanged. The cast is unchecked because HashMap.clone returns Object.
      return new MySqlPrivilege(host, getName(), (HashMap<Privilege, YesNo>)privileges.clone());
   }

   /**
    * Accepts 15 values, compared by reference. Five entries of PRIVILEGES are not among them:
    * Alter_routine_priv, Create_routine_priv, Create_tmp_table_priv, Event_priv and
    * Lock_tables_priv.
    */
   private static boolean isSupported(Privilege permission)
   {
      if (Privilege.Select_priv == permission)
         return true;
      else if (Privilege.Insert_priv == permission)
         return true;
      else if (Privilege.Update_priv == permission)
         return true;
      else if (Privilege.Delete_priv == permission)
         return true;
      else if (Privilege.Create_priv == permission)
         return true;
      else if (Privilege.Drop_priv == permission)
         return true;
      else if (Privilege.Grant_priv == permission)
         return true;
      else if (Privilege.References_priv == permission)
         return true;
      else if (Privilege.Index_priv == permission)
         return true;
      else if (Privilege.Alter_priv == permission)
         return true;
      else if (Privilege.Create_view_priv == permission)
         return true;
      else if (Privilege.Show_view_priv == permission)
         return true;
      else if (Privilege.Trigger_priv == permission)
         return true;
      else if (Privilege.Execute_priv == permission)
         return true;
      else if (Privilege.All_priv == permission)
         return true;
      // Null and every privilege not matched above fall through to false.
      return false;

   }
}
