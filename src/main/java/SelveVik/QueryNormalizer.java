/*
 * Flattens subqueries that are used as tables into the enclosing SELECT. visit recurses into both
 * sides of a CompositeSelect. For a plain row set it captures the outer clauses in a
 * NormalizationState, merges the root table's nested query and then each joined nested query, and
 * finally writes the state back onto the query. normalizeTable moves one inner query's getRows
 * columns, where and having conditions, newColumns and bounds into that shared state, redirects
 * outer references through the table alias, and returns the table that takes the subquery's place.
 * checkNormalizable, helped by canNormalize and the alias helpers, decides beforehand whether a
 * merge is allowed and throws if it is not.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors list given to the constructor collects failures from joined subqueries, so one join
 * that cannot be merged does not stop the others.
 */
final class QueryNormalizer extends ErrorTrappingHandler
{
   /**
    * The clauses of the outer query, collected while the nested queries
    * are merged into it.
    */
   static class NormalizationState
   {
      /**
       * Reads each outer clause into a fresh state. The merge steps then change the state's lists
       * and fields, and visit writes all seven values back onto the query at the end.
       */
      static NormalizationState from(SelectQuery select)
      {
         NormalizationState state = new NormalizationState();

         state.selectItems = select.createEntries();
         state.groupItems = select.newColumns();
         state.fromItems = select.getRows();

         state.whereClause = select.getFallback();
         state.havingClause = select.getStartCondition();

         state.limitItem = select.getUpperBound();
         state.offsetItem = select.getLowerBound();

         return state;
      }

      /**
       * Outer select entries. normalizeTable rewrites those that have no source node or whose
       * source alias matches the merged alias.
       */
      public CloneableList<NamedTypeBase> selectItems;
      public AbstractUpdateCommand whereClause;
      public AbstractUpdateCommand havingClause;
      /**
       * Filled from newColumns and written back through setTableSourcesFlag. Each merged inner
       * query appends its own newColumns here.
       */
      public CloneableList<AbstractNode> groupItems;
      /**
       * Filled from getRows and written back with setRows. Each merged inner query appends its
       * rewritten getRows columns after the outer ones.
       */
      public CloneableList<ResultColumn> fromItems;
      /**
       * limitItem and offsetItem are replaced by an inner query's bounds only when those bounds
       * are non-null.
       */
      public AbstractNode limitItem;
      public AbstractNode offsetItem;
   }

   /**
    * Creates the query normalizer processor with the specified contextual information.
    *
    * @param handler the base handler
    * @param errors  the list to collect the errors
    */
   public QueryNormalizer(ErrorTrappingHandler handler, List<Exception> errors)
   {
      super(handler, errors);
   }

