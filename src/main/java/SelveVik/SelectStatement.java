/*
 * Parses a select-like statement from tokens and keeps its parts. The constructor skips the first
 * token and FROM, builds the root table source, and parses the condition into whereClause. It then
 * parses the remaining clauses into a SelectQuery, whose rows, limit and offset become sortOrder,
 * fromTable and joinTable. copyFrom clones each part. The fallback methods read, replace or
 * AND-combine whereClause, and accept visits the root and then runs the condition with the
 * visitor.
 */
package SelveVik;

public class SelectStatement
    extends ResultNode {
  private AbstractUpdateCommand whereClause;
  protected CloneableList <ResultColumn> sortOrder = new CloneableList();
  protected AbstractNode fromTable;
  protected AbstractNode joinTable;

  public SelectStatement(SqlTokenReader tok, SqlNodeVisitor visitor) throws Exception {
    super(visitor);

    tok.nextToken();

    tok.skipToken("FROM");

    parseFromTable(tok);

    whereClause = RoutineParser.parseCondition(tok, this);

    SelectQuery query = new SelectQuery(getOwner());

    RoutineParser.parseRequest( (BoundedRowSet) query, tok);

    // The position is recorded to tell whether the visitor consumed any tokens; the default
    // clauses are parsed only if it did not.
    int cp = tok.getPosition();

    if (visitor != null) {
      visitor.visitSelectBody(tok, query);
    }

    if (tok.getPosition() == cp) {
      RoutineParser.parseSelectDefaults(query, tok);
    }
    sortOrder = query.getRows();
    fromTable = query.getLimit();
    joinTable = query.getOffset();
  }

  public SelectStatement(SqlNodeVisitor visitor) {
    super(visitor);
  }

  @Override
  public Object clone() {
    // Starts from an empty statement with no visitor and lets copyFrom fill in every part.
    SelectStatement copy = new SelectStatement(null);
    copy.copyFrom(this);
    return copy;
  }

  @Override
  protected void copyFrom(ResultNode source) {
    super.copyFrom(source);

    SelectStatement other = (SelectStatement) source;
    whereClause = (other.whereClause == null ? null :
                   (AbstractUpdateCommand) other.whereClause.clone());

    // Null parts stay null and the others are cloned, so later edits to the copy's lists and nodes
    // go to separate objects.
    sortOrder = (other.sortOrder == null ? null :
                 (CloneableList) other.sortOrder.clone());

    fromTable = (other.fromTable == null ? null : (AbstractNode) other.fromTable.clone());

    joinTable = (other.joinTable == null ? null : (AbstractNode) other.joinTable.clone());

  }

  @Override
  public void accept(ExpressionVisitor visitor) throws Exception {
    if (root != null) {
      root.accept(visitor);
    }
    if (whereClause != null) {
      whereClause.execute(visitor);
    }
  }

  @Override
  public AbstractUpdateCommand getFallback() {
    return this.whereClause;
  }

  @Override
  public void attachFallback(AbstractUpdateCommand condition) {
    this.whereClause = condition;
  }

  @Override
  public void detachFallback(AbstractUpdateCommand condition) {
    // With no condition yet, the new one is used as is. Otherwise the result is old AND new: an
    // existing a=1 plus b=2 gives a=1 AND b=2.
    if (this.whereClause == null) {
      this.whereClause = condition;
    }
    else {
      this.whereClause = new AndCondition(this.whereClause,
                                          LogicalOp.And, condition);
    }
  }

  public CloneableList <ResultColumn> getSortOrder() {
    return this.sortOrder;
  }

  public AbstractNode getFromTable() {
    return this.fromTable;
  }

  public AbstractNode getJoinTable() {
    return this.joinTable;
  }

  private void parseFromTable(SqlTokenReader tok) throws Exception {
    Token token = tok.peekToken();

    // A statement that ends after FROM, or has WHERE right after FROM, is reported as a syntax
    // error before any table reference is parsed.
    if (token.isEmptyToken()) {
      throw tok.syntaxError(ErrorChainFactory.localize(
          "Expected table name but statement ended prematurely."));
    }
    else if (token.matchesText("WHERE")) {
      throw tok.syntaxError(ErrorChainFactory.localize(
          "Expected table name before WHERE keyword."));
    }
    TableSource tableName = RoutineParser.parseTableRef(tok, getOwner());
    // The parsed name serves as this statement's label and as the alias of the root table source
    // built from schema and table.
    label = tableName.getName();
    root = TableSource.builderOf(
        tableName.getSchema(),
        tableName.getTable(),
        label).build();

  }

}
