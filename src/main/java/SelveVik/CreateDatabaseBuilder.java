/*
 * Renders a CREATE DATABASE node back to SQL and masks the sensitive keys inside a DBURL option;
 * any other node gives an empty string.
 */
package SelveVik;

 final class CreateDatabaseBuilder extends SensitiveKeysBase {
	public String toSql() {
		if (!(node instanceof CreateDatabaseStatement))
			return "";

		CreateDatabaseStatement CreateDatabase = (CreateDatabaseStatement) node;
		StringBuilder statement = new StringBuilder();
		statement.append("CREATE DATABASE ");

		if (CreateDatabase.isIfNotExists())
			statement.append("IF NOT EXISTS ");

		statement.append(CreateDatabase.getName());
		StringBuilder optionText = new StringBuilder();

		// Options are written as name = 'value' and joined by commas, e.g. a = '1', b = '2'.
		// Values other than DBURL go in as they are, with no escaping.
		for (int i = 0; i < CreateDatabase.optionCount(); i++) {
			if (optionText.length() > 0)
				optionText.append(", ");

			NameValuePair option = CreateDatabase.getOption(i);

			optionText.append(option.name);
			optionText.append(" = '");

			if (StringUtil.equalsIgnoreCase("DBURL", option.name))
				optionText.append(StringUtil.maskConnectionString((String) option.value, SENSITIVE_KEYS));
			else
				optionText.append(option.value);

			optionText.append("'");
		}

		// The space is appended even when there are no options, so the text then ends in a
		// trailing space.
		statement.append(" ");
		statement.append(optionText.toString());

		return statement.toString();
	}
}
