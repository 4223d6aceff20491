/*
 * Parses a SHOW statement from tokens into a numeric kind plus whatever names and filter that form
 * carries. The constructor reads SHOW, an optional scope word and a keyword, picks the form, and
 * leaves the rest to helpers that read FROM/IN names, LIKE or WHERE filters and FOR names. A form
 * that is not recognised keeps kind -1 and raises 'Syntax error.'. getFallback hands out the
 * filter, accept reports the target to a visitor, and clone goes through the private constructor
 * and copyFrom.
 */
package SelveVik;

final class ShowStatement extends ResultNode
{
	/**
	 * -1 means no form has matched yet; each recognised form sets its own fixed code, which
	 * callers read through getKind.
	 */
	private int kind;
	private String scope;
	private String target;
	private String routineName;
	private String procedureName;
	private String viewName;
	private String engineName;
	private String grantUser;
	private static String[] SCOPE_KEYWORDS;
	private AbstractUpdateCommand whereClause;
	
	static
	{
		SCOPE_KEYWORDS = new String[] { "FULL", "GLOBAL", "SESSION", "STORAGE", "BDB" };
	}
	
	public ShowStatement(final SqlTokenReader tokens, final SqlNodeVisitor visitor) throws Exception {
		super(visitor);
		this.kind = -1;
		tokens.skipToken("SHOW");
		String keyword = tokens.nextToken().text;
		// The loop does not stop at a match, so a later scope word is taken too and the last one
		// wins. For 'SHOW FULL SESSION STATUS', FULL matches, then SESSION matches, and STATUS
		// becomes the keyword with scope SESSION.
		for (int i = 0; i < ShowStatement.SCOPE_KEYWORDS.length; ++i) {
			if (keyword.equalsIgnoreCase(ShowStatement.SCOPE_KEYWORDS[i])) {
				keyword = tokens.nextToken().text;
				this.scope = ShowStatement.SCOPE_KEYWORDS[i];
			}
		}
		// For two-word forms such as BINARY LOGS, a different second word leaves kind -1, which
		// ends in the syntax error below.
		if (keyword.equalsIgnoreCase("BINARY")) {
			if (tokens.nextToken().text.equalsIgnoreCase("LOGS")) {
				this.kind = 0;
			}
		}
		else if (keyword.equalsIgnoreCase("BINLOG")) {
			if (tokens.nextToken().text.equalsIgnoreCase("EVENTS")) {
				this.kind = 1;
			}
		}
		else if (keyword.equalsIgnoreCase("CHARSET")) {
			this.kind = 2;
		}
		else if (keyword.equalsIgnoreCase("CHARACTER")) {
			if (tokens.nextToken().text.equalsIgnoreCase("SET")) {
				this.kind = 2;
				this.parseLikeOrWhere(tokens, false);
			}
		}
		else if (keyword.equalsIgnoreCase("COLLATION")) {
			this.kind = 3;
			this.parseLikeOrWhere(tokens, false);
		}
		else if (keyword.equalsIgnoreCase("COLUMNS") || keyword.equalsIgnoreCase("FIELDS")) {
			// COLUMNS and FIELDS need a FROM or IN table name; an optional second FROM names the
			// database.
			this.kind = 4;
			this.parseFromClause(tokens, true);
			this.parseLikeOrWhere(tokens, false);
		}
		else if (keyword.equalsIgnoreCase("CREATE")) {
			keyword = tokens.nextToken().text;
			if (keyword.equalsIgnoreCase("DATABASE") || keyword.equalsIgnoreCase("SCHEMA")) {
				this.kind = 5;
				this.target = tokens.nextToken().text;
			}
			else if (keyword.equalsIgnoreCase("FUNCTION")) {
				this.kind = 6;
				// getTable of the parsed name goes to target and getName goes to routineName.
				final TableSource name = RoutineParser.parseName(tokens);
				this.target = name.getTable();
				this.routineName = name.getName();
			}
			else if (keyword.equalsIgnoreCase("PROCEDURE")) {
				this.kind = 7;
				final TableSource name = RoutineParser.parseName(tokens);
				this.target = name.getTable();
				this.procedureName = name.getName();
			}
			else if (keyword.equalsIgnoreCase("TABLE")) {
				this.kind = 8;
				// The table name is wrapped in backticks and parsed again by parseTableSpec, which
				// sets root, label and target.
				final TableSource name = RoutineParser.parseName(tokens);
				this.parseTableSpec(name.toWrappedName('`'));
			}
			else if (keyword.equalsIgnoreCase("VIEW")) {
				this.kind = 9;
				this.viewName = tokens.nextToken().text;
			}
		}
		else if (!keyword.equalsIgnoreCase("DATABASES") && !keyword.equalsIgnoreCase("SCHEMAS")) {
			if (keyword.equalsIgnoreCase("ENGINE")) {
				RoutineParser.skipHints(this, tokens);
				this.engineName = tokens.nextToken().text;
				// Kind 11 is set only when a token text follows ENGINE after the hints.
				if (this.engineName != null) {
					this.kind = 11;
				}
			}
			else if (keyword.equalsIgnoreCase("ENGINES")) {
				this.kind = 12;
			}
			else if (keyword.equalsIgnoreCase("ERRORS")) {
				this.kind = 13;
			}
			else if (keyword.equalsIgnoreCase("FUNCTION")) {
				keyword = tokens.nextToken().text;
				if (keyword.equalsIgnoreCase("CODE")) {
					this.kind = 14;
					this.routineName = tokens.nextToken().text;
				}
				else if (keyword.equalsIgnoreCase("STATUS")) {
					this.kind = 15;
					this.parseLikeOrWhere(tokens, false);
				}
			}
			else if (keyword.equalsIgnoreCase("GRANTS")) {
				this.kind = 16;
				// FOR is optional: 'FOR bob' gives '`bob`', and without FOR grantUser stays null.
				this.grantUser = this.parseOptionalNameAfter(tokens, "FOR");
			}
			else if (!keyword.equalsIgnoreCase("INDEX") && !keyword.equalsIgnoreCase("KEYS") && !keyword.equalsIgnoreCase("INDEXES")) {
				if (keyword.equalsIgnoreCase("INNODB")) {
					if (tokens.nextToken().text.equalsIgnoreCase("STATUS")) {
						this.kind = 18;
					}
				}
				else if (keyword.equalsIgnoreCase("LOGS")) {
					this.kind = 19;
				}
				else if (keyword.equalsIgnoreCase("MASTER")) {
					if (tokens.nextToken().text.equalsIgnoreCase("STATUS")) {
						this.kind = 20;
					}
				}
				else if (keyword.equalsIgnoreCase("MUTEX")) {
					if (tokens.nextToken().text.equalsIgnoreCase("STATUS")) {
						this.kind = 21;
					}
				}
				else if (keyword.equalsIgnoreCase("OPEN")) {
					if (tokens.nextToken().text.equalsIgnoreCase("TABLES")) {
						this.kind = 22;
						this.parseInClause(tokens, false);
						this.parseLikeOrWhere(tokens, false);
					}
				}
				else if (keyword.equalsIgnoreCase("PRIVILEGES")) {
					this.kind = 23;
				}
				else if (keyword.equalsIgnoreCase("PROCEDURE")) {
					keyword = tokens.nextToken().text;
					if (keyword.equalsIgnoreCase("CODE")) {
						this.kind = 24;
						this.procedureName = tokens.nextToken().text;
					}
					else if (keyword.equalsIgnoreCase("STATUS")) {
						this.kind = 25;
						this.parseLikeOrWhere(tokens, false);
					}
				}
				else if (keyword.equalsIgnoreCase("PROCESSLIST")) {
					this.kind = 26;
				}
				else if (keyword.equalsIgnoreCase("PROFILE")) {
					this.kind = 27;
				}
				else if (keyword.equalsIgnoreCase("PROFILES")) {
					this.kind = 28;
				}
				else if (keyword.equalsIgnoreCase("SLAVE")) {
					keyword = tokens.nextToken().text;
					if (keyword.equalsIgnoreCase("HOSTS")) {
						this.kind = 29;
					}
					else if (keyword.equalsIgnoreCase("STATUS")) {
						this.kind = 30;
					}
				}
				else if (keyword.equalsIgnoreCase("STATUS")) {
					this.kind = 31;
					this.parseLikeOrWhere(tokens, false);
				}
				else if (keyword.equalsIgnoreCase("TABLE")) {
					if (tokens.nextToken().text.equalsIgnoreCase("STATUS")) {
						this.kind = 32;
						this.parseInClause(tokens, false);
						this.parseLikeOrWhere(tokens, false);
					}
				}
				else if (keyword.equalsIgnoreCase("TABLES")) {
					this.kind = 33;
					this.parseInClause(tokens, false);
					this.parseLikeOrWhere(tokens, false);
				}
				else if (keyword.equalsIgnoreCase("TRIGGERS")) {
					this.kind = 34;
					this.parseFromClause(tokens, false);
					this.parseLikeOrWhere(tokens, false);
				}
				else if (keyword.equalsIgnoreCase("VARIABLES")) {
					this.kind = 35;
					this.parseLikeOrWhere(tokens, false);
				}
				else if (keyword.equalsIgnoreCase("WARNINGS")) {
					this.kind = 36;
					this.parseLikeOrWhere(tokens, false);
				}
				else if (keyword.equalsIgnoreCase("PLUGINS")) {
					this.kind = 38;
				}
				else if (keyword.equalsIgnoreCase("DB_DEFINITIONS")) {
					this.kind = 39;
				}
			}
			else {
				this.kind = 17;
				this.parseFromClause(tokens, true);
				this.parseInClause(tokens, false);
				this.parseLikeOrWhere(tokens, false);
			}
		}
		else {
			this.kind = 10;
			this.parseLikeOrWhere(tokens, false);
		}
		// Every branch that fails to match leaves kind at -1, so this one check covers all of
		// them.
		if (this.kind == -1) {
			throw SqlExceptions.create(new ErrorDetails.Builder().setMessage("Syntax error.").setCode(393217).build());
		}
	}
	
