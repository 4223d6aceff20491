/*
 * Walks a parsed query and hands each select-list column, and each comparison in its condition
 * tree, to listener objects, looking up the table columns they refer to. resolveColumns drives the
 * walk: resolveColumn takes the select list and resolveNode the conditions, and both make child
 * resolvers through createChild for nested queries. getTables builds table sets lazily.
 * getColumnList gathers column lists from nested queries, parent tables, in-memory values or the
 * data source. Data-source reads pass through a ColumnCache that a resolver shares with all
 * children made from it. In flags, bit 1 asks for case-insensitive cache matching and bit 4
 * escapes table and name masks.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
* Resolves all columns of a query. The columns of the used tables are read
* from the data source when needed.
*/
public final class QueryResolver
{
	/**
	 * Built once by getContext around this resolver and its query.
	 */
	private EvalContext context2;
	private ConnectionView context;
	private ResultNode query;
	private ColumnResolutionListener visitor;
	private CriteriaHandler listener;
	/**
	 * Created once by getColumnLookup with this resolver as its owner.
	 */
	private MetadataReader columnLookup;
	/**
	 * Replaced by setQuery; createChild hands the same object to children, so metadata read by a
	 * child is seen by its parent.
	 */
	private ColumnCache cache;
	/**
	 * Filled on the first getTables call; setQuery sets it back to null so the next call rebuilds
	 * it from the new query.
	 */
	private TableMatcher tableList;
	/**
	 * When set, getColumns asks it for columns instead of reading connection metadata.
	 */
	private SchemaLookup storage;
	/**
	 * Set only on children made in resolveNode; findTable climbs this chain to search enclosing
	 * queries for an alias.
	 */
	private QueryResolver parent;
	private int flags;

	public QueryResolver(final ConnectionView context, final ResultNode query)
	{
		this.context = context;
		this.query = query;
		cache = new ColumnCache();
		flags = 0;
	}

	/**
	 * Used only by createChild, which then copies context, query, cache and flags over these
	 * defaults.
	 */
	private QueryResolver()
	{
		cache = new ColumnCache();
		flags = 0;
	}

	/**
	 * The cache's ignore-case setting is only ever switched on here; clearing bit 1 later leaves
	 * it on. Once the cache has stored an entry, its matcher mode is fixed.
	 */
	public void setFlags(final int flags)
	{
		this.flags = flags;

		// bit 1: the column cache ignores case
		if ((this.flags & 1) > 0) {
			cache.setIgnoreCase(true);
		}
	}

	public ResultNode getQuery()
	{
		return query;
	}

	public void setQuery(final ResultNode value)
	{
		// Starts a fresh cache and drops the table list so later lookups come from the new query;
		// context2 and columnLookup are not reset.
		query = value;
		cache = new ColumnCache();
		tableList = null;
	}

	public void setVisitor(final ColumnResolutionListener value)
	{
		visitor = value;
	}

	public void setListener(final CriteriaHandler value)
	{
		listener = value;
	}

	/**
	* Resolves all columns in a select query.
	*/
	public void resolveColumns() throws Exception
	{
		// Select-list columns are walked only when a visitor is set; the condition walk below
		// still runs without one.
		if (visitor != null) {
			final CloneableList columns = query.createEntries();

			for (int i = 0; i < columns.size(); i++) {
				resolveColumn((NamedTypeBase)columns.get(i), visitor);
			}
		}

		// The fallback node is the condition tree, walked with this resolver's own visitor and
		// listener.
		if (query.getFallback() != null) {
			resolveNode(query.getFallback(), visitor, listener);
		}
	}

