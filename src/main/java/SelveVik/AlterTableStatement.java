/*
 * Parses an ALTER TABLE statement into a node that holds the IF EXISTS flag, the target table as
 * label and root, and one action node. The reader constructor consumes TABLE, an optional IF
 * EXISTS and the table name. It then lets the visitor's visitLimit try to parse the action. The
 * built-in parseAction runs only when there is no factory or that call returns null, and it
 * dispatches on ADD, DROP, ALTER or RENAME. clone goes through copyFrom, which copies the action
 * reference, so the clone and the source share one action object; accept does nothing.
 */
package SelveVik;

public class AlterTableStatement extends ResultNode {
	private boolean ifExists = false;
	private AbstractQueryBlock action;

	/**
	 * @param factory
	 */
	public AlterTableStatement(SqlNodeVisitor factory) {
		super(factory);
	}

	/**
	 * @param ifExists
	 * @param action
	 */
	public AlterTableStatement(boolean ifExists, AbstractQueryBlock action) {
		// Builds a node from already parsed parts with no visitor; label and root are not set by
		// this constructor.
		super(null);
		this.ifExists = ifExists;
		this.action = action;
	}

	/**
	 * @param reader
	 * @param factory
	 */
	public AlterTableStatement(SqlTokenReader reader, SqlNodeVisitor factory) throws Exception {
		super(factory);
		reader.skipToken("TABLE");
		ifExists = RoutineParser.parseIfExists(reader);
		TableSource domainName = RoutineParser.parseTableName(reader, owner);
		//Compute label
		this.label = domainName.getName();
		//Compute root
		this.root = TableSource.builderOf(domainName.getSchema(), domainName.getTable(), this.label).build();
		//Check for extension
		if (factory != null) {
			// An extension may consume the action tokens itself; a null result falls through to
			// the built-in parser below.
			action = (AbstractQueryBlock)factory.visitLimit(reader);
		}
		//Parse default ALTER TABLE action if needed
		if (null == action) action = parseAction(reader);
	}

	@Override
	public void accept(ExpressionVisitor visitor) throws Exception {
	}

	/**
	 * @return the ifExists
	 */
	public boolean isIfExists() {
		return ifExists;
	}

	/**
	 * @return the action
	 */
	public AbstractQueryBlock getAction() {
		return action;
	}

	/**
	 * @param action
	 */
	public void setAction(AbstractQueryBlock action) {
		this.action = action;
	}

