/*
 * Renders the CreateStatement held in the inherited node as an ALTER USER or ALTER DATABASE
 * statement, and returns an empty string for any other node; user statements always show a masked
 * password, while database statements list each option as name = 'value'.
 */
package SelveVik;

import java.util.List;

/**
 * Builds ALTER string for db or user
 *
 */
final class AlterSqlBuilder extends SensitiveKeysBase {
  //~ Methods ..................................................................

  public String buildAlterSql() {
    if (!(node instanceof CreateStatement)) {
      return "";
    }

    CreateStatement stmt = (CreateStatement) node;
    StringBuilder   sb = new StringBuilder();

    sb.append("ALTER ");
    if (stmt.getType() == KeystoreScope.USER) {
      sb.append("USER ");
    } else {
      sb.append("DATABASE ");
    }
    if (stmt.isIfNotExists()) {
      sb.append("IF EXISTS ");
    }
    sb.append(stmt.getName());
    if (stmt.getType() == KeystoreScope.USER) {
      sb.append(" IDENTIFIED BY '*****'");
    } else {
      List<String> options = stmt.getOptionNames();
      StringBuilder optSb = new StringBuilder();

      for (String opt : options) {
        // Separators go only between options, so options A and B give A = 'x', B = 'y'; the DBURL
        // name match is case-insensitive and its value is passed through prepareFilePath with
        // SENSITIVE_KEYS.
        if (optSb.length() > 0) {
          optSb.append(", ");
        }
        NameValuePair nvp = stmt.getOption(opt);
        optSb.append(nvp.name).append(" = '");
        if (StringUtil.equalsIgnoreCase("DBURL", nvp.name)) {
          optSb.append(StringUtil.prepareFilePath((String) nvp.value,
              SENSITIVE_KEYS));
        } else {
          optSb.append(nvp.value);
        }
        optSb.append("'");
      }
      sb.append(" ").append(optSb.toString());
    }

    return sb.toString();
  }
}
