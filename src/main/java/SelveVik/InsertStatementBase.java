/*
 * Represents a parsed INSERT statement and builds it from a token stream. The parsing constructor
 * reads the target table through parseTable, then either DEFAULT VALUES or an optional column list
 * followed by one of three sources: a SELECT, bare or opened by a parenthesis, an EXEC procedure
 * call, or a select statement followed by VALUES rows read by parseValues. parseValues also
 * rewrites each listed column to carry its value, and getRows uses those values to build a single
 * row when no VALUES rows were stored. The where field serves as the fallback condition, and clone
 * copies the parts through copyFrom.
 */
package SelveVik;

import java.util.ArrayList;

public class InsertStatementBase extends ResultNode {

	/** 指令关键词 */
	protected String keyword = "INSERT";

	/** 数据源（SELECT 或 EXEC） */
	protected ResultNode source;

	/** 目标字段 */
	private CloneableList<NamedTypeBase> columns;

	/** 将数据插入到 DEFAULT VALUES */
	private boolean useDefault = false;

	/** 附加条件 */
	private AbstractUpdateCommand where;

	/** VALUES 行集 */
	private CloneableList<AbstractNode[]> rows = new CloneableList<AbstractNode[]>();

	/**
	 * Set only on the VALUES path, from parseSelectStatement before VALUES is expected; it stays
	 * null for DEFAULT VALUES, SELECT and EXEC sources.
	 */
	private QueryHolder selectStatement;
	
	/**
	 * Leaves every field at its default; clone calls it with a null owner and then fills the
	 * fields through copyFrom.
	 */
	public InsertStatementBase(SqlNodeVisitor owner) {
		super(owner);
	}

	/**
	 * Visit order is the statement itself, then the column definitions if any, then the root table
	 * source, and last the SELECT or EXEC source when present.
	 */
	@Override
	public void accept(ExpressionVisitor vistor) throws Exception {
		vistor.visitTable(this);

		if (this.columns != null) {
			for (NamedTypeBase colDef : columns)
				colDef.accept(vistor);
		}

		vistor.visitRoutine(this.root);

		if (this.source != null) {
			this.source.accept(vistor);
		}
	}

	@Override
	public CloneableList<NamedTypeBase> createEntries() {
		// With no column list set, the entries computed by the base class are returned instead.
		return this.columns == null ? super.createEntries() : this.columns;
	}

	@Override
	public void attachEntries(CloneableList<NamedTypeBase> entries) {
		this.columns = entries;
	}

	public void setRows(CloneableList<AbstractNode[]> valuesList) {
		this.rows = valuesList;
	}

	/**
	 * Changes the stored rows on a call that finds them empty: one row is appended, built from
	 * each column's getParentType, so later calls see that row. For example three columns give one
	 * row of three nodes; with no columns an empty list is returned.
	 */
	public CloneableList<AbstractNode[]> getRows() {
		// 没有 VALUES 行时，用目标字段的值组成一行
		if (this.rows.size() == 0 && this.columns != null) {
			AbstractNode[] values = new AbstractNode[columns.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = columns.get(i).getParentType();
			}

			this.rows.add(values);
		}

		return this.rows;
	}

	public String getKeyword() {
		return this.keyword;
	}

	public QueryHolder getSelectStatement() {
		return this.selectStatement;
	}

	/**
	 * 第一个单词被跳过，随后应为 INTO
	 */
	public InsertStatementBase(SqlTokenReader reader, SqlNodeVisitor owner)
			throws Exception {
		super(owner);

		// Consumes the leading keyword, so parseTable starts at INTO.
		reader.nextToken();

		// 找到 root
		this.parseTable(reader);

		// Two tokens of lookahead tell a column list "( a, b )" apart from "( SELECT", which is
		// left whole for the query parser.
		Token[] peekTokens = reader.peekTokens(2);

		if (peekTokens[0].matchesText("DEFAULT")) {
			reader.nextToken();
			reader.expectToken("VALUES");

			this.useDefault = true;
		} else {
			if (peekTokens[0].equals(Token.OPEN_PAREN)
					&& !peekTokens[1].matchesText("SELECT")) {
				// (
				reader.skipToken(Token.OPEN_PAREN.text);

				this.columns = RoutineParser.parseColumns(reader, this);

				// )
				reader.skipToken(Token.CLOSE_PAREN.text);
			} else {
				// An empty list means no explicit columns; the column-count checks below and in
				// parseValues are skipped when the size is zero.
				this.columns = new CloneableList<NamedTypeBase>();
			}

			peekTokens = reader.peekTokens(2);

			// The count check applies only when columns were listed and the source is not empty;
			// the cast expects parseQuery to return a BoundedRowSet.
			if (peekTokens[0].matchesText("SELECT")
					|| (peekTokens[0].type == Token.OPEN_PAREN.type && peekTokens[1]
							.matchesText("SELECT"))) {
				// 此时直接看作为 SQL 作为源
				this.source = RoutineParser.parseQuery(reader, owner);

				// 目标列数与源列数不一致时出错（源为空时除外）
				if (this.columns.size() > 0
						&& this.source.createEntries().size() != this.columns.size()
						&& !((BoundedRowSet) this.source).isEmpty())
					throw reader.syntaxError(ErrorChainFactory
							.format("SQL column count does not match."));
			} else if (peekTokens[0].matchesText("EXEC")) {
				this.source = new ProcedureCall(reader, owner);
			} else {
				// Rows are collected while a comma follows a closing parenthesis, e.g. VALUES
				// (1,2),(3,4) gives two rows of two nodes.
				this.selectStatement = RoutineParser.parseSelectStatement(reader, this);

				// VALUES
				if (!reader.nextToken().matchesText("VALUES")) {
					throw reader.syntaxError(ErrorChainFactory.format(
							"Expected 'VALUES'. Found: {0}",
							new Object[] { reader.getLastToken() }));
				}

				while (true) {
					ArrayList<AbstractNode> values = new ArrayList<AbstractNode>();

					this.parseValues(reader, values);

					this.rows.add(values.toArray(new AbstractNode[0]));

					if (!reader.peekToken().matchesText(","))
						break;

					reader.nextToken();
				}

				// Tokens left after the last row are handed to parseInsertTail.
				RoutineParser.parseInsertTail(this, reader);
			}
		}
	}

