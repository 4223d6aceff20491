package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * 优化类，将一些支持的min/max rewrite to ORDER BY
 * <p/>
 * param: SELECT MIN(column) FROM table
 * rewrite: SELECT MIN(column) FROM (SELECT column FROM table ORDER BY column ASC TOP 1)
 * <p/>
 * param: SELECT MAX(column) FROM table
 * rewrite: SELECT MAX(column) FROM (SELECT column FROM table ORDER BY column DESC TOP 1)
 * <p/>
 * 多个同理
 * <p/>
 * 当条件不通过的时候返回null，需要由父类进一步处理同样的sql
 */
class MinMaxRewriter extends AbstractTableScanner {
  private static String MIN_FUNC = "MIN";
  private static String MAX_FUNC = "MAX";

  private List<FunctionCallExpr> minMaxColumns = new ArrayList<FunctionCallExpr>();

  /**
   * Constructor
   */
  public MinMaxRewriter(SchemaSource src, ResultReader pipeline) {
    super(src, pipeline);
  }

  /**
   * Visits and Checks if column comply with MIN / MAX rewrite
   */

  private boolean isMinMaxColumn(AbstractNode col) throws Exception {
    Routine func = findCached(col);
    if (func == null) {
      return false;
    }

    if (TextUtil.equalsIgnoreCase(func.getName(), MIN_FUNC)
            || TextUtil.equalsIgnoreCase(func.getName(), MAX_FUNC)) {
      CloneableList args = ((FunctionCallExpr) col).getArguments();
      // Only single-argument calls on a plain column qualify; an excluded function still counts as
      // a match but is not added for rewriting.
      if (args != null && args.size() == 1 && args.get(0) instanceof NamedColumn) {
        if (isUsable(func)) {
          minMaxColumns.add((FunctionCallExpr) col);
        }
        return true;
      }
    }

    return false;
  }

  /**
   * Override invoked before rewrite, input a handle to be rewritten
   * <p/>
   * 如果成功则返回一个新的handle 如果失败则返回null
   *
   * @param src Original handle
   * @return New handle, null if not suitable for rewrite
   */
  @Override
  protected BoundedRowSet resolveHandle(SchemaSource src) throws Exception {
    BoundedRowSet tree = src.getStatistics().getSource().asSelect();

    // proceed only for SELECT statement
    if (!(tree instanceof SelectQuery)) {
      return null;
    }
    // Statements with new columns, row values, a start condition or more than one FROM item are
    // left to the parent unchanged.
    if (tree.newColumns() != null && tree.newColumns().size() > 0) {
      return null;
    }
    if (tree.getRows() != null && tree.getRows().size() > 0) {
      return null;
    }
    SelectQuery select = (SelectQuery) tree;
    // skip if start condition is not empty
    if (select.getStartCondition() != null) {
      return null;
    }
    // skip if has no FROM clause or multiple FROM table
    CloneableList froms = select.getFromItems();
    if (froms == null || froms.size() != 1) {
      return null;
    }

    // check if the table reference meets constraints
    TableSource root = tree.getRoot();
    if (root.hasFilter() || root.hasNestedQuery() || root.hasParent() || root.hasValue()) {
      return null;
    }
    // get result columns and check
    CloneableList<NamedTypeBase> selectCols = tree.createEntries();
    for (NamedTypeBase sel_col : selectCols) {
      if (!isMinMaxColumn(sel_col)) {
        return null;
      }
    }

    // okay, starts this rewriting now
    // re-construct new columns
    NamedColumn firstCol = null;
    FunctionCallExpr firstOp = null;

    CloneableList exclusions = null;

    for (FunctionCallExpr op : minMaxColumns) {
      CloneableList args = op.getArguments();
      // All aggregates must use the same function on the same column, since a single ORDER BY and
      // TOP 1 can only serve one of them.
      if (args == null || args.size() > 1 /* Not likely to happen, but just in case */) {
        return null;
      }
      AbstractNode arg = (AbstractNode) args.get(0);
      if (!(arg instanceof NamedColumn)) {
        return null;
      }

      NamedColumn col = (NamedColumn) arg;
      if (firstCol == null) {
        firstCol = col;
        firstOp = op;
      } else {
        if (!TextUtil.equalsIgnoreCase(firstCol.getColumnName(), col.getColumnName())
                || !TextUtil.equalsIgnoreCase(firstOp.getFunctionName(), op.getFunctionName())
                ) {
          // cannot rewrite, inconsistent min/max usage
          return null;
        }
      }

      // restore names
      NamedColumn restored = new NamedColumn((TableSource) root.clone(), col.getColumnName(), op.getNamespace());

      if (exclusions == null) {
        exclusions = new CloneableList();
      }

      exclusions.add(restored);
    }

    if (firstCol == null) {
      return null;
    }

    // MIN sorts ascending and MAX sorts descending, so the first row holds the wanted value.
    boolean isAsc = TextUtil.equalsIgnoreCase(firstOp.getFunctionName(), MIN_FUNC);
    SelectQuery selClone = (SelectQuery) tree.clone();
    selClone.attachEntries(exclusions);

    // add ordering
    NamedColumn orderByRef = new NamedColumn((TableSource) root.clone(),
            firstCol.getColumnName());
    ResultColumn sort = new ResultColumn(orderByRef,
            (isAsc ? SortOrder.Asc : SortOrder.Desc),
            true, false);
    CloneableList cachedPKs = new CloneableList();
    cachedPKs.add(sort);
    selClone.setRows(cachedPKs);

    // keep only the first row
    selClone.setLimit(new NamedValueRef(ValueType.NUMBER, "1"));

    // returns restored statements
    CloneableList originalCols = new CloneableList();
    // The outer query applies the aggregate again to the inner output names, so each original
    // alias keeps its value.
    for (NamedTypeBase exc : (CloneableList<NamedTypeBase>) exclusions) {
      AbstractNode retoredCol = new NamedColumn(exc.getOutputName());
      CloneableList funcArgs = new CloneableList();
      funcArgs.add(retoredCol);
      originalCols.add(new FunctionCallExpr((isAsc ? MIN_FUNC : MAX_FUNC), funcArgs));
    }

    // proceed with rewrite if all the checks are passed
    TableSource exprRef = TableSource.nestedQueryBuilder(selClone)
            .setAlias(root.getAlias())
            .build();

    // re-build the table
    SelectQuery qry = new SelectQuery(tree.getOwner());
    qry.setRoot(exprRef);
    qry.attachEntries(originalCols);

    return qry;
  }

  @Override
  protected MockQueryRunner buildResult(DataAccessModel _mapper, SchemaSource src, boolean _requisite) throws Exception {
    NamedHandle pack = src.getStatistics();
    RequestContext plan = _mapper.prepareStatement(src);
    // A rewrite only applies when the ORDER BY can be pushed to the database; with no service
    // client it is never applied.
    switch (plan.getServiceClient()) {
      case None:
        return null;
      case Partial:
        PacketVisitor executionVisitor = ExecModel.getTracer(src);
        ClausePlacer proc = new ClausePlacer(pack.getSource().getTree(), _mapper.getMetaData(), _mapper.getConfig(), executionVisitor);
        proc.initialize(plan, false);
        executionVisitor.visitPair(plan, proc.getPushLevel());
        // check if we can push order by to database
        if (!proc.canPushOrderBy(false)) {
          return null;
        }
    }
    // if all are okay, do rewrite
    return super.buildResult(_mapper, src, _requisite);
  }
}
