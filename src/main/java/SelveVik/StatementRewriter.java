/*
 * Rewrites an SQL statement tree in place and by copying, giving subclasses a hook for every kind
 * of node. Two families of methods share the walk. The walk* methods visit statements and clauses,
 * mutate the element through its setters and report a boolean "changed". The rewrite* methods take
 * a node and return either that same instance when nothing below it changed or a newly built copy,
 * so callers detect changes by reference comparison. Each handler pushes its node on nodeStack for
 * the duration of its work, and clauseType names the clause under way, so overriding methods can
 * ask where they are.
 */
package SelveVik;

import java.util.Stack;

public abstract class StatementRewriter {
  /**
   * The clause being walked right now; each walk step sets it before visiting that clause, and
   * walkElement restores the enclosing value afterwards.
   */
  protected ClauseType clauseType = ClauseType.NONE;
  /**
   * The statement or query element whose clauses are being walked; nested queries replace it only
   * while they are walked.
   */
  protected ResultNode currentElement;
  /**
   * Ancestors of the node being handled, innermost on top; every push is paired with a pop in a
   * finally block, so the stack unwinds even when a rewrite throws.
   */
  protected Stack<Copyable> nodeStack;

  /**
   * Saved (element, clause) pairs, one per active walkElement call, used to restore the outer
   * state after a nested walk.
   */
  protected Stack<ConnectionSettingsPair> clauseStack = new Stack<ConnectionSettingsPair>();
  protected StatementRewriter() {
    nodeStack = new Stack<Copyable>();
  }

  /**
   * Starts the walk at the statement's root element and returns whether anything in the tree
   * changed.
   */
  public boolean walkStatement(SqlStatement stm) throws Exception {
    return walkElement(stm.getTree());
  }

  /**
   * Entry point for callers; it performs the same walk as walkStatement, and subclasses change the
   * result by overriding the rewrite hooks.
   */
  public boolean rewrite(SqlStatement stm) throws Exception {
    return walkStatement(stm);
  }

  /**
   * Identity hook for column definitions of CREATE TABLE and ALTER TABLE, reached through
   * rewriteList; a subclass returns a new definition, or null to drop it from the list.
   */
  protected DdlColumnDefinition rewriteTopLevel(DdlColumnDefinition node) throws Exception { return node; }
  /**
   * Walks the options element of a descriptor (the items of a WITH list reach here through
   * rewriteAny); the walk mutates that element in place, so the same descriptor is returned.
   */
  protected FunctionDescriptor walkQueryExpression(FunctionDescriptor node) throws Exception {
    nodeStack.push(node);
    try {
      walkElement(node.getOptions());
      return node;
    } finally {
      nodeStack.pop();
    }
  }

  /**
   * Rewrites a table source and everything it refers to: an optional nested query (walked in
   * place), a parent source (rewritten recursively), a join filter and a value pair. A null source
   * yields null, so optional sources pass through untouched.
   */
  protected TableSource rewriteSelect(TableSource node) throws Exception {
    if (node == null) {
      return null;
    }

    nodeStack.push(node);
    try {
      // Set when any rewritten part differs by reference; only then is a copy built, otherwise
      // callers see the same instance and know nothing changed.
      boolean changed = false;
      // The nested query is mutated by the walk itself, so its result does not affect whether a
      // copy is needed.
      if (node.hasNestedQuery()) { walkElement(node.getNestedQuery()); }

      TableSource subquery = node.getParent();
      if (node.hasParent()) {
        // Recursion walks the whole parent chain; each level rebuilds only when something below it
        // was replaced.
        subquery = rewriteSelect(subquery);
        if (subquery != node.getParent()) {
          changed = true;
        }
      }

      Argument qr = node.getFilter();
      if (node.hasFilter()) {
        qr = rewriteJoin(qr);
        if (qr != node.getFilter()) {
          changed = true;
        }
      }

      NameSpecPair rowSet = node.getValue();
      if (node.getValue() != null) {
        rowSet = rewriteRowSet(rowSet);
        if (rowSet != node.getValue()) {
          changed = true;
        }
      }

      if (!changed) {
        return node;
      }

      // The copy takes every other property from the original and replaces only the three parts
      // this method rewrites.
      return TableSource.builderFrom(node)
          .setFilter(qr)
          .setParent(subquery)
          .setValue(rowSet)
          .build();

    } finally {
      nodeStack.pop();
    }
  }

