package SelveVik;

import java.util.ArrayList;
import java.util.List;

final class UserPrivilegeRows extends BaseTable {
  private final AbstractEndpointRegistry priv;

  public UserPrivilegeRows(AbstractEndpointRegistry priv, ColumnSpec3[] cols) {
    super(null, cols);
    this.priv = priv;
  }

  @Override
  public ResultCursor3 buildResult() throws Exception {
    List<RowRecord2> all = new ArrayList<RowRecord2>();
    String[] dbs = priv.getDatabaseNames();
    // One builder is reused for every row; build() is called per user so each row takes the
    // current values.
    PropertyBuilder pb = new GrantDefaults();
    for (String db : dbs) {
      DatabasePrivileges ps = priv.getPrivileges(db);
      String[] users = ps.getUserNames();
      for (String user : users) {
        // Each privilege maps to "Y" or "N" for one user on one database.
        pb.set("User", user)
            .set("Db", db)
            .set("Select_priv", (ps.hasPrivilege(user, Privilege.Select_priv) ? "Y" : "N"))
            .set("Insert_priv", (ps.hasPrivilege(user, Privilege.Insert_priv) ? "Y" : "N"))
            .set("Update_priv", (ps.hasPrivilege(user, Privilege.Update_priv) ? "Y" : "N"))
            .set("Delete_priv", (ps.hasPrivilege(user, Privilege.Delete_priv) ? "Y" : "N"))
            .set("Create_priv", (ps.hasPrivilege(user, Privilege.Create_priv) ? "Y" : "N"))
            .set("Drop_priv", (ps.hasPrivilege(user, Privilege.Drop_priv) ? "Y" : "N"))
            .set("Grant_priv", (ps.hasPrivilege(user, Privilege.Grant_priv) ? "Y" : "N"))
            .set("Show_db_priv", (ps.hasPrivilege(user, Privilege.Show_db_priv) ? "Y" : "N"))
            .set("Show_view_priv", (ps.hasPrivilege(user, Privilege.Show_view_priv) ? "Y" : "N"))
            .set("Alter_priv", (ps.hasPrivilege(user, Privilege.Alter_priv) ? "Y" : "N"))
            .set("Lock_tables_priv", (ps.hasPrivilege(user, Privilege.Lock_tables_priv) ? "Y" : "N"));
        all.add(pb.build());
      }
    }
    return new ListResultSet(columns, all, converter);
  }
}
