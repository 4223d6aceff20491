package SelveVik;

import java.util.ArrayList;

/**
 * A parsed SET statement: a comma-separated list of assignments, each with a scope, a variable
 * name and a value.
 * <ul>
 * <li>SET name = value and SET SESSION|LOCAL name = value give the scope SESSION,</li>
 * <li>SET GLOBAL name = value and SET @@GLOBAL.name = value give the scope GLOBAL,</li>
 * <li>SET @name = value gives the scope "@" of a user variable,</li>
 * <li>SET NAMES charset [COLLATE collation] gives the name NAMES and the value
 * "charset.collation".</li>
 * </ul>
 * A value of one token is kept as its text and NULL as null; a longer value is kept as the text it
 * was written with.
 */
class SetStatement extends ResultNode {

	private ArrayList<String> scopes = new ArrayList<String>();
	private ArrayList<String> names = new ArrayList<String>();
	private ArrayList<Object> values = new ArrayList<Object>();

	public SetStatement(SqlTokenReader reader, SqlNodeVisitor visitor) throws Exception {
		super(visitor);

		reader.expectToken("SET");
		parseAssignment(reader);
		while (reader.peekToken().isSymbol(",")) {
			reader.nextToken();
			parseAssignment(reader);
		}

		Token t = reader.peekToken();
		if (!t.isEmptyToken() && !t.isDelimiter())
			throw reader.syntaxError(ErrorChainFactory.format("Unexpected token encountered: [{0}].", t.text));
	}

	/**
	 * Used only by clone, which fills the fields through copyFrom.
	 */
	private SetStatement() {
		super(null);
	}

	private void parseAssignment(SqlTokenReader reader) throws Exception {
		Token t = reader.nextToken();
		String scope = "SESSION";
		String name;

		if (t.matchesText("NAMES") && !t.quoted) {
			String charset = reader.nextToken().text;
			String collation = "";
			if (reader.peekToken().matchesText("COLLATE")) {
				reader.nextToken();
				collation = reader.nextToken().text;
			}
			add(scope, "NAMES", collation.length() == 0 ? charset : charset + "." + collation);
			return;
		}

		if (t.text.startsWith("@@")) {
			// @@name, @@GLOBAL.name or @@SESSION.name
			name = t.text.substring(2);
			if (reader.peekToken().isSymbol(".")) {
				reader.nextToken();
				scope = name.equalsIgnoreCase("GLOBAL") ? "GLOBAL" : "SESSION";
				name = reader.nextToken().text;
			}
		} else if (t.text.startsWith("@")) {
			scope = "@";
			name = t.text.substring(1);
		} else if (!t.quoted && (t.matchesText("GLOBAL") || t.matchesText("SESSION") || t.matchesText("LOCAL"))) {
			scope = t.matchesText("GLOBAL") ? "GLOBAL" : "SESSION";
			name = reader.nextToken().text;
		} else {
			name = t.text;
		}

		if (name.length() == 0)
			throw reader.syntaxError(ErrorChainFactory.format("Expected a variable name."));

		Token op = reader.nextToken();
		if (op.isSymbol(":") && reader.peekToken().isSymbol("="))
			op = reader.nextToken();
		if (!op.isSymbol("="))
			throw reader.syntaxError(ErrorChainFactory.format("Expected {0} but found {1}.", "=", op.text));

		add(scope, name, readValue(reader));
	}

	/**
	 * Reads the value up to the next comma outside parentheses, or to the end of the statement.
	 */
	private Object readValue(SqlTokenReader reader) throws Exception {
		int start = reader.getPosition();
		Token first = reader.nextToken();
		if (first.isEmptyToken())
			throw reader.syntaxError(ErrorChainFactory.format("Expected a value."));

		int depth = first.type == TokenType.Open ? 1 : 0;
		boolean single = true;
		while (true) {
			Token t = reader.peekToken();
			if (t.isEmptyToken() || t.isDelimiter() || (depth == 0 && t.isSymbol(",")))
				break;
			if (t.type == TokenType.Open)
				depth++;
			else if (t.type == TokenType.Close)
				depth--;
			reader.nextToken();
			single = false;
		}

		if (single && depth == 0) {
			if (first.type == TokenType.Null)
				return null;
			return first.text;
		}
		return reader.getText().substring(start, reader.getPosition()).trim();
	}

	private void add(String scope, String name, Object value) {
		scopes.add(scope);
		names.add(name);
		values.add(value);
	}

	/**
	 * The number of assignments.
	 */
	public int getAssignmentCount() {
		return names.size();
	}

	public String getScope(int i) {
		return scopes.get(i);
	}

	public String getName(int i) {
		return names.get(i);
	}

	public Object getValue(int i) {
		return values.get(i);
	}

	/**
	 * A SET statement has no child expressions to visit.
	 */
	@Override
	public void accept(ExpressionVisitor visitor) throws Exception {
	}

	@Override
	public Object clone() {
		SetStatement copy = new SetStatement();
		copy.copyFrom(this);
		return copy;
	}

	@Override
	protected void copyFrom(ResultNode source) {
		super.copyFrom(source);
		SetStatement other = (SetStatement) source;
		this.scopes = new ArrayList<String>(other.scopes);
		this.names = new ArrayList<String>(other.names);
		this.values = new ArrayList<Object>(other.values);
	}
}