  /**
   * Rewrites the join condition and the joined table; the join type, using list and options are
   * carried over unchanged into any rebuilt join.
   */
  protected Argument rewriteJoin(Argument node) throws Exception {

    // These getters run before the push, so the node must be non-null here.
    AbstractUpdateCommand rc = node.getCondition();
    TableSource spec = node.getTable();
    nodeStack.push(node);
    try {
      AbstractUpdateCommand rewrittenRc = rewriteCondition(rc);
      TableSource rewrittenSpec = rewriteSelect(spec);

      // Both parts unchanged by reference means the original join is kept, avoiding a needless
      // copy.
      if (rc == rewrittenRc && spec == rewrittenSpec) {
        return node;
      }

      return new Argument(node.getJoinType(), rewrittenSpec, rewrittenRc, node.getUsing(), node.getOptions());
    } finally {
      nodeStack.pop();
    }
  }

  /**
   * Central dispatcher for operands: expressions and conditions go to their own handlers,
   * composite operands are rebuilt from their rewritten children, and a subquery operand is walked
   * in place.
   */
  protected AbstractNode rewriteOperand(AbstractNode node) throws Exception {
    // These two cases return before the push below because the target handlers push the node
    // themselves; pushing here as well would list it twice on nodeStack.
    if (node instanceof NamedTypeBase) {
      return rewriteExpression((NamedTypeBase) node);
    }
    if (node instanceof AbstractUpdateCommand) {
      return rewriteCondition((AbstractUpdateCommand) node);
    }

    nodeStack.push(node);
    try {
      if (node instanceof ArithmeticExpr) {
        ArithmeticExpr addNode = (ArithmeticExpr) node;
        // Both sides are rewritten before the comparison, so hooks run on the right side even when
        // the left side changed.
        AbstractNode left = rewriteOperand(addNode.getLeft());
        AbstractNode right = rewriteOperand(addNode.getRight());
        if (left == addNode.getLeft() && right == addNode.getRight()) {
          return node;
        }

        return new ArithmeticExpr(addNode.getOperator(), left, right);
      }

      if (node instanceof NodeSequence) {
        NodeSequence concat = (NodeSequence) node;
        // The new argument array keeps the positions of the originals; for example with three
        // arguments where only the second changes, args holds the original first, the rewritten
        // second and the original third.
        AbstractNode[] args = new AbstractNode[concat.getNodes().length];
        int i = 0;
        boolean changed = false; //update only if some changes
        for (AbstractNode arg : concat.getNodes()) {
          AbstractNode rewritten = rewriteOperand(arg);
          if (rewritten != arg) {
            changed = true;
          }
          args[i++] = rewritten;
        }
        if (!changed) {
          return node;
        }
        return new NodeSequence(args);
      }

      if (node instanceof DualOperand) {
        // Only the subquery part is rewritten; the outer flag and the left and right parts are
        // copied into the rebuilt node as they are.
        DualOperand minus = (DualOperand) node;
        AbstractNode argument = minus.getSubquery();
        AbstractNode rewritten = rewriteOperand(argument);
        if (argument == rewritten) {
          return node;
        }
        return new DualOperand(minus.isOuter(), rewritten, minus.getLeft(), minus.getRight());
      }

      // The source is walked and mutated in place, so the wrapper itself is returned unchanged
      // even when its source changed.
      if (node instanceof SourceWrapper) { // sub query
        walkElement(((SourceWrapper) node).getSource());
      }

      return node;

    } finally {
      nodeStack.pop();
    }
  }