	/**
	 * Used only by clone; no tokens are read.
	 */
	private ShowStatement() {
		super(null);
		this.kind = -1;
	}
	
	public int getKind() {
		return this.kind;
	}
	
	public String getScope() {
		return this.scope;
	}
	
	public String getTarget() {
		return this.target;
	}
	
	/**
	 * Only kinds 6 and 7 answer here; the CODE forms store a name too, but get null.
	 */
	public String getRoutineName() {
		if (this.kind == 6) {
			return this.routineName;
		}
		if (this.kind == 7) {
			return this.procedureName;
		}
		return null;
	}
	
	@Override
	public AbstractUpdateCommand getFallback() {
		return this.whereClause;
	}
	
	@Override
	public Object clone() {
		final ShowStatement result = new ShowStatement();
		result.copyFrom(this);
		return result;
	}
	
	@Override
	protected void copyFrom(final ResultNode other) {
		super.copyFrom(other);
		final ShowStatement cmd = (ShowStatement)other;
		this.kind = cmd.kind;
		this.scope = cmd.scope;
		this.target = cmd.target;
		this.routineName = cmd.routineName;
		this.procedureName = cmd.procedureName;
		this.viewName = cmd.viewName;
		this.engineName = cmd.engineName;
		this.grantUser = cmd.grantUser;
		// The condition is cloned so that a copy and its source can be changed apart.
		this.whereClause = ((cmd.whereClause == null) ? null : ((AbstractUpdateCommand)cmd.whereClause.clone()));
	}
	
