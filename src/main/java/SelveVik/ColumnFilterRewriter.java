/*
 * Rewrites the select list of a statement so that non-aggregate function calls that cannot be
 * resolved are replaced by the plain columns they reference. The constructor records the
 * statement's root table and collects the column and expression entries of its select list as
 * reference columns. rewriteList, called by the StatementRewriter base while it walks the
 * statement, expands each such call through resolveColumns, drops duplicates with ColumnMatcher
 * when expandColumns is set, and for required calls re-runs group-by rewriting on the current
 * statement's extra lists. isResolvable decides which calls stay.
 */
package SelveVik;

import java.util.Iterator;

public final class ColumnFilterRewriter extends StatementRewriter 
{
  private final ResultReader context;
  private final TableSource rootTable;
  private final SqlStatement queryInfo;
  private CloneableList<NamedTypeBase> columnRefs;
  private final ColumnMatcher<NamedTypeBase> matcher = new ColumnMatcher<>();
  private final boolean expandColumns;

  /**
   * When expandColumns is set, rewriteList skips a column equal to one already in the output; the
   * two-argument constructor turns it on.
   */
  public ColumnFilterRewriter(ResultReader context, SqlStatement queryInfo, boolean expandColumns) 
  {
    this.context = context;
    this.queryInfo = queryInfo;
    rootTable = this.queryInfo.getTree().getRoot();
    this.expandColumns = expandColumns;

    collectColumnRefs();
  }

  public ColumnFilterRewriter(ResultReader context, SqlStatement queryInfo) 
  {
    this(context, queryInfo, true);
  }

  /**
   * Only named columns and expression wrappers from the select list become references; other
   * entries are skipped.
   */
  private void collectColumnRefs() 
  {
    columnRefs = new CloneableList();
    for (NamedTypeBase column : queryInfo.getTree().createEntries()) 
    {
      if ((column instanceof NamedColumn)) 
      {
        columnRefs.add(column);
      } 
      else if ((column instanceof ExpressionWrapper))
      {
        columnRefs.add(column);
      }
    }
  }

  /**
   * Answers whether an expression can stay as written. Columns, expression wrappers and named
   * values always can; arithmetic, AND, wrapped boolean and comparison nodes can when every
   * operand can. A function call can only when the reader treats it as an aggregate call on the
   * root table, and any other node counts as resolvable.
   */
  private boolean isResolvable(AbstractNode element, ResultReader context) 
  {
    if ((element instanceof NamedColumn)) 
    {
      return true;
    }if ((element instanceof ExpressionWrapper)) 
    {
      return true;
    }if ((element instanceof NamedValueRef)) 
    {
      return true;
    }if ((element instanceof WrappedColumn)) 
    {
      // A wrapped column is taken to hold an arithmetic expression; the cast throws for anything
      // else.
      ArithmeticExpr be_expr = (ArithmeticExpr)((WrappedColumn)element).unwrap();
      return (isResolvable(be_expr.getLeft(), context)) && (isResolvable(be_expr.getRight(), context));
    }if ((element instanceof AndCondition)) 
    {
      AndCondition lg_expr = (AndCondition)element;
      return (isResolvable(lg_expr.getLeft(), context)) && (isResolvable(lg_expr.getRight(), context));
    }if ((element instanceof BooleanExpressionWrapper)) 
    {
      return isResolvable(((BooleanExpressionWrapper)element).getDelegate(), context);
    }if ((element instanceof ComparisonCondition)) 
    {
      return (isResolvable(((ComparisonCondition)element).getLeftOperand(), context)) && (isResolvable(((ComparisonCondition)element).getRightOperand(), context));
    }if (!(element instanceof FunctionCallExpr)) 
    {
      return true;
    }

    FunctionCallExpr un_expr = (FunctionCallExpr)element;

    return context.isAggregateCall(rootTable, un_expr, false);
  }