  /**
   * Rewrites typed expressions: function calls by their arguments, equality tests by both sides,
   * named columns by their parent and wrapped columns by their inner operand. Any other
   * expression, and any case where nothing changed, returns the node itself.
   */
  protected NamedTypeBase rewriteExpression(NamedTypeBase node) throws Exception {
    nodeStack.push(node);
    try {
      if (node instanceof FunctionCallExpr) {
        final FunctionCallExpr function = (FunctionCallExpr) node;
        final CloneableList<AbstractNode> nodeArgs = function.getArguments();

        // Arguments are collected into a fresh list so the original list stays intact when nothing
        // changes and the node is returned as is.
        final CloneableList<AbstractNode> newArgs = new CloneableList<AbstractNode>();
        boolean rewritten = false;
        for (AbstractNode arg : nodeArgs) {
          AbstractNode newarg = rewriteOperand(arg);
          if (newarg != arg) {
            rewritten = true;
          }
          newArgs.add(newarg);
        }
        if (rewritten) {
          // LabelledSearch is checked first so that its label survives the rebuild; otherwise it
          // would become a plain FunctionCallExpr.
          if (node instanceof LabelledSearch) {
            LabelledSearch searchFunction = (LabelledSearch) node;
            return new LabelledSearch(searchFunction.getName(), searchFunction.getNamespace(), newArgs,
                searchFunction.isRequired(), searchFunction.getExtraOptions(), searchFunction.getLabel());
          }
          return new FunctionCallExpr(function.getName(), function.getNamespace(), newArgs, function.isRequired(), function.getExtraOptions());
        }

      }

      else if (node instanceof EqualityCondition) {
        EqualityCondition sqlEq = (EqualityCondition) node;
        // Both sides are rewritten first, then one rebuild covers a change on either side; the
        // name, namespace and negation are kept.
        AbstractNode left = rewriteOperand(sqlEq.getLeft());
        AbstractNode right = rewriteOperand(sqlEq.getRight());
        if (left != sqlEq.getLeft() || right != sqlEq.getRight()) {
          return new EqualityCondition(sqlEq.getLocalName(), sqlEq.getNamespace(), left, right, sqlEq.isNegated());
        }

      } else if (node instanceof NamedColumn && node.getParentType() != null) {
        AbstractNode n = node.getParentType();
        AbstractNode rewritten = rewriteOperand(n);
        if (n != rewritten) {
          return new NamedColumn(node.getName(), rewritten);
        }
      } else if (node instanceof WrappedColumn) {
        WrappedColumn wrappedNode = (WrappedColumn) node;
        AbstractNode n = wrappedNode.unwrap();
        AbstractNode newOperand = rewriteOperand(n);
        if (n == newOperand) {
          return node;
        }

        if (wrappedNode.hasAlias()) {
          // The cast requires the rewritten operand to be a ArithmeticExpr; any other node type
          // throws ClassCastException.
          return new WrappedColumn(wrappedNode.getAlias(), (ArithmeticExpr) newOperand);
        }
        return new WrappedColumn((ArithmeticExpr) newOperand);
      }
      return node;



    } finally {
      nodeStack.pop();
    }
  }

