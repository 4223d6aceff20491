/*
 * Fills a user row with fixed defaults and then lets the base builder produce it: host "%", most
 * privileges "N", with reload, table locking and both replication privileges set to "Y", zero
 * resource limits and the native password plugin.
 */
package SelveVik;

/**
 * Builds a user row with default privilege values.
 */
final class DefaultUserPrivileges extends PropertyBuilder
{
  public DefaultUserPrivileges()
  {
  }

  @Override
  public ResultRow build() throws Exception
  {
    with("Host", "%");
    with("Reload_priv", "Y");
    with("Shutdown_priv", "N");
    with("Process_priv", "N");
    with("File_priv", "N");
    with("References_priv", "N");
    with("Index_priv", "N");
    with("Super_priv", "N");
    with("Create_tmp_table_priv", "N");
    with("Lock_tables_priv", "Y");
    with("Repl_slave_priv", "Y");
    with("Repl_client_priv", "Y");
    with("Create_view_priv", "N");
    with("Create_routine_priv", "N");
    with("Alter_routine_priv", "N");
    with("Event_priv", "N");
    with("Trigger_priv", "N");
    // The limits are set as Integer objects rather than strings.
    with("max_questions", Integer.valueOf(0));
    with("max_updates", Integer.valueOf(0));
    with("max_connections", Integer.valueOf(0));
    with("max_user_connections", Integer.valueOf(0));
    with("plugin", "mysql_native_password");
    with("password_expired", "N");
    with("account_locked", "N");
    with("Create_Tablespace_priv", "N");
    return super.build();
  }
}