	/**
	 * Visits AND nodes left then right and unwraps boolean wrappers. Subqueries of
	 * CriticalExtensionNode and EXISTS nodes are resolved by children whose parent is this
	 * resolver, and each ComparisonCondition goes to the listener. Any other node type throws.
	 * Children take this.visitor, not the visitor argument, but they take the listener argument.
	 */
	public void resolveNode(
		final AbstractNode condition,
		final ColumnResolutionListener visitor,
		final CriteriaHandler listener)
		throws Exception
	{
		if (condition instanceof AndCondition) {
			resolveNode(((AndCondition)condition).getLeft(), visitor, listener);
			resolveNode(((AndCondition)condition).getRight(), visitor, listener);
		} else if (condition instanceof BooleanExpressionWrapper) {
			resolveNode(((BooleanExpressionWrapper)condition).getDelegate(),
				visitor, listener);
		} else if (condition instanceof CriticalExtensionNode) {
			final BoundedRowSet parameters =
				((CriticalExtensionNode)condition).getParameters();
			final QueryResolver resolver = createChild();
			resolver.query = parameters;
			resolver.visitor = this.visitor;
			resolver.listener = listener;
			resolver.parent = this;
			resolver.resolveColumns();
		} else if (condition instanceof ExistsSubqueryCondition) {
			final BoundedRowSet value =
				((ExistsSubqueryCondition)condition).getStatement();
			final QueryResolver resolver = createChild();
			resolver.query = value;
			resolver.visitor = this.visitor;
			resolver.listener = listener;
			resolver.parent = this;
			resolver.resolveColumns();
		} else if (condition instanceof ComparisonCondition) {
			final ComparisonCondition storage =
				(ComparisonCondition)condition;
			// listener is called without a null check, so it must be set once a comparison is
			// reached.
			listener.fireCriteria(
				getColumnLookup(),
				storage);
		} else {
			throw ErrorBuilder.create(ErrorCategory.CORE, "Not supported.");
		}
	}

	/**
	* Resolves an individual column.
	*/
	public void resolveColumn(final NamedTypeBase column, final ColumnResolutionListener visitor)
		throws Exception
	{
		// With no source node, every column of every table from getTables is reported, in table
		// order. With one, only the columns of the table found by its alias are reported.
		if (column instanceof NotNullCriteria) {
			final TableSource specificTable =
				column.getSourceNode();
			if (specificTable == null) {
				final TableMatcher tables = getTables();
				for (int i = 0; i < tables.size(); i++) {
					final TableSource table1 = tables.get(i);
					final ColumnMatcher columns1 =
						getColumnList(table1, true);
					for (final ColumnDescriptor cs : columns1) {
						visitor.generate(
							getColumnLookup(),
							table1,
							column,
							cs);
					}
				}
			} else {
				final TableSource table1 =
					getTables().find(specificTable.getAlias());
				final ColumnMatcher columns1 =
					getColumnList(table1, true);
				for (final ColumnDescriptor cs : columns1) {
					visitor.generate(
						getColumnLookup(),
						table1,
						column,
						cs);
				}
			}
		} else if (column instanceof NamedColumn) {
			// An unqualified column goes to findTable(null), which gives the query root. A
			// qualified one is looked up by alias in this resolver and then in its enclosing
			// resolvers.
			final TableSource table =
				findTable(
					(column.getSourceNode() == null)
					? null
					: column.getSourceNode().getAlias());

			final ColumnMatcher columns1 = getColumnList(table, false);
			ColumnDescriptor cs =
				columns1.find(column.getLocalName());
			// A missing column is first offered to the visitor as an error through
			// generateWithFlags. If the visitor sets handled[0], no exception is thrown, and
			// generate below still runs with a null descriptor.
			if (cs == null) {
				final boolean[] handled = new boolean[1];
				handled[0] = false;
				final ErrorChainException panic = ErrorBuilder.fromDetails(
					new ErrorDetails.Builder().setCategory(ErrorCategory.CORE)
					.setFormattedMessage(
						"Unable to find the column '{0}' in the table '{1}'.",
						column.getLocalName(),
						table.toPlainName())
					.putProperty("exception.code", "COLUMN_NOT_FOUND")
					.buildWithDefaultCategory());

				visitor.generateWithFlags(getColumnLookup(), table, column, panic, handled);

				if (!handled[0]) {
					throw panic;
				}
			}

			visitor.generate(getColumnLookup(), table, column, cs);
		} else if (column instanceof FunctionCallExpr ||
				   column instanceof ExpressionWrapper ||
				   column instanceof WrappedColumn ||
				   column instanceof EqualityCondition) {
			// Expression columns get a descriptor with no table and the column's own name and
			// namespace. Its type, size, precision and scale come from resolving the expression
			// against getContext, with the type passed through ErrorCodeMapper.toVendor.
			final ExpressionResolver result = ExpressionConverter.INSTANCE
				.apply(column);
			final Location resolved = result.resolve(getContext());
			final ColumnDescriptor cs = new ColumnDescriptor(-1, null, null, null, null,
								   column.getLocalName(), column.getNamespace(),
								   ErrorCodeMapper.toVendor(resolved.dataType), -1,
								   resolved.columnSize,
								   resolved.precision,
								   resolved.scale, false, false, false, true, true, false, false, null, null, null);
			visitor.generate(getColumnLookup(), null, column, cs);
		} else if (column instanceof ExistsCondition) {
			final SourceWrapper subquery =
				(SourceWrapper)((ExistsCondition)column).getOwnerType();
			// This child has no parent link, so alias lookups inside the subquery do not reach
			// this resolver. The subquery must yield exactly one column; otherwise the error names
			// the outer column.
			final QueryResolver resolver = createChild();
			resolver.query = subquery.getSource();
			final List columns1 = resolver.getColumnLookup().readAll();
			ColumnDescriptor cs;

			if (columns1 == null || columns1.size() != 1) {
				throw ErrorBuilder.create(ErrorCategory.CORE,
					"Unable to find the sub query column '{0}' in the table.",
					new Object[] {
						column.getLocalName()
					});
			}

			cs = (ColumnDescriptor)columns1.get(0);

			visitor.generate(getColumnLookup(), null, column, cs);
		} else {
			throw ErrorBuilder.create(ErrorCategory.CORE, "Not Support the column type.");
		}
	}