	@Override
	public AbstractUpdateCommand getFallback() {
		return this.where;
	}

	@Override
	public void attachFallback(AbstractUpdateCommand condition) {
		this.where = condition;
	}

	@Override
	public void detachFallback(AbstractUpdateCommand condition) {
		// Conditions are combined rather than replaced: the first is stored as is and each later
		// one is ANDed onto it, so a then b yields (a AND b).
		if (this.where == null)
			this.where = condition;
		else
			this.where = new AndCondition(this.where, LogicalOp.And, condition);
	}

	@Override
	public Object clone() {
		InsertStatementBase result = new InsertStatementBase(null);

		result.copyFrom(this);

		return result;
	}

	@Override
	protected void copyFrom(ResultNode other) {
		super.copyFrom(other);

		InsertStatementBase insert = (InsertStatementBase) other;

		this.keyword = insert.keyword;
		// Each part is cloned only when present, so a null field stays null in the copy.
		this.source = insert.source == null ? null : (BoundedRowSet) insert.source.clone();
		this.columns = insert.columns == null ? null
				: (CloneableList<NamedTypeBase>) insert.columns.clone();
		this.rows = insert.rows == null ? null : (CloneableList<AbstractNode[]>) insert.rows.clone();
		this.useDefault = insert.useDefault;
		this.where = insert.where == null ? null : (AbstractUpdateCommand) insert.where.clone();
		this.selectStatement = insert.selectStatement == null ? null : (QueryHolder) insert.selectStatement
				.clone();
	}

	/**
	 * Requires INTO and a table name, and throws a syntax error when the name is empty. The name
	 * becomes the label, which is also passed as the alias when root is built.
	 */
	public void parseTable(SqlTokenReader reader) throws Exception {
		reader.skipToken("INTO");

		TableSource table = RoutineParser.parseTableName(reader, this.owner);

		if (StringUtil.isEmpty(table.getName()))
			throw reader.syntaxError(ErrorChainFactory
					.format("Expected table name but statement ended prematurely."));

		this.label = table.getName();

		this.root = TableSource.builderOf(table.getSchema(), table.getTable(), this.label).build();
	}

	/**
	 * Reads one parenthesized row into values. With a column list, each value replaces its column
	 * by a new NamedColumn holding the value, and a row with too many or too few values is a
	 * syntax error; with no list any count is accepted.
	 */
	private void parseValues(SqlTokenReader reader, ArrayList<AbstractNode> values)
			throws Exception {
		// '('
		Token token = reader.nextToken();

		if (!token.matchesText("(")) {
			throw reader.syntaxError(ErrorChainFactory.format("Expected '('. Found: {0}",
					new Object[] { reader.getLastToken() }));
		}

		int index = 0;

		for (;;) {
			// Checked before each value is parsed, so a fourth value against three columns fails
			// as soon as it starts.
			if (this.columns.size() > 0 && index >= this.columns.size()) {
				throw reader.syntaxError(ErrorChainFactory
						.format("VALUES clause does not match with columns list."));
			}

			AbstractNode value = RoutineParser.parseExpression(reader, this);

			if (value == null)
				throw reader.syntaxError(ErrorChainFactory
						.format("Expected value but statement ended prematurely."));

			// 列引用转为以其名字为内容的字符串值
			if (value instanceof NamedColumn) {
				value = new NamedValueRef(ValueType.STRING,
						((NamedColumn) value).getColumnName());
			}

			values.add(value);

			if (this.columns.size() > 0) {
				// 修改 columns
				NamedColumn column = (NamedColumn) this.columns.get(index);
				NamedColumn newColumn = new NamedColumn(column.getColumnName(), value);

				this.columns.set(index, newColumn);
			}

			index++;

			// next
			token = reader.peekToken();
			// The loop ends at the first token that is not a comma, which must then be the closing
			// parenthesis.
			if (!token.matchesText(",")) {
				break;
			} else {
				token = reader.nextToken();
			}
		}

		// ')'
		reader.skipToken(Token.CLOSE_PAREN.text);

		// Catches rows shorter than the list, e.g. two values against three columns.
		if (this.columns.size() > 0 && index < this.columns.size()) {
			throw reader.syntaxError(ErrorChainFactory
					.format("VALUES clause does not match with columns list."));
		}
	}

	/**
	 * The cast throws ClassCastException when the source is not a BoundedRowSet; getQuery and
	 * getSelectQuery both return this value.
	 */
	public BoundedRowSet getSource() {
		return (BoundedRowSet) source;
	}

	public BoundedRowSet getQuery() {
		return getSource();
	}

	/** The select of INSERT ... SELECT: the parsed source. */
	public BoundedRowSet getSelectQuery() {
		return getSource();
	}

	/**
	 * Goes through createEntries, so with no column list the base-class entries are returned.
	 */
	public CloneableList<NamedTypeBase> getColumns() {
		return createEntries();
	}

	public void setSource(BoundedRowSet source) {
		this.source = source;
	}

	/**
	 * True only after DEFAULT VALUES was parsed.
	 */
	public boolean isUseDefault() {
		return useDefault;
	}
}
