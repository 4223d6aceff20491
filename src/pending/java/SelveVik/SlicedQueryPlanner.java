package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Base for planners that split one SELECT into column slices, each run as a nested query and
 * joined back on the primary keys of the FROM tables.
 */
abstract class SlicedQueryPlanner extends AbstractTableScanner {

	private EvaluationContext metaSource;

	public SlicedQueryPlanner(NestedQueryContext context, ResultReader reader, EvaluationContext metaSource) {
		super(context, reader);
		this.metaSource = metaSource;
	}

	protected String tempTableName(int index) {
		return AbstractStatementMocker.uniqueAlias("VST_") + index;
	}

	/**
	 * Collects primary-key columns of every plain table reachable through joins and the next
	 * chain; a plain table with no primary key throws, since slices could not be joined back.
	 */
	private void addSelfJoinKeys(DomainName domain, CloneableList<Expression> keys) throws Exception {
		if (StringUtils.isPlain(domain)) {
			ColumnInfo2[] columns = metaSource.getProperties().getColumns(domain.getSchema(), domain.getTable(), domain.getName());
			boolean hasKey = false;
			for (ColumnInfo2 column : columns) {
				if (column.isPrimaryKey()) {
					keys.add(new ColumnExpr(domain, column.getName()));
					hasKey = true;
				}
			}
			if (!hasKey) {
				throw SqlExceptions.fromDetails(new ErrorDetails("Primary key not found in '" + domain.getName() + "' in order to calculate a self-join query."));
			}
		}
		if (domain.hasJoin()) {
			addSelfJoinKeys(domain.getJoin().getTable(), keys);
		}
		if (domain.hasNext()) {
			addSelfJoinKeys(domain.getNext(), keys);
		}
	}

	private CloneableList<Expression> addAllSelfJoinKeys(CloneableList<DomainName> domains, CloneableList<Expression> keys) throws Exception {
		for (DomainName domain : domains) {
			addSelfJoinKeys(domain, keys);
		}
		return keys;
	}

	/**
	 * Maps each key column to a column of the slice aliased tableAlias, reusing a matching key
	 * already in keys or adding a new one; non-base slices get a generated alias and are also
	 * reported through newKeys.
	 */
	private CloneableList<Expression> remapColumns(CloneableList<Expression> columns, String tableAlias, CloneableList<Expression> keys, CloneableList<Expression> newKeys, boolean isBase) {
		Hashtable aliases = new Hashtable();
		CloneableList list2 = new CloneableList();
		for (Expression column : columns) {
			DomainName tableName = column.getTable();
			DomainName sourceTable = (DomainName) aliases.get(tableName);
			if (sourceTable == null) {
				sourceTable = DomainName.builder(tableAlias).build();
				aliases.put(tableName, sourceTable);
			}
			Expression key = null;
			for (Expression k :keys) {
				// A match needs the same column name and either the same table alias or no table
				// on both sides; names and aliases compare without case.
				if (k instanceof ColumnExpr && StringUtils.equalsIgnoreCase(k.getColumnName(), column.getColumnName())) {
					DomainName keyTable = k.getTable();
					DomainName colTable = column.getTable();
					if (keyTable != null && colTable != null && StringUtils.equalsIgnoreCase(keyTable.getAlias(), colTable.getAlias())) {
						key = k;
						break;
					}
					if (keyTable == null && colTable == null) {
						key = k;
						break;
					}
				}
			}
			if (key == null) {
				key = new ColumnExpr(tableName, column.getColumnName(), isBase ? column.getColumnName() : AbstractStatementMocker.uniqueAlias("VSPK"));
				keys.add(key);
				if (!isBase) {
					newKeys.add(key);
				}
			}
			list2.add(new ColumnExpr(sourceTable, key.getAlias()));
		}
		return list2;
	}

	protected abstract void prepareSlicing(NodeGroup root) throws Exception;

	protected abstract void collectSlices(SelectQuery query, List<CloneableList<Expression>> out, List<String> aliases) throws Exception;

