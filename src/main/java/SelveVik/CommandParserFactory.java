/*
 * Parses and prints MySQL-style statements and expressions. readStatement picks a statement node
 * from the first token, and looks one token further for CREATE, DROP and ALTER. visitExpression
 * turns @@ system variables and POSITION(x IN y) into function calls. printStatement renders
 * CREATE DATABASE, CREATE USER and ALTER nodes itself and hands other nodes to the base visitor.
 * The visitors return null for input they do not recognise, and getInstance hands out one shared
 * instance.
 */
package SelveVik;

public final class CommandParserFactory extends SqlNodeVisitor {
	private static CommandParserFactory instance = null;

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static SqlNodeVisitor getInstance() {
		if (instance == null)
			instance = new CommandParserFactory();

		return instance;
	}

	/**
	 * Parse an expression statement.
	 */
	@Override
	public AbstractNode visitExpression(SqlTokenReader reader) throws Exception {
		// The token is only peeked, so when neither branch matches, the reader stays where it was
		// and null is returned.
		Token token = reader.peekToken();
		String text = token.text;

		// Example: @@SESSION.sql_mode skips the dot and gives name sql_mode with scope SESSION,
		// while @@version gives name version with the default scope GLOBAL. The call's arguments
		// are the name first and the scope second.
		if (token.isParameter() && text.startsWith("@@")) {
			// we want to find system variables
			reader.nextToken();
			String scope = "GLOBAL";
			String name = null;

			if (token.matchesText("@@SESSION") || token.matchesText("@@GLOBAL")) {
				scope = text.substring(2);

				reader.skipToken(Token.DOT.text);

				Token vToken = reader.nextToken();
				name = vToken.text;
			} else {
				name = text.substring(2);
			}

			CloneableList args = new CloneableList();
			args.add(new NamedValueRef(ValueType.STRING, name));
			args.add(new NamedValueRef(ValueType.STRING, scope));
			return new FunctionCallExpr("MYSQL_SYSTEM_VARIABLE", token.text, args);
		}

		// POSITION is accepted only as POSITION(literal IN expression), where the first argument
		// is a string or number literal. On any mismatch the reader is rewound to start, so other
		// parsing can try the same tokens.
		if (token.matchesText("POSITION") && token.type == TokenType.Identifier) {
			int start = reader.getPosition();
			CloneableList args = new CloneableList();

			reader.nextToken();

			if (reader.peekToken().type != TokenType.Open) {
				reader.setPosition(start);
				return null;
			}

			reader.nextToken();

			Token token2 = reader.peekToken();
			NamedValueRef param1 = null;

			if (token2.type == TokenType.Str)
				param1 = new NamedValueRef(ValueType.STRING, token2.text);
			else if (token2.type == TokenType.Number)
				param1 = new NamedValueRef(ValueType.NUMBER, token2.text);
			else {
				reader.setPosition(start);
				return null;
			}

			args.add(param1);

			reader.nextToken();

			Token token3 = reader.peekToken();

			if (!(token3.matchesText("IN") && token3.type == TokenType.Identifier)) {
				reader.setPosition(start);
				return null;
			}

			reader.nextToken();

			// The text being searched is parsed as a full expression, using a fresh SelectQuery
			// built on the shared instance.
			args.add(RoutineParser.parseExpression(reader, new SelectQuery(CommandParserFactory.getInstance())));

			if (reader.peekToken().type != TokenType.Close) {
				reader.setPosition(start);
				return null;
			}

			reader.nextToken();

			return new FunctionCallExpr(text, args);
		}

		return null;
	}

	/**
	 * Parse a statement.
	 */