	@Override
	public Object clone() {
		// A null factory keeps the constructor from touching any reader; copyFrom then fills every
		// field.
		AlterTableStatement copy = new AlterTableStatement(null);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	protected void copyFrom(ResultNode source) {
		super.copyFrom(source);
		// The cast requires the source to be an AlterTableStatement.
		AlterTableStatement other = (AlterTableStatement)source;
		this.ifExists = other.ifExists;
		this.action = other.action;
	}

	/**
	 * @param reader
	 * @return the parsed ALTER TABLE action
	 * @throws Exception
	 */
	private AbstractQueryBlock parseAction(SqlTokenReader reader) throws Exception {
		// Each branch consumes its tokens and returns one action node; a first token other than
		// ADD, DROP, ALTER or RENAME reaches the syntax error at the end, which quotes that
		// token's text.
		boolean ifNotExists = false;
		boolean isColumn = false;
		TableSource tableRef;
		int index = 0;
		CloneableList<DdlColumnDefinition> columns = new CloneableList<>();
		Token first = reader.peekToken();

		// Under ADD, COLUMN only sets isColumn and falls through to column parsing, while FOREIGN
		// KEY, CONSTRAINT and PRIMARY/UNIQUE/CHECK each return at once.
		if (first.matchesText("ADD")) {
			reader.nextToken();
			Token keyword = reader.peekToken();

			if (keyword.matchesText("COLUMN")) {
				reader.nextToken();
				keyword = reader.peekToken();
				isColumn = true;
			} else if (keyword.matchesText("FOREIGN")) {
				reader.nextToken();
				reader.skipToken("KEY");
				reader.skipToken(Token.OPEN_PAREN.text);
				CloneableList<NamedTypeBase> localColumns = RoutineParser.parseColumnList(reader, this);
				reader.skipToken(Token.CLOSE_PAREN.text);
				reader.skipToken("REFERENCES");
				tableRef = RoutineParser.parseTableRef(reader, owner);
				reader.skipToken(Token.OPEN_PAREN.text);
				CloneableList<NamedTypeBase> referencedColumns = RoutineParser.parseColumnList(reader, this);
				reader.skipToken(Token.CLOSE_PAREN.text);
				return new AddForeignKeyStatement(localColumns, tableRef, referencedColumns);
			} else if (keyword.matchesText("CONSTRAINT")) {
				reader.nextToken();
				tableRef = RoutineParser.parseTableRef(reader, owner);
				ElementHolder constraint = RoutineParser.parseConstraint(reader, this);

				return new AddConstraintOperation(tableRef, constraint);
			} else if (keyword.matchesText("PRIMARY") || keyword.matchesText("UNIQUE") || keyword.matchesText("CHECK")) {
				// The keyword was only peeked, so parseConstraint still sees PRIMARY, UNIQUE or
				// CHECK as its first token.
				ElementHolder constraint = RoutineParser.parseConstraint(reader, this);

				return new AddConstraintOperation(constraint);
			}

			// A parenthesized list such as ADD (a INT, b INT) goes through parseColumnInto into
			// columns; IF NOT EXISTS is recognized only in the single-column form.
			if (keyword.equals(Token.OPEN_PAREN)) {
				RoutineParser.parseColumnInto(reader, columns, owner);
			} else {
				if (keyword.matchesText("IF")) {
					reader.nextToken();
					reader.skipToken("NOT");
					reader.skipToken("EXISTS");
					ifNotExists = true;
				}

				// The owner's visitTable gets the first chance to parse the column; parseColumnDef
				// is used when there is no owner or it returns null.
				DdlColumnDefinition column = owner != null? owner.visitTable(reader) : null;

				if (null == column) column = RoutineParser.parseColumnDef(reader, owner);
				columns.add(column);
			}

			// isColumn records whether the COLUMN keyword was written.
			return new AddColumnCommand(columns, isColumn, ifNotExists);
		} else if (first.matchesText("DROP")) {
			reader.nextToken();
			// Unlike ADD, the keyword after DROP is consumed here, not peeked.
			Token keyword = reader.nextToken();

			if (keyword.matchesText("COLUMN")) {
				boolean dropIfExists = RoutineParser.parseIfExists(reader);
				CloneableList<NamedTypeBase> entries;

				// The column list may be bare or parenthesized. For example, DROP COLUMN IF EXISTS
				// (a, b) yields two definitions that carry only their names.
				if (reader.peekToken().equals(Token.OPEN_PAREN)) {
					reader.nextToken();
					entries = RoutineParser.parseColumnList(reader, this);
					reader.skipToken(Token.CLOSE_PAREN.text);
				} else entries = RoutineParser.parseColumnList(reader, this);

				for (NamedTypeBase namedType : entries) {
					DdlColumnDefinition column = new DdlColumnDefinition();
					column.name = namedType.getLocalName();
					columns.add(column);
				}

				return new DropColumnAction(columns, dropIfExists);
			} else if (keyword.matchesText("CONSTRAINT")) {
				// DROP CONSTRAINT parses only a table reference and is returned as a plain
				// StatementNode below.
				tableRef = RoutineParser.parseTableRef(reader, owner);
			} else {
				throw reader.syntaxError(ErrorChainFactory.format("Unrecognized keyword: {0}", new Object[] {
											 keyword.text
										 }));
			}

			return new StatementNode(tableRef);
		} else if (first.matchesText("ALTER")) {
			reader.nextToken();
			reader.skipToken("COLUMN");
			columns.add(RoutineParser.parseColumnDef(reader, owner));
			return new AlterColumnCommand(columns);
		} else if (first.matchesText("RENAME")) {
			reader.nextToken();

			if (reader.peekToken().matchesText("COLUMN")) {
				reader.skipToken("COLUMN");
				// Old and new names are taken as single raw tokens.
				String from = reader.nextToken().text;
				reader.skipToken("TO");

				String to = reader.nextToken().text;
				return new RenameColumnOp(new NamedColumn(from), new NamedColumn(to));
			} else {
				reader.skipToken("TO");
				TableSource domainName = RoutineParser.parseTableName(reader, owner);
				// The new table reference is rebuilt with the parsed name as its label.
				return new RenameTableCommand(TableSource.builderOf(domainName.getSchema(), domainName.getTable(), domainName.getName()).build());
			}
		}

		throw reader.syntaxError(ErrorChainFactory.format("Unrecognized keyword: {0}", new Object[] {
									 first.text
								 }));
	}
}
