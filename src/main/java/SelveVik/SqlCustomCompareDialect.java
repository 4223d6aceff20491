package SelveVik;

/**
 * Custom comparison operators that are specific to a certain SQL dialect.
 */
public class SqlCustomCompareDialect extends SqlNodeVisitor {

	@Override
	public String visitTableName(SqlTokenReader tokenReader) throws Exception {

		// Returns the first configured operator that matches the next token, without consuming it.
		// Returns null if none match or none are configured.
		String[] operators = Settings.instance.getValues(DriverProperty.SQLDialectCustomCompareOp);
		if (operators != null) {
			Token start = tokenReader.peekToken();
			for (String operator : operators) {
				if (start.matchesText(operator)) {
					return operator;
				}
			}
		}

		return null;
	}

}
