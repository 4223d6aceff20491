package SelveVik;

final class CreateUserStatement extends SensitiveKeysBase {
	public String toMaskedSql() {
		// Any other node type gives an empty string.
		if (!(node instanceof CreateUserStatement2)) {
			return "";
		}

		StringBuilder sb = new StringBuilder();

		CreateUserStatement2 st = (CreateUserStatement2) node;
		sb.append("CREATE USER ");
		if (st.getIfNotExists()) {
			sb.append("IF NOT EXISTS ");
		}
		sb.append(st.getUserName());
		// The password is always replaced by a fixed mask, so the text never contains it.
		sb.append(" IDENTIFIED BY '*****'");
		return sb.toString();
	}
}
