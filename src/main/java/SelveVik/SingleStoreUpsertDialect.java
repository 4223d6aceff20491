/*
 * Extends the MySQL dialect for SingleStore. It names that driver and builds an upsert that copies
 * every row of a staging table into the target, updating the non-key columns on duplicate keys.
 */
package SelveVik;

import java.util.List;

/**
 * This is the representation of the SingleStore dialect.
 */
class SingleStoreUpsertDialect extends MySqlDialect {
  @Override
  public String getDriverClassName() {
    return "cdata.jdbc.singlestore.SingleStoreDriver";
  }

  @Override
  public SqlValue createDialect() {
    return new SingleStoreUpsertDialect();
  }

  @Override
  public String buildUpsertSql(String tableName, String prefixName, List<String> iKeys, int[] compositeKey) throws Exception {
    StringBuilder merge = new StringBuilder();

    for (int i = 0; i < iKeys.size(); i++) {
      boolean ok = true;
      String columnName = iKeys.get(i);

      // compositeKey holds positions into iKeys, and each column listed there is a key that stays
      // out of the update list.
      for (int k = 0; k < compositeKey.length; k++)
        if (i == compositeKey[k]) {
          ok = false;
          break;
        }

      if (ok) {
        if (merge.length() > 0)
          merge.append(",");

        merge.append(quoteIdentifier(columnName)).append("=").append("VALUES(").append(quoteIdentifier(columnName)).append(")");
      }
    }

    // For iKeys id and name with compositeKey {0}, the update list holds only name set to
    // VALUES(name).
    String sql = "INSERT INTO " + tableName + " SELECT * FROM " + prefixName + " AS B ON DUPLICATE KEY UPDATE " + merge.toString();

    return sql;
  }
}