  /**
   * Rewrites both operand lists of the pair, secondary first and then primary; a list that is null
   * stays null in the rebuilt pair.
   */
  protected NameSpecPair rewriteRowSet(NameSpecPair node) throws Exception {
    boolean changed = false;
    nodeStack.push(node);
    try {
      CloneableList<AbstractNode> rewrittenCols = null;
      if (node.getSecondary() != null) {
        rewrittenCols = new CloneableList<AbstractNode>();
        for (AbstractNode col : node.getSecondary()) {
          AbstractNode rewritten = rewriteOperand(col);
          if (rewritten != col) {
            changed = true;
          }
          rewrittenCols.add(rewritten);
        }
      }

      CloneableList<AbstractNode> rewrittenGroupByCols = null;
      if (node.getPrimary() != null) {
        rewrittenGroupByCols = new CloneableList<AbstractNode>();
        for (AbstractNode col : node.getPrimary()) {
          AbstractNode rewritten = rewriteOperand(col);
          if (rewritten != col) {
            changed = true;
          }
          rewrittenGroupByCols.add(rewritten);
        }
      }

      // One flag covers both lists, so a change in either list rebuilds the pair with both
      // rewritten lists.
      if (!changed) {
        return node;
      }

      return new NameSpecPair(node.getName(), node.getNamespace(), rewrittenCols, rewrittenGroupByCols);
    } finally {
      nodeStack.pop();
    }
  }

  /**
   * Rewrites the expression of a result column, keeping its alias and its visible and sortable
   * flags; a null column passes through as null.
   */
  protected ResultColumn rewriteSortItem(ResultColumn node) throws Exception {
    if (null == node) {
      return node;
    }
    AbstractNode nodeOp = node.getExpression();
    nodeStack.push(node);
    try {
      AbstractNode rewritten = rewriteOperand(nodeOp);
      if (nodeOp == rewritten) {
        return node;
      }
      return new ResultColumn(rewritten, node.getAlias(), node.isVisible(), node.isSortable());
    } finally {
      nodeStack.pop();
    }
  }