	private void parseTableSpec(final String text) throws Exception {
		// root and label are inherited fields, and target is replaced by the table part of the
		// parsed name.
		this.root = RoutineParser.parseName(new SqlTokenReader(text));
		this.label = this.root.getName();
		this.target = this.root.getTable();
	}
	
	/**
	 * Looks at the next token without consuming it. LIKE takes the following token as a string
	 * pattern compared against an unnamed column, and WHERE is handed to RoutineParser.parseWhere.
	 * Anything else consumes nothing and throws only when required is set.
	 */
	private void parseLikeOrWhere(final SqlTokenReader tokens, final boolean required) throws Exception {
		if (!tokens.isAtEnd()) {
			final Token token = tokens.peekToken();
			final String text = (token == null) ? "" : token.text;
			if (text.equalsIgnoreCase("LIKE")) {
				tokens.nextToken();
				final String name = tokens.nextToken().text;
				final NamedValueRef value = new NamedValueRef(ValueType.STRING, name);
				this.whereClause = new ComparisonCondition(new NamedColumn(""), CompareOp.LIKE, value);
				return;
			}
			if (text.equalsIgnoreCase("WHERE")) {
				this.whereClause = RoutineParser.parseWhere(tokens, this);
				return;
			}
		}
		if (required) {
			throw SqlExceptions.create(new ErrorDetails.Builder().setMessage("LIKE or WHERE clause is missing.").setCode(393217).build());
		}
	}
	