	@Override
	public ResultNode readStatement(SqlTokenReader reader) throws Exception {
		// The result is null for any first token not listed here, and also for CREATE, DROP or
		// ALTER followed by an unsupported word; in those cases the reader is restored.
		ResultNode n = null;
		Token token = reader.peekToken();

		if (token.text.startsWith("@")) {
			n = new LimitClause(reader, this);
		} else if (token.matchesText("SHOW")) {
			n = new ShowStatement(reader, this);
		} else if (token.matchesText("DESCRIBE") || token.matchesText("DESC") || token.matchesText("EXPLAIN")) {
			n = new CloneableStatement(reader, this);
		} else if (token.matchesText("SET")) {
			n = new SetStatement(reader, this);
		} else if (token.matchesText("USE")) {
			n = new MySqlUseStatement(reader, this);
		} else if (token.matchesText("HELP")) {
			n = new EmptyQueryRewriter(reader, this);
		} else if (token.matchesText("CREATE")) {
			// This is one token of lookahead. The reader is rewound before the CREATE keyword is
			// skipped, so the node constructor starts just after CREATE.
			int pos = reader.getPosition();
			reader.nextToken();

			Token nToken = reader.peekToken();

			if (nToken.matchesText("USER")) {
				reader.setPosition(pos);
				reader.skipToken("CREATE");
				n = new CreateUserNode(reader);
			} else if (nToken.matchesText("DATABASE")) {
				reader.setPosition(pos);
				reader.skipToken("CREATE");
				n = new CreateDatabaseStatement(reader);
			} else
				reader.setPosition(pos);
		} else if (token.matchesText("DROP")) {
			int pos = reader.getPosition();
			reader.nextToken();

			Token nToken = reader.peekToken();

			if (nToken.matchesText("DATABASE") || nToken.matchesText("USER")) {
				reader.setPosition(pos);
				reader.skipToken("DROP");
				n = new DropStatement(reader);
			} else
				reader.setPosition(pos);
		} else if (token.matchesText("ALTER")) {
			int pos = reader.getPosition();
			reader.nextToken();

			Token nToken = reader.peekToken();

			if (nToken.matchesText("DATABASE") || nToken.matchesText("USER")) {
				reader.setPosition(pos);
				reader.skipToken("ALTER");
				n = new CreateStatement(reader);
			} else
				reader.setPosition(pos);
		} else if (token.matchesText("GRANT")) {
			// GRANT and REVOKE are consumed here, so their nodes start at the following token.
			reader.nextToken();
			n = new ToWithClause(reader);
		} else if (token.matchesText("REVOKE")) {
			reader.nextToken();
			n = new FromClause(reader);
		} else if (isCommentHint(token)) {
			n = new LabelledNode(token.text);
		} else if (token.matchesText("LOCK") || token.matchesText("COMMIT") || token.matchesText("ROLLBACK") || token.matchesText("UNLOCK") || token.matchesText("BEGIN") || token.matchesText("END")) {
			reader.nextToken();
			n = new TransactionStatement(reader, this);
		} else if (token.matches("START")) {
			// Skips START and the word after it, then parses the rest as a transaction statement.
			reader.nextToken();
			reader.nextToken();
			n = new TransactionStatement(reader, this);
		} else if (token.matchesText("UPDATE")) {
			// The LIMIT check runs after the node has consumed its tokens, so it catches a LIMIT
			// left behind by the UPDATE parsing.
			n = new UpdateStatement(reader, this);

			if (reader.peekToken().matchesText("LIMIT"))
				throw SqlExceptions.create(new ErrorDetails(RemotingMessages.format("The LIMIT clause for UPDATE is not supported.")));
		} else if (token.matchesText("DELETE")) {
			n = new DeleteStatement(reader, this);

			// DELETE ... LIMIT is rejected after the statement is parsed.
			if (reader.peekToken().matchesText("LIMIT"))
				throw SqlExceptions.create(new ErrorDetails(RemotingMessages.format("The LIMIT clause for DELETE is not supported.")));
		}

		return n;
	}

	@Override
	public String printStatement(ResultNode node) throws Exception {
		// CREATE USER is printed in its masked form. CreateStatement is the node that
		// readStatement builds for ALTER DATABASE and ALTER USER.
		if (node instanceof CreateDatabaseStatement) {
			CreateDatabaseBuilder db = new CreateDatabaseBuilder();
			db.setNode(node);
			return db.toSql();
		} else if (node instanceof CreateUserNode) {
			CreateUserSqlBuilder user = new CreateUserSqlBuilder();
			user.setNode(node);
			return user.toMaskedSql();
		} else if (node instanceof CreateStatement) {
			AlterSqlBuilder alter = new AlterSqlBuilder();
			alter.setNode(node);
			return alter.buildAlterSql();
		}

		return super.printStatement(node);
	}

	private boolean isCommentHint(Token token) {
		// A comment whose text begins with ! becomes a labelled node that holds the comment text.
		return token.type == TokenType.Comment && token.text.startsWith("!");
	}
}
