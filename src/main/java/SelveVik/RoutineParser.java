package SelveVik;

/**
 * Static helpers over parsed statements: the join list of a FROM chain, and tests on names,
 * select lists and selects.
 */
public final class RoutineParser
{
	private RoutineParser()
	{
	}

	/**
	 * A real table name: not empty and not one of the placeholder names that TableSource gives to
	 * nested joins, nested queries and nameless nodes.
	 */
	public static boolean isValidName(String name)
	{
		return !StringUtil.isEmpty(name)
				&& !"NESTED_JOIN".equals(name)
				&& !"NESTED_QUERY".equals(name)
				&& !"____".equals(name);
	}

	/**
	 * Whether a select list holds a wildcard column ({@code *} or {@code t.*}).
	 */
	public static boolean isProcedure(CloneableList<NamedTypeBase> entries)
	{
		if (entries == null)
			return false;
		for (NamedTypeBase entry : entries)
		{
			if (entry instanceof NotNullCriteria)
				return true;
		}
		return false;
	}

	/**
	 * Adds to {@code joins} every join reachable from {@code root}: those inside a nested join
	 * first, then the chain of the node itself, each followed by the joins nested in its target.
	 */
	public static void linkRoot(CloneableList<Argument> joins, TableSource root)
	{
		if (joins == null || root == null)
			return;
		if (root.hasParent())
			linkRoot(joins, root.getParent());
		for (Argument join = root.getFilter(); join != null; join = join.getTarget() == null ? null : join.getTarget().getFilter())
		{
			joins.add(join);
			if (join.getTarget() != null && join.getTarget().hasParent())
				linkRoot(joins, join.getTarget().getParent());
		}
	}

	/**
	 * Whether the select joins tables (its FROM chain holds at least one join).
	 */
	public static boolean hasJoins(SelectQuery select)
	{
		return select.newParameters() != null && select.newParameters().size() > 0;
	}

	/**
	 * Whether the select reads more than one FROM item (a comma-separated FROM list).
	 */
	public static boolean hasMultipleFromItems(SelectQuery select)
	{
		return select.getFromItems() != null && select.getFromItems().size() > 1;
	}

	// ---------------------------------------------------------------- expressions
	//
	// A recursive-descent parser over SqlTokenReader. Precedence, lowest first: OR, AND, NOT,
	// comparisons and predicates (=, <>, <, <=, >, >=, IS [NOT] NULL, IS [NOT] DISTINCT FROM,
	// [NOT] LIKE ... [ESCAPE ...], [NOT] IN (...), [NOT] BETWEEN ... AND ...), + - ||, * / %,
	// unary minus, then literals, parameters, columns, function calls, CASE and parentheses.

	/**
	 * Words that end an expression or a table reference rather than name a column or an alias.
	 */
	private static final String[] RESERVED = { "SELECT", "FROM", "WHERE", "GROUP", "HAVING", "ORDER", "LIMIT",
			"OFFSET", "UNION", "EXCEPT", "INTERSECT", "ON", "USING", "JOIN", "INNER", "LEFT", "RIGHT", "FULL",
			"CROSS", "OUTER", "NATURAL", "SET", "VALUES", "AS", "AND", "OR", "NOT", "IS", "IN", "LIKE", "BETWEEN",
			"ESCAPE", "WHEN", "THEN", "ELSE", "END", "CASE", "INTO", "WITH", "RETURNING", "WINDOW" };

	/**
	 * Parses one expression; the same as parseExpression.
	 */
	public static AbstractNode convert(SqlTokenReader reader, ResultNode context) throws Exception
	{
		return parseExpression(reader, context);
	}

	/**
	 * Parses one expression or condition, leaving the reader on the token after it.
	 */
	public static AbstractNode parseExpression(SqlTokenReader reader, ResultNode context) throws Exception
	{
		return parseOr(reader, context);
	}

	/**
	 * Parses the WHERE keyword and the condition after it. A plain expression becomes
	 * {@code expr IS TRUE}.
	 */
	public static AbstractUpdateCommand parseWhere(SqlTokenReader reader, ResultNode context) throws Exception
	{
		reader.skipToken("WHERE");
		return toCondition(parseExpression(reader, context));
	}

	/**
	 * Parses a WHERE clause when one follows; otherwise returns null and reads nothing.
	 */
	public static AbstractUpdateCommand parseCondition(SqlTokenReader reader, ResultNode context) throws Exception
	{
		if (reader.isAtEnd() || !isWord(reader.peekToken(), "WHERE"))
			return null;
		return parseWhere(reader, context);
	}

	private static AbstractUpdateCommand toCondition(AbstractNode expr)
	{
		if (expr instanceof AbstractUpdateCommand)
			return (AbstractUpdateCommand) expr;
		return new ComparisonCondition(expr, CompareOp.IS, "PREDICT TRUE", new NamedValueRef(TypedValue.trueValue()));
	}

	private static AbstractNode parseOr(SqlTokenReader reader, ResultNode context) throws Exception
	{
		AbstractNode left = parseAnd(reader, context);
		while (isWord(reader.peekToken(), "OR"))
		{
			reader.nextToken();
			AbstractNode right = parseAnd(reader, context);
			left = new AndCondition(toCondition(left), LogicalOp.Or, toCondition(right));
		}
		return left;
	}

	private static AbstractNode parseAnd(SqlTokenReader reader, ResultNode context) throws Exception
	{
		AbstractNode left = parseNot(reader, context);
		while (isWord(reader.peekToken(), "AND"))
		{
			reader.nextToken();
			AbstractNode right = parseNot(reader, context);
			left = new AndCondition(toCondition(left), LogicalOp.And, toCondition(right));
		}
		return left;
	}

	private static AbstractNode parseNot(SqlTokenReader reader, ResultNode context) throws Exception
	{
		if (isWord(reader.peekToken(), "NOT"))
		{
			reader.nextToken();
			return new BooleanExpressionWrapper(toCondition(parseNot(reader, context)));
		}
		return parsePredicate(reader, context);
	}