	private void parseFromClause(final SqlTokenReader tokens, final boolean required) throws Exception {
		// FROM is tried before IN. For 'SHOW COLUMNS FROM t FROM db', the name '`t`' goes through
		// parseTableSpec, then the second FROM sets target to db.
		final String text = this.parseFirstOptionalNameAfter(tokens, new String[] { "FROM", "IN" });
		if (required && text == null) {
			throw SqlExceptions.create(new ErrorDetails.Builder().setMessage("FROM clause is missing.").setCode(393217).build());
		}
		this.parseTableSpec(text);
		if (tokens.peekToken().matchesText("FROM")) {
			tokens.nextToken();
			this.target = tokens.nextToken().text;
		}
	}
	
	private void parseInClause(final SqlTokenReader tokens, final boolean required) throws Exception {
		final Token token = tokens.peekToken();
		// FROM or IN followed by a name sets target; with neither, no token is consumed.
		if (token.matchesText("FROM") || token.matchesText("IN")) {
			tokens.nextToken();
			final String text = this.target = tokens.nextToken().text;
			if (required && StringUtil.isEmpty(text)) {
				throw SqlExceptions.create(new ErrorDetails.Builder().setMessage("FROM clause is missing.").setCode(393217).build());
			}
		}
		else if (required) {
			throw SqlExceptions.create(new ErrorDetails.Builder().setMessage("FROM clause is missing.").setCode(393217).build());
		}
	}
	
	private String parseOptionalNameAfter(final SqlTokenReader tokens, final String condition) throws Exception {
		// Consumes the condition word and a name, wrapped in backticks. A following '.' adds a
		// second wrapped name, so the tokens a . b give '`a`.`b`'. Returns null and consumes
		// nothing when the next token is not the condition.
		if (!tokens.isAtEnd()) {
			final Token token = tokens.peekToken();
			final String text = (token == null) ? "" : token.text;
			if (text.equalsIgnoreCase(condition)) {
				tokens.nextToken();
				final StringBuffer buff = new StringBuffer();
				Token name = tokens.nextToken();
				buff.append("`").append(name.text).append("`");
				final Token dbdot = tokens.peekToken();
				if (dbdot.matchesText(".")) {
					buff.append(dbdot.text);
					tokens.nextToken();
					name = tokens.nextToken();
					buff.append("`").append(name.text).append("`");
				}
				return buff.toString();
			}
		}
		return null;
	}
	
	private String parseFirstOptionalNameAfter(final SqlTokenReader tokens, final String[] conditions) throws Exception {
		// The first condition that matches wins.
		for (int i = 0; i < conditions.length; ++i) {
			final String name = this.parseOptionalNameAfter(tokens, conditions[i]);
			if (name != null) {
				return name;
			}
		}
		return null;
	}
	
	@Override
	public void accept(final ExpressionVisitor visitor) throws Exception {
		// A target is reported only when set, built into a TableSource with a null first part and
		// an empty third part.
		if (this.target != null) {
			visitor.visitRoutine(TableSource.builderOf((String) null, this.target, "").build());
		}
	}
}