	public void visitQuery(final ResultNode node, final ProcedureInvoker visitor) throws Exception
	{
		// Uses none of this resolver's state; it only wraps the visitor and walks the given node.
		final TableRefVisitor tableVisitor = new TableRefVisitor(visitor);
		tableVisitor.walkColumns(node);
	}

	/**
	 * Only a plain reference, with no parent and no nested query, is replaced. The first alias
	 * entry whose name matches the table name, ignoring case, yields a new source whose nested
	 * query is that entry's options, with the original alias kept. For example, entry t and source
	 * T with alias x give source t with alias x. A null source gives null, and no match returns
	 * the source unchanged.
	 */
	private static TableSource applyAliases(
		final CloneableList<FunctionDescriptor> aliases,
		final TableSource source)
	{
		if (source == null) {
			return null;
		}

		if (aliases != null && !source.hasParent() && !source.hasNestedQuery()) {
			for (int i = 0; i < aliases.size(); i++) {
				final FunctionDescriptor alias = aliases.get(i);
				if (StringUtil.equalsIgnoreCase(source.getName(), alias.getName())) {
					return TableSource.builder(alias.getName())
					       .setNestedQuery(alias.getOptions())
					       .setAlias(source.getAlias())
					       .build();
				}
			}
		}

		return source;
	}

	private TableMatcher getTables() throws Exception
	{
		if (tableList == null) {
			tableList = new TableMatcher(flags);

			ResultNode operation = query;

			// A compound select is followed down its left sources to the first non-compound
			// operation; the tables come only from that leftmost branch.
			if (query instanceof CompositeSelect) {
				while (operation instanceof CompositeSelect) {
					operation = ((CompositeSelect)operation).getLeftSource();
				}
			}

			if (operation instanceof SelectQuery) {
				// get the primary tables of the select operation.
				tableList.addAll(getQueryTables((SelectQuery)operation));

				if (operation.isReadOnly()) {
					final BoundedRowSet rowSource =
						(BoundedRowSet)operation;

					// Get all of the table values that are used as
					// function parameters.
					final CloneableList parameters = rowSource.newParameters();
					for (int i = 0; i < parameters.size(); i++) {
						final Argument parameter = (Argument)parameters.get(i);
						final TableSource table =
							parameter.getTable();
						if (table != null) {
							// Tables passed as function parameters get the same alias substitution
							// as the FROM tables; null tables are skipped.
							tableList.add(applyAliases(operation.getChildren(), table));
						}
					}
				}
			} else {
				// Any leftmost operation other than a SelectQuery throws, so only select queries
				// have tables.
				throw ErrorBuilder.create(ErrorCategory.CORE, "Not Support.");
			}
		}

		return tableList;
	}