	private static AbstractNode parsePredicate(SqlTokenReader reader, ResultNode context) throws Exception
	{
		AbstractNode left = parseAdditive(reader, context);
		Token token = reader.peekToken();

		CompareOp op = comparisonOf(token);
		if (op != null)
		{
			reader.nextToken();
			String quantifier = null;
			Token next = reader.peekToken();
			if (isWord(next, "ANY") || isWord(next, "ALL") || isWord(next, "SOME"))
			{
				reader.nextToken();
				quantifier = next.text.toUpperCase();
			}
			// op ANY|SOME (SELECT ...) and op ALL (SELECT ...) compare with the rows of a subquery
			if (quantifier != null && reader.peekToken().type == TokenType.Open
					&& isWord(reader.peekTokens(2)[1], "SELECT"))
			{
				reader.nextToken();
				BoundedRowSet query = parseQuery(reader, ownerOf(context));
				reader.skipToken(Token.CLOSE_PAREN.text);
				return new CriticalExtensionNode(left, query, "ALL".equals(quantifier), op);
			}
			AbstractNode right = parseAdditive(reader, context);
			return new ComparisonCondition(left, op, quantifier, right);
		}

		if (isWord(token, "IS"))
		{
			reader.nextToken();
			boolean not = false;
			if (isWord(reader.peekToken(), "NOT"))
			{
				reader.nextToken();
				not = true;
			}
			if (isWord(reader.peekToken(), "DISTINCT"))
			{
				reader.nextToken();
				reader.skipToken("FROM");
				AbstractNode right = parseAdditive(reader, context);
				return new ComparisonCondition(left, not ? CompareOp.NOT_DISTINCT_FROM : CompareOp.DISTINCT_FROM, right);
			}
			Token value = reader.nextToken();
			if (value.type == TokenType.Null)
				return new ComparisonCondition(left, not ? CompareOp.IS_NOT : CompareOp.IS, NamedValueRef.getNullInstance());
			if (value.type == TokenType.Bool)
				return new ComparisonCondition(left, not ? CompareOp.IS_NOT : CompareOp.IS,
						new NamedValueRef(ValueType.BOOLEAN, value.text.toUpperCase()));
			throw reader.syntaxError(ErrorChainFactory.format("Expected NULL after IS but found '{0}'.", value.text));
		}

		boolean not = false;
		if (isWord(token, "NOT"))
		{
			Token[] two = reader.peekTokens(2);
			if (isWord(two[1], "LIKE") || isWord(two[1], "IN") || isWord(two[1], "BETWEEN"))
			{
				reader.nextToken();
				not = true;
				token = reader.peekToken();
			}
		}

		if (isWord(token, "LIKE"))
		{
			reader.nextToken();
			AbstractNode pattern = parseAdditive(reader, context);
			AbstractNode escape = null;
			if (isWord(reader.peekToken(), "ESCAPE"))
			{
				reader.nextToken();
				escape = parseAdditive(reader, context);
			}
			AbstractUpdateCommand like = new ComparisonCondition(left, CompareOp.LIKE, null, pattern, escape);
			return not ? new BooleanExpressionWrapper(like) : like;
		}
		if (isWord(token, "IN"))
		{
			reader.nextToken();
			reader.skipToken(Token.OPEN_PAREN.text);
			if (isWord(reader.peekToken(), "SELECT"))
			{
				BoundedRowSet query = parseQuery(reader, ownerOf(context));
				reader.skipToken(Token.CLOSE_PAREN.text);
				AbstractUpdateCommand in = new CriticalExtensionNode(left, query, false, CompareOp.IN);
				return not ? new BooleanExpressionWrapper(in) : in;
			}
			AbstractNode[] values = parseList(reader, context);
			reader.skipToken(Token.CLOSE_PAREN.text);
			return new ComparisonCondition(left, not ? CompareOp.NOT_IN : CompareOp.IN, new NodeSequence(values));
		}
		if (isWord(token, "BETWEEN"))
		{
			reader.nextToken();
			AbstractNode low = parseAdditive(reader, context);
			reader.skipToken("AND");
			AbstractNode high = parseAdditive(reader, context);
			AbstractUpdateCommand between = new AndCondition(new ComparisonCondition(left, CompareOp.BIGGER_EQUAL, low),
					LogicalOp.And, new ComparisonCondition((AbstractNode) left.clone(), CompareOp.SMALLER_EQUAL, high));
			return not ? new BooleanExpressionWrapper(between) : between;
		}
		return left;
	}

	private static CompareOp comparisonOf(Token token)
	{
		if (token.type != TokenType.Operator)
			return null;
		switch (token.text)
		{
			case "=":
			case "==":
				return CompareOp.EQUAL;
			case "<>":
			case "!=":
				return CompareOp.NOT_EQUAL;
			case "<":
				return CompareOp.SMALLER;
			case "<=":
				return CompareOp.SMALLER_EQUAL;
			case ">":
				return CompareOp.BIGGER;
			case ">=":
				return CompareOp.BIGGER_EQUAL;
			default:
				return null;
		}
	}

	private static AbstractNode parseAdditive(SqlTokenReader reader, ResultNode context) throws Exception
	{
		AbstractNode left = parseMultiplicative(reader, context);
		while (true)
		{
			Token token = reader.peekToken();
			ArithmeticOperator op = null;
			if (token.isSymbol("+"))
				op = ArithmeticOperator.PLUS;
			else if (token.isSymbol("-"))
				op = ArithmeticOperator.MINUS;
			else if (token.isSymbol("||"))
				op = ArithmeticOperator.CONCAT;
			if (op == null)
				return left;
			reader.nextToken();
			left = new ArithmeticExpr(op, left, parseMultiplicative(reader, context));
		}
	}

	private static AbstractNode parseMultiplicative(SqlTokenReader reader, ResultNode context) throws Exception
	{
		AbstractNode left = parseUnary(reader, context);
		while (true)
		{
			Token token = reader.peekToken();
			ArithmeticOperator op = null;
			if (token.isSymbol("*"))
				op = ArithmeticOperator.MULTIPLY;
			else if (token.isSymbol("/"))
				op = ArithmeticOperator.DIVIDE;
			else if (token.isSymbol("%"))
				op = ArithmeticOperator.MODULUS;
			if (op == null)
				return left;
			reader.nextToken();
			left = new ArithmeticExpr(op, left, parseUnary(reader, context));
		}
	}

	private static AbstractNode parseUnary(SqlTokenReader reader, ResultNode context) throws Exception
	{
		Token token = reader.peekToken();
		if (token.isSymbol("-") || token.isSymbol("+"))
		{
			reader.nextToken();
			Token next = reader.peekToken();
			// a signed number stays one literal
			if (next.type == TokenType.Number)
			{
				reader.nextToken();
				return new NamedValueRef(ValueType.NUMBER, token.isSymbol("-") ? "-" + next.text : next.text);
			}
			AbstractNode operand = parseUnary(reader, context);
			if (token.isSymbol("+"))
				return operand;
			return new ArithmeticExpr(ArithmeticOperator.MINUS, new NamedValueRef(ValueType.NUMBER, "0"), operand);
		}
		return parsePrimary(reader, context);
	}

