package SelveVik;

/**
 * A client's statement: its text, its parse tree and the kind that the privilege checks and the
 * schema resolution go by.
 */
final class ParsedStatement {
	private final String sql;

	private final ResultNode statement;

	private final StatementKind type;

	private ParsedStatement(String sql, ResultNode statement, StatementKind type) {
		this.sql = sql;
		this.statement = statement;
		this.type = type;
	}

	static ParsedStatement of(String sql, ResultNode statement) {
		return new ParsedStatement(sql, statement, kindOf(statement));
	}

	/** A command that has no parse tree, such as COM_FIELD_LIST, checked by its kind alone. */
	static ParsedStatement of(String sql, StatementKind type) {
		return new ParsedStatement(sql, null, type);
	}

	public String getSql() {
		return this.sql;
	}

	public ResultNode getStatement() {
		return this.statement;
	}

	public StatementKind getType() {
		return this.type;
	}

	/**
	 * The kind of a tree from the server's parser (CommandParserFactory.readStatement) or the
	 * SQL parser behind it.
	 */
	static StatementKind kindOf(ResultNode node) {
		if (node instanceof SelectQuery)
			return StatementKind.SELECT;
		// UPSERT before INSERT: UpsertStatement extends InsertStatementBase.
		if (node instanceof UpsertStatement)
			return StatementKind.UPSERT;
		if (node instanceof InsertStatementBase)
			return StatementKind.INSERT;
		if (node instanceof UpdateStatement)
			return StatementKind.UPDATE;
		if (node instanceof DeleteStatement)
			return StatementKind.DELETE;
		if (node instanceof CreateTableStatement)
			return StatementKind.CREATE_TABLE;
		if (node instanceof CreateDatabaseStatement)
			return StatementKind.CREATE_DATABASE;
		if (node instanceof CreateUserNode)
			return StatementKind.CREATE_USER;
		// The server parser reads ALTER DATABASE/USER into a CreateStatement.
		if (node instanceof CreateStatement)
			return StatementKind.ALTER;
		if (node instanceof DropStatement)
			return StatementKind.DROP;
		if (node instanceof ToWithClause)
			return StatementKind.GRANT;
		if (node instanceof FromClause)
			return StatementKind.REVOKE;
		if (node instanceof MySqlUseStatement)
			return StatementKind.USE;
		if (node instanceof SetStatement)
			return StatementKind.SET;
		if (node instanceof CloneableStatement)
			return StatementKind.DESCRIBE;
		if (node instanceof CallStatement)
			return StatementKind.EXEC;
		if (node instanceof ShowStatement) {
			// ShowStatement kinds: 4 is SHOW COLUMNS/FIELDS, 33 SHOW TABLES.
			int kind = ((ShowStatement) node).getKind();
			return kind == 4 ? StatementKind.SHOW_COLUMNS : kind == 33 ? StatementKind.SHOW_TABLES : StatementKind.SHOW_OTHERS;
		}
		return StatementKind.OTHERS;
	}
}
