/*
 * Rewrites a SELECT whose WHERE tests an IN, comparison-ANY/ALL or EXISTS subquery into a join of
 * the outer source with the subquery's table, moving the subquery condition into the join. visit
 * recurses through compound selects, then passes the WHERE, first FROM source and select list to
 * rewriteWhere through one-slot arrays and writes the results back into the query. rewriteWhere
 * descends through ANDs and negation wrappers, turning each qualifying subquery into a join on the
 * shared left source and clearing the condition it consumed. A subquery that fails the shape
 * checks raises an SQL exception.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

final class SemiAntiJoinRewriter extends ErrorTrappingHandler
{
	/**
	 * Starting join type for every rewrite; it never changes after construction, while
	 * rewriteWhere passes adjusted copies down its recursion.
	 */
	private final JoinType joinType;
	/**
	 * Shared re-rooting rule: each use calls setRoot first and passes the result to
	 * ConditionUtils.rewrite, so the root it holds is whatever the latest call set.
	 */
	private final DateTimeRewriteRule cloner;
	private final OptionKey sourceType;

	public SemiAntiJoinRewriter(OptionKey sourceType, ErrorTrappingHandler next, List<Exception> collectedErrors)
	{
		super(next, collectedErrors);
		this.cloner = new DateTimeRewriteRule();
		// SemiAntiJoinIN and SemiAntiJoinEXISTS start from LEFT_SEMI; every other key,
		// CriteriaWithSubQuery included, starts from INNER, which also keeps the negation branch
		// of rewriteWhere inactive for them.
		if((sourceType==OptionKey.SemiAntiJoinIN)||(sourceType==OptionKey.SemiAntiJoinEXISTS))
		{
			this.joinType = JoinType.LEFT_SEMI;
		}
		else
		{
			this.joinType = JoinType.INNER;
		}
		this.sourceType = sourceType;
	}

	@Override
	public void visit(ResultNode q, SchemaLookup meta, StatementScope ctx) throws Exception
	{
		// A normalization is possible only if the QueryInfo extends from BoundedRowSet and the JoinQuery.LeftSource is a single-table SelectioQuery.
		if(!(q instanceof BoundedRowSet))
			return;

		// A compound select is not rewritten itself; each side is visited on its own, and only
		// sides that are BoundedRowSets go further.
		if(q instanceof CompositeSelect)
		{
			visit(((CompositeSelect)q).getLeftSource(), meta, ctx);
			visit(((CompositeSelect)q).getRightSource(), meta, ctx);
			return;
		}

		// A query that ConditionUtils.canRewrite accepts is skipped here; the same test also
		// rejects subqueries inside rewriteWhere.
		if(ConditionUtils.canRewrite(q, ctx))
			return;

		new ResultNodeWalker(this, errors, meta, ctx).walkColumns(q);

		// The cast requires every BoundedRowSet that gets this far to be a SelectQuery.
		SelectQuery mq = (SelectQuery) q;
		CloneableList<NamedTypeBase> selectItems = mq.createEntries();
		AbstractUpdateCommand dataFrameFilter = mq.getFallback();
		TableSource currentLeftSource = mq.getRoot();
		if(currentLeftSource==null)
		{
			return;
		}
		
		CloneableList<TableSource> converted = mq.getFromItems();
		
		// One-slot arrays act as out-parameters that rewriteWhere replaces and that are read back
		// right after; mainFilterAndHaving receives the subquery's upper bound in slot 0 and its
		// lower bound in slot 1.
		TableSource[] leftSources = { currentLeftSource };
		AbstractUpdateCommand[] dataFrameFilters = { dataFrameFilter };
		AbstractNode[] mainFilterAndHaving = { null, null };
		rewriteWhere(selectItems, leftSources, dataFrameFilters, joinType, mainFilterAndHaving, meta, ctx);
		currentLeftSource = leftSources[0];
		dataFrameFilter = dataFrameFilters[0];
		// Identity check: only a filter that rewriteWhere actually replaced is re-rooted at the
		// new left alias, so surviving references follow a renamed source, for example t becoming
		// t1.
		if(dataFrameFilter != mq.getFallback())
		{
			String newLeftSourceAlias = currentLeftSource.getAlias();
			dataFrameFilter = (AbstractUpdateCommand) ConditionUtils.rewrite(dataFrameFilter, null, cloner.setRoot(TableSource.builder(newLeftSourceAlias).build()));
		}

		// The rewritten source replaces only the first FROM item; any further items stay as they
		// were.
		converted.set(0, currentLeftSource);
		mq.setFromItems(converted);
		mq.attachFallback(dataFrameFilter);
		// The subquery's bounds are applied only where getWhere or getHaving reports nothing.
		if(null==mq.getWhere())
		{
			mq.attachFallback((AbstractUpdateCommand) mainFilterAndHaving[0]);
		}

		if(null==mq.getHaving())
		{
			mq.setStartCondition((AbstractUpdateCommand) mainFilterAndHaving[1]);
		}
	}

	/**
	 * Upgrades LEFT_SEMI to INNER only when metadata is present, each table has exactly one
	 * searchable column, and the two related columns are those columns, compared without case. For
	 * example, left column id against right column ID, with id and ID as the sole searchable
	 * columns, gives INNER; any other case returns filterJoinType unchanged.
	 */
	private JoinType resolveSemiJoinType(TableSource leftSource, NamedColumn leftSourceRelatedColumn, TableSource rightSource, NamedColumn rightSourceRelatedColumn, SchemaLookup meta, JoinType filterJoinType)
	{
		if(meta==null)
		{
			return filterJoinType;
		}

		if(filterJoinType!=JoinType.LEFT_SEMI)
		{
			return filterJoinType;
		}

		// The lookup passes the source's table as the schema argument and its name as the table
		// name; a null list from a failed lookup counts the same as a wrong size.
		ArrayList<ColumnDescriptor> cis = findColumns(meta, null, leftSource.getTable(), leftSource.getName());
		if(cis==null||cis.size()!=1)
		{
			return filterJoinType;
		}

		ArrayList<ColumnDescriptor> cis2 = findColumns(meta, null, rightSource.getTable(), rightSource.getName());
		if(cis2==null||cis2.size()!=1)
		{
			return filterJoinType;
		}

		if(StringUtil.equalsIgnoreCase(leftSourceRelatedColumn.getColumnName(), cis.get(0).getColumnName())
			&&StringUtil.equalsIgnoreCase(rightSourceRelatedColumn.getColumnName(), cis2.get(0).getColumnName()))
		{
			return JoinType.INNER;
		}

		return filterJoinType;
	}

	/**
	 * Judges an EXISTS subquery's filter: a comparison of two plain columns goes to
	 * resolveSemiJoinType, an AND yields INNER when either side does, and anything else keeps
	 * currentJoinType.
	 */
	private JoinType resolveJoinTypeOf(AbstractNode dataFrameFilter, SchemaLookup meta, TableSource leftSource, TableSource rightSource, JoinType currentJoinType)
	{
		if(dataFrameFilter instanceof ComparisonCondition)
		{
			ComparisonCondition dataFrameFilter2 = (ComparisonCondition) dataFrameFilter;
			if(!(dataFrameFilter2.getLeft() instanceof NamedColumn) || !(dataFrameFilter2.getRight() instanceof NamedColumn))
			{
				return currentJoinType;
			}

			NamedColumn c1 = (NamedColumn) dataFrameFilter2.getLeft();
			NamedColumn c2 = (NamedColumn) dataFrameFilter2.getRight();
			// Puts the column owned by the right source's alias in the right-hand slot, so a.id =
			// b.id and b.id = a.id are judged alike; an owner-less column is taken as the left
			// one.
			if(c1.getOwner()!=null&&StringUtil.equalsIgnoreCase(c1.getOwner().getAlias(), rightSource.getAlias()))
			{
				return resolveSemiJoinType(leftSource, c2, rightSource, c1, meta, currentJoinType);
			}

			return resolveSemiJoinType(leftSource, c1, rightSource, c2, meta, currentJoinType);
		}
		else if(dataFrameFilter instanceof AndCondition)
		{
			AbstractNode expr1 = ((AndCondition) dataFrameFilter).getLeft();
			AbstractNode expr2 = ((AndCondition) dataFrameFilter).getRight();
			if(resolveJoinTypeOf(expr1, meta, leftSource, rightSource, currentJoinType)==JoinType.INNER)
			{
				return JoinType.INNER;
			}
			else if(resolveJoinTypeOf(expr2, meta, leftSource, rightSource, currentJoinType)==JoinType.INNER)
			{
				return JoinType.INNER;
			}

			return currentJoinType;
		}

		return currentJoinType;
	}

	/**
	 * Returns null when the metadata lookup throws; otherwise it returns only the searchable
	 * columns, which may be an empty list.
	 */
	private ArrayList<ColumnDescriptor> findColumns(SchemaLookup meta, String catalog, String schema, String name)
	{
		ArrayList<ColumnDescriptor> mcis = null;
		try
		{
			ColumnDescriptor[] metaColumns = meta.getColumns(catalog, schema, name);
			mcis = new ArrayList<>();
			for(ColumnDescriptor mci:metaColumns)
			{
				if(mci.isSearchable())
				{
					mcis.add(mci);
				}
			}
		}
		catch(Exception ignored)
		{
			// if for some reason the field cannot be found, don't trigger the normalization
		}

		return mcis;
	}

	/**
	 * Rewrites one filter node through the one-slot arrays: dataFrameFilters[0] ends as the
	 * remaining filter, or null when the whole filter was absorbed, and leftSources[0] ends as the
	 * source with any new join added. Recursive calls share leftSources, selectItems and
	 * mainFilterAndHaving, so joins accumulate on one source across an AND. A filter of an
	 * unhandled kind, or a comparison without a subquery on its right, stays as it was.
	 */
	private void rewriteWhere(CloneableList<NamedTypeBase> selectItems, TableSource[] leftSources, AbstractUpdateCommand[] dataFrameFilters, JoinType filterJoinType, AbstractNode[] mainFilterAndHaving, SchemaLookup meta, StatementScope ctx) throws Exception
	{
		AbstractUpdateCommand dataFrameFilter = dataFrameFilters[0];
		if((dataFrameFilter instanceof CriticalExtensionNode)||(dataFrameFilter instanceof ComparisonCondition))
		{
			TableSource leftSource = leftSources[0];
			ComparisonCondition dataFrameFilter2 = (ComparisonCondition) dataFrameFilter;
			// Only a subquery on the right side qualifies, and only for the IN and
			// CriteriaWithSubQuery keys; under SemiAntiJoinEXISTS the comparison stays unchanged.
			if((dataFrameFilter2.getRight() instanceof SourceWrapper)&&
				(sourceType==OptionKey.SemiAntiJoinIN||sourceType==OptionKey.CriteriaWithSubQuery))
			{
				BoundedRowSet qi2 = ((SourceWrapper) dataFrameFilter2.getRight()).getSource();

				// Verify that the right source is a Simple QRSD and it doesn't have a normalizable expression.
				boolean normalizable = !AggregateChecker.containsAggregate(qi2.createEntries())&&qi2.newColumns().size()==0&&qi2.getRoot().isSimple()
				&&!ConditionUtils.canRewrite(qi2, StatementScope.create(ctx, qi2))
				&&leftSource.isSimple()
				&&(dataFrameFilter2.getLeft() instanceof NamedColumn)
				&&(qi2.createEntries().get(0) instanceof NamedColumn)&&((qi2.getUpperBound()==null)||
					(qi2.getUpperBound()!=null&&filterJoinType==JoinType.INNER));
				// A failed check throws instead of leaving the filter in place, so the whole
				// statement is rejected.
				if(!normalizable)
				{
					throw SqlExceptions.create(new ErrorDetails.Builder()
											   .setCode(0)
											   .setCategory(ErrorCategory.SQL)
											   .setFormattedMessage("Normalization is not supported for the SQL statement '{0}'.", new Object[]
																		 {
																			 qi2.toString()
																		 })
											   .putProperty("exception.code", "Normalization No Support Exception")
											   .buildWithDefaultCategory());

				}

				String leftSourceAlias = leftSource.getAlias();
				String rightSourceAlias = qi2.getRoot().getAlias();
				// Equal aliases get suffixes, for example t and t become t1 and t2, so the two
				// sides of the new join carry different names.
				if(leftSourceAlias.equals(rightSourceAlias))
				{
					leftSourceAlias += "1";
					rightSourceAlias += "2";
				}

				TableSource aliasedRightSource = TableSource.builderOf(qi2.getRoot().getSchema(), qi2.getRoot().getTable(), qi2.getRoot().getName())
						.setAlias(rightSourceAlias)
						.build();
				TableSource aliasedLeftSource = TableSource.builderOf(leftSource.getSchema(), leftSource.getTable(), leftSourceAlias)
						.build();
				// This source carries the right alias and serves as the root when the subquery's
				// select item and filter are re-rooted.
				TableSource notAliasedLeftSource = TableSource.builderOf(aliasedRightSource.getSchema(), leftSource.getTable(), rightSourceAlias)
						.build();
				// IN compares with EQUAL, op ANY with its op; op ALL is NOT (x not-op ANY ...): the
				// opposite join (anti for semi) on the opposite comparison
				boolean all = dataFrameFilter instanceof CriticalExtensionNode && ((CriticalExtensionNode) dataFrameFilter).isCritical();
				// The left operand is re-rooted at the possibly renamed left source; IN becomes
				// EQUAL, while other operators and any custom operator pass through.
				AbstractUpdateCommand leftFilter = new ComparisonCondition(
					ConditionUtils.rewrite(dataFrameFilter2.getLeft(), dataFrameFilter2, cloner.setRoot(aliasedLeftSource)),
					dataFrameFilter2.getOperator() == CompareOp.IN ? CompareOp.EQUAL : dataFrameFilter2.getOperator(),
					dataFrameFilter2.getCustomOperator(),
					ConditionUtils.rewrite((AbstractNode) qi2.createEntries().get(0), null, cloner.setRoot(notAliasedLeftSource)));
				// The flip turns LEFT_ANTI into LEFT_SEMI and any other type, INNER included, into
				// LEFT_ANTI.
				if(all)
				{
					leftFilter = new ConditionNormalizer().rewriteCondition(new BooleanExpressionWrapper(leftFilter));
					filterJoinType = filterJoinType==JoinType.LEFT_ANTI ? JoinType.LEFT_SEMI : JoinType.LEFT_ANTI;
				}

				// The subquery's first select item is the column being joined, so it is the one
				// checked against metadata.
				JoinType newJoinType = resolveSemiJoinType(leftSource, (NamedColumn) dataFrameFilter2.getLeft(), qi2.getRoot(), (NamedColumn) qi2.createEntries().get(0), meta, filterJoinType);
				// The subquery's filter, rooted at the right alias, goes into the ON beside the comparison: a semi
				// or anti join delivers none of the right table's columns to the outer WHERE.
				AbstractUpdateCommand rightFilter = (AbstractUpdateCommand) ConditionUtils.rewrite(qi2.getFallback(), null, cloner.setRoot(notAliasedLeftSource));
				Argument argument = new Argument(newJoinType, aliasedRightSource, rightFilter == null ? leftFilter : new AndCondition(leftFilter, LogicalOp.And, rightFilter));
				// The left source is rebuilt, not changed: it keeps schema, table, name, parent,
				// nested query, value, applied function and condition, and takes the new alias and
				// the join.
				leftSources[0] = TableSource.builderOf(leftSource.getSchema(), leftSource.getTable(), leftSource.getName())
							.setAlias(leftSourceAlias)
							.setFilter(argument) // Carry QueryInfo Join Filters
							.setParent(leftSource.getParent())
							.setNestedQuery(leftSource.getNestedQuery())
							.setValue(leftSource.getValue())
							.setAppliedFunction(leftSource.getAppliedFunction())
							.setCondition(leftSource.getCondition())
							.build();

				// The comparison is absorbed into the join, as an EXISTS is below.
				dataFrameFilters[0] = null;
				// Each successful rewrite overwrites both slots, so when an AND holds several
				// subqueries, the last one rewritten supplies the bounds.
				mainFilterAndHaving[0] = qi2.getUpperBound();
				mainFilterAndHaving[1] = qi2.getLowerBound();

				// Select items are re-rooted at the aliased left source so they follow a renamed
				// alias; an item is replaced only when the rewrite returned a new object.
				for(int index = 0; index<selectItems.size(); index++)
				{
					NamedTypeBase orig = selectItems.get(index);
					NamedTypeBase rewr = (NamedTypeBase) ConditionUtils.rewrite(orig, null, cloner.setRoot(aliasedLeftSource));
					if(rewr!=orig)
					{
						selectItems.set(index, rewr);
					}
				}
			}
		}
		else if(dataFrameFilter instanceof NegatedCondition)
		{
			// EXISTS is rewritten for the SemiAntiJoinEXISTS and CriteriaWithSubQuery keys; under
			// SemiAntiJoinIN the condition stays.
			if((sourceType==OptionKey.SemiAntiJoinEXISTS)||
				(sourceType==OptionKey.CriteriaWithSubQuery))
			{
				NegatedCondition exists = (NegatedCondition) dataFrameFilter;
				BoundedRowSet qi = exists.getSubQuery();
				// The two sources are rebuilt from name and alias only, so matchesAllPairs checks
				// the subquery's filter against just the outer source and the subquery's root.
				CloneableList<TableSource> ss = new CloneableList<>();

				TableSource leftRsds = leftSources[0];
				ss.add(TableSource.builder(leftRsds.getName())
						.setAlias(leftRsds.getAlias())
						.build());
				ss.add(TableSource.builder(qi.getRoot().getName())
						.setAlias(qi.getRoot().getAlias())
						.build());

				// Before normalizing the EXISTS condition into a SEMI JOIN, check the columns its filter refers to
				// against the outer source and the subquery's source.
				boolean columnsMatched = ConditionUtils.matchesAllPairs(qi.getFallback(), ss);
				boolean normalizable = !AggregateChecker.containsAggregate(qi.createEntries())&&qi.newColumns().size()==0&&
						qi.getRoot().isSimple()
					&&!ConditionUtils.canRewrite(qi, StatementScope.create(ctx, qi))&&columnsMatched;
				if(normalizable)
				{
					// Normalize the EXISTS condition to a semi/anti join
					JoinType newJoinType = resolveJoinTypeOf(qi.getFallback(), meta, leftRsds, qi.getRoot(), filterJoinType);
					leftSources[0] = ConditionUtils.addJoin(leftRsds, qi.getRoot(), newJoinType, false, false, qi.getFallback());
					dataFrameFilters[0] = null; // Remove the dataFrameFilter
				}
				else
				{
					throw SqlExceptions.create(new ErrorDetails.Builder()
											   .setCode(0)
											   .setCategory(ErrorCategory.SQL)
											   .setFormattedMessage("Normalization is not supported for the SQL statement '{0}'.", new Object[]
																		 {
																			 qi.toString()
																		 })
											   .putProperty("exception.code", "Normalization No Support Exception")
											   .buildWithDefaultCategory());

				}
			}
		}
		// Only an AND splits into a join and the rest: an OR, or an AND under NOT (De Morgan: an OR), stays
		// whole, and the engine refuses the subquery in it.
		else if(dataFrameFilter instanceof AndCondition&&((AndCondition) dataFrameFilter).getOperator()==LogicalOp.And&&filterJoinType!=JoinType.LEFT_ANTI)
		{
			AndCondition and = (AndCondition) dataFrameFilter;
			AbstractNode left = and.getLeft();
			AbstractUpdateCommand[] dataFrameFiltersLeft = { (AbstractUpdateCommand) left };
			AbstractNode right = and.getRight();
			AbstractUpdateCommand[] dataFrameFiltersRight = { (AbstractUpdateCommand) right };
			// The left side runs first, so any join it adds is already on leftSources[0] when the
			// right side is rewritten.
			rewriteWhere(selectItems, leftSources, dataFrameFiltersLeft, filterJoinType, mainFilterAndHaving, meta, ctx);
			rewriteWhere(selectItems, leftSources, dataFrameFiltersRight, filterJoinType, mainFilterAndHaving, meta, ctx);
			// When one side became null, only the surviving side is kept; when both became null, the
			// filter is dropped. Otherwise, when a side changed, a new AND is built.
			if(dataFrameFiltersLeft[0]==null||dataFrameFiltersRight[0]==null)
			{
				if(dataFrameFiltersLeft[0]!=null&&dataFrameFiltersRight[0]==null)
				{
					dataFrameFilters[0] = dataFrameFiltersLeft[0];
					return;
				}
				else if(dataFrameFiltersRight[0]!=null&&dataFrameFiltersLeft[0]==null)
				{
					dataFrameFilters[0] = dataFrameFiltersRight[0];
					return;
				}
				else
				{
					dataFrameFilters[0] = null;
					return;
				}
			}
			// Comparing by identity keeps the original AND object when neither side was rewritten.
			if(dataFrameFiltersLeft[0]!=left||dataFrameFiltersRight[0]!=right)
			{
				dataFrameFilters[0] = new AndCondition(dataFrameFiltersLeft[0], and.getOperator(), dataFrameFiltersRight[0]);
			}
		}
		else if(dataFrameFilter instanceof BooleanExpressionWrapper)
		{
			// The wrapped condition is entered only under LEFT_SEMI, with LEFT_ANTI passed down;
			// under an anti join a nested wrapper stays, as does any wrapper when the starting
			// type is INNER.
			if(filterJoinType==JoinType.LEFT_SEMI)
			{
				AbstractNode delegate = ((BooleanExpressionWrapper) dataFrameFilter).getDelegate();
				if(delegate instanceof AbstractUpdateCommand)
				{
					AbstractUpdateCommand[] dataFrameFilters_ = { (AbstractUpdateCommand) delegate };
					rewriteWhere(selectItems, leftSources, dataFrameFilters_, JoinType.LEFT_ANTI, mainFilterAndHaving, meta, ctx);
					// When the inner condition changed, its result replaces the wrapper itself, so
					// a fully absorbed inner condition leaves null and removes the wrapper too.
					if(dataFrameFilters_[0]!=delegate)
					{
						dataFrameFilters[0] = dataFrameFilters_[0]; 
					}
				}
			}
		}
	}
}