	private static AbstractNode parsePrimary(SqlTokenReader reader, ResultNode context) throws Exception
	{
		Token token = reader.nextToken();
		switch (token.type)
		{
			case Number:
				return new NamedValueRef(ValueType.NUMBER, token.text);
			case Str:
				return new NamedValueRef(ValueType.STRING, token.text);
			case Bool:
				return new NamedValueRef(ValueType.BOOLEAN, token.text.toUpperCase());
			case Null:
				return NamedValueRef.getNullInstance();
			case Parameter:
				return parameterOf(reader, token, context);
			case ESCInitiator:
				return parseEscape(reader, context);
			case Open:
			{
				if (isWord(reader.peekToken(), "SELECT"))
				{
					BoundedRowSet query = parseQuery(reader, ownerOf(context));
					reader.skipToken(Token.CLOSE_PAREN.text);
					return new SourceWrapper(query);
				}
				AbstractNode[] items = parseList(reader, context);
				reader.skipToken(Token.CLOSE_PAREN.text);
				return items.length == 1 ? items[0] : new NodeSequence(items);
			}
			default:
				break;
		}
		if (token.isSymbol("*"))
			return new NotNullCriteria();
		if (token.isEmptyToken() || (token.type != TokenType.Identifier && token.type != TokenType.Keyword))
			throw reader.syntaxError(ErrorChainFactory.format("Unexpected '{0}' in expression.",
					token.isEmptyToken() ? "end of statement" : token.text));

		if (!token.quoted && token.matchesText("CASE"))
			return parseCase(reader, context);
		if (!token.quoted && token.matchesText("EXISTS") && reader.peekToken().type == TokenType.Open)
			return new ExistsSubqueryCondition(parseSubquery(reader, ownerOf(context)));
		// LEFT(..) and RIGHT(..) are the string functions, not the joins
		if (!token.quoted && isReserved(token) && !((token.matchesText("LEFT") || token.matchesText("RIGHT"))
				&& reader.peekToken().type == TokenType.Open))
			throw reader.syntaxError(ErrorChainFactory.format("Unexpected '{0}' in expression.", token.text));

		// a function call
		if (reader.peekToken().type == TokenType.Open)
		{
			reader.nextToken();
			CloneableList<AbstractNode> args = token.quoted ? null : parseKeywordArguments(token, reader, context);
			if (args == null && reader.peekToken().type != TokenType.Close)
			{
				args = new CloneableList<AbstractNode>();
				// f(DISTINCT x) is f over the DISTINCT function of x, as COUNT(DISTINCT x) is rewritten
				boolean distinct = isWord(reader.peekToken(), "DISTINCT");
				if (distinct)
					reader.nextToken();
				for (AbstractNode arg : parseList(reader, context))
					args.add(arg);
				if (distinct)
					args = new CloneableList<AbstractNode>(java.util.List.of(new FunctionCallExpr("DISTINCT", args)));
			}
			if (args == null)
				args = new CloneableList<AbstractNode>();
			reader.skipToken(Token.CLOSE_PAREN.text);
			return new FunctionCallExpr(token.text, args);
		}
		// CURRENT_DATE, CURRENT_TIMESTAMP... without parentheses are the calls of that name
		if (!token.quoted && reader.peekToken().type != TokenType.Dot && SqlTypes.isKeyword(token.text))
			return new FunctionCallExpr(token.text, new CloneableList<AbstractNode>());

		// a column, qualified by its table (and schema) when dotted; t.* is every column of t
		java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
		parts.add(token.text);
		while (reader.peekToken().type == TokenType.Dot)
		{
			reader.nextToken();
			Token part = reader.nextToken();
			if (part.isSymbol("*"))
				return new NotNullCriteria(tableOf(parts, parts.size()));
			parts.add(part.text);
		}
		String column = parts.get(parts.size() - 1);
		if (parts.size() == 1)
			return new NamedColumn(column);
		return new NamedColumn(tableOf(parts, parts.size() - 1), column);
	}

	/**
	 * A JDBC escape after its '{': {fn f(..)} is the call named "fn f", whose name
	 * DateFunctionRewriter takes the prefix off (UCASE to UPPER...); {d '..'}, {t '..'}, {ts '..'}
	 * are the literal cast to DATE, TIME, TIMESTAMP.
	 */
	private static AbstractNode parseEscape(SqlTokenReader reader, ResultNode context) throws Exception
	{
		Token kind = reader.nextToken();
		AbstractNode value = parsePrimary(reader, context);
		if (kind.matchesText("fn") && value instanceof FunctionCallExpr)
		{
			// the SQL_TSI_ interval of TIMESTAMPADD/TIMESTAMPDIFF is a keyword, as the rewriter reads it
			CloneableList<AbstractNode> args = ((FunctionCallExpr) value).getArguments();
			if (!args.isEmpty() && args.get(0) instanceof NamedColumn
					&& ((NamedColumn) args.get(0)).getName().toUpperCase().startsWith("SQL_TSI_"))
				args.set(0, new KeywordNode(((NamedColumn) args.get(0)).getName()));
			value = new FunctionCallExpr("fn " + ((FunctionCallExpr) value).getName(), args);
		}
		else if (kind.matchesText("d") || kind.matchesText("t") || kind.matchesText("ts"))
			value = new FunctionCallExpr("CAST", new CloneableList<AbstractNode>(java.util.List.of(value, new NamedValueRef(
					ValueType.STRING, kind.matchesText("d") ? "DATE" : kind.matchesText("t") ? "TIME" : "TIMESTAMP"))));
		else
			throw reader.syntaxError(ErrorChainFactory.format("Unexpected '{0}' in expression.", kind.text));
		reader.skipToken(Token.ESC_CLOSE.text);
		return value;
	}

	/**
	 * The arguments of the calls written with keywords between them, in the order their functions
	 * take them: CAST(x AS type[(size[, scale])]) as CAST(x, 'type'[, size[, scale]]), EXTRACT(part
	 * FROM x) as EXTRACT('part', x), TRIM([LEADING|TRAILING|BOTH] [chars] [FROM] x) as
	 * TRIM('mode', [chars,] x) (BOTH when not named). Null, having read nothing, for other calls.
	 */
	private static CloneableList<AbstractNode> parseKeywordArguments(Token name, SqlTokenReader reader,
			ResultNode context) throws Exception
	{
		CloneableList<AbstractNode> args = new CloneableList<AbstractNode>();
		if (name.matchesText("EXTRACT") && isWord(reader.peekTokens(2)[1], "FROM"))
		{
			args.add(new NamedValueRef(ValueType.STRING, reader.nextToken().text.toUpperCase()));
			reader.nextToken();
			args.add(parseExpression(reader, context));
		}
		else if (name.matchesText("CAST") && reader.peekToken().type != TokenType.Close)
		{
			args.addAll(java.util.List.of(parseList(reader, context)));
			if (isWord(reader.peekToken(), "AS"))
			{
				reader.nextToken();
				args.add(new NamedValueRef(ValueType.STRING, reader.nextToken().text));
				if (reader.peekToken().type == TokenType.Open)
				{
					reader.nextToken();
					args.addAll(java.util.List.of(parseList(reader, context)));
					reader.skipToken(Token.CLOSE_PAREN.text);
				}
			}
		}
		else if (name.matchesText("TRIM") && reader.peekToken().type != TokenType.Close)
		{
			Token mode = reader.peekToken();
			boolean named = isWord(mode, "LEADING") || isWord(mode, "TRAILING") || isWord(mode, "BOTH");
			if (named)
				reader.nextToken();
			if (!isWord(reader.peekToken(), "FROM"))
				args.addAll(java.util.List.of(parseList(reader, context)));
			boolean from = isWord(reader.peekToken(), "FROM");
			if (from)
			{
				reader.nextToken();
				args.add(parseExpression(reader, context));
			}
			if (named || from || args.size() == 1)
				args.add(0, new NamedValueRef(ValueType.STRING, named ? mode.text.toUpperCase() : "BOTH"));
		}
		else
			return null;
		return args;
	}

