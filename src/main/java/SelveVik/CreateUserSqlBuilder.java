/*
 * Rebuilds a CREATE USER statement from the node with the password shown as asterisks; any other
 * node type yields an empty string.
 */
package SelveVik;

final class CreateUserSqlBuilder extends SensitiveKeysBase {
	public String toMaskedSql() {
		if (!(node instanceof CreateUserNode)) {
			return "";
		}

		StringBuilder sb = new StringBuilder();

		CreateUserNode st = (CreateUserNode) node;
		sb.append("CREATE USER ");
		if (st.getIfNotExists()) {
			sb.append("IF NOT EXISTS ");
		}
		sb.append(st.getUserName());
		sb.append(" IDENTIFIED BY '*****'");
		return sb.toString();
	}
}