  @Override
  protected <T> CloneableList<T> rewriteList(CloneableList<T> element) throws Exception 
  {
    // Rewriting applies only to the column list, and not inside a nested clause whose settings are
    // other than NONE; anywhere else the list passes through unchanged.
    if (clauseType != ClauseType.COLUMNS) 
    {
      return element;
    }if ((!clauseStack.empty()) && (clauseStack.peek().settings != ClauseType.NONE)) 
    {
      return element;
    }

    CloneableList result = new CloneableList();

    boolean match_found = false;

    CloneableList matches = new CloneableList();
    for (T el : element) 
    {
      // elements that need no expansion are copied as they are
      boolean keep_element = false;

      // Three checks keep an element as it is: it is not a function call, its name is an aggregate
      // name, or isResolvable accepts it. So only unresolvable non-aggregate calls reach the
      // expansion branch.
      if (!(el instanceof FunctionCallExpr)) 
      {
        keep_element = true;
      }

      if ((!keep_element) && ((el instanceof FunctionCallExpr)) && (SqlTypes.isAggregateName(((NamedTypeBase)el).getLocalName())))
      {
        keep_element = true;
      }

      if ((!keep_element) && (isResolvable((AbstractNode)el, context)))
      {
        keep_element = true;
      }

      if (!keep_element) 
      {
        // The call is replaced by the columns found in its arguments; for example a call over
        // columns a and b, with b already in the output, adds only a when expandColumns is set.
        for (NamedTypeBase column : resolveColumns((AbstractNode)el, columnRefs, context)) 
        {
          if (expandColumns) 
          {
            matcher.setTarget(column);

            matches.clear();
            SqlTypes.filterInto(result, matches, matcher);

            if (0 == matches.size()) 
            {
              result.add(column);
            }
          } 
          else 
          {
            result.add(column);
          }
        }

        // For a required call, the statement's extra columns and its rows are each run through a
        // group-by rewriter on a throwaway select holding just this element, and the rewritten
        // lists replace the statement's own.
        if (((el instanceof NamedTypeBase)) && 
          (((NamedTypeBase)el).isRequired())) 
        {
          // currentElement, set by the base rewriter, must be a BoundedRowSet here; the later cast
          // to SelectQuery also assumes that type.
          BoundedRowSet st = (BoundedRowSet)currentElement;

          if (st.newColumns().size() > 0) 
          {
            GroupByOrderByHavingRewriter rewriter = new GroupByOrderByHavingRewriter(null, null, ClauseType.GROUPBY);

            SelectQuery probe = new SelectQuery(null);
            probe.setRoot(TableSource.builder("").build());

            CloneableList entries = new CloneableList();
            entries.add(el);
            probe.attachEntries(entries);

            probe.setTableSourcesFlag(st.newColumns(), st.isCached());
            rewriter.runWithFallback(probe, null, StatementScope.create(probe));

            ((SelectQuery)st).setTableSourcesFlag(probe.newColumns(), st.isCached());
          }

          if (st.getRows().size() > 0) 
          {
            GroupByOrderByHavingRewriter rewriter = new GroupByOrderByHavingRewriter(null, null, ClauseType.GROUPBY);

            SelectQuery probe = new SelectQuery(null);
            probe.setRoot(TableSource.builder("").build());

            CloneableList entries = new CloneableList();
            entries.add(el);
            probe.attachEntries(entries);

            probe.setRows(st.getRows());
            rewriter.runWithFallback(probe, null, StatementScope.create(probe));

            st.setRows(probe.getRows());
          }
        }

        match_found = true;
      } 
      else 
      {
        // Kept elements still go through the duplicate check, so with expandColumns a column
        // listed twice appears once.
        if (expandColumns) 
        {
          matcher.setTarget((NamedTypeBase)el);

          matches.clear();
          SqlTypes.filterInto(result, matches, matcher);

          if (0 == matches.size()) 
          {
            result.add(el);
          }
        } 
        else 
        {
          result.add(el);
        }
      }

    }

    // The new list is returned only when some call was expanded; otherwise the caller gets the
    // original list object back, duplicates included.
    if (match_found) 
    {
      return result;
    }

    return element;
  }