	@Override
	protected Request resolveHandle(NestedQueryContext context) throws Exception {
		ResultNode root = context.getParsed().getStatement().getRoot();
		if (!(root instanceof NodeGroup)) {
			return null;
		}
		NodeGroup root1 = (NodeGroup) root;
		List<ResultNode> children = root1.getChildren();
		// Only a group holding exactly one SELECT is sliced; anything else returns null and is
		// left to other handling.
		if (children != null && children.size() == 1 && children.get(0) instanceof SelectQuery) {
			prepareSlicing(root1);
			SelectQuery query = (SelectQuery) children.get(0);
			boolean isAndroid = metaSource.getOptions().isAndroid();
			// On Android no lower-bound filter is resolved, and each slice clone drops its own
			// filter further down.
			AbstractNode lowerBound = isAndroid ? null : context.resolveFilter(query.getRoot());
			AbstractNode upperBound = query.getFilter();
			List<CloneableList<Expression>> slices = new ArrayList<CloneableList<Expression>>();
			List<String> names = new ArrayList<String>();
			collectSlices(query, slices, names);
			// A single slice gives nothing to join, so null is returned and the query is not
			// rewritten.
			if (slices.size() == 1) {
				AbstractDatabase.getLogger(context).log("Slicing is not required", TraceLevel.WARNING);
				return null;
			}
			CloneableList baseKeys = addAllSelfJoinKeys(query.getFromItems(), new CloneableList<Expression>());
			DomainName prevName = null;
			CloneableList prevPreSort = null;
			SelectQuery baseQuery = new SelectQuery(query.getOwner());
			CloneableList baseColumns = new CloneableList();
			// The outer query starts with one literal column; its real FROM is the chain of slices
			// built below.
			baseColumns.add(new LiteralExpression());
			baseQuery.setColumns(baseColumns);
			NameFilterScope baseScope = new NameFilterScope(baseQuery, false, NameFilterScope.ScopeMode.None);
			boolean baseStep = true;
			// Slices are joined to each other, last one first, on the self-join keys.
			for (int i = slices.size() - 1; i >= 0; i--) {
				CloneableList selectedColumns = (CloneableList) slices.get(i);
				boolean alienKeys = false;
				// A slice is used only if some selected column differs from the key columns by
				// qualifier or name; a slice made only of key columns is skipped.
				for (int key = 0; key < baseKeys.size() && !alienKeys; key++) {
					Expression selectColumn;
					Expression baseKey = (Expression) baseKeys.get(key);
					Iterator iter = selectedColumns.iterator();
					while (iter.hasNext()) {
						selectColumn = (Expression) iter.next();
						if (!StringUtils.equalsIgnoreCase(selectColumn.getQualifier(), baseKey.getQualifier()) || !StringUtils.equalsIgnoreCase(selectColumn.getColumnName(), baseKey.getColumnName())) {
							alienKeys = true;
							break;
						}
					}
				}
				if (alienKeys) {
					String tableAlias = (String) names.get(i);
					SelectQuery newTable = (SelectQuery) query.clone();
					if (isAndroid) {
						newTable.setFilter((AbstractNode) null);
					}
					SelectQuery sqlSelect = new NameFilterScope(newTable, false, NameFilterScope.ScopeMode.None);
					sqlSelect.setColumns(selectedColumns);
					if (lowerBound != null) {
						sqlSelect = AbstractStatementMocker.withFilter(sqlSelect, "NESTED_QUERY", lowerBound);
					}
					if (!baseStep) {
						CloneableList columns = remapColumns(baseKeys, tableAlias, selectedColumns, baseScope.getExtraColumns(), false);
						Condition condition = null;
						// Builds the equality condition key by key: with one key it stays a single
						// comparison, with more each new comparison is ANDed in front of the ones
						// before.
						for (int key = 0; key < prevPreSort.size(); key++) {
							Expression prevColumn = (Expression) prevPreSort.get(key);
							Expression newColumn = (Expression) columns.get(key);
							ComparisonCondition relation = new ComparisonCondition(newColumn, CompareOp.EQUAL, (Expression) prevColumn);
							if (key == 0) {
								condition = relation;
								if (prevPreSort.size() != 1) {
									continue;
								}
								break;
							}
							condition = new AndCondition((Condition) relation, LogicalOp.And, (Condition) condition);
						}
						TypeNode newClause = new TypeNode(JoinType.INNER, prevName, (Condition) condition);
						// Each later slice becomes a nested query inner-joined to the chain built
						// so far, so the chain grows from the last slice towards the first.
						prevName = DomainName.builderOf(null, null, "NESTED_QUERY").alias(tableAlias).join(newClause)
								.next((DomainName) null).query(sqlSelect).hint((TableHint) null)
								.sample((TableSample) null).annotation((Annotation) null).build();
						prevPreSort = columns;
					} else {
						// The first slice that is used opens the chain; its key columns keep their
						// own names as aliases.
						prevPreSort = remapColumns(baseKeys, tableAlias, selectedColumns, baseScope.getExtraColumns(), true);
						prevName = DomainName.nestedQueryBuilder(sqlSelect).alias(tableAlias).build();
						baseStep = false;
					}
				}
			}
			baseScope.setFrom(prevName);
			// The lower-bound filter wins over the SELECT's own filter when both exist.
			if (lowerBound != null) {
				baseScope.setFilter((AbstractNode) lowerBound.clone());
			} else if (upperBound != null) {
				baseScope.setFilter((AbstractNode) upperBound.clone());
			}
			return baseScope;
		} else {
			return null;
		}
	}

	@Override
	protected MockQueryRunner buildResult(DatabaseSession session, NestedQueryContext context, boolean isRaw) throws Exception {
		// Results are always built in non-raw mode, whatever isRaw the caller passed.
		return super.buildResult(session, context, false);
	}

	@Override
	protected void onContextChanged(NestedQueryContext context, QueryOptions options) {
		// In non-raw mode, every table joined in a NameFilterScope request is also added to its
		// table list.
		if (!options.isRawMode() && context.getParsed() != null && context.getParsed().getStatement() != null) {
			Request root = context.getParsed().getStatement().getRequest();
			if (root instanceof NameFilterScope) {
				List conditions = ((NameFilterScope) root).getJoins();
				Iterator iter = conditions.iterator();
				while(iter.hasNext()) {
					TypeNode clause = (TypeNode) iter.next();
					((NameFilterScope) root).addTable(clause.getTable());
				}
			}
		}
	}
}