  /**
   * Rewrites a condition tree. A null result means the condition is removed: an always-true
   * comparison returns null, and removal propagates upward through AND and NOT. Removing a
   * required side of a comparison or an extension condition is refused with an exception.
   */
  protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand node) throws Exception {
    nodeStack.push(node);
    try {
      if (node instanceof AndCondition) {
        AndCondition and = (AndCondition) node;
        // Sides come back from rewriteOperand, which sends conditions on to this method again, so
        // a nested condition may come back null.
        AbstractNode left = rewriteOperand(and.getLeft());
        AbstractNode right = rewriteOperand(and.getRight());

        // a removed side leaves only the other side, if it is still a condition
        if (left == null) {
          if (right instanceof AbstractUpdateCommand) {
            return (AbstractUpdateCommand) right;
          }
          return null;
        }
        if (right == null) {
          if (left instanceof AbstractUpdateCommand) {
            return (AbstractUpdateCommand) left;
          }
          return null;
        }

        if (left == and.getLeft() && right == and.getRight()) {
          return node;
        }

        // The operator is carried over so the rebuilt node keeps the same connective.
        return new AndCondition(left, and.getOperator(), right);
      }

      if (node instanceof BooleanExpressionWrapper) {
        final BooleanExpressionWrapper not = (BooleanExpressionWrapper) node;
        final AbstractNode expression = not.getDelegate();
        final AbstractNode rewritten = rewriteOperand(expression);
        // When the wrapped expression is removed, the wrapper has nothing left to wrap and is
        // removed too.
        if (rewritten == null) {
          return null;
        }
        if (rewritten != expression) {
          return new BooleanExpressionWrapper(rewritten);
        }
        return node;
      } else if (node instanceof CriticalExtensionNode) {
        CriticalExtensionNode rn = (CriticalExtensionNode) node;

        AbstractNode leftOp = rewriteOperand(rn.getLeft());
        if (leftOp == null) {
          throw new Exception(ErrorChainFactory.localize("Deleting the left or right expression of SqlCondition is not supported."));
        }

        // The parameters element is walked and mutated in place, so the rebuilt node reuses the
        // same parameters reference and the walk result only decides whether to rebuild.
        if (walkElement(rn.getParameters()) || leftOp != rn.getLeft()) {
          return new CriticalExtensionNode(leftOp, rn.getParameters(), rn.isCritical(), rn.getOperator());
        }
        return node;
      } else if (node instanceof ExistsSubqueryCondition) {
        ExistsSubqueryCondition execution = (ExistsSubqueryCondition) node;
        // The subquery statement is walked in place; a new condition wrapping the same statement
        // is returned when the walk reports a change.
        return walkElement(execution.getStatement()) ? new ExistsSubqueryCondition(execution.getStatement()) : node;
      } else if (!(node instanceof ComparisonCondition)) {
        // Condition types not handled above are left as they are.
        return node;
      }

      ComparisonCondition sc = (ComparisonCondition) node;


      // An always-false comparison is kept as it is, without visiting its operands.
      if (sc.getOperator() == CompareOp.FALSE) {
        return node;
      }

      // an always-true condition is dropped
      if (sc.getOperator() == CompareOp.TRUE) {
        return null;
      }

      AbstractNode n = sc.getLeft();
      AbstractNode leftOp = rewriteOperand(n);

      // A comparison without a right side has only its left operand to rewrite; the escape part is
      // carried over as it is.
      if (sc.getRight() == null) {
        if (leftOp == null) {
          throw new Exception(ErrorChainFactory.localize("Deleting the left or right expression of SqlCondition is not supported."));
        }
        if (leftOp != sc.getLeft()) {
          return new ComparisonCondition(leftOp, sc.getOperator(), sc.getModifier(), null, sc.getEscape());
        }
        return node;
      }

      n = sc.getRight();
      AbstractNode rightOp = rewriteOperand(n);

      n = sc.getEscape();
      // The escape operand may be null; rewriteOperand then matches no case and returns null,
      // which equals the original and counts as no change.
      AbstractNode third = rewriteOperand(n);

      // This check runs after all three operands were rewritten, so hooks on the right and escape
      // operands still run before a removed side is reported.
      if (leftOp == null || rightOp == null) {
        throw new Exception(ErrorChainFactory.localize("Deleting the left or right expression of SqlCondition is not supported."));
      }

      if (leftOp != sc.getLeft() || rightOp != sc.getRight() || third != sc.getEscape()) {
        return new ComparisonCondition(leftOp, sc.getOperator(), sc.getModifier(), rightOp, third);
      }
      return node;

    } finally {
      nodeStack.pop();
    }
  }

  // returns the original list when no element changed; removed (null) elements are left out
  protected <T> CloneableList<T> rewriteList(CloneableList<T> nodes) throws Exception {
    // A fresh list is always built, but it replaces the input only when some element changed by
    // reference, including an element removed by returning null.
    CloneableList<T> list = new CloneableList<T>();
    boolean rewritten = false;
    for (T node : nodes) {
      T rewrittenNode = rewriteAny(node);
      if (node != rewrittenNode) {
        rewritten = true;
      }
      if (rewrittenNode != null) {
        list.add(rewrittenNode);
      }
    }

    return rewritten ? list : nodes;
  }

  /**
   * Walks a query, setting clauseType before each clause so hooks see where they are. A plain
   * select is visited clause by clause: columns, table, criteria, grouping, having. For a set
   * operation both sides are walked. WITH, ORDER BY, LIMIT and OFFSET are then handled for both
   * kinds.
   */
  private boolean walkQuerySpecification(BoundedRowSet node) throws Exception {
    boolean changed = false;
    nodeStack.push(node);
    try {
      if (node instanceof SelectQuery) {
        SelectQuery q = (SelectQuery) node;
        if (walkColumns(node)) { changed = true; }
        if (walkTable(node)) { changed = true; }
        if (walkCriteria(node)) { changed = true; }

        clauseType = ClauseType.GROUPBY;
        CloneableList<AbstractNode> newList = rewriteList(q.newColumns());
        if (newList != q.newColumns()) {
          // The rewritten list is stored while the cached flag is passed through with its current
          // value.
          q.setTableSourcesFlag(newList, q.isCached());
          changed = true;
        }

        clauseType = ClauseType.HAVING;
        AbstractUpdateCommand having = rewriteCondition(q.getStartCondition());
        if (having != q.getStartCondition()) {
          q.setStartCondition(having);
          changed = true;
        }

      } else if (node instanceof CompositeSelect) {
        CompositeSelect union = (CompositeSelect) node;
        BoundedRowSet left = union.getLeftSource();
        BoundedRowSet right = union.getRightSource();
        // Both sides are walked into separate locals first; combining the calls with || would skip
        // the right side whenever the left side changed.
        boolean changedLeft = walkElement(left);
        boolean changedRight = walkElement(right);
        changed = changedLeft || changedRight;
      }

      // Without a WITH list there is nothing to walk and clauseType stays as set before.
      if (node.getChildren() != null) {
        clauseType = ClauseType.WITH;
        CloneableList<FunctionDescriptor> newList = rewriteList(node.getChildren());
        if (newList != node.getChildren()) {
          node.setChildren(newList);
          changed = true;
        }
      }

      clauseType = ClauseType.ORDERBY;
      CloneableList<ResultColumn> newList = rewriteList(node.getRows());
      if (newList != node.getRows()) {
        node.setRows(newList);
        changed = true;
      }

      // the upper bound is the LIMIT, the lower bound the OFFSET
      if (node.getUpperBound() != null) {
        clauseType = ClauseType.LIMIT;
        AbstractNode newNode = rewriteOperand(node.getUpperBound());
        if (newNode != node.getUpperBound()) {
          node.setUpperBound(newNode);
          changed = true;
        }
      }
      if (node.getLowerBound() != null) {
        clauseType = ClauseType.OFFSET;
        AbstractNode newNode = rewriteOperand(node.getLowerBound());
        if (newNode != node.getLowerBound()) {
          node.setLowerBound(newNode);
          changed = true;
        }
      }
    } finally {
      nodeStack.pop();
    }
    return changed;
  }

  /**
   * Walks an INSERT, UPDATE, DELETE or other non-query element: columns, then VALUES rows, then
   * target table, then criteria, then any nested query.
   */
  protected boolean walkQueryElement(ResultNode node) throws Exception {
    boolean changed = false;
    nodeStack.push(node);
    try {
      if (walkColumns(node)) {
        changed = true;
      }
      // VALUES rows are walked only for an INSERT whose column entry list is empty.
      if (node instanceof InsertStatement &&
          node.createEntries().size() == 0) {
        if (walkValues((InsertStatement) node)) {
          changed = true;
        }
      }
      if (walkTable(node)) {
        changed = true;
      }
      if (walkCriteria(node)) {
        changed = true;
      }

      if (walkNestedQuery(node)) {
        changed = true;
      }
    } finally {
      nodeStack.pop();
    }
    return changed;
  }

  /**
   * Walks DDL elements. CREATE TABLE gets its table and column definitions, ALTER TABLE its table
   * and either a rename target or column definitions; any other DDL element gets only its table.
   */
  protected boolean walkDataElement(ResultNode node) throws Exception {
    boolean changed = false;
    nodeStack.push(node);
    try {
      if (node instanceof CreateTableStatement) {
        if (walkTable(node)) {
          changed = true;
        }
        CreateTableStatement ctn = (CreateTableStatement) node;
        CloneableList<DdlColumnDefinition> defs = ctn.getColumns();
        CloneableList<DdlColumnDefinition> rewritten = rewriteList(defs);
        if (rewritten != defs) {
          ctn.setColumns(rewritten);
          changed = true;
        }

      } else if (node instanceof AlterTableStatement) {
        if (walkTable(node)) {
          changed = true;
        }
        AlterTableStatement stm = (AlterTableStatement)node;

        AbstractQueryBlock alter = stm.getAction();
        if (alter instanceof RenameTableCommand) {
          RenameTableCommand rename = (RenameTableCommand) alter;
          TableSource oldTable = rename.getTarget();
          // The rename target is a table source and is rewritten like any other, replaced on the
          // command only when a new instance comes back.
          TableSource newTable = rewriteSelect(oldTable);
          if (newTable != oldTable) {
            rename.setTarget(newTable);
            changed = true;
          }
        } else {
          // other alter actions carry column definitions
          CloneableList<DdlColumnDefinition> defs = alter.getItems();
          CloneableList<DdlColumnDefinition> rewritten = rewriteList(defs);
          if (rewritten != defs) {
            alter.setItems(rewritten);
            changed = true;
          }
        }

      } else if (walkTable(node)) {
        // DROP TABLE and CREATE VIEW: the named table only
        changed = true;
      }

    } finally {
      nodeStack.pop();
    }
    return changed;
  }

  /**
   * Rewrites the column entries under the COLUMNS clause and attaches the new list only if an
   * entry changed.
   */
  private boolean walkColumns(ResultNode node) throws Exception {
    boolean changed = false;

    clauseType = ClauseType.COLUMNS;
    CloneableList<NamedTypeBase> columns = node.createEntries();

    CloneableList<NamedTypeBase> rewritten = rewriteList(columns);
    if (rewritten != columns) {
      node.attachEntries(rewritten);
      changed = true;
    }
    return changed;
  }

  /**
   * Rewrites every value of every VALUES row under the VALUES clause. Rows are mutated in place,
   * and the column list is kept consistent when a value that is a column reference is replaced.
   */
  private boolean walkValues(InsertStatement insert) throws Exception {
    boolean changed = false;

    clauseType = ClauseType.VALUES;
    CloneableList<NamedValueRef>  columns = insert.getFilters();
    CloneableList<AbstractNode[]> values = insert.getRows();
    if (values != null) {
      for (int row = 0; row < values.size(); row++) {
        AbstractNode[] value = values.get(row);
        // Each cell is rewritten independently; an unchanged cell is left untouched in its row
        // array.
        for (int i = 0; i < value.length; i++) {
          AbstractNode node = value[i];
          AbstractNode rewritten = rewriteOperand(node);
          if (node != rewritten) {
            changed = true;
            // keep the target column list in step with the rewritten value
            if (columns != null && node instanceof NamedValueRef) {
              NamedValueRef ref = (NamedValueRef) node;
              // indexOf locates the first column equal to the original reference; when it is not
              // found the column list is left alone.
              int idx = columns.indexOf(ref);
              if (idx > -1) {
                // Example: if the reference at index 2 is rewritten to another reference, index 2
                // is replaced; if it becomes a non-reference operand, index 2 is removed and later
                // columns shift down by one.
                if (rewritten instanceof NamedValueRef) {
                  columns.set(idx, (NamedValueRef) rewritten);
                } else {
                  columns.remove(idx);
                }
              }
            }
            value[i] = rewritten;
          }
        }
      }
      if (changed) {
        // The row list itself was mutated, so the same list is set back only to signal the change
        // to the statement.
        insert.setRows(values);
      }
    }
    return changed;
  }

  /**
   * Rewrites the criteria condition under the CRITERIA clause; a null result from rewriteCondition
   * also counts as a change and is attached, removing the criteria.
   */
  private boolean walkCriteria(ResultNode node) throws Exception {
    boolean changed = false;


    clauseType = ClauseType.CRITERIA;
    AbstractUpdateCommand criteria = node.getFallback();

    AbstractUpdateCommand rewritten = rewriteCondition(criteria);
    if (rewritten != criteria) {
      node.attachFallback(rewritten);
      changed = true;
    }
    return changed;
  }

  /**
   * Rewrites the table part under the TABLE clause. A select query rewrites its whole list of from
   * items, while other elements rewrite their single root source when one is present.
   */
  protected boolean walkTable(ResultNode node) throws Exception {
    boolean changed = false;

    clauseType = ClauseType.TABLE;

    if (node instanceof SelectQuery) {
      SelectQuery q = (SelectQuery) node;
      CloneableList<TableSource> tables = q.getFromItems();
      // A missing from list stays null, which equals the original and reports no change.
      CloneableList<TableSource> rewritten = tables == null ? null : rewriteList(tables);
      if (rewritten != tables) {
        q.setFromItems(rewritten);
        changed = true;
      }

    } else if (node.getRoot() != null) {
      TableSource table = node.getRoot();
      TableSource rewritten = rewriteSelect(table);
      if (table != rewritten) {
        node.setRoot(rewritten);
        changed = true;
      }
    }

    return changed;
  }


  /**
   * Only INSERT, UPDATE and DELETE elements can carry a nested query; for others, or when the
   * query is null, nothing is walked and false is returned.
   */
  private boolean walkNestedQuery(ResultNode node) throws Exception {
    clauseType = ClauseType.NESTED_QUERY;

    BoundedRowSet nestedQuery = null;

    if (node instanceof InsertStatementBase) {
      nestedQuery = ((InsertStatementBase) node).getQuery();
    } else if (node instanceof UpdateStatement) {
      nestedQuery = ((UpdateStatement) node).getQuery();
    } else if (node instanceof DeleteStatement) {
      nestedQuery = ((DeleteStatement) node).getQuery();
    }

    if (nestedQuery != null) {
      return walkElement(nestedQuery);
    }
    return false;
  }

  /**
   * Dispatches one element to the walk for its kind: queries, the DDL statement kinds, and
   * everything else as a query element. Nested calls happen for subqueries, and the saved pair
   * lets each return to its caller's element and clause.
   */
  protected boolean walkElement(ResultNode node) throws Exception {
    boolean changed = false;
    // remember the enclosing element and clause; restored after the walk
    clauseStack.push(new ConnectionSettingsPair(currentElement, clauseType));
    currentElement = node;

    if (node instanceof BoundedRowSet) {
      changed = walkQuerySpecification((BoundedRowSet) node);
    } else if (node instanceof CreateTableStatement
        || node instanceof AlterTableStatement
        || node instanceof DropTableNode
        || node instanceof ViewStatement) {
      changed = walkDataElement(node);
    } else {
      changed = walkQueryElement(node);
    }


    // Popping restores the caller's element and clause so that clauses walked after a nested query
    // are labelled correctly.
    ConnectionSettingsPair pair = clauseStack.pop();
    clauseType = pair.settings;
    currentElement= pair.connection;

    return changed;
  }

  /**
   * Check order matters: NamedTypeBase before TableSource before AbstractNode, so the most specific
   * handler is chosen; unknown types are returned unchanged.
   */
  protected <T> T rewriteAny(T node) throws Exception {
    if (node instanceof NamedTypeBase) {
      return (T) rewriteExpression((NamedTypeBase) node);
    } else if (node instanceof TableSource) {
      return (T) rewriteSelect((TableSource) node);
    } else if (node instanceof AbstractNode) {
      return (T) rewriteOperand((AbstractNode) node);
    } else if (node instanceof ResultColumn) {
      return (T) rewriteSortItem((ResultColumn) node);
    } else if (node instanceof DdlColumnDefinition) {
      return (T) rewriteTopLevel((DdlColumnDefinition) node);
    } else if (node instanceof FunctionDescriptor) {
      return (T) walkQueryExpression((FunctionDescriptor) node);
    }
    return node;
  }

  /**
   * Gives the innermost node currently being handled, or null when no handler is active, as when a
   * statement walk is visiting its clauses outside any handler.
   */
  protected Copyable currentContext() {
    return nodeStack.size() == 0 ? null : nodeStack.peek();
  }
}