   @Override
   public void visit(ResultNode node, SchemaLookup metadata, StatementScope context)
         throws Exception
   {
      // CompositeSelect is tested only after BoundedRowSet, so it is reached only for composite
      // nodes that are also row sets. Each side is normalized on its own, and the composite itself
      // is not merged.
      if (!(node instanceof BoundedRowSet))
         return;
      else if (node instanceof CompositeSelect)
      {
         this.visit(
            ((CompositeSelect)node).getLeftSource(),
            metadata, context);
         this.visit(
            ((CompositeSelect)node).getRightSource(),
            metadata,
            context);
         return;
      }

      BoundedRowSet rowSet = (BoundedRowSet)node;

      // walkColumns runs before the root is read, so any change it makes to the row set is seen by
      // the merge below.
      ResultNodeWalker visitor = new ResultNodeWalker(this,
            errors, metadata, context);

      // preprocess the node

      visitor.walkColumns(rowSet);

      TableSource root = rowSet.getRoot();

      // only normalize when there is a root without a condition

      if (null == root)
         return;

      // A root that carries its own condition is left as it is; only an unconditioned root is
      // merged.
      if (root.getCondition() != null)
         return;

      // The row set must be a SelectQuery here. The clauses captured now are the ones edited below
      // and written back at the end.
      NormalizationState state = NormalizationState.from((SelectQuery)rowSet);

      if (root.hasNestedQuery())
      {
         // This check is not caught, so an unmergeable root subquery makes visit throw. A failing
         // joined subquery in the loop below is only recorded.
         checkNormalizable(rowSet,
            root.getFilter(), root.getNestedQuery(), root.getAppliedFunction());

         // The root-less check runs before the placeholder is set. normalizeTable reads getRoot()
         // from this query, so the placeholder keeps that value from being null.
         if (root.getNestedQuery().getRoot() == null)
         {
            root.getNestedQuery().setRoot(
               TableSource.builder("NO_TABLE_QUERY_TABLE").build());
         }

         TableSource node2 = normalizeTable(state,
            root.getNestedQuery(), root.getAlias());

         // modify the filter condition

         if (root.hasFilter())
         {
            // Join conditions below the old root refer to it by its alias. This rewriter, built
            // from a nested-query source with that alias, redirects them to the merged table.
            TableAliasRewriter nsChanger = new TableAliasRewriter(
               TableSource.nestedQueryBuilder(
                     root.getNestedQuery()).setAlias(root.getAlias()).build());

            // The old root's first join is reattached to the new table with the same target, type,
            // options, using list and condition; the condition is rewritten in the loop below.
            root = ConditionUtils.addJoin(node2,
               root.getFilter().getTarget(),
               root.getFilter().getJoinType(),
               root.getFilter().getOptions(),
               root.getFilter().getUsing(),
               root.getFilter().getCondition());

            // child follows each join's target from the new root. Every join condition on the
            // chain is rewritten and swapped in through replaceJoin, which returns the updated
            // root.
            for (TableSource child = root;
                     child.hasFilter();
                     child = child.getFilter().getTarget())
            {
               Argument arg = child.getFilter();

               AbstractUpdateCommand filter = (AbstractUpdateCommand)ConditionUtils.rewrite(
                        arg.getCondition(),
                     null,
                     nsChanger);

               root = ConditionUtils.replaceJoin(root, arg,
                  new Argument(arg.getJoinType(),
                     arg.getTarget(), filter, arg.getUsing(), arg.getOptions()));
            }
         }
         else
            root = node2;
      }

      // normalize the nested queries of the joins too

      for (TableSource child = root;
           child.hasFilter(); )
      {
         // child moves to the join target before any test, so the table examined is always a
         // joined one and never the root.
         Argument arg = child.getFilter();
         child = arg.getTarget();

         // Targets with no nested query, or with a read-only one, keep their join unchanged.
         if (!child.hasNestedQuery() ||
             child.getNestedQuery().isReadOnly())
            continue;

         // A joined subquery whose getFallback is set is not merged.
         if (child.getNestedQuery().getFallback() != null)
            continue;

         // check whether the joined query can be normalized

         try
         {
            // Passes null as the order argument, which c11 requires. A failure is added to errors
            // and the join stays as it is.
            checkNormalizable(rowSet, arg, child.getNestedQuery(), null);
         }
         catch (Exception e)
         {
            errors.add(e);
            continue;
         }

         // Merges into the same state as the root, so every merged join adds to the same lists and
         // may replace the bounds.
         TableSource node2 = normalizeTable(state,
            child.getNestedQuery(), child.getAlias());

         // If the joined table had a further join, node2 takes it over so the chain continues past
         // the merged table.
         if (child.hasFilter())
         {
            node2 = ConditionUtils.addJoin(node2,
               child.getFilter().getTarget(),
               child.getFilter().getJoinType(),
               child.getFilter().getOptions(),
               child.getFilter().getUsing(),
               child.getFilter().getCondition());
         }

         // The join's own condition is rewritten through the join alias so that it points at the
         // merged table.
         AbstractUpdateCommand filter = (AbstractUpdateCommand)ConditionUtils.rewrite(
                    arg.getCondition(),
               null,
               new TableAliasRewriter(
                  TableSource.nestedQueryBuilder(
                     child.getNestedQuery()).setAlias(child.getAlias()).build()));

         root = ConditionUtils.replaceJoin(root, arg,
            new Argument(arg.getJoinType(),
               node2, filter, arg.getUsing(), arg.getOptions()));
         // Moving child to node2 makes the next step follow node2's join, which is the table after
         // the merged one.
         child = node2;
      }

      // Writes the merged tree and the state back. The state holds the values accumulated from the
      // root merge and from each merged join.
      rowSet.setRoot(root);

      rowSet.attachEntries(state.selectItems);

      ((SelectQuery)rowSet).setStartCondition(state.havingClause);
      rowSet.attachFallback(state.whereClause);

      rowSet.setRows(state.fromItems);

      ((SelectQuery)rowSet).setTableSourcesFlag(state.groupItems,
         rowSet.isCached());

      rowSet.setUpperBound(state.limitItem);
      rowSet.setLowerBound(state.offsetItem);
   }