	/**
	 * CASE [operand] WHEN w THEN t ... [ELSE e] END, as the CASE function over
	 * [operand or null, w1, t1, ..., e].
	 */
	private static AbstractNode parseCase(SqlTokenReader reader, ResultNode context) throws Exception
	{
		CloneableList<AbstractNode> args = new CloneableList<AbstractNode>();
		if (isWord(reader.peekToken(), "WHEN"))
			args.add(null);
		else
			args.add(parseExpression(reader, context));
		while (isWord(reader.peekToken(), "WHEN"))
		{
			reader.nextToken();
			args.add(parseExpression(reader, context));
			reader.skipToken("THEN");
			args.add(parseExpression(reader, context));
		}
		if (args.size() < 3)
			throw reader.syntaxError(ErrorChainFactory.localize("Expected WHEN in CASE expression."));
		if (isWord(reader.peekToken(), "ELSE"))
		{
			reader.nextToken();
			args.add(parseExpression(reader, context));
		}
		reader.skipToken("END");
		return new FunctionCallExpr("CASE", args);
	}

	/**
	 * Comma-separated expressions.
	 */
	private static AbstractNode[] parseList(SqlTokenReader reader, ResultNode context) throws Exception
	{
		java.util.ArrayList<AbstractNode> items = new java.util.ArrayList<AbstractNode>();
		while (true)
		{
			items.add(parseExpression(reader, context));
			if (!reader.peekToken().isSymbol(","))
				break;
			reader.nextToken();
		}
		return items.toArray(new AbstractNode[items.size()]);
	}

	/**
	 * The object named by the first count parts, [[catalog.]schema.]name, kept as TableSource keeps
	 * names: the catalog under schema, the schema under table, and every part in columns.
	 */
	private static TableSource tableOf(java.util.List<String> parts, int count)
	{
		String[] names = parts.subList(0, count).toArray(new String[count]);
		String name = names[count - 1];
		String table = count > 1 ? names[count - 2] : null;
		String schema = count > 2 ? names[count - 3] : null;
		// TableSource keeps the last three parts in the places schema, table, name (a shorter name leaves
		// the first empty) and the leading parts of a longer name after them, in order (toDelimitedName)
		String[] columns = new String[Math.max(3, count)];
		System.arraycopy(names, Math.max(0, count - 3), columns, Math.max(0, 3 - count), Math.min(3, count));
		System.arraycopy(names, 0, columns, 3, Math.max(0, count - 3));
		return TableSource.builderOf(schema, table, name).setColumns(columns).build();
	}

	private static boolean isWord(Token token, String word)
	{
		return token != null && !token.quoted && token.type == TokenType.Identifier && token.matchesText(word);
	}

	private static boolean isReserved(Token token)
	{
		for (String word : RESERVED)
		{
			if (token.matchesText(word))
				return true;
		}
		return false;
	}

	// ---------------------------------------------------------------- names

	/**
	 * A dotted object name, [[catalog.]schema.]name, without an alias.
	 */
	public static TableSource parseName(SqlTokenReader reader) throws Exception
	{
		java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
		Token token = reader.nextToken();
		if (token.isEmptyToken())
			throw reader.syntaxError(ErrorChainFactory.localize("Expected table name but statement ended prematurely."));
		if (token.type != TokenType.Identifier && token.type != TokenType.Keyword)
			throw reader.syntaxError(ErrorChainFactory.format("Expected table name but found '{0}'.", token.text));
		parts.add(token.text);
		while (reader.peekToken().type == TokenType.Dot)
		{
			reader.nextToken();
			parts.add(reader.nextIdentifier().text);
		}
		return tableOf(parts, parts.size());
	}

	public static TableSource parseName(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		return parseName(reader);
	}

	public static TableSource parseTableName(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		return parseName(reader);
	}

	/**
	 * A dotted table name and its alias: [[catalog.]schema.]name [[AS] alias].
	 */
	public static TableSource parseTableRef(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		TableSource table = parseTableName(reader, owner);
		Token token = reader.peekToken();
		if (isWord(token, "AS"))
		{
			reader.nextToken();
			token = reader.nextIdentifier();
			return TableSource.builderFrom(table).setAlias(token.text).build();
		}
		if (token.type == TokenType.Identifier && !token.isEmptyToken() && (token.quoted || !isReserved(token)))
		{
			reader.nextToken();
			return TableSource.builderFrom(table).setAlias(token.text).build();
		}
		return table;
	}

	/**
	 * A column name, qualified by its table when dotted.
	 */
	public static NamedColumn parseNamedColumn(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		return parseColumnName(reader, owner);
	}

	/** A column name read by a dialect, outside any statement. */
	public static NamedColumn parseColumnName(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		return parseColumnName(reader, (ResultNode) null);
	}

	public static NamedColumn parseColumnName(SqlTokenReader reader, ResultNode context) throws Exception
	{
		java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
		parts.add(reader.nextIdentifier().text);
		while (reader.peekToken().type == TokenType.Dot)
		{
			reader.nextToken();
			parts.add(reader.nextIdentifier().text);
		}
		String column = parts.get(parts.size() - 1);
		if (parts.size() == 1)
			return new NamedColumn(column);
		return new NamedColumn(tableOf(parts, parts.size() - 1), column);
	}

	/**
	 * Comma-separated column names, as in a column list in parentheses (the parentheses are the
	 * caller's).
	 */
	public static CloneableList<NamedTypeBase> parseColumnList(SqlTokenReader reader, ResultNode context) throws Exception
	{
		CloneableList<NamedTypeBase> columns = new CloneableList<NamedTypeBase>();
		while (true)
		{
			columns.add(parseColumnName(reader, context));
			if (!reader.peekToken().isSymbol(","))
				break;
			reader.nextToken();
		}
		return columns;
	}

	public static CloneableList<NamedTypeBase> parseColumns(SqlTokenReader reader, ResultNode context) throws Exception
	{
		return parseColumnList(reader, context);
	}

	/**
	 * Comma-separated select items, each an expression with an optional alias.
	 */
	public static CloneableList<NamedTypeBase> parseFields(SqlTokenReader reader, ResultNode context) throws Exception
	{
		CloneableList<NamedTypeBase> items = new CloneableList<NamedTypeBase>();
		while (true)
		{
			items.add(parseSelectItem(reader, context));
			if (!reader.peekToken().isSymbol(","))
				break;
			reader.nextToken();
		}
		return items;
	}

	private static SqlNodeVisitor ownerOf(ResultNode context)
	{
		return context != null ? context.getOwner() : null;
	}

	// ---------------------------------------------------------------- queries
	//
	// SELECT [DISTINCT] items [FROM from [, from ...]] [WHERE c] [GROUP BY e, ...] [HAVING c],
	// combined with UNION [ALL], EXCEPT or INTERSECT, then [ORDER BY e [ASC|DESC]
	// [NULLS FIRST|LAST], ...] [LIMIT n [OFFSET m]] [OFFSET m]. A from item is a table or a
	// subquery in parentheses, with an alias, followed by its joins.

	/**
	 * A subquery in parentheses.
	 */
	public static BoundedRowSet parseSubquery(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		reader.skipToken(Token.OPEN_PAREN.text);
		BoundedRowSet query = parseQuery(reader, owner);
		reader.skipToken(Token.CLOSE_PAREN.text);
		return query;
	}

