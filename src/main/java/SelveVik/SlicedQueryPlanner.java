/*
 * Splits a query with one select child into column slices, each run as its own nested subquery,
 * and chains those subqueries with inner joins on the primary keys of the source tables.
 * Subclasses supply prepareSlicing and collectSlices, which fill parallel lists of column slices
 * and their aliases. resolveHandle gathers the keys, builds the joined chain and returns a new
 * outer select over it, or null when no rewrite applies. onContextChanged later registers the
 * joined tables on such an outer select.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

abstract class SlicedQueryPlanner extends AbstractTableScanner {

	private ClausePlacer metaSource;

	public SlicedQueryPlanner(SchemaSource context, ResultReader reader, ClausePlacer metaSource) {
		super(context, reader);
		this.metaSource = metaSource;
	}

	/**
	 * The result is a fresh alias with the VST_ prefix, followed by the index.
	 */
	protected String tempTableName(int index) {
		return AbstractStatementMocker.uniqueAlias("VST_") + index;
	}

	/**
	 * For a plain source, every primary key column is added, and the method throws when the table
	 * has none. It then recurses into the filter target and the parent, so keys of joined tables
	 * are collected too. A non-plain source adds keys only through those links.
	 */
	private void addSelfJoinKeys(TableSource domain, CloneableList<NamedTypeBase> keys) throws Exception {
		if (StringUtils.isPlain(domain)) {
			ColumnDescriptor[] columns = metaSource.getProperties().getColumns(domain.getSchema(), domain.getTable(), domain.getName());
			boolean hasKey = false;
			for (ColumnDescriptor column : columns) {
				if (column.isPrimaryKey()) {
					keys.add(new NamedColumn(domain, column.getName()));
					hasKey = true;
				}
			}
			if (!hasKey) {
				throw SqlExceptions.create(new ErrorDetails("Primary key not found in '" + domain.getName() + "' in order to calculate a self-join query."));
			}
		}
		if (domain.hasFilter()) {
			addSelfJoinKeys(domain.getFilter().getTarget(), keys);
		}
		if (domain.hasParent()) {
			addSelfJoinKeys(domain.getParent(), keys);
		}
	}

	private CloneableList<NamedTypeBase> addAllSelfJoinKeys(CloneableList<TableSource> domains, CloneableList<NamedTypeBase> keys) throws Exception {
		for (TableSource domain : domains) {
			addSelfJoinKeys(domain, keys);
		}
		return keys;
	}

	/**
	 * For each column, this reuses the first NamedColumn key with the same column name, ignoring
	 * case, and either the same table alias or no table on both sides. Without a match it creates
	 * a key, aliased by the column name when isBase or by a unique VSPK alias otherwise. That key
	 * is appended to keys, and also to newKeys when not base. Every column of one table shares a
	 * single TableSource named tableAlias. The returned list refers to each key through its alias.
	 */
	private CloneableList<NamedTypeBase> remapColumns(CloneableList<NamedTypeBase> columns, String tableAlias, CloneableList<NamedTypeBase> keys, CloneableList<NamedTypeBase> newKeys, boolean isBase) {
		Hashtable aliases = new Hashtable();
		CloneableList list2 = new CloneableList();
		for (NamedTypeBase column : columns) {
			TableSource tableName = column.getTable();
			TableSource sourceTable = (TableSource) aliases.get(tableName);
			if (sourceTable == null) {
				sourceTable = TableSource.builder(tableAlias).build();
				aliases.put(tableName, sourceTable);
			}
			NamedTypeBase key = null;
			for (NamedTypeBase k :keys) {
				if (k instanceof NamedColumn && StringUtils.equalsIgnoreCase(k.getColumnName(), column.getColumnName())) {
					TableSource keyTable = k.getTable();
					TableSource colTable = column.getTable();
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
				key = new NamedColumn(tableName, column.getColumnName(), isBase ? column.getColumnName() : AbstractStatementMocker.uniqueAlias("VSPK"));
				keys.add(key);
				if (!isBase) {
					newKeys.add(key);
				}
			}
			list2.add(new NamedColumn(sourceTable, key.getAlias()));
		}
		return list2;
	}

	protected abstract void prepareSlicing(NodeGroup root) throws Exception;

	protected abstract void collectSlices(SelectQuery query, List<CloneableList<NamedTypeBase>> out, List<String> aliases) throws Exception;

	@Override
	protected BoundedRowSet resolveHandle(SchemaSource context) throws Exception {
		ResultNode root = context.getStatistics().getSource().getTree();
		if (!(root instanceof NodeGroup)) {
			return null;
		}
		NodeGroup root1 = (NodeGroup) root;
		List<BoundedRowSet> children = root1.getChildRowSets();
		// Only a root with exactly one child, and that child a SelectQuery, is rewritten.
		if (children != null && children.size() == 1 && children.get(0) instanceof SelectQuery) {
			prepareSlicing(root1);
			SelectQuery query = (SelectQuery) children.get(0);
			boolean isAndroid = metaSource.getSettings().isAndroid();
			// On Android no limit is taken, so slices are never wrapped with a lower bound.
			AbstractNode lowerBound = isAndroid ? null : context.getLimit(query.getRoot());
			AbstractNode upperBound = query.getFallback();
			List<CloneableList<NamedTypeBase>> slices = new ArrayList<CloneableList<NamedTypeBase>>();
			List<String> names = new ArrayList<String>();
			collectSlices(query, slices, names);
			// A single slice leaves nothing to split, so the method warns and returns null.
			if (slices.size() == 1) {
				ExecModel.getTracer(context).visitTextNode("Slicing is not required", OutputCategory.WARNING);
				return null;
			}
			CloneableList baseKeys = addAllSelfJoinKeys(query.getFromItems(), new CloneableList<NamedTypeBase>());
			TableSource prevName = null;
			CloneableList prevPreSort = null;
			SelectQuery baseQuery = new SelectQuery(query.getOwner());
			CloneableList baseColumns = new CloneableList();
			baseColumns.add(new NotNullCriteria());
			baseQuery.attachEntries(baseColumns);
			NameFilterScope baseScope = new NameFilterScope(baseQuery, false, NameFilterScope.ScopeMode.None);
			boolean baseStep = true;
			// Slices are joined to each other, last one first, on the self-join keys.
			for (int i = slices.size() - 1; i >= 0; i--) {
				CloneableList selectedColumns = (CloneableList) slices.get(i);
				boolean alienKeys = false;
				// alienKeys is set as soon as any selected column differs from any base key in
				// source node or column name. A slice made only of the single key, say keys [id]
				// and slice [id], is skipped, while [id, name] is joined in. With no base keys
				// every slice is skipped and prevName stays null.
				for (int key = 0; key < baseKeys.size() && !alienKeys; key++) {
					NamedTypeBase selectColumn;
					NamedTypeBase baseKey = (NamedTypeBase) baseKeys.get(key);
					Iterator iter = selectedColumns.iterator();
					while (iter.hasNext()) {
						selectColumn = (NamedTypeBase) iter.next();
						if (!StringUtils.equalsIgnoreCase(selectColumn.getSourceNodeName(), baseKey.getSourceNodeName()) || !StringUtils.equalsIgnoreCase(selectColumn.getColumnName(), baseKey.getColumnName())) {
							alienKeys = true;
							break;
						}
					}
				}
				if (alienKeys) {
					String tableAlias = names.get(i);
					SelectQuery newTable = (SelectQuery) query.clone();
					if (isAndroid) {
						newTable.attachFallback((AbstractUpdateCommand) null);
					}
					SelectQuery sqlSelect = new NameFilterScope(newTable, false, NameFilterScope.ScopeMode.None);
					sqlSelect.attachEntries(selectedColumns);
					if (lowerBound != null) {
						sqlSelect = AbstractStatementMocker.withFilter(sqlSelect, "NESTED_QUERY", lowerBound);
					}
					// Every included slice after the first is joined to the chain so far. Its keys
					// are remapped to fresh aliases, which are also added to the outer select's
					// column set.
					if (!baseStep) {
						CloneableList columns = remapColumns(baseKeys, tableAlias, selectedColumns, baseScope.getColumnSet(), false);
						AbstractUpdateCommand condition = null;
						// Builds the AND of key equalities in order. With keys a and b, the first
						// step gives a_new = a_prev, and the next gives And(b_new = b_prev, that).
						// Both lists come from remapping baseKeys, so their lengths match.
						for (int key = 0; key < prevPreSort.size(); key++) {
							NamedTypeBase prevColumn = (NamedTypeBase) prevPreSort.get(key);
							NamedTypeBase newColumn = (NamedTypeBase) columns.get(key);
							ComparisonCondition relation = new ComparisonCondition(newColumn, CompareOp.EQUAL, prevColumn);
							if (key == 0) {
								condition = relation;
								if (prevPreSort.size() != 1) {
									continue;
								}
								break;
							}
							condition = new AndCondition((AbstractUpdateCommand) relation, LogicalOp.And, condition);
						}
						Argument newClause = new Argument(JoinType.INNER, prevName, condition);
						prevName = TableSource.builderOf(null, null, "NESTED_QUERY").setAlias(tableAlias).setFilter(newClause)
								.setParent((TableSource) null).setNestedQuery(sqlSelect).setHints((TableSourceHints) null)
								.setValue((NameSpecPair) null).build();
						prevPreSort = columns;
					} else {
						// The first included slice, which is the last one in list order, keeps the
						// key column names as aliases and needs no join condition.
						prevPreSort = remapColumns(baseKeys, tableAlias, selectedColumns, baseScope.getColumnSet(), true);
						prevName = TableSource.nestedQueryBuilder(sqlSelect).setAlias(tableAlias).build();
						baseStep = false;
					}
				}
			}
			// The last join built becomes the outer select's root. When both bounds exist, the
			// lower bound is attached in preference to the upper one.
			baseScope.setRoot(prevName);
			if (lowerBound != null) {
				baseScope.attachFallback((AbstractUpdateCommand) lowerBound.clone());
			} else if (upperBound != null) {
				baseScope.attachFallback((AbstractUpdateCommand) upperBound.clone());
			}
			return baseScope;
		} else {
			return null;
		}
	}

	@Override
	protected MockQueryRunner buildResult(DataAccessModel session, SchemaSource context, boolean isRaw) throws Exception {
		// The isRaw argument is ignored, and false is always passed on.
		return super.buildResult(session, context, false);
	}

	@Override
	protected void onContextChanged(SchemaSource context, QueryOptions options) {
		// Runs only outside raw mode and only when statistics and a source exist.
		if (!options.isRawMode() && context.getStatistics() != null && context.getStatistics().getSource() != null) {
			BoundedRowSet root = context.getStatistics().getSource().asSelect();
			if (root instanceof NameFilterScope) {
				List conditions = ((NameFilterScope) root).newParameters();
				Iterator iter = conditions.iterator();
				while(iter.hasNext()) {
					// Each entry of newParameters must be an Argument, or the cast throws. Its
					// table is then added to the root's names.
					Argument clause = (Argument) iter.next();
					((NameFilterScope) root).addName(clause.getTable());
				}
			}
		}
	}
}