   /**
    * Folds one inner query into state and returns the table source that replaces it. References in
    * the outer clauses are rewritten with nsChanger (TableAliasRewriter), and the inner query's
    * own expressions with nameResolver (ColumnRefRewriter).
    */
   private TableSource normalizeTable(
      NormalizationState state, BoundedRowSet table,
      String alias) throws Exception
   {
      // An inner select list with an aggregate turns the outer where clause into part of having,
      // so the filter is applied after grouping. For example, an outer condition on an inner SUM
      // column moves to having.
      if (AggregateChecker.containsAggregate(table.createEntries()))
      {
         state.havingClause = (AbstractUpdateCommand)ConditionUtils.combine(
            state.havingClause, state.whereClause);

         state.whereClause = null;
      }

      // The size is read once; the loop only replaces entries and never adds any.
      int selectCount = state.selectItems.size();

      TableAliasRewriter nsChanger = new TableAliasRewriter(
         TableSource.nestedQueryBuilder(table).setAlias(alias).build());

      for (int i = 0; i < selectCount; i++)
      {
         NamedTypeBase arg = state.selectItems.get(i);

         // NotNullCriteria entries are never rewritten. Other entries are rewritten when they have
         // no source node, or when their source alias equals alias ignoring case.
         if (!(arg instanceof NotNullCriteria))
         {
            if (arg.getSourceNode() == null ||
                StringUtil.equalsIgnoreCase(
                   arg.getSourceNode().getAlias(), alias))
            {
               NamedTypeBase arg2 = (NamedTypeBase)ConditionUtils.rewrite(
                  arg, null, nsChanger);

               state.selectItems.set(i, arg2);
            }
         }
      }

      ColumnRefRewriter nameResolver = new ColumnRefRewriter(
         TableSource.nestedQueryBuilder(table).setAlias(alias).build());

      // The outer where clause is redirected first and then combined with the inner where clause,
      // which is resolved against the inner table.
      state.whereClause = (AbstractUpdateCommand)ConditionUtils.rewrite(state.whereClause,
         null, nsChanger);
      state.whereClause = (AbstractUpdateCommand)ConditionUtils.combine(state.whereClause,
         ConditionUtils.rewrite(table.getFallback(), null, nameResolver));

      state.havingClause = (AbstractUpdateCommand)
         ConditionUtils.rewrite(state.havingClause, null, nsChanger);

      state.havingClause = (AbstractUpdateCommand)
         ConditionUtils.combine(state.havingClause,
            ConditionUtils.rewrite(((SelectQuery)table).getStartCondition(), null, nameResolver));

      // Changes are detected by identity (arg3 != arg2), so only entries for which rewrite returns
      // a new object are replaced.
      for (int i = 0; i < state.fromItems.size(); i++)
      {
         ResultColumn arg = state.fromItems.get(i);

         AbstractNode arg2 = arg.getExpression();
         NamedTypeBase arg3 = (NamedTypeBase)ConditionUtils.rewrite(
            arg2, null, nsChanger);

         if (arg3 != arg2)
         {
            // A rewritten expression that isRequired is wrapped by AliasBuilder with its
            // getNamespace value and flag false, keeping that name on the new column.
            if (arg3.isRequired())
               arg3 = new AliasBuilder().setExpression(arg3).setAliasWithFlag(
                  arg3.getNamespace(), false).build();

            state.fromItems.set(i,
               new ResultColumn(arg3, arg.getAlias(), arg.isVisible(), arg.isSortable()));
         }
      }

      // Inner columns are resolved with nameResolver and appended. Unchanged ones are added as the
      // same ResultColumn object.
      for (int i = 0; i < table.getRows().size(); i++)
      {
         ResultColumn arg = table.getRows().get(i);

         AbstractNode arg2 = arg.getExpression();
         AbstractNode arg3 = ConditionUtils.rewrite(arg2, null, nameResolver);

         if (arg3 != arg2)
            arg = new ResultColumn(arg3, arg.getAlias(), arg.isVisible(), arg.isSortable());

         state.fromItems.add(arg);
      }

      // Outer grouping entries get the same identity test and AliasBuilder wrapping as the getRows
      // columns above.
      for (int i = 0; i < state.groupItems.size(); i++)
      {
         AbstractNode arg = state.groupItems.get(i);

         AbstractNode arg2 = ConditionUtils.rewrite(arg, null, nsChanger);

         if (arg2 != arg)
         {
            if (arg2 instanceof NamedTypeBase &&
                ((NamedTypeBase)arg2).isRequired())
            {
               state.groupItems.set(i, new AliasBuilder().setExpression(
                  (NamedTypeBase)arg2).setAliasWithFlag(
                  ((NamedTypeBase)arg2).getNamespace(), false).build());
            }
            else
               state.groupItems.set(i, arg2);
         }
      }

      for (AbstractNode arg: table.newColumns())
      {
         state.groupItems.add(ConditionUtils.rewrite(
            arg, null, nameResolver));
      }

      // checkNormalizable rejects queries where both sides have bounds, so this only fills outer
      // bounds that were empty. For example, an outer query without a limit takes the inner limit
      // of 5.
      if (table.getUpperBound() != null)
         state.limitItem = table.getUpperBound();

      if (table.getLowerBound() != null)
         state.offsetItem = table.getLowerBound();

      // Here the inner root is returned unchanged, keeping its own alias and any join. The copy
      // below is built with a null filter.
      if (table.newParameters().size() > 0 || table.isHidden())
         return table.getRoot();

      // a table without parameters that is not hidden gets a copy of its root with the alias

      return TableSource.builderOf(table.getRoot().getSchema(),
         table.getRoot().getTable(), table.getRoot().getName())
            .setAlias(alias)
            .setFilter((Argument)null)
            .setParent(table.getRoot().getParent())
            .setNestedQuery(table.getRoot().getNestedQuery())
            .setValue(table.getRoot().getValue())
            .setAppliedFunction(table.getRoot().getAppliedFunction())
            .setCondition(table.getRoot().getCondition()).build();
   }