	/**
	 * With no alias entries the query's own FROM list object is returned; otherwise a new list
	 * holds applyAliases' result for each item.
	 */
	private CloneableList<TableSource> getQueryTables(final SelectQuery operation)
	{
		final CloneableList fromItems =
			operation.getFromItems();

		final CloneableList resultAliases =
			operation.getChildren();

		if (resultAliases == null || resultAliases.size() <= 0) {
			// No aliases needed.
			return fromItems;
		} else {
			// Handle the aliases.

			final CloneableList<TableSource> dtos =
				new CloneableList<TableSource>(fromItems.size());
			for (int i = 0; i < fromItems.size(); i++) {
				dtos.add(applyAliases(resultAliases, (TableSource)fromItems.get(i)));
			}

			return dtos;
		}
	}

	/**
	 * Tries the cache first. For a parameter table, when the connection's IncludeDualTable setting
	 * parses strictly as true and the table is a dual table, dummy columns are used. Otherwise
	 * columns come from storage or from connection metadata. Each result is cached under the node;
	 * a cached null reads back as a miss.
	 */
	private ColumnDescriptor[] getColumns(final TableSource node,
		final boolean paramTable) throws Exception
	{
		ColumnDescriptor[] columns = cache.get(node);
		if (columns != null) {
			return columns;
		} else {
			if (paramTable &&
				StringUtil.parseBooleanStrict(context.resolveName("IncludeDualTable"), false) &&
				SchemaTypeUtils.isDualTable(node.getSchema(), node.getTable(), node.getName())) {
				columns = SchemaTypeUtils.dummyColumns(node.getSchema(), node.getTable(), node.getName());
				cache.put(node, columns);
				return columns;
			} else {
				String schema = node.getSchema();
				String tableMask = node.getTable();
				String nameMask = node.getName();
				// bit 4: escape the table and name masks
				if ((flags & 4) > 0 && !SchemaTypeUtils.isKnownSystemTable(nameMask)) {
					tableMask = StringUtil.escapeLike(tableMask);
					nameMask = StringUtil.escapeLike(nameMask);
				}

				if (storage != null) {
					columns = storage.getColumns(schema, tableMask, nameMask);
				} else {
					// This local FlagSet hides the int flags field for the rest of the block.
					final FlagSet flags = new FlagSet();

					flags.allowNull = false;
					flags.allowEmpty = true;
					flags.ordered = true;
					flags.descending = false;
					flags.ignoreCase = true;

					// context must be a DatabaseMetaDataImpl here, or the cast throws
					// ClassCastException.
					columns = ((DatabaseMetaDataImpl)context).getColumnMetadata(schema, tableMask,
								nameMask, flags);
				}

				cache.put(node, columns);

				return columns;
			}
		}
	}

	/**
	 * Builds a new matcher on every call, with flags deciding lookup mode, from the first source
	 * that applies. A nested query gives its result columns relabelled with this node's alias,
	 * then reshaped by applyPivot when the node has a condition. Otherwise it uses the parent
	 * table's columns, then an in-memory value's columns, and finally the table's own metadata.
	 */
	private ColumnMatcher getColumnList(
		final TableSource node,
		final boolean paramTable)
		throws Exception
	{
		final ColumnMatcher columns = new ColumnMatcher(flags);

		if (node.getNestedQuery() != null) {
			final BoundedRowSet query = node.getNestedQuery();
			// The nested query is resolved by a child with no parent link, and its columns are
			// read through the child's own MetadataReader.
			final QueryResolver resolver = createChild();
			resolver.query = query;
			final List lookup = resolver.getColumnLookup().readAll();
			for (int i = 0; i < lookup.size(); i++) {
				final ResultColumnInfo column = (ResultColumnInfo)lookup.get(i);
				final ColumnDescriptor mutated =
					new ColumnDescriptor(-1, null, null, node.getAlias(), column.getDisplayName(), column.getColumnName(),
						 column.getNamespace(), column.getDataType(), column.getLength(), column.getColumnSize(),
						 column.getPrecision(),
						 column.getScale(),
						 column.isAutoIncrement(), column.isCaseSensitive(), column.isCurrency(), false, column.isSearchable(), column.isWritable(),
						 column.isDefinitelyWritable(), NameValueUtil.toPairs((StringLookup) column));
				columns.add(mutated);
			}

			if (node.getCondition() != null) {
				applyPivot(node.getCondition(), columns);
			}
		} else if (node.getParent() != null) {
			columns.addItems(getColumns(node.getParent(), paramTable));
		} else if (node.hasValue()) {
			NameSpecPair value = node.getValue();
			final ResultRowCursor inMemory = ResultSetCursor.create(value);
			columns.addItems(inMemory.getColumns());
		} else {
			columns.addItems(getColumns(node, paramTable));
		}

		return columns;
	}

