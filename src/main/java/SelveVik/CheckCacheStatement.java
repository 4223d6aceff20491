/*
 * Represents a CHECKCACHE statement: a target table plus an optional AGAINST source (table or
 * subquery), WITH REPAIR, SKIP DELETED or SKIP MODIFIED, and START and END expressions. The token
 * constructor parses these clauses, which may come in any order, and a repeated clause overwrites
 * the earlier value; the other constructor and the setters build a statement directly, as clone
 * does.
 */
package SelveVik;

public class CheckCacheStatement extends ResultNode {

	private boolean repairMode = false, againstSet = false, skipDeleted = false, skipModified = false;
	private AbstractNode startBlock, endBlock;
	private TableSource againstBlock;

	public CheckCacheStatement(SqlNodeVisitor queryRoot, TableSource root) {
		super(queryRoot);
		this.root = root;
		// The label is taken from the table's name.
		label = root.getName();
	}

	public void setStartBlock(AbstractNode startBlock) {
		this.startBlock = startBlock;
	}

	public void setEndBlock(AbstractNode endBlock) {
		this.endBlock = endBlock;
	}

	public void setAgainstBlock(TableSource againstBlock) {
		this.againstBlock = againstBlock;
	}

	public void setRepairMode(boolean repairMode) {
		this.repairMode = repairMode;
	}

	public void setSkipDeleted(boolean skipDeleted) {
		this.skipDeleted = skipDeleted;
	}

	public void setSkipModified(boolean skipModified) {
		this.skipModified = skipModified;
	}

	public CheckCacheStatement(SqlTokenReader tokens, SqlNodeVisitor queryRoot)
			throws Exception {
		super(queryRoot);
		parseStatement(tokens);
	}

	public boolean isRepairMode() {
		return this.repairMode;
	}

	public boolean isSkipDeleted() {
		return this.skipDeleted;
	}

	public boolean isSkipModified() {
		return this.skipModified;
	}

	public AbstractNode getStartBlock() {
		return this.startBlock;
	}

	public AbstractNode getEndBlock() {
		return this.endBlock;
	}

	public TableSource getAgainstBlock() {
		return this.againstBlock;
	}

	/**
	 * The table to compare with: the root of an AGAINST subquery, else the AGAINST table, else the
	 * statement's own table.
	 */
	public TableSource getTargetBlock() {
		return (againstBlock != null) ? (againstBlock.hasNestedQuery() ? againstBlock
				.getNestedQuery().getRoot() : againstBlock) : root;
	}

	public String toSql() {
		return "CHECKCACHE ";
	}

	private void parseStatement(SqlTokenReader tokens) throws Exception {
		// The first token is discarded; the table reference follows it.
		tokens.nextToken();
		TableSource countStar = RoutineParser.parseTableRef(tokens, owner);

		Token nextToken = tokens.peekToken();
		// root is rebuilt from the schema, table and name of the parsed reference.
		root = TableSource
				.builderOf(countStar.getSchema(), countStar.getTable(),
						countStar.getName()).build();

		while (true) {
			// Parsing stops at the end of input or an EMPTY token; any other unrecognised token is
			// a syntax error.
			if (tokens.isAtEnd() || nextToken.equals(Token.EMPTY))
				break;

			if (nextToken.matchesText("AGAINST")) {
				tokens.nextToken();
				againstSet = true;

				// An opening parenthesis after AGAINST means a subquery; otherwise a table
				// reference is parsed.
				if (tokens.peekToken().equals(Token.OPEN_PAREN)) {
					againstBlock = TableSource.nestedQueryBuilder(
							RoutineParser.parseSubquery(tokens, owner)).build();
				} else {
					countStar = RoutineParser.parseTableRef(tokens, owner);
					againstBlock = TableSource
							.builderOf(countStar.getSchema(),
									countStar.getTable(), countStar.getName())
							.build();
				}
				nextToken = tokens.peekToken();
			} else if (nextToken.matchesText("WITH")) {
				tokens.nextToken();
				// WITH must be followed by REPAIR.
				tokens.expectToken("REPAIR");
				repairMode = true;
				nextToken = tokens.peekToken();
			} else if (nextToken.matchesText("SKIP")) {
				tokens.nextToken();
				// SKIP takes exactly one of DELETED or MODIFIED; SKIP must be given twice to set
				// both.
				Token skip = tokens.nextToken();
				if (skip.matchesText("DELETED")) {
					skipDeleted = true;
				} else if (skip.matchesText("MODIFIED")) {
					skipModified = true;
				} else
					throw tokens.syntaxError("Invalid token: " + skip.text);

				nextToken = tokens.peekToken();
			} else if (nextToken.matchesText("START")) {
				tokens.nextToken();
				// START and END take an expression that validateBlock checks before it is stored.
				AbstractNode node = RoutineParser.parseExpression(tokens, this);
				validateBlock(tokens, node);
				startBlock = node;
				nextToken = tokens.peekToken();
			} else if (nextToken.matchesText("END")) {
				tokens.nextToken();
				AbstractNode node = RoutineParser.parseExpression(tokens, this);
				validateBlock(tokens, node);
				endBlock = node;
				nextToken = tokens.peekToken();
			} else {
				String tokenText = nextToken.text;
				throw tokens.syntaxError("Invalid token: " + tokenText);
			}

			if (tokens.isAtEnd())
				break;

			if (nextToken.equals(Token.EMPTY))
				break;
		}
	}

	/**
	 * A named value's text is passed to DateTime.parse; a function call may have only expression,
	 * named value, function call or keyword arguments; any other node is a syntax error quoting
	 * its value, or empty text if it has none.
	 */
	private void validateBlock(SqlTokenReader tokens, AbstractNode node)
			throws Exception {

		if (node instanceof NamedValueRef) {
			DateTime.parse(node.getValue().asString(""));
		} else if (node instanceof FunctionCallExpr) {
			FunctionCallExpr func = (FunctionCallExpr) node;

			if (func != null) {
				CloneableList<AbstractNode> args = func.getArguments();
				for (AbstractNode arg : args) {
					if (!(arg instanceof ExpressionNode)
							&& !(arg instanceof NamedValueRef)
							&& !(arg instanceof FunctionCallExpr)
							&& !(arg instanceof KeywordNode)) {
						String tokenText = node.hasValue() ? node.getValue().asString("") : "";
						throw tokens.syntaxError("Invalid token: " + tokenText);
					}
				}
			}
		} else {
			String tokenText = node.hasValue() ? node.getValue().asString("") : "";
			throw tokens.syntaxError("Invalid token: " + tokenText);
		}
	}

	@Override
	public Object clone() {
		// The copy is built with no query root and holds this statement's own table and block
		// objects, then copyFrom copies the base state.
		CheckCacheStatement dup = new CheckCacheStatement(null, this.root);
		dup.setSkipDeleted(this.skipDeleted);
		dup.setRepairMode(this.repairMode);
		dup.setStartBlock(this.startBlock);
		dup.setEndBlock(this.endBlock);
		dup.setAgainstBlock(this.againstBlock);
		dup.setSkipModified(this.skipModified);

		dup.copyFrom(this);

		return dup;
	}

	@Override
	protected void copyFrom(ResultNode statement) {
		// The argument must be a CheckCacheStatement or the cast throws.
		CheckCacheStatement stmt = (CheckCacheStatement) statement;
		super.copyFrom(statement);
	}

	@Override
	public void accept(ExpressionVisitor serializer) throws Exception {
	}
}