   /**
    * Returns false in four cases: the inner select list holds a NullableCondition; an inner entry
    * refers to one of the inner aliases while the outer query has newColumns; the inner query has
    * bounds and the outer is read-only or flag is false; or the outer query has parameters and the
    * inner query has a where or having clause. For example, an inner LIMIT with flag false (the
    * caller's c7) is refused.
    */
   private static boolean canNormalize(
      BoundedRowSet outerSet, BoundedRowSet innerSet, boolean flag)
   {
      CloneableList<NamedTypeBase> selectItems = ((SelectQuery)innerSet).createEntries();

      boolean isExists = false;

      for (NamedTypeBase expression : selectItems)
      {
         if (expression instanceof NullableCondition)
         {
            isExists = true;

            break;
         }
      }

      boolean requiresAliasFromOuter = hasAliasedColumn(
            selectItems) &&
         outerSet.newColumns().size() > 0;

      boolean requiresBounds = (((SelectQuery)innerSet).getUpperBound() != null ||
         ((SelectQuery)innerSet).getLowerBound() != null) &&
         ((outerSet.isReadOnly()) || !flag);

      boolean cannotConditionOnInnerColumns =
         outerSet.newParameters().size() != 0 && (
            ((SelectQuery)innerSet).getFallback() != null ||
            ((SelectQuery)innerSet).getStartCondition() != null);

      boolean canNormalize = !cannotConditionOnInnerColumns &&
         !requiresBounds && !isExists && !requiresAliasFromOuter;

      return canNormalize;
   }

   /**
    * Only top-level FunctionCallExpr entries are examined; their arguments are not searched.
    */
   private static boolean hasSubqueryFilter(CloneableList<NamedTypeBase> selectItems)
   {
      for (NamedTypeBase expression : selectItems)
      {
         if (expression instanceof FunctionCallExpr)
         {
            FunctionCallExpr function = (FunctionCallExpr)expression;

            if (function.getExtraOptions() != null)
               return true;
         }
      }

      return false;
   }