	/**
	* Alters the list of resolved columns if the PIVOT or UNPIVOT ops are
	* used.
	*/
	private void applyPivot(
		final RoutineInfo pivot,
		final ColumnMatcher items)
		throws Exception
	{
		// For PIVOT, the column named by getParameters is looked up by name; an expression is
		// instead typed against the columns gathered so far. Each named column in getColumns then
		// becomes a new column that copies that column's table, type, size, precision and scale.
		if (PivotType.PIVOT ==
			pivot.getSchema()) {
			final NamedTypeBase target =
				pivot.getParameters();
			ColumnDescriptor droppedColumn;

			if (target instanceof NamedColumn) {
				final NamedColumn column =
					(NamedColumn)target;
				column.getLocalName();
				droppedColumn = items.find(
					column.getLocalName());
			} else {
				final ExpressionResolver targetColumnDto =
					ExpressionConverter.INSTANCE
					.apply(target);
				final Location targetColumn = targetColumnDto.resolve(new SqlContext((DatabaseMetaDataImpl)context, null, items.toArray(new ColumnDescriptor[items.size()])));
				droppedColumn = new ColumnDescriptor (-1, 
					null, 
					null, 
					null,
					null,
					target.getLocalName(), 
					target.getNamespace(),
					ErrorCodeMapper.toVendor(targetColumn.dataType), -1,
					targetColumn.columnSize,
					targetColumn.precision,
					targetColumn.scale, 
					false, 
					false, 
					false, 
					true, 
					true, 
					false, 
					false, 
					null, null, null);
			}

			// When a named target is not in items, nothing is added for PIVOT.
			if (droppedColumn != null) {
				final AbstractNode[] columns =
					pivot.getColumns();
				for (int i = 0; i < columns.length; i++) {
					final AbstractNode item = columns[i];

					if (item instanceof NamedColumn) {
						final NamedColumn return0 = (NamedColumn)item;

						final ColumnDescriptor mutated =
							new ColumnDescriptor(-1, droppedColumn.getCatalog(), droppedColumn.getSchema(),
								 droppedColumn.getTable(),
								 droppedColumn.getDisplayName(),
								 return0.getLocalName(),
								 return0.getNamespace(),
								 droppedColumn.getDataType(), -1,
								 droppedColumn.getColumnSize(),
								 droppedColumn.getPrecision(), droppedColumn.getScale(), false, false,
								 false, true, true, false, false, null, null, null);
						items.add(mutated);
					}
				}
			}
		} else if (PivotType.UNPIVOT == pivot.getSchema()) {
			ColumnDescriptor droppedColumn = null;

			final AbstractNode[] columns =
				pivot.getColumns();

			if (columns != null && columns.length > 0 &&
				columns[0] instanceof NamedColumn) {
				final NamedColumn item = (NamedColumn)columns[0];
				droppedColumn = items.find(item.getLocalName());
			}

			final NamedTypeBase nameColumn = pivot.getParameters();
			items.add(new ColumnDescriptor(-1, droppedColumn.getCatalog(), droppedColumn.getSchema(),
					 droppedColumn.getTable(),
					 droppedColumn.getDisplayName(),
					 nameColumn.getLocalName(),
					 nameColumn.getNamespace(),
					 droppedColumn.getDataType(), -1,
					 droppedColumn.getColumnSize(),
					 droppedColumn.getPrecision(),
					 droppedColumn.getScale(), false, false, false, true, true, false,
					 false, null, null, null));

			final NamedTypeBase value = pivot.getReturnType();
			items.add(new ColumnDescriptor(
					 -1, droppedColumn.getCatalog(), droppedColumn.getSchema(), droppedColumn.getTable(),
					 droppedColumn.getDisplayName(), value.getLocalName(), value.getNamespace(),
					 12, -1, 2000,
					 0, 0, false,
					 false, false, true, true, false,
					 false, null, null, null));
		}
	}

