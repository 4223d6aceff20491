/*
 * Builds a privilege row with host "%" and the reference, index, temporary-table, view, routine,
 * event and trigger privileges all set to "N".
 */
package SelveVik;

final class GrantDefaults extends PropertyBuilder
{
  @Override
  public ResultRow build() throws Exception
  {
    with("Host", "%");

    with("References_priv", "N");
    with("Index_priv", "N");
    with("Create_tmp_table_priv", "N");

    with("Create_view_priv", "N");
    with("Create_routine_priv", "N");
    with("Alter_routine_priv", "N");
    with("Event_priv", "N");
    with("Trigger_priv", "N");

    return super.build();
  }
}
