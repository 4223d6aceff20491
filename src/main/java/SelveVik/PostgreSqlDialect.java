package SelveVik;

/**
 * The SQL visitor of the PostgreSQL dialect: identifiers keep their case and go in double quotes.
 */
public class PostgreSqlDialect extends SqlNodeVisitor {

	protected final DatabaseInfo identifierCase = new DatabaseInfo("\"%s\"", "?", true, true, true, false, true);

	@Override
	public DatabaseInfo createDialect() {
		return identifierCase.copy();
	}

	/**
	 * Doubles each closing quote inside the name, so that the quoted name stays one identifier.
	 */
	@Override
	public String printJoined(String name, String prefix, String suffix) {
		return NameResolver.escape(name, prefix, suffix);
	}
}