	/**
	 * With no alias, returns the query root, alias-substituted when the query has children. With
	 * an alias, searches this resolver's tables and then each parent's in turn, and returns null
	 * when none matches.
	 */
	private TableSource findTable(final String alias) throws Exception
	{
		if (alias == null) {
			TableSource root = query.getRoot();
			final CloneableList children =
				query.getChildren();
			if (children != null && root != null) {
				root = applyAliases(children, root);
			}
			return root;
		} else {
			QueryResolver resolver = this;

			while (resolver != null) {
				final TableSource table = resolver.getTables().find(
					alias);

				if (table != null || resolver.parent == null) {
					return table;
				}

				resolver = resolver.parent;
			}

			return null;
		}
	}

	/**
	 * Created once, and it passes this resolver in, so column references met while resolving
	 * expressions come back through getColumnLookup.
	 */
	private EvalContext getContext()
	{
		if (context2 == null) {
			context2 = new ContextWrapper(this, (DatabaseMetaDataImpl)context,
					query);
		}

		return context2;
	}

	private MetadataReader getColumnLookup()
	{
		if (columnLookup == null) {
			columnLookup = new MetadataReader(this);
		}

		return columnLookup;
	}

	/**
	 * The child shares the cache object and copies context, query and flags. Its visitor,
	 * listener, parent, table list and lookups start empty, and callers set query and the rest
	 * afterwards.
	 */
	public QueryResolver createChild()
	{
		final QueryResolver result = new QueryResolver();
		result.context = context;
		result.query = query;
		result.cache = cache;
		result.flags = flags;
		return result;
	}

	/**
	 * Lookup list whose find searches the list's own elements. With mode bit 1 clear, a
	 * case-sensitive pass runs first and a nocase pass only when it finds nothing, so an exact
	 * match wins: with entries ID and id, find("id") returns id. With bit 1 set, only the first
	 * pass runs.
	 */
	abstract class MatchList<TElement, TQualifier>
		extends ArrayList<TElement>
	{
		protected List<TElement> items;
		protected int mode;

		protected MatchList(final int flags)
		{
			mode = flags;
			items = new ArrayList<TElement>();
		}

		public TElement find(final TQualifier name)
		{
			if ((mode & 1) > 0) {
				for (int i = 0; i < size(); i++) {
					final TElement item = get(i);

					if (matches(item, name, false)) {
						return item;
					}
				}
			} else {
				for (int i = 0; i < size(); i++) {
					final TElement item = get(i);

					// First match case sensitively
					if (matches(item, name, false)) {
						return item;
					}
				}

				for (int i = 0; i < size(); i++) {
					final TElement item = get(i);

					// Then match no case.
					if (matches(item, name, true)) {
						return item;
					}
				}
			}

			return null;
		}

		protected abstract boolean matches(final TElement item, final TQualifier name,
						   final boolean nocase);

		/**
		 * A null array adds nothing; elements are appended in order, and duplicates are kept.
		 */
		public void addItems(final TElement[] items1)
		{
			if (items1 != null) {
				for (int i = 0; i < items1.length; i++) {
					add(items1[i]);
				}
			}
		}
	}

	class ColumnMatcher
		extends MatchList<ColumnDescriptor, String>
	{
		public ColumnMatcher(final int flags)
		{
			super(flags);
		}

		/**
		 * Compares on getColumnName only, null-safely when case matters.
		 */
		@Override
		protected boolean matches(final ColumnDescriptor item, final String name,
			final boolean nocase)
		{
			if (nocase) {
				return StringUtil.equalsIgnoreCase(item.getColumnName(), name);
			} else {
				return StringUtil.equalsNullSafe(item.getColumnName(), name);
			}
		}
	}

	class TableMatcher
		extends MatchList<TableSource, String>
	{
		public TableMatcher(final int flags)
		{
			super(flags);
		}

		/**
		 * A table that has a parent is matched by the parent's alias instead of its own.
		 */
		@Override
		protected boolean matches(final TableSource item, final String name, final boolean nocase)
		{
			String target;
			if (item.getParent() != null) {
				target = item.getParent().getAlias();
			} else {
				target = item.getAlias();
			}

			if (nocase) {
				return StringUtil.equalsIgnoreCase(target, name);
			} else {
				return StringUtil.equalsNullSafe(target, name);
			}
		}
	}

