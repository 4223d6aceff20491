/*
 * Holds a named set of privilege grants as a map from Privilege to YesNo, with static tables for
 * the privilege vocabulary. PRIVILEGE_NAMES turns SQL privilege phrases into Privilege constants,
 * and ALL_PRIVILEGES lists the individual privileges without All_priv. setPrivilege overwrites any
 * earlier value for the same privilege. clone gives the copy its own map, so later changes to
 * either set do not reach the other.
 */
package SelveVik;

import java.util.HashMap;

final class PrivilegeSet extends PrivilegeBase {
    /**
     * Keys are uppercase phrases with single spaces, and HashMap lookups match exactly, so text
     * must be in this form before it is looked up.
     */
    private static final HashMap<String, Privilege> PRIVILEGE_NAMES = new HashMap();
    /**
     * Lists each concrete privilege once, in alphabetical order of constant name; All_priv itself
     * is left out.
     */
    public static final Privilege[] ALL_PRIVILEGES = new Privilege[]{Privilege.Alter_priv, Privilege.Alter_routine_priv, Privilege.Create_priv, Privilege.Create_routine_priv, Privilege.Create_tablespace_priv, Privilege.Create_tmp_table_priv, Privilege.Create_user_priv, Privilege.Create_view_priv, Privilege.Delete_priv, Privilege.Drop_priv, Privilege.Event_priv, Privilege.Execute_priv, Privilege.File_priv, Privilege.Grant_priv, Privilege.Index_priv, Privilege.Insert_priv, Privilege.Lock_tables_priv, Privilege.Proxies_priv, Privilege.References_priv, Privilege.Reload_priv, Privilege.Repl_client_priv, Privilege.Repl_slave_priv, Privilege.Select_priv, Privilege.Show_db_priv, Privilege.Show_view_priv, Privilege.Shutdown_priv, Privilege.Super_priv, Privilege.Trigger_priv, Privilege.Update_priv};
    /**
     * Has entries only for privileges explicitly set; the reference is final, but setPrivilege
     * changes the contents.
     */
    private final HashMap<Privilege, YesNo> privileges;

    static {
        PRIVILEGE_NAMES.put("ALL", Privilege.All_priv);
        PRIVILEGE_NAMES.put("ALTER", Privilege.Alter_priv);
        PRIVILEGE_NAMES.put("ALTER ROUTINE", Privilege.Alter_routine_priv);
        PRIVILEGE_NAMES.put("CREATE", Privilege.Create_priv);
        PRIVILEGE_NAMES.put("CREATE ROUTINE", Privilege.Create_routine_priv);
        PRIVILEGE_NAMES.put("CREATE TABLESPACE", Privilege.Create_tablespace_priv);
        PRIVILEGE_NAMES.put("CREATE TEMPORARY TABLES", Privilege.Create_tmp_table_priv);
        PRIVILEGE_NAMES.put("CREATE USER", Privilege.Create_user_priv);
        PRIVILEGE_NAMES.put("CREATE VIEW", Privilege.Create_view_priv);
        PRIVILEGE_NAMES.put("DELETE", Privilege.Delete_priv);
        PRIVILEGE_NAMES.put("DROP", Privilege.Drop_priv);
        PRIVILEGE_NAMES.put("EVENT", Privilege.Event_priv);
        PRIVILEGE_NAMES.put("EXECUTE", Privilege.Execute_priv);
        PRIVILEGE_NAMES.put("FILE", Privilege.File_priv);
        // GRANT OPTION and GRANT map to the same constant, as do SHOW and SHOW DATABASES below.
        // The map therefore has more keys than distinct privileges.
        PRIVILEGE_NAMES.put("GRANT OPTION", Privilege.Grant_priv);
        PRIVILEGE_NAMES.put("GRANT", Privilege.Grant_priv);
        PRIVILEGE_NAMES.put("INDEX", Privilege.Index_priv);
        PRIVILEGE_NAMES.put("INSERT", Privilege.Insert_priv);
        PRIVILEGE_NAMES.put("LOCK TABLES", Privilege.Lock_tables_priv);
        PRIVILEGE_NAMES.put("PROXY", Privilege.Proxies_priv);
        PRIVILEGE_NAMES.put("REFERENCES", Privilege.References_priv);
        PRIVILEGE_NAMES.put("RELOAD", Privilege.Reload_priv);
        PRIVILEGE_NAMES.put("REPLICATION CLIENT", Privilege.Repl_client_priv);
        PRIVILEGE_NAMES.put("REPLICATION SLAVE", Privilege.Repl_slave_priv);
        PRIVILEGE_NAMES.put("SELECT", Privilege.Select_priv);
        PRIVILEGE_NAMES.put("SHOW", Privilege.Show_db_priv);
        PRIVILEGE_NAMES.put("SHOW DATABASES", Privilege.Show_db_priv);
        PRIVILEGE_NAMES.put("SHOW VIEW", Privilege.Show_view_priv);
        PRIVILEGE_NAMES.put("SHUTDOWN", Privilege.Shutdown_priv);
        PRIVILEGE_NAMES.put("SUPER", Privilege.Super_priv);
        PRIVILEGE_NAMES.put("TRIGGER", Privilege.Trigger_priv);
        PRIVILEGE_NAMES.put("UPDATE", Privilege.Update_priv);
    }

    public PrivilegeSet(String str) {
        this(str, new HashMap());
    }

    /**
     * Private, so only clone can pass in a prefilled map; the public constructor always starts
     * empty.
     */
    private PrivilegeSet(String str, HashMap<Privilege, YesNo> hashMap) {
        super(str);
        this.privileges = hashMap;
    }

    @Override
    public void setPrivilege(Privilege privilege, YesNo privilegeLevel) {
        this.privileges.put(privilege, privilegeLevel);
    }

    @Override
    public YesNo getPrivilege(Privilege privilege) {
        // A privilege never set reads as YesNo.NO rather than null.
        return this.privileges.containsKey(privilege) ? this.privileges.get(privilege) : YesNo.NO;
    }

    @Override
    public Object clone() {
        // HashMap.clone copies the entries into a new map, so setPrivilege on either object leaves
        // the other unchanged; the YesNo values themselves are shared.
        return new PrivilegeSet(getName(), (HashMap) this.privileges.clone());
    }
}