	/**
	 * A query: one or more selects combined by set operators, with ORDER BY and LIMIT.
	 */
	public static BoundedRowSet parseQuery(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		BoundedRowSet query = parseQueryTerm(reader, owner);
		while (true)
		{
			Token token = reader.peekToken();
			SetOperation operation = null;
			if (isWord(token, "UNION"))
				operation = SetOperation.UNION;
			else if (isWord(token, "EXCEPT") || isWord(token, "MINUS"))
				operation = SetOperation.EXCEPT;
			else if (isWord(token, "INTERSECT"))
				operation = SetOperation.INTERSECT;
			if (operation == null)
				break;
			reader.nextToken();
			if (isWord(reader.peekToken(), "ALL"))
			{
				reader.nextToken();
				if (operation == SetOperation.UNION)
					operation = SetOperation.UNION_ALL;
			}
			else if (isWord(reader.peekToken(), "DISTINCT"))
			{
				reader.nextToken();
			}
			CompositeSelect compound = new CompositeSelect(query, owner);
			compound.setFilter(operation);
			compound.setRightSource(parseQueryTerm(reader, owner));
			query = compound;
		}

		parseRequest(query, reader);
		parseSelectDefaults(query, reader);
		return query;
	}

	/**
	 * An optional ORDER BY clause of a query.
	 */
	public static void parseRequest(BoundedRowSet query, SqlTokenReader reader) throws Exception
	{
		if (isWord(reader.peekToken(), "ORDER"))
		{
			reader.nextToken();
			reader.skipToken("BY");
			CloneableList<ResultColumn> orders = new CloneableList<ResultColumn>();
			while (true)
			{
				AbstractNode expression = parseExpression(reader, query);
				SortOrder order = SortOrder.Asc;
				if (isWord(reader.peekToken(), "ASC"))
					reader.nextToken();
				else if (isWord(reader.peekToken(), "DESC"))
				{
					reader.nextToken();
					order = SortOrder.Desc;
				}
				boolean nullsFirst = false;
				if (isWord(reader.peekToken(), "NULLS"))
				{
					reader.nextToken();
					Token which = reader.nextToken();
					if (isWord(which, "FIRST"))
						nullsFirst = true;
					else if (!isWord(which, "LAST"))
						throw reader.syntaxError(ErrorChainFactory.format("Expected FIRST or LAST but found '{0}'.", which.text));
				}
				orders.add(new ResultColumn(expression, order, nullsFirst, false));
				if (!reader.peekToken().isSymbol(","))
					break;
				reader.nextToken();
			}
			query.setRows(orders);
		}
	}

	/**
	 * The optional LIMIT [offset,] count and OFFSET n [ROWS] clauses of a query, as written when
	 * the dialect reads no form of its own.
	 */
	public static void parseSelectDefaults(BoundedRowSet query, SqlTokenReader reader) throws Exception
	{
		if (isWord(reader.peekToken(), "LIMIT"))
		{
			reader.nextToken();
			AbstractNode first = parseAdditive(reader, query);
			if (reader.peekToken().isSymbol(","))
			{
				// LIMIT offset, count
				reader.nextToken();
				query.setOffset(first);
				query.setLimit(parseAdditive(reader, query));
			}
			else
			{
				query.setLimit(first);
			}
		}
		if (isWord(reader.peekToken(), "OFFSET"))
		{
			reader.nextToken();
			query.setOffset(parseAdditive(reader, query));
			if (isWord(reader.peekToken(), "ROWS") || isWord(reader.peekToken(), "ROW"))
				reader.nextToken();
		}
	}

	/**
	 * One SELECT, or a query in parentheses.
	 */
	private static BoundedRowSet parseQueryTerm(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		if (reader.peekToken().type == TokenType.Open)
			return parseSubquery(reader, owner);

		reader.skipToken("SELECT");
		SelectQuery select = new SelectQuery(owner);
		if (isWord(reader.peekToken(), "DISTINCT"))
		{
			reader.nextToken();
			select.setDistinct(true);
			// the distinct projection, which the first commit's Distinct rule looks for
			select.setEnabled(true);
		}
		else if (isWord(reader.peekToken(), "ALL"))
		{
			reader.nextToken();
		}
		// SELECT TOP n: the select's row limit (the LIMIT node, which MinMaxRewriter sets as the top)
		TokenType count = reader.peekTokens(2)[1].type;
		if (isWord(reader.peekToken(), "TOP")
				&& (count == TokenType.Number || count == TokenType.Parameter || count == TokenType.Open))
		{
			reader.nextToken();
			select.setLimit(parsePrimary(reader, select));
		}

		CloneableList<NamedTypeBase> items = new CloneableList<NamedTypeBase>();
		while (true)
		{
			items.add(parseSelectItem(reader, select));
			if (!reader.peekToken().isSymbol(","))
				break;
			reader.nextToken();
		}
		if (isWord(reader.peekToken(), "INTO"))
		{
			// SELECT ... INTO table: the same select, writing into a new table
			reader.nextToken();
			SelectIntoStatement into = new SelectIntoStatement(owner, parseTableName(reader, owner));
			into.setDistinct(select.isDistinct());
			select = into;
		}
		select.attachEntries(items);

		if (isWord(reader.peekToken(), "FROM"))
		{
			reader.nextToken();
			CloneableList<TableSource> from = new CloneableList<TableSource>();
			while (true)
			{
				from.add(parseFromItem(reader, owner, select));
				if (!reader.peekToken().isSymbol(","))
					break;
				reader.nextToken();
			}
			select.setFromItems(from);
		}

		if (isWord(reader.peekToken(), "WHERE"))
			select.attachFallback(parseWhere(reader, select));

		if (isWord(reader.peekToken(), "GROUP"))
		{
			reader.nextToken();
			reader.skipToken("BY");
			CloneableList<AbstractNode> groupBy = new CloneableList<AbstractNode>();
			for (AbstractNode expression : parseList(reader, select))
				groupBy.add(expression);
			select.setTableSourcesFlag(groupBy, false);
		}

		if (isWord(reader.peekToken(), "HAVING"))
		{
			reader.nextToken();
			select.setStartCondition(toCondition(parseExpression(reader, select)));
		}
		return select;
	}