   /**
    * Every condition is evaluated eagerly. If any fails, an SQL exception naming the outer
    * statement is thrown; otherwise the method returns normally, so callers use it as a guard.
    */
   private static void checkNormalizable(
         BoundedRowSet outerSet,
         Argument condition,
         BoundedRowSet innerSet,
         ColumnScope order)
      throws Exception
   {
      boolean c1 = innerSet instanceof SelectQuery;
      boolean c2 = outerSet.getFallback() == null || outerSet.getFallback() instanceof ComparisonCondition;
      boolean c3 = 0 == innerSet.newParameters().size();
      boolean c4 = !outerSet.getRoot().hasFilter();
      // Inner parameters are allowed only when the outer root has no join.
      boolean c5 = c3 || c4;
      // A LEFT, RIGHT or FULL join to an inner query with an aggregate function is refused; any
      // other join type passes.
      boolean c6 = condition == null || (condition.getJoinType() != JoinType.LEFT && condition.getJoinType() != JoinType.RIGHT && condition.getJoinType() != JoinType.FULL) || !AggregateChecker.hasAggregateFunction(innerSet.createEntries());
      boolean c7 = !AggregateChecker.containsAggregate(outerSet.createEntries()) && 0 == outerSet.newColumns().size();
      boolean c8 = !AggregateChecker.containsAggregate(innerSet.createEntries()) && 0 == innerSet.newColumns().size();
      boolean c9 = !hasSubqueryFilter(innerSet.createEntries());
      boolean c10 = innerSet.getChildren() != null && innerSet.getChildren().size() > 0;
      boolean c11 = order == null;
      // An empty inner query passes only if it is not read-only and has exactly one select entry.
      boolean c12 = !innerSet.isEmpty() || (!innerSet.isReadOnly() && innerSet.createEntries().size() == 1);
      boolean c13 = (outerSet.getLowerBound() != null || outerSet.getUpperBound() != null) && (innerSet.getLowerBound() != null || innerSet.getUpperBound() != null);
      boolean enabled = innerSet.isEnabled();
      // An inner query without a root, or labelled with the placeholder name, passes only when the
      // outer query has no join, no aggregate or newColumns, and a where clause that is null or a
      // ComparisonCondition.
      boolean c14 = (innerSet.getRoot() != null && !StringUtil.equalsIgnoreCase("NO_TABLE_QUERY_TABLE", innerSet.getLabel())) || (c4 && c7 && c2);
      boolean c15 = !(innerSet instanceof SelectQuery) || ((SelectQuery)innerSet).getFromItems().size() <= 1;
      // Accepted cases: neither side aggregating; the outer side plain with no join and a simple
      // where clause; or the outer side aggregating over a plain inner query. Both sides
      // aggregating always fails.
      boolean c16 = (c7 && c8) || (c7 && c4 && c2) || (!c7 && c8);
      // Passes when at most one side has getRows entries.
      boolean c17 = (outerSet.getRows() == null || outerSet.getRows().size() == 0) || innerSet.getRows() == null || innerSet.getRows().size() == 0;

      // The CompositeSelect, c1 and c15 terms together require a SelectQuery with at most one
      // getFromItems entry.
      boolean normalizable = !(innerSet instanceof CompositeSelect) &&
                             canNormalize(outerSet, innerSet, c7) &&
                             c1 && c5 &&
                             c16 &&
                             !c13 &&
                             c15 &&
                             !enabled &&
                             c12 &&
                             c14 &&
                             c6 &&
                             c9 &&
                             c17 &&
                             !c10 &&
                             c11;

      if (!normalizable)
      {
         throw SqlExceptions.create(new ErrorDetails.Builder().setCode(0).setCategory(ErrorCategory.SQL).setFormattedMessage("Normalization is not supported for the SQL statement '{0}'.", new Object[] {outerSet.toString()}).putProperty("exception.code", "Normalization No Support Exception").buildWithDefaultCategory());
      }
   }

   /**
    * Collects the getNamespace value of each isRequired entry, then reports whether any entry
    * refers to one of them. For example, with aliases {b}, an entry whose nested NamedColumn has
    * namespace B yields true.
    */
   private static boolean hasAliasedColumn(CloneableList<NamedTypeBase> selectItems)
   {
      ArrayList<String> aliases = new ArrayList<String>();

      for (NamedTypeBase expression : selectItems)
      {
         if (expression.isRequired())
            aliases.add(expression.getNamespace());
      }

      for (NamedTypeBase expression : selectItems)
      {
         if (referencesAlias(aliases, expression))
            return true;
      }

      return false;
   }

   private static boolean referencesAlias(
         ArrayList<String> aliases,
         AbstractNode node)
   {
      // Recursion goes only through FunctionCallExpr arguments, AndCondition sides and
      // ComparisonCondition operands; any other node type returns false.
      if (node instanceof FunctionCallExpr)
      {
         FunctionCallExpr function = (FunctionCallExpr)node;

         for (AbstractNode argument : function.getArguments())
         {
            if (referencesAlias(aliases, argument))
               return true;
         }
      }
      else if (node instanceof AndCondition)
      {
         AndCondition condition = (AndCondition)node;

         if (referencesAlias(aliases, condition.getLeft()))
            return true;

         if (referencesAlias(aliases, condition.getRight()))
            return true;
      }
      else if (node instanceof ComparisonCondition)
      {
         ComparisonCondition condition = (ComparisonCondition)node;

         if (referencesAlias(aliases, condition.getLeftOperand()))
            return true;

         if (referencesAlias(aliases, condition.getRightOperand()))
            return true;
      }
      else if (node instanceof NamedColumn)
      {
         NamedColumn column = (NamedColumn)node;

         // A column that is itself isRequired never counts as a reference.
         if (column.isRequired())
            return false;

         for (String alias : aliases)
         {
            if (StringUtil.equalsIgnoreCase(
               alias, column.getNamespace()))
            {
               return true;
            }
         }
      }

      return false;
   }
}