  /**
   * Collects the columns behind an expression. A named node that isResolvable accepts is returned
   * as is; a function call contributes the columns of all its arguments in order; arithmetic,
   * comparison, AND and wrapped boolean nodes contribute the columns of both sides; any other node
   * contributes nothing. Most results pass through Normalizer.rewriteExpression with the reference
   * columns.
   */
  private CloneableList<NamedTypeBase> resolveColumns(AbstractNode element,CloneableList<NamedTypeBase> column_list,ResultReader context)
    throws Exception 
  {
    CloneableList result = new CloneableList();

    if (((element instanceof NamedTypeBase)) && 
      (isResolvable(element, context))) 
    {
      result.add((NamedTypeBase)element);
      return result;
    }

    if ((element instanceof FunctionCallExpr)) 
    {
      Iterator arguments = ((FunctionCallExpr)element).getArguments().iterator();

      while (arguments.hasNext()) 
      {
        for (NamedTypeBase col : resolveColumns((AbstractNode)arguments.next(), column_list, context))
        {
          result.add(col);
        }
      }
      return result;
    }

    if ((element instanceof WrappedColumn)) 
    {
      element = ((WrappedColumn)element).unwrap();
    }

    if ((element instanceof ArithmeticExpr)) 
    {
      ArithmeticExpr be_expr = (ArithmeticExpr)element;

      for (NamedTypeBase col : resolveColumns(be_expr.getLeft(), column_list, context)) 
      {
        result.add(col);
      }
      for (NamedTypeBase col : resolveColumns(be_expr.getRight(), column_list, context)) 
      {
        result.add(Normalizer.rewriteExpression(col, column_list));
      }
      return result;
    }

    if ((element instanceof NamedColumn)) 
    {
      result.add(Normalizer.rewriteExpression((NamedColumn)element, column_list));
      return result;
    }

    if ((element instanceof ComparisonCondition)) 
    {
      ComparisonCondition lc_expr = (ComparisonCondition)element;

      for (NamedTypeBase col : resolveColumns(lc_expr.getLeftOperand(), column_list, context)) 
      {
        result.add(Normalizer.rewriteExpression(col, column_list));
      }
      for (NamedTypeBase col : resolveColumns(lc_expr.getRightOperand(), column_list, context)) 
      {
        result.add(Normalizer.rewriteExpression(col, column_list));
      }
      return result;
    }

    if ((element instanceof AndCondition)) 
    {
      AndCondition lg_expr = (AndCondition)element;

      for (NamedTypeBase col : resolveColumns(lg_expr.getLeft(), column_list, context)) 
      {
        result.add(Normalizer.rewriteExpression(col, column_list));
      }
      for (NamedTypeBase col : resolveColumns(lg_expr.getRight(), column_list, context)) 
      {
        result.add(Normalizer.rewriteExpression(col, column_list));
      }
      return result;
    }

    if ((element instanceof BooleanExpressionWrapper)) 
    {
      for (NamedTypeBase col : resolveColumns(((BooleanExpressionWrapper)element).getDelegate(), column_list, context)) 
      {
        result.add(Normalizer.rewriteExpression(col, column_list));
      }
      return result;
    }

    return result;
  }

  /**
   * Match test for the duplicate check: returns 0 when the candidate is a named column with the
   * target's namespace and local name, ignoring case, and either neither has a source node or both
   * sources share alias and name; it returns -1 otherwise, including for nulls.
   */
  static class ColumnMatcher<T extends NamedTypeBase>
    implements RowMatcher<T>
  {
    private NamedTypeBase target;

    public void setTarget(NamedTypeBase target) 
    {
      this.target = target;
    }

    public int test(T candidate) 
    {
      if ((null == candidate) || (null == target)) 
      {
        return -1;
      }

      if (!(candidate instanceof NamedColumn)) 
      {
        return -1;
      }

      if (!StringUtil.equalsIgnoreCase(target.getNamespace(), candidate.getNamespace())) 
      {
        return -1;
      }

      if (!StringUtil.equalsIgnoreCase(target.getLocalName(), candidate.getLocalName())) 
      {
        return -1;
      }

      if ((target.getSourceNode() == null) && (candidate.getSourceNode() == null)) 
      {
        return 0;
      }if ((target.getSourceNode() != null) && (candidate.getSourceNode() != null) && 
        (StringUtil.equalsIgnoreCase(target.getSourceNode().getAlias(), candidate.getSourceNode().getAlias())) && 
        (StringUtil.equalsIgnoreCase(target.getSourceNode().getName(), candidate.getSourceNode().getName())))
      {
        return 0;
      }

      return -1;
    }
  }
}