	/**
	 * A select-list item with its alias: the item node depends on the kind of expression.
	 */
	private static NamedTypeBase parseSelectItem(SqlTokenReader reader, ResultNode context) throws Exception
	{
		AbstractNode expression = parseExpression(reader, context);
		String alias = null;
		Token token = reader.peekToken();
		if (isWord(token, "AS"))
		{
			reader.nextToken();
			alias = reader.nextToken().text;
		}
		else if ((token.type == TokenType.Identifier && !token.isEmptyToken() && (token.quoted || !isReserved(token)))
				|| token.type == TokenType.Str)
		{
			reader.nextToken();
			alias = token.text;
		}

		if (expression instanceof NotNullCriteria)
		{
			if (alias != null)
				throw reader.syntaxError(ErrorChainFactory.localize("A wildcard cannot have an alias."));
			return (NotNullCriteria) expression;
		}
		if (expression instanceof NamedColumn)
		{
			NamedColumn column = (NamedColumn) expression;
			return alias == null ? column
					: new NamedColumn(column.getSourceNode(), column.getColumnName(), alias, null, true);
		}
		if (expression instanceof FunctionCallExpr)
		{
			FunctionCallExpr function = (FunctionCallExpr) expression;
			return alias == null ? function
					: new FunctionCallExpr(function.getName(), alias, function.getArguments(), true,
							function.getExtraOptions());
		}
		if (expression instanceof NamedValueRef)
			return alias == null ? new ExpressionWrapper((NamedValueRef) expression)
					: new ExpressionWrapper(alias, (NamedValueRef) expression);
		if (expression instanceof ArithmeticExpr)
			return alias == null ? new WrappedColumn((ArithmeticExpr) expression)
					: new WrappedColumn(alias, (ArithmeticExpr) expression);
		if (expression instanceof SourceWrapper)
			return alias == null ? new NullableCondition((SourceWrapper) expression)
					: new NullableCondition(alias, (SourceWrapper) expression);
		throw reader.syntaxError(ErrorChainFactory.localize("This expression is not supported in the select list."));
	}

	/**
	 * A table or a subquery with its alias, followed by its joins.
	 */
	private static TableSource parseFromItem(SqlTokenReader reader, SqlNodeVisitor owner, ResultNode context)
			throws Exception
	{
		TableSource root = parseTableSource(reader, owner);
		while (true)
		{
			Token token = reader.peekToken();
			JoinType type = null;
			if (isWord(token, "JOIN") || isWord(token, "INNER"))
				type = JoinType.INNER;
			else if (isWord(token, "LEFT"))
				type = JoinType.LEFT;
			else if (isWord(token, "RIGHT"))
				type = JoinType.RIGHT;
			else if (isWord(token, "FULL"))
				type = JoinType.FULL;
			else if (isWord(token, "CROSS"))
				type = JoinType.CROSS;
			else if (isWord(token, "NATURAL"))
				type = JoinType.NATURAL;
			if (type == null)
				return root;
			if (!isWord(token, "JOIN"))
			{
				reader.nextToken();
				if (isWord(reader.peekToken(), "OUTER"))
					reader.nextToken();
			}
			reader.skipToken("JOIN");
			TableSource joined = parseTableSource(reader, owner);
			AbstractUpdateCommand condition = null;
			if (isWord(reader.peekToken(), "ON"))
			{
				reader.nextToken();
				condition = toCondition(parseExpression(reader, context));
			}
			else if (isWord(reader.peekToken(), "USING"))
			{
				throw reader.syntaxError(ErrorChainFactory.localize("JOIN ... USING is not supported."));
			}
			root = ConditionUtils.addJoin(root, joined, type, false, false, condition);
		}
	}

	private static TableSource parseTableSource(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		if (reader.peekToken().type == TokenType.Open)
		{
			BoundedRowSet query = parseSubquery(reader, owner);
			Token token = reader.peekToken();
			if (isWord(token, "AS"))
			{
				reader.nextToken();
				token = reader.peekToken();
			}
			if (token.type != TokenType.Identifier || token.isEmptyToken() || (!token.quoted && isReserved(token)))
				throw reader.syntaxError(ErrorChainFactory.localize("A subquery in FROM needs an alias."));
			reader.nextToken();
			return TableSource.nestedQueryBuilder(query).setAlias(token.text).build();
		}
		return parseTableRef(reader, owner);
	}

	/** A query after CREATE TABLE ... AS: the same as parseQuery. */
	public static BoundedRowSet parseSelect(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		return parseQuery(reader, owner);
	}

	/** A (possibly qualified) object name, such as a procedure's. */
	public static TableSource parseReference(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		return parseName(reader, owner);
	}

	/** A parameter reference: ? or a named parameter. */
	public static AbstractNode parseReference(SqlTokenReader reader, ResultNode context) throws Exception
	{
		Token token = reader.nextToken();
		if (!token.isParameter())
			throw reader.syntaxError(ErrorChainFactory.format("Expected a parameter but found '{0}'.", token.text));
		return parameterOf(reader, token, context);
	}

	/**
	 * A parameter reference, listed in the parameters of the statement being read. A "?" marker is
	 * named by its place among the markers, @1, @2..., the names the prepared statement binds.
	 */
	private static NamedValueRef parameterOf(SqlTokenReader reader, Token token, ResultNode context)
	{
		NamedValueRef ref = new NamedValueRef(token.matchesText("?") ? "@" + reader.nextParameterNumber() : token.text);
		if (context != null && context.getFilters() != null)
			context.getFilters().add(ref);
		return ref;
	}

	/**
	 * The OUTPUT clause of an INSERT, before VALUES: OUTPUT item [AS alias], ... Null when there
	 * is none.
	 */
	public static QueryHolder parseSelectStatement(SqlTokenReader reader, ResultNode context) throws Exception
	{
		if (!isWord(reader.peekToken(), "OUTPUT"))
			return null;
		reader.nextToken();
		CloneableList<NamedTypeBase> items = new CloneableList<NamedTypeBase>();
		while (true)
		{
			items.add(parseSelectItem(reader, context));
			if (!reader.peekToken().isSymbol(","))
				break;
			reader.nextToken();
		}
		return new QueryHolder(items);
	}

	/**
	 * What may follow the VALUES rows of an INSERT: a WHERE condition.
	 */
	public static void parseInsertTail(InsertStatementBase insert, SqlTokenReader reader) throws Exception
	{
		AbstractUpdateCommand where = parseCondition(reader, insert);
		if (where != null)
			insert.attachFallback(where);
	}

	// ---------------------------------------------------------------- column definitions

	/**
	 * The column list of CREATE TABLE: ( definition | table constraint, ... ).
	 */
	public static void parseColumns(SqlTokenReader reader, CloneableList<DdlColumnDefinition> columns, SqlNodeVisitor owner)
			throws Exception
	{
		parseColumnInto(reader, columns, owner);
	}

	/**
	 * Column definitions in parentheses, added to the list. A table constraint PRIMARY KEY (...) or
	 * UNIQUE (...) marks the named columns as the inline form would.
	 */
	public static void parseColumnInto(SqlTokenReader reader, CloneableList<DdlColumnDefinition> columns, SqlNodeVisitor owner)
			throws Exception
	{
		reader.skipToken(Token.OPEN_PAREN.text);
		while (true)
		{
			Token token = reader.peekToken();
			if (isWord(token, "CONSTRAINT"))
			{
				reader.nextToken();
				reader.nextIdentifier();
				token = reader.peekToken();
			}
			if (isWord(token, "PRIMARY") || isWord(token, "UNIQUE"))
			{
				boolean primary = isWord(reader.nextToken(), "PRIMARY");
				if (primary)
					reader.skipToken("KEY");
				else if (isWord(reader.peekToken(), "KEY"))
					reader.nextToken();
				reader.skipToken(Token.OPEN_PAREN.text);
				while (true)
				{
					String name = reader.nextIdentifier().text;
					DdlColumnDefinition column = findColumn(columns, name);
					if (column == null)
						throw reader.syntaxError(ErrorChainFactory.format("Unknown column '{0}' in key.", name));
					if (primary)
						column.primaryKey = true;
					else
						column.unique = true;
					if (!reader.peekToken().isSymbol(","))
						break;
					reader.nextToken();
				}
				reader.skipToken(Token.CLOSE_PAREN.text);
			}
			else
			{
				DdlColumnDefinition column = owner != null ? owner.visitTable(reader) : null;
				columns.add(column != null ? column : parseColumnDef(reader, owner));
			}
			if (!reader.peekToken().isSymbol(","))
				break;
			reader.nextToken();
		}
		reader.skipToken(Token.CLOSE_PAREN.text);
	}