	/**
	 * Forwards metadata, accessors, converter, callback and function lookup to a SqlContext built
	 * over the query. Column references resolve through the owner's MetadataReader, function calls
	 * resolve to a null column, and the date-time flag and special values come from EvalContext's
	 * own fields.
	 */
	class ContextWrapper
		extends EvalContext
	{
		private QueryResolver owner;
		private SqlContext delegate;

		public ContextWrapper(
			final QueryResolver owner,
			final DatabaseMetaDataImpl executionContext,
			final ResultNode query)
		{
			this.owner = owner;
			delegate = new SqlContext(
				executionContext,
				query, null);
		}

		@Override
		public ConnectionView getMetadataSource()
		{
			return delegate.getMetadataSource();
		}

		@Override
		public ValueAccessor getClientAccessor()
		{
			return delegate.getClientAccessor();
		}

		@Override
		public ValueAccessor getServerAccessor()
		{
			return delegate.getServerAccessor();
		}

		@Override
		public SqlTypeConverter getConverter()
		{
			return delegate.getConverter();
		}

		@Override
		public Callback2 getCallback()
		{
			return delegate.getCallback();
		}

		@Override
		public ColumnDescriptor resolveColumn(final NamedTypeBase column) throws Exception
		{
			if (column instanceof FunctionCallExpr) {
				return null;
			}
			final ColumnDescriptor metadata = owner.getColumnLookup().readOne(column);
			return metadata;
		}

		@Override
		public Routine resolveFunction(final FunctionCallExpr function) throws Exception
		{
			return delegate.resolveFunction(function);
		}

		@Override
		public boolean isAcceptDateTimeString()
		{
			return acceptDateTimeString;
		}

		@Override
		public Hashtable<String, Object> getSpecialValues()
		{
			return specialValues;
		}
	}

	/**
	 * Keeps table-to-columns entries in a linear list. The matcher is created on the first put
	 * with mode 1 when ignoreCase is on and mode 2 otherwise, so later changes to ignoreCase do
	 * not affect it.
	 */
	class ColumnCache
	{
		private QualifiedTableMatcher index;
		private boolean ignoreCase = false;

		public ColumnCache()
		{
		}

		public void setIgnoreCase(final boolean ignoreCase1)
		{
			this.ignoreCase = ignoreCase1;
		}

		/**
		 * Always appends, even when a matching entry exists; get returns whichever entry find
		 * reaches first.
		 */
		public void put(final TableSource name, final ColumnDescriptor[] columns)
		{
			if (index == null) {
				index = new QualifiedTableMatcher(ignoreCase ? 1 : 2);
			}
			CacheEntry entry = new CacheEntry();
			entry.table = name;
			entry.columns = columns;
			index.add(entry);
		}

		public ColumnDescriptor[] get(final TableSource name)
		{
			if (index == null) {
				return null;
			} else {
				CacheEntry result = index.find(name);
				if (result != null) {
					return result.columns;
				} else {
					return null;
				}
			}
		}
	}

	// Matches cached tables by schema, table and name
	class QualifiedTableMatcher
		extends MatchList<CacheEntry, TableSource>
	{
		public QualifiedTableMatcher(final int flags)
		{
			super(flags);
		}

		/**
		 * Schema and table narrow the match only when the cached entry has them, so a cached entry
		 * with a null schema matches a lookup with any schema. The name must match in every case;
		 * otherwise the result is false.
		 */
		@Override
		protected boolean matches(final CacheEntry item, final TableSource name, final boolean nocase)
		{
			if (nocase) {
				if (item.table.getSchema() != null &&
					!StringUtil.equalsIgnoreCase(item.table.getSchema(), name.getSchema())) {
					return false;
				}
				if (item.table.getTable() != null &&
					!StringUtil.equalsIgnoreCase(item.table.getTable(), name.getTable())) {
					return false;
				}
				if (StringUtil.equalsIgnoreCase(item.table.getName(), name.getName())) {
					return true;
				}
			} else {
				if (item.table.getSchema() != null &&
					!StringUtil.equalsNullSafe(item.table.getSchema(), name.getSchema())) {
					return false;
				}
				if (item.table.getTable() != null &&
					!StringUtil.equalsNullSafe(item.table.getTable(), name.getTable())) {
					return false;
				}
				if (StringUtil.equalsNullSafe(item.table.getName(), name.getName())) {
					return true;
				}
			}

			return false;
		}
	}

	class CacheEntry
	{
		public TableSource table;
		public ColumnDescriptor[] columns;
	}
}
