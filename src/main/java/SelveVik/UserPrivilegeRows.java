/*
 * Builds a privilege table with one row per database and user, holding the user, the database and
 * Y or N for eleven privileges. buildResult walks every database name from priv, asks it for that
 * database's privilege set, and adds a row for each of its users.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

final class UserPrivilegeRows extends BaseTable {
  private final AbstractEndpointRegistry priv;

  public UserPrivilegeRows(AbstractEndpointRegistry priv, ResultColumnInfo[] cols) {
    super(null, cols);
    this.priv = priv;
  }

  @Override
  public ResultRowCursor buildResult() throws Exception {
    List<ResultRow> all = new ArrayList<ResultRow>();
    String[] dbs = priv.getDatabaseNames();
    // One builder serves every row, and all thirteen keys are set again before each build call.
    PropertyBuilder pb = new GrantDefaults();
    for (String db : dbs) {
      Endpoint ps = priv.getPrivileges(db);
      String[] users = ps.getUserNames();
      for (String user : users) {
        pb.with("User", user)
            .with("Db", db)
            .with("Select_priv", (ps.hasPrivilege(user, Privilege.Select_priv) ? "Y" : "N"))
            .with("Insert_priv", (ps.hasPrivilege(user, Privilege.Insert_priv) ? "Y" : "N"))
            .with("Update_priv", (ps.hasPrivilege(user, Privilege.Update_priv) ? "Y" : "N"))
            .with("Delete_priv", (ps.hasPrivilege(user, Privilege.Delete_priv) ? "Y" : "N"))
            .with("Create_priv", (ps.hasPrivilege(user, Privilege.Create_priv) ? "Y" : "N"))
            .with("Drop_priv", (ps.hasPrivilege(user, Privilege.Drop_priv) ? "Y" : "N"))
            .with("Grant_priv", (ps.hasPrivilege(user, Privilege.Grant_priv) ? "Y" : "N"))
            .with("Show_db_priv", (ps.hasPrivilege(user, Privilege.Show_db_priv) ? "Y" : "N"))
            .with("Show_view_priv", (ps.hasPrivilege(user, Privilege.Show_view_priv) ? "Y" : "N"))
            .with("Alter_priv", (ps.hasPrivilege(user, Privilege.Alter_priv) ? "Y" : "N"))
            .with("Lock_tables_priv", (ps.hasPrivilege(user, Privilege.Lock_tables_priv) ? "Y" : "N"));
        all.add(pb.build());
      }
    }
    // The rows go into a ListResultSet with the columns and converter from BaseTable; no databases
    // or users give an empty result.
    return new ListResultSet(columns, all, converter);
  }
}