	/**
	 * A table constraint: PRIMARY KEY (columns), UNIQUE [KEY] (columns) or CHECK (condition); a
	 * CHECK's condition is held as the value of a nameless item.
	 */
	public static ElementHolder parseConstraint(SqlTokenReader reader, ResultNode context) throws Exception
	{
		Token token = reader.nextToken();
		ConstraintType type;
		if (isWord(token, "PRIMARY"))
		{
			reader.skipToken("KEY");
			type = ConstraintType.PRIMARY_KEY;
		}
		else if (isWord(token, "UNIQUE"))
		{
			if (isWord(reader.peekToken(), "KEY"))
				reader.nextToken();
			type = ConstraintType.UNIQUE;
		}
		else if (isWord(token, "CHECK"))
		{
			reader.skipToken(Token.OPEN_PAREN.text);
			CloneableList<NamedTypeBase> items = new CloneableList<NamedTypeBase>();
			items.add(new NamedColumn((String) null, toCondition(parseExpression(reader, context))));
			reader.skipToken(Token.CLOSE_PAREN.text);
			return new FeedQueryTask(ConstraintType.CHECK, items);
		}
		else
			throw reader.syntaxError(ErrorChainFactory.format("Expected PRIMARY KEY, UNIQUE or CHECK but found '{0}'.", token.text));
		reader.skipToken(Token.OPEN_PAREN.text);
		CloneableList<NamedTypeBase> columns = parseColumnList(reader, context);
		reader.skipToken(Token.CLOSE_PAREN.text);
		return new FeedQueryTask(type, columns);
	}

	private static DdlColumnDefinition findColumn(CloneableList<DdlColumnDefinition> columns, String name)
	{
		for (DdlColumnDefinition column : columns)
			if (column.name != null && column.name.equalsIgnoreCase(name))
				return column;
		return null;
	}

	// A length or scale: a number with its sign (the cache writes an unknown scale as -1), or MAX.
	private static String nextTypeParameter(SqlTokenReader reader) throws Exception
	{
		Token token = reader.nextToken();
		return token.isSymbol("-") ? "-" + reader.nextToken().text : token.text;
	}

	/**
	 * name type[(length[, scale])] [NOT NULL | NULL] [DEFAULT value] [PRIMARY KEY] [UNIQUE]
	 * [AUTO_INCREMENT | AUTOINCREMENT | IDENTITY].
	 */
	public static DdlColumnDefinition parseColumnDef(SqlTokenReader reader, SqlNodeVisitor owner) throws Exception
	{
		DdlColumnDefinition column = new DdlColumnDefinition();
		column.name = reader.nextIdentifier().text;
		Token type = reader.nextToken();
		if (type.isEmptyToken())
			throw reader.syntaxError(ErrorChainFactory.format("Expected a data type for column '{0}'.", column.name));
		StringBuilder typeName = new StringBuilder(type.text);
		// Types of two words: DOUBLE PRECISION, CHARACTER VARYING, ...
		while (reader.peekToken().type == TokenType.Identifier && !reader.peekToken().isEmptyToken() && !reader.peekToken().quoted && !isColumnOption(reader.peekToken()))
			typeName.append(' ').append(reader.nextToken().text);
		column.sqlType = typeName.toString();
		if (reader.peekToken().type == TokenType.Open)
		{
			reader.nextToken();
			column.length = nextTypeParameter(reader);
			if (reader.peekToken().isSymbol(","))
			{
				reader.nextToken();
				column.scale = nextTypeParameter(reader);
			}
			reader.skipToken(Token.CLOSE_PAREN.text);
		}
		while (isColumnOption(reader.peekToken()))
		{
			Token option = reader.nextToken();
			if (isWord(option, "NOT"))
			{
				reader.skipToken("NULL");
				column.nullable = false;
			}
			else if (option.type == TokenType.Null)
				column.nullable = true;
			else if (isWord(option, "DEFAULT"))
				column.defaultValue = readDefault(reader);
			else if (isWord(option, "PRIMARY"))
			{
				reader.skipToken("KEY");
				column.primaryKey = true;
			}
			else if (isWord(option, "UNIQUE"))
				column.unique = true;
			else
			{
				// AUTO_INCREMENT and its synonyms: the clause is kept as the column's extra text
				column.identityClause = option.text.toUpperCase();
				if (reader.peekToken().type == TokenType.Open)
				{
					column.identityClause += "(" + reader.nextToken().text;
					for (Token t = reader.nextToken(); !t.isEmptyToken() && t.type != TokenType.Close; t = reader.nextToken())
						column.identityClause += t.text;
					column.identityClause += ")";
				}
			}
		}
		return column;
	}

	private static boolean isColumnOption(Token token)
	{
		return !token.quoted && (isWord(token, "NOT") || token.type == TokenType.Null || isWord(token, "DEFAULT")
				|| isWord(token, "PRIMARY") || isWord(token, "UNIQUE") || isWord(token, "AUTO_INCREMENT")
				|| isWord(token, "AUTOINCREMENT") || isWord(token, "IDENTITY"));
	}

	// The default value as SQL text: a literal, a signed number or a niladic function.
	private static String readDefault(SqlTokenReader reader) throws Exception
	{
		Token token = reader.nextToken();
		if (token.type == TokenType.Str)
			return "'" + token.text.replace("'", "''") + "'";
		if (token.isSymbol("-") || token.isSymbol("+"))
			return token.text + reader.nextToken().text;
		if (reader.peekToken().type == TokenType.Open)
		{
			reader.nextToken();
			reader.skipToken(Token.CLOSE_PAREN.text);
			return token.text + "()";
		}
		return token.text;
	}

	/**
	 * The end of a statement: nothing but a delimiter may follow.
	 */
	public static void finishStatement(ResultNode statement, SqlTokenReader reader) throws Exception
	{
		if (!reader.isAtEnd() && !reader.peekToken().isDelimiter())
			throw reader.syntaxError(ErrorChainFactory.format("Unexpected token encountered: [{0}].", reader.peekToken().text));
	}

	/**
	 * Whether a node is a named parameter reference such as {@code @p1}: a value reference with a
	 * label.
	 */
	public static boolean isNamedValue(AbstractNode node)
	{
		return node instanceof NamedValueRef && ((NamedValueRef) node).hasLabel();
	}

	/**
	 * Reads an optional IF EXISTS and tells whether it was there.
	 */
	public static boolean parseIfExists(SqlTokenReader reader) throws Exception
	{
		Token[] next = reader.peekTokens(2);
		if (isWord(next[0], "IF") && isWord(next[1], "EXISTS"))
		{
			reader.nextToken();
			reader.nextToken();
			return true;
		}
		return false;
	}

	/**
	 * A list of options, name = value, separated by commas (a WITH clause of CACHE and REPLICATE).
	 */
	public static CloneableList<NamedExpression> parseOptions(SqlTokenReader reader, ResultNode context) throws Exception
	{
		CloneableList<NamedExpression> options = new CloneableList<NamedExpression>();
		while (true)
		{
			String name = reader.nextIdentifier().text;
			reader.skipToken(Token.EQ.text);
			options.add(new NamedExpression(name, parseExpression(reader, context)));
			if (!reader.peekToken().isSymbol(","))
				break;
			reader.nextToken();
		}
		return options;
	}

	/**
	 * One argument of a call list, or null at the closing parenthesis or the end of the text,
	 * where no argument follows. A NULL passed for an argument leaves it out.
	 */
	public static AbstractNode readOperand(SqlTokenReader reader, ResultNode context) throws Exception
	{
		Token token = reader.peekToken();
		if (reader.isAtEnd() || token.isEmptyToken() || token.type == TokenType.Close)
			return null;
		return parseExpression(reader, context);
	}

	/**
	 * Whether a call argument stands for no value: the NULL literal.
	 */
	public static boolean isIgnorable(AbstractNode operand)
	{
		return operand instanceof NamedValueRef && !((NamedValueRef) operand).hasLabel() && operand.isConstant()
				&& operand.getValue().isNull();
	}

	/**
	 * Skips the MySQL version comments (slash-star-bang ... star-slash), which the reader gives as
	 * comment tokens, before a name that a statement reads with nextToken.
	 */
	public static void skipHints(ResultNode statement, SqlTokenReader reader) throws Exception
	{
		while (!reader.isAtEnd() && reader.peekToken().type == TokenType.Comment)
			reader.nextToken();
	}

	// ---------------------------------------------------------------- statements

	/**
	 * A text that is taken whole rather than tokenized: an XML updategram. Null when the text is
	 * SQL, which the caller then parses statement by statement.
	 */
	public static SqlStatement parse(String sql, SqlNodeVisitor context)
	{
		if (sql == null)
			return null;
		String text = sql.trim();
		if (text.startsWith("<"))
			return new SqlStatement(sql, new XmlUpdategramNode(text, context), OpType.XML);
		return null;
	}

	/**
	 * Parses the next statement of the reader. A syntax error does not throw: the statement
	 * comes back unparsed with the error set, so the caller can report or skip it.
	 */
	public static SqlStatement parse(SqlTokenReader reader, SqlNodeVisitor context)
	{
		int start = reader.getPosition();
		try
		{
			ResultNode tree = null;
			if (context != null)
			{
				tree = context.readStatement(reader);
				if (tree == null)
					reader.setPosition(start);
			}
			if (tree == null)
				tree = parseStatement(reader, context);
			// Some statements read their closing delimiter themselves.
			Token last = reader.getLastToken();
			if (!reader.isAtEnd() && !reader.peekToken().isDelimiter() && (last == null || !last.isDelimiter()))
				throw reader.syntaxError(ErrorChainFactory.format("Unexpected token encountered: [{0}].", reader.peekToken().text));
			String text = reader.getText().substring(start, reader.getPosition()).trim();
			return new SqlStatement(text, tree, new SqlStatement(tree).getKind());
		}
		catch (Exception e)
		{
			SqlStatement failed = new SqlStatement(reader.getText().substring(start).trim(), null, OpType.UNPARSED);
			failed.error = e;
			// Skip to the end of this statement, so that a caller reading on starts at the next one.
			try
			{
				while (!reader.isAtEnd() && !reader.peekToken().isDelimiter())
					reader.nextToken();
			}
			catch (Exception ignored)
			{
				reader.setPosition(reader.getText().length());
			}
			return failed;
		}
	}

	/**
	 * The statement the leading keyword names; each statement class reads its own keyword.
	 */
	private static ResultNode parseStatement(SqlTokenReader reader, SqlNodeVisitor context) throws Exception
	{
		Token[] next = reader.peekTokens(3);
		Token token = next[0];
		if (token.isEmptyToken())
			throw reader.syntaxError(ErrorChainFactory.format("Empty statement."));
		if (token.type == TokenType.Open || isWord(token, "SELECT"))
			return parseQuery(reader, context);
		if (isWord(token, "INSERT"))
			return new InsertStatement(reader, context);
		if (isWord(token, "UPSERT"))
			return new UpsertStatement(reader, context);
		if (isWord(token, "UPDATE"))
			return new UpdateStatement(reader, context);
		if (isWord(token, "DELETE"))
			return new DeleteStatement(reader, context);
		if (isWord(token, "MERGE"))
			return new MergeStatement(reader, context);
		if (isWord(token, "EXEC") || isWord(token, "EXECUTE"))
			return new ProcedureCall(reader, context);
		if (isWord(token, "CALL"))
			return new CallStatement(reader, context);
		if (isWord(token, "CREATE"))
		{
			// CREATE [LOCAL|DERIVED] VIEW, else CREATE [words] TABLE
			if (isWord(next[1], "VIEW") || ((isWord(next[1], "LOCAL") || isWord(next[1], "DERIVED")) && isWord(next[2], "VIEW")))
				return new ViewDefinition(reader, context);
			return new CreateTableStatement(reader, context);
		}
		if (isWord(token, "DROP"))
			return new DropTableNode(reader, context);
		if (isWord(token, "ALTER"))
		{
			reader.nextToken();
			return new AlterTableStatement(reader, context);
		}
		if (isWord(token, "TRUNCATE"))
		{
			// TRUNCATE TABLE name, as the writer gives a TableCommandStatement
			reader.nextToken();
			reader.skipToken("TABLE");
			TableCommandStatement truncate = new TableCommandStatement(context);
			truncate.setTable(parseTableName(reader, context));
			return truncate;
		}
		if (isWord(token, "COMMIT"))
			return new CommitStatement(reader, context);
		if (isWord(token, "ROLLBACK"))
			return new RollbackStatement(reader, context);
		if (isWord(token, "USE"))
			return new UseStatement(reader, context);
		if (isWord(token, "CHECKCACHE"))
			return new CheckCacheStatement(reader, context);
		if (isWord(token, "KILL"))
			return new QueryNode(reader, context);
		if (isWord(token, "GETDELETED"))
			return new SelectStatement(reader, context);
		if (isWord(token, "MEMORYQUERY"))
			return new NamedStatement(reader, context);
		if (isWord(token, "LOADMEMORYQUERY"))
			return new LoadMemoryQueryStatement(reader, context);
		if (isWord(token, "COPY"))
			return new CopyFromStatement(reader, context);
		if (isWord(token, "RESET"))
			return new ResetStatement(reader, context);
		if (isWord(token, "CACHE"))
			return new CacheQuery(reader, context);
		if (isWord(token, "REPLICATE"))
			return new SyncCriteria(reader, context);
		throw reader.syntaxError(ErrorChainFactory.format("Unknown token {0} encountered during parsing at position {1}",
				new Object[] { token.text, Integer.valueOf(reader.getPosition()) }));
	}
}
