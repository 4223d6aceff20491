package SelveVik;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.List;

/**
 * One relation of a query's FROM list as a row channel. The first relation is configured and read
 * in batches by the result cursor; every further relation is its peer and is joined to it by a
 * nested loop: for each row of the left side the peer is read from its start again (or executed
 * again with the left row's values when its results are not cached). The subclasses open and read
 * the relation's own cursor through the untyped hooks below.
 */
public abstract class QueryTableBase implements ReliableChannel
{
	/** Rows per batch when the request sets none. */
	private static final int DEFAULT_BATCH_SIZE = 1000;

	private TableSource relation;
	private final JoinType joinType;
	private final QueryCancelFlag cancelFlag;
	/** When set, a peer runs its relation again for every left row instead of rewinding it. */
	private final boolean noCache;

	private ReliableChannel peer;
	private RowCursorListener listener;

	private SessionApi scope;
	private int visibility;
	private ColumnDescriptor[] leftColumns;
	private Object cursor;
	private ColumnDescriptor[] ownColumns;
	private ResultColumnInfo[] keys;
	private final Hashtable<String, String> aliases = new Hashtable<>();
	// select items whose values are appended to each row: constants, a column named again by another alias,
	// and an unqualified column of a joined table
	private final List<SqlExpression> appended = new ArrayList<>();
	private boolean closed = false;

	// paging set by configure: 1-based first row, row limit (-1 none), batch size, timeout in seconds
	private int firstRow = 1;
	private int limit = -1;
	private int batchSize = DEFAULT_BATCH_SIZE;
	private int timeout = 0;

	private final List<ElementList> batch = new ArrayList<>();
	private final RowCollection batchRows = new RowCollection() {
		public int count() { return batch.size(); }
		public ElementList get(int index) { return batch.get(index); }
	};
	private int skipped;
	private int delivered;
	private boolean exhausted;

	// nested-loop state: the current row of this chain, the left row being joined
	private ElementList current;
	private ElementList leftRow;
	private ElementList joinedLeft;
	// an outer or anti joined relation: whether an own row passed the ON for the left row, and whether its
	// null row was given instead (it still joins this relation's peers, as in (a LEFT JOIN b) JOIN c)
	private boolean ownMatched;
	private boolean nullRowGiven;
	// a FULL or RIGHT joined relation: its unmatched rows were given (the first relation asks for them at its end)
	private boolean unmatchedEnded;
	// the ON condition of the join that brings this relation in, evaluated over the whole row to its
	// left (outerRow, set by the relation before it) joined with this relation's row
	private final List<SqlExpression> onConditions = new ArrayList<>();
	// the WHERE conditions, evaluated by the first relation over the whole joined row (the
	// relations push nothing down, or only part of the filter)
	private final List<SqlExpression> whereConditions = new ArrayList<>();
	// the function calls and arithmetic of the WHERE, the select list, ORDER BY, GROUP BY, the aggregates'
	// arguments and (in a peer) the ON, which the planner leaves to the source (the relations give their
	// fields only): worked out over the row, placed past its end
	private final List<ProjectedRelation> computed = new ArrayList<>();
	private final List<ExpressionResolver> computedBy = new ArrayList<>();
	private SqlContext computeContext;
	private ColumnDescriptor[] computeColumns;
	// an aggregate inside a call of the HAVING or ORDER BY (one of the call's children, so one of the aggregates)
	// gives the final value of the group they are evaluated for (groupStates); over a single row (values nothing reads) null
	private ElementList groupStates;
	private final ExpressionConverter converter = new ExpressionConverter() {
		@Override
		protected ExpressionResolver convertFunction(FunctionCallExpr call) throws Exception
		{
			ExpressionResolver plain = super.convertFunction(call);
			AggregateFunction aggregate = aggregates.stream().filter(a -> a.standsFor(call)).findFirst().orElse(null);
			return aggregate == null ? plain : new AbstractDatabaseInfo() {
				public Object evaluate(EvalContext context, ResultRowCursor rs) throws Exception
				{
					return groupStates == null ? null : groupStates.elementAt(aggregate.getStart()).getValue();
				}
				public Location resolve(EvalContext context) throws Exception { return plain.resolve(context); }
				public Routine compile(EvalContext context) throws Exception { return plain.compile(context); }
				public boolean isEnabled() throws Exception { return plain.isEnabled(); }
			};
		}
	};
	// the ORDER BY of the query, applied by the first relation: its rows are read whole and sorted
	private SqlExpression orderBy;
	private List<ElementList> sortedRows;
	private int sortedPos;
	// the aggregates of the select list (then the HAVING's and ORDER BY's), worked out by the first
	// relation: one row of their values, or with a GROUP BY one row per group (the group's first
	// row, then the values)
	private final List<AggregateFunction> aggregates = new ArrayList<>();
	private SqlExpression groupBy;
	// the HAVING, applied to the groups; the aggregates past the select list's (selected) are its
	// and the ORDER BY's, which read a group's final values
	private SqlExpression having;
	private int selected;
	private List<ElementList> groupRows;
	private int groupPos;
	private ElementList outerRow;
	// FULL joins: which own rows (by position) some left row matched, and the pass over the others
	private final BitSet matchedRows = new BitSet();
	private int ownPos;
	private boolean unmatchedPass;

	// the connection is the subclasses' (their cursors convert values with it)
	protected QueryTableBase(TableSource relation, JoinType joinType, QueryCancelFlag cancelFlag,
		boolean noCache, QueryExecutionContext connection)
	{
		this.relation = relation;
		this.joinType = joinType;
		this.cancelFlag = cancelFlag;
		this.noCache = noCache;
	}

	// ---- hooks of the subclasses: the relation's own cursor ----

	/** Runs the relation (with the left row's values when given) and returns its cursor. */
	protected abstract Object executeNested(SessionApi scope, TableSource relation,
		ColumnDescriptor[] leftColumns, ElementList leftValues, int visibility) throws Exception;

	protected abstract ColumnDescriptor[] getColumns(Object cursor, SessionApi scope) throws Exception;

	protected abstract void closeResult(Object cursor) throws Exception;

	/** Puts the cursor before its first row; the next appendColumns reads that row. */
	protected abstract void markReplaced(Object cursor) throws Exception;

	/** Reads the next row of the cursor into the given row; null at the end. */
	protected abstract ElementList appendColumns(Object cursor, ElementList row) throws Exception;

	/** The row count of the cursor when it is known at once, else -1. */
	protected abstract int fetchCount(Object cursor) throws Exception;

	/** The number of rows the cursor has fetched, -1 when it does not tell. */
	protected abstract int getFetchedCount(Object cursor) throws Exception;

	protected abstract void attachListener(Object cursor, RowCursorListener listener);

	/** Declares the relation's columns to the query scope, keyed by lower-case label and name. */
	protected void declareColumns(TableSource relation, SessionApi scope, ColumnDescriptor[] columns) throws Exception
	{
		Hashtable<String, List<ColumnDescriptor>> byName = new Hashtable<>();
		for (ColumnDescriptor column : columns) {
			String label = StringUtils.isEmpty(column.getLabel()) ? column.getColumnName() : column.getLabel();
			byName.computeIfAbsent(label.toLowerCase(), k -> new ArrayList<>()).add(column);
			if (!StringUtils.equalsIgnoreCase(label, column.getColumnName()))
				byName.computeIfAbsent(column.getColumnName().toLowerCase(), k -> new ArrayList<>()).add(column);
		}
		List<TableSource> nodes = new ArrayList<>();
		nodes.add(relation);
		scope.prepare(relation, nodes, byName, columns, leftColumns == null ? 0 : leftColumns.length);
	}

	/**
	 * Called with each batch read; answers whether more rows may follow even when the relation's
	 * cursor has ended (recursive unions feed the batch back to themselves).
	 */
	protected boolean appendRows(List<ElementList> rows) throws Exception
	{
		return true;
	}

	/** Whether a left row is still being joined, i.e. rows are read but not all handed out. */
	protected boolean hasBufferedRows()
	{
		return leftRow != null;
	}

	protected boolean isNonRecursive()
	{
		return true;
	}

	/** The not-null flag given to the values this base makes (the null padding of outer joins). */
	protected boolean isSupported()
	{
		return false;
	}

	// ---- ReliableChannel ----

	@Override
	public void configure(int firstRow, int limit, int batchSize, int timeout)
	{
		this.firstRow = firstRow;
		this.limit = limit;
		this.batchSize = batchSize > 0 ? batchSize : DEFAULT_BATCH_SIZE;
		this.timeout = timeout;
	}

	/** Whether a peer runs this relation again for every left row (the noCache flag). */
	protected boolean isNoCache()
	{
		return noCache;
	}

	/** The pushed query skips the leading rows itself, so none are skipped here. */
	protected void clearFirstRow()
	{
		this.firstRow = 1;
	}

	/** The rows of the last batch. */
	@Override
	public RowCollection getBatchRows()
	{
		return batchRows;
	}

	/** Executes the relation, then its peers with the columns joined so far. */
	@Override
	public void sendPacket(SessionApi scope, int visibility, ColumnDescriptor[] leftColumns) throws Exception
	{
		this.scope = scope;
		this.visibility = visibility;
		this.leftColumns = leftColumns;
		open(null);
		ownColumns = getColumns(cursor, scope);
		keys = null;
		declareColumns(relation, scope, ownColumns);
		onConditions.clear();
		for (SqlExpression node : scope.getSelectList()) {
			Argument join = node instanceof ConditionNode ? ((ConditionNode) node).getSubQuery() : null;
			if (join != null && join.getTarget() != null
				&& StringUtils.equalsIgnoreCase(join.getTarget().getNamespace(), relation.getNamespace()))
				onConditions.add(node);
		}
		computed.clear();
		computedBy.clear();
		for (SqlExpression condition : onConditions)
			collectComputed(condition);
		whereConditions.clear();
		orderBy = null;
		aggregates.clear();
		groupBy = null;
		having = null;
		aliases.clear();
		appended.clear();
		if (leftColumns == null) {
			Hashtable<String, String> labels = new Hashtable<>();
			for (SqlExpression node : scope.getSelectList()) {
				// a column of the select list named by AS is labelled by its alias; named again under
				// another label, it is a column of its own
				// a call the source gave no column for is worked out here
				if (node instanceof ProjectedRelation && ((ProjectedRelation) node).getSecondaryBuffer() instanceof FunctionCallExpr
					&& (((ProjectedRelation) node).getStatus() < 0 || ((ProjectedRelation) node).getStatus() >= ownColumns.length))
					appended.add(node);
				else if (node instanceof ColumnReference && ((ColumnReference) node).getSecondaryBuffer() instanceof NamedTypeBase
					&& ((ColumnReference) node).getRecord() != null
					&& StringUtils.equalsIgnoreCase(((ColumnReference) node).getRecord().getNamespace(), relation.getNamespace())) {
					NamedTypeBase item = (NamedTypeBase) ((ColumnReference) node).getSecondaryBuffer();
					String column = ((ColumnReference) node).getText().toLowerCase();
					String label = item.hasAlias() ? item.getAlias() : ((ColumnReference) node).getText();
					String first = labels.putIfAbsent(column, label);
					if (first == null && item.hasAlias())
						aliases.put(column, label);
					else if (first != null && !StringUtils.equalsIgnoreCase(first, label))
						appended.add(node);
				}
				// a constant, and an unqualified column of a joined table: the result mapping looks that up with
				// no table, then in the FROM table only (the row's columns carry their relation's alias)
				else if (node instanceof AliasedTable
					|| node instanceof ColumnReference && ((ColumnReference) node).getSecondaryBuffer() instanceof NamedColumn
						&& ((NamedColumn) ((ColumnReference) node).getSecondaryBuffer()).getSourceNode() == null)
					appended.add(node);
				else if (node.isConstant() && !node.isDistinct())
					whereConditions.add(node);
				else if (node.hasOrderBy() && !node.hasPartition())
					orderBy = node;
				else if (node instanceof AggregateFunction)
					aggregates.add((AggregateFunction) node);
				else if (node.hasPartition())
					groupBy = node;
			}
			having = scope.getHaving().isEmpty() ? null : scope.getHaving().get(0);
			selected = aggregates.size();
			collectAggregates(having);
			collectAggregates(orderBy);
			if (groupBy != null)
				groupBy.accept(scope.getContext());
			for (SqlExpression item : appended)
				item.accept(scope.getContext());
			for (SqlExpression condition : whereConditions)
				condition.accept(scope.getContext());
			for (SqlExpression condition : whereConditions)
				collectComputed(condition);
			for (SqlExpression item : appended)
				collectComputed(item);
			// and those of the ORDER BY, the HAVING, the GROUP BY and the aggregates' arguments (also the HAVING's)
			collectComputed(groupBy);
			collectComputed(orderBy);
			collectComputed(having);
			for (AggregateFunction aggregate : aggregates)
				collectComputed(aggregate);
		}
		// the row's columns by their own names and their relation's alias: the ones to its left (which
		// a peer's ON reads), this relation's, then its peers'
		computeColumns = new ColumnDescriptor[ownColumns.length];
		for (int i = 0; i < ownColumns.length; i++)
			computeColumns[i] = ResultColumnInfo.fromBase(i, ownColumns[i].getTable(), relation.getAlias(),
				ownColumns[i].getColumnName(), ownColumns[i].getColumnName(), ownColumns[i]);
		if (peer != null)
			peer.sendPacket(scope, visibility, concat(leftColumns, computeColumns));
		if (peer != null && !addsNoColumns(peer.getJoinType()))
			computeColumns = concat(computeColumns, peer.getKeys());
		computeColumns = concat(leftColumns, computeColumns);
		computeContext = new SqlContext(scope.getContext().getSettings().getProxy(), null, computeColumns);
		// worked out here, as for the dual table: the source has nothing to push them to
		computeContext.setProperty(DriverProperty.SourceResolvesFunctions, "Disable");
		for (int i = 0; i < computed.size(); i++)
			bindComputed(i, computeColumns.length + i);
		if (leftColumns == null) {
			// after the calls are bound: an aggregate takes its argument's type
			if (having != null)
				having.accept(scope.getContext());
			if (orderBy != null)
				orderBy.accept(scope.getContext());
			for (int i = 0; i < aggregates.size(); i++) {
				aggregates.get(i).setStart(i);
				aggregates.get(i).accept(scope.getContext());
			}
		}
	}

	/** Closes the relation's cursor; with true, the peers' too. */
	@Override
	public void setBlocking(boolean all) throws Exception
	{
		batch.clear();
		current = null;
		leftRow = null;
		try {
			closeCursor();
		} finally {
			closed = true;
			if (all && peer != null)
				peer.setBlocking(true);
		}
	}

	@Override
	public void setPeer(ReliableChannel peer)
	{
		this.peer = peer;
	}

	/** Reads the next batch (from the first row when first is set); false when it is empty. */
	@Override
	public boolean tryFlush(boolean first) throws Exception
	{
		batch.clear();
		if (cursor == null)
			return false;
		if (first) {
			skipped = 0;
			delivered = 0;
			exhausted = false;
		}
		else if (exhausted)
			return false;
		long start = System.currentTimeMillis();
		boolean restart = first;
		boolean emptyRound = false;
		while (true) {
			boolean ended = false;
			while (batch.size() < batchSize && !limitReached()) {
				checkTimeout(start);
				if (!(!aggregates.isEmpty() || groupBy != null ? nextAggregated(restart) : orderBy == null ? tryReceive(restart) : nextSorted(restart))) {
					ended = true;
					break;
				}
				restart = false;
				// without a GROUP BY an aggregated row holds the aggregates' values alone
				ElementList probe = aggregates.isEmpty() || groupBy != null ? withComputed(current) : current;
				if (aggregates.isEmpty() && !matchesAll(whereConditions, probe))
					continue;
				if (skipped < firstRow - 1) {
					skipped++;
					continue;
				}
				ElementList row = appended.isEmpty() ? current : current.copy();
				for (SqlExpression item : appended)
					row.add(item.evaluate(probe));
				batch.add(row);
				delivered++;
			}
			boolean more = appendRows(batch);
			if (limitReached() || (ended && (isNonRecursive() || !more)))
				exhausted = true;
			// a recursive union may produce its next level only after an empty round; two in a row end it
			if (!batch.isEmpty() || exhausted || emptyRound)
				break;
			emptyRound = true;
		}
		if (batch.isEmpty())
			exhausted = true;
		return !batch.isEmpty();
	}

	/** Joins each of the left rows with the rows of this relation (and its peers). */
	@Override
	public List<ElementList> sendAll(List<ElementList> leftRows) throws Exception
	{
		List<ElementList> rows = new ArrayList<>();
		outerRow = null; // the given left rows are whole
		for (ElementList left : leftRows) {
			for (ElementList row = prepareSend(left); row != null; row = prepareSend(left))
				rows.add(row);
		}
		return rows;
	}

	/** Reads the remaining rows of this relation (joined with its peers). */
	@Override
	public List<ElementList> receiveAll() throws Exception
	{
		List<ElementList> rows = new ArrayList<>();
		while (tryReceive(false)) {
			if (matchesAll(whereConditions, withComputed(current)))
				rows.add(current);
		}
		return rows;
	}

	/** The number of columns of a joined row. */
	@Override
	public int getWindowSize()
	{
		return getKeys().length;
	}

	/**
	 * The columns of a joined row: this relation's, then its peers' (none for semi and anti joins),
	 * then the aggregates' values; with aggregates and no GROUP BY, the values alone.
	 */
	@Override
	public ResultColumnInfo[] getKeys()
	{
		if (keys == null && ownColumns != null) {
			List<ResultColumnInfo> list = new ArrayList<>();
			boolean rowColumns = aggregates.isEmpty() || groupBy != null;
			// named by this relation's alias, also the columns of a nested query (they carry its inner table's)
			for (ColumnDescriptor column : rowColumns ? ownColumns : new ColumnDescriptor[0])
				list.add(ResultColumnInfo.fromBase(list.size(), column.getTable(), relation.getAlias(),
					column.getColumnName(), aliases.getOrDefault(String.valueOf(column.getColumnName()).toLowerCase(),
						StringUtils.isEmpty(column.getLabel()) ? column.getColumnName() : column.getLabel()), column));
			if (rowColumns && peer != null && !addsNoColumns(peer.getJoinType())) {
				for (ResultColumnInfo column : peer.getKeys())
					list.add(ResultColumnInfo.withIndex(list.size(), column));
			}
			for (AggregateFunction aggregate : aggregates.subList(0, selected))
				list.add(ResultColumnInfo.fromBase(list.size(), "", "", aggregate.getFunctionName(), aggregate.getAlias(),
					aggregate.getRange(list.size(), 0)));
			// no table, as the aggregates: a "*" of the query does not stand for them
			for (SqlExpression item : appended) {
				ResultColumnInfo column = item.getRange(list.size(), 0);
				list.add(ResultColumnInfo.fromBase(list.size(), "", "", column.getColumnName(), column.getLabel(), column));
			}
			keys = list.toArray(new ResultColumnInfo[list.size()]);
		}
		return keys == null ? new ResultColumnInfo[0] : keys;
	}

	/**
	 * Steps to the next row of this relation joined with its peers (from the first row when
	 * restart is set); false at the end.
	 */
	@Override
	public boolean tryReceive(boolean restart) throws Exception
	{
		current = null;
		if (cursor == null)
			return false;
		if (restart) {
			markReplaced(cursor);
			leftRow = null;
			ownPos = 0;
			// the first relation starts the chain's FULL and RIGHT joins again
			for (ReliableChannel next = peer; leftColumns == null && next instanceof QueryTableBase; next = ((QueryTableBase) next).peer) {
				((QueryTableBase) next).matchedRows.clear();
				((QueryTableBase) next).unmatchedEnded = false;
			}
		}
		while (true) {
			cancelFlag.checkCancelled();
			if (peer == null) {
				current = nextOwnRow();
				return current != null;
			}
			JoinType peerJoin = peer.getJoinType();
			if (leftRow == null) {
				leftRow = nextOwnRow();
				if (leftRow == null) {
					// FULL and RIGHT: then, at the first relation's end, the rows that no row to their left matched
					current = leftColumns == null && peer instanceof QueryTableBase ? ((QueryTableBase) peer).nextUnmatchedInChain() : null;
					return current != null;
				}
				if (peer instanceof QueryTableBase)
					((QueryTableBase) peer).outerRow = outerRow == null ? leftRow : joinRows(outerRow, leftRow);
			}
			ElementList joined = peer.prepareSend(leftRow);
			if (joined != null) {
				if (peerJoin == JoinType.LEFT_ANTI && !((QueryTableBase) peer).nullRowGiven) {
					leftRow = null;
					continue;
				}
				if (peerJoin == JoinType.LEFT_SEMI || peerJoin == JoinType.LEFT_ANTI) {
					current = leftRow;
					leftRow = null;
					return true;
				}
				current = joined;
				return true;
			}
			leftRow = null;
		}
	}

	@Override
	public boolean isClosed()
	{
		return closed;
	}

	@Override
	public boolean isConnected()
	{
		return cursor != null;
	}

	@Override
	public void setListener(RowCursorListener listener)
	{
		this.listener = listener;
		if (cursor != null)
			attachListener(cursor, listener);
		if (peer != null)
			peer.setListener(listener);
	}

	/**
	 * The given left row joined with the next row of this relation; null when there is none. A new
	 * left row starts this relation again: rewound, or run again with the row's values when its
	 * results are not cached.
	 */
	@Override
	public ElementList prepareSend(ElementList left) throws Exception
	{
		boolean restart = left != joinedLeft;
		if (restart) {
			joinedLeft = left;
			unmatchedPass = false;
			ownMatched = false;
			nullRowGiven = false;
			if (noCache)
				open(left);
		}
		for (; tryReceive(restart); restart = false) {
			ElementList row = joinRows(left, current);
			if (nullRowGiven)
				return row;
			if (matchesOn(outerRow == null ? row : joinRows(outerRow, current))) {
				matchedRows.set(ownPos - 1);
				return row;
			}
		}
		return null;
	}

	/**
	 * Steps to the next row in ORDER BY order; from the first row when restart is set, which reads
	 * the rows that pass the WHERE and sorts them by their ORDER BY values (a stable sort).
	 */
	private boolean nextSorted(boolean restart) throws Exception
	{
		if (restart) {
			List<ElementList> rows = new ArrayList<>();
			for (boolean more = tryReceive(true); more; more = tryReceive(false)) {
				if (matchesAll(whereConditions, withComputed(current)))
					rows.add(current);
			}
			sortedRows = sortRows(rows);
			sortedPos = 0;
		}
		current = sortedRows != null && sortedPos < sortedRows.size() ? sortedRows.get(sortedPos++) : null;
		return current != null;
	}

	/** The rows stable-sorted by their ORDER BY values. */
	private List<ElementList> sortRows(List<ElementList> rows) throws Exception
	{
		List<Object[]> keyed = new ArrayList<>();
		for (ElementList row : rows)
			keyed.add(new Object[] {orderBy.evaluate(withComputed(row)), row});
		return sortRows(keyed, true);
	}

	/** The rows given with their ORDER BY values ({values, row}), stable-sorted by them when sort is set. */
	private List<ElementList> sortRows(List<Object[]> keyed, boolean sort) throws Exception
	{
		QueryExecutionContext context = scope.getContext();
		if (sort)
			keyed.sort((a, b) -> ((ElementList2) a[0]).compareRows((ElementList2) b[0], context));
		List<ElementList> sorted = new ArrayList<>();
		for (Object[] entry : keyed)
			sorted.add((ElementList) entry[1]);
		return sorted;
	}

	/**
	 * The next row of the aggregates' values over the rows that pass the WHERE: one row, or with a
	 * GROUP BY one per group of rows with equal GROUP BY values (in the order the groups are met),
	 * made of the group's first row and the values, less the groups the HAVING refuses (sorted by
	 * the ORDER BY). From the first row when restart is set, which
	 * reads the rows; each aggregate keeps its running state in the slot of the group's state row
	 * given by its start.
	 */
	private boolean nextAggregated(boolean restart) throws Exception
	{
		if (restart) {
			// per group: its GROUP BY values, its first row, its state row, its rows
			List<Object[]> groups = new ArrayList<>();
			for (boolean more = tryReceive(true); more; more = tryReceive(false)) {
				ElementList probe = withComputed(current);
				if (!matchesAll(whereConditions, probe))
					continue;
				ElementList2 key = groupBy == null ? null : (ElementList2) groupBy.evaluate(probe);
				Object[] group = null;
				for (int g = 0; g < groups.size() && group == null; g++) {
					if (key == null || key.compareRows((ElementList2) groups.get(g)[0], scope.getContext()) == 0)
						group = groups.get(g);
				}
				if (group == null)
					groups.add(group = new Object[] {key, current, newStates(), new ArrayList<ElementList>()});
				((List<ElementList>) group[3]).add(current);
			}
			// a group at a time, so that an aggregate's DISTINCT sees the values of its group only
			for (Object[] group : groups) {
				ElementList states = (ElementList) group[2];
				aggregates.forEach(QueryTableBase::resetDistinct);
				for (ElementList row : (List<ElementList>) group[3]) {
					ElementList probe = withComputed(row);
					for (int i = 0; i < aggregates.size(); i++) {
						aggregates.get(i).aggregateRow(states, false);
						states.set(i, aggregates.get(i).evaluate(probe));
					}
				}
			}
			// without a GROUP BY there is one row even when no row passes
			if (groups.isEmpty() && groupBy == null)
				groups.add(new Object[] {null, null, newStates()});
			// the HAVING's and ORDER BY's aggregates give the final value of the state row they are bound to
			List<AggregateFunction> hidden = aggregates.subList(selected, aggregates.size());
			hidden.forEach(AggregateFunction::stopCollecting);
			// per group kept: its ORDER BY values, its row
			List<Object[]> keyed = new ArrayList<>();
			for (Object[] group : groups) {
				ElementList states = (ElementList) group[2];
				// the final values (AVG divides its sum by its count)
				for (int i = 0; i < aggregates.size(); i++)
					states.set(i, aggregates.get(i).evaluateAll(states));
				ElementList row = joinRows(groupBy == null ? new HashedList(0) : (ElementList) group[1], states.subList(0, selected));
				for (AggregateFunction aggregate : hidden)
					aggregate.aggregateRow(states, false);
				groupStates = states;
				// a group's row begins with the columns of its first row, so the HAVING and the ORDER BY read them
				// there; their calls are worked out after the row's end (past the aggregates' values), not read there
				if (having == null || having.evaluate(withComputed(row)).equals(TriState.TRUE))
					keyed.add(new Object[] {groupBy != null && orderBy != null ? orderBy.evaluate(withComputed(row)) : null, row});
			}
			groupStates = null;
			hidden.forEach(AggregateFunction::startCollecting);
			groupRows = sortRows(keyed, groupBy != null && orderBy != null);
			groupPos = 0;
		}
		current = groupRows != null && groupPos < groupRows.size() ? groupRows.get(groupPos++) : null;
		return current != null;
	}

	/** Lets the DISTINCT functions in the given expression give every value again. */
	private static void resetDistinct(SqlExpression node)
	{
		if (node instanceof DistinctFilter)
			((DistinctFilter) node).reset();
		if (node != null && node.getChildren() != null)
			node.getChildren().forEach(QueryTableBase::resetDistinct);
	}

	/** Adds the aggregates in the given expression (of the HAVING or ORDER BY) to the aggregates. */
	private void collectAggregates(SqlExpression node)
	{
		if (node instanceof AggregateFunction)
			aggregates.add((AggregateFunction) node);
		else if (node != null && node.getChildren() != null)
			node.getChildren().forEach(this::collectAggregates);
	}

	/** A state row of the aggregates: each one's starting state in its slot. */
	private ElementList newStates() throws Exception
	{
		ElementList states = new HashedList(0);
		for (AggregateFunction aggregate : aggregates) {
			aggregate.aggregateRow(states, false);
			aggregate.stopCollecting();
			states.add(aggregate.evaluate(null));
			aggregate.startCollecting();
		}
		return states;
	}

	private void collectComputed(SqlExpression node) throws Exception
	{
		if (node instanceof ProjectedRelation && ((ProjectedRelation) node).getSecondaryBuffer() instanceof FunctionCallExpr) {
			computed.add((ProjectedRelation) node);
			computedBy.add(converter.apply(((ProjectedRelation) node).getSecondaryBuffer()));
		}
		else if (node != null && node.getChildren() != null) {
			for (FlagHolder child : node.getChildren())
				collectComputed(child);
		}
	}

	/** The row with the values of the calls after it, each call bound to its place. */
	private ElementList withComputed(ElementList row) throws Exception
	{
		if (computed.isEmpty() || row == null)
			return row;
		ElementList probe = row.copy();
		ResultRowCursor fields = new ResultRowCursor() {
			public boolean moveToPrevious() { return false; }
			public boolean isAfterLast() { return false; }
			public boolean moveToPosition(int column) throws Exception { return getObject(column) == null; }
			public void close() { }
			public ColumnDescriptor[] getColumns() { return computeColumns; }
			public Object getObject(int column) throws Exception { return row.elementAt(column).getValue(); }
			public Object getValueAt(int column, int dataType) throws Exception { return getObject(column); }
			public int getColumnCount() { return computeColumns.length; }
			public int getRowCount() { return 1; }
			public void setListener(RowCursorListener listener) { }
		};
		for (int i = 0; i < computed.size(); i++) {
			Location type = bindComputed(i, probe.size());
			probe.add(new NullableIntValue(computedBy.get(i).evaluate(computeContext, fields), type.dataType, false));
		}
		return probe;
	}

	/** Binds the i-th call to the given place of the row; its type. */
	private Location bindComputed(int i, int position) throws Exception
	{
		Location type = computedBy.get(i).resolve(computeContext);
		computed.get(i).applyUpdate(position, new ResultColumnInfo(position, "", "", null, null, computed.get(i).getName(),
			computed.get(i).getName(), type.dataType, 0, type.columnSize, type.precision, type.scale, false, false, false, true,
			true, false, false, null, null, null));
		return type;
	}

	/** Whether the joined row passes this relation's ON condition (TRUE; FALSE and unknown fail). */
	private boolean matchesOn(ElementList row) throws Exception
	{
		return matchesAll(onConditions, withComputed(row));
	}

	private static boolean matchesAll(List<SqlExpression> conditions, ElementList row) throws Exception
	{
		for (SqlExpression condition : conditions) {
			if (!condition.evaluate(row).equals(TriState.TRUE))
				return false;
		}
		return true;
	}

	/**
	 * The next row of this relation (joined with its peers) that no left row matched, with nulls
	 * for the left side; null at the end. Rows are matched by position, so a relation run again
	 * for each left row (noCache) has none to give.
	 */
	private ElementList nextUnmatched() throws Exception
	{
		if (noCache || cursor == null)
			return null;
		boolean restart = !unmatchedPass;
		if (restart) {
			unmatchedPass = true;
			joinedLeft = null;
			outerRow = padWithNulls(new HashedList(0), leftColumns);
		}
		for (; tryReceive(restart); restart = false) {
			if (!matchedRows.get(ownPos - 1))
				return joinRows(outerRow, current);
		}
		return null;
	}

	/**
	 * The unmatched rows of this relation when it is FULL or RIGHT joined, then those of the relations
	 * after it, each joined with the relations after it; null at the end.
	 */
	private ElementList nextUnmatchedInChain() throws Exception
	{
		ElementList row = (joinType == JoinType.FULL || joinType == JoinType.RIGHT) && !unmatchedEnded ? nextUnmatched() : null;
		if (row != null)
			return row;
		unmatchedEnded = true;
		return peer instanceof QueryTableBase ? ((QueryTableBase) peer).nextUnmatchedInChain() : null;
	}

	@Override
	public void setConfig(TableSource relation) throws Exception
	{
		this.relation = relation;
	}

	/** The type of the join by which this relation joins the one before it. */
	@Override
	public JoinType getJoinType()
	{
		return joinType;
	}

	/** Executes the relation again in the given scope, as it was last executed. */
	@Override
	public void send(SessionApi scope) throws Exception
	{
		sendPacket(scope, visibility, leftColumns);
	}

	// ---- helpers ----

	private void open(ElementList leftValues) throws Exception
	{
		closeCursor();
		closed = false;
		cursor = executeNested(scope, relation, leftColumns, leftValues, visibility);
		if (listener != null && cursor != null)
			attachListener(cursor, listener);
	}

	private void closeCursor() throws Exception
	{
		Object open = cursor;
		cursor = null;
		if (open != null)
			closeResult(open);
	}

	private ElementList readOwnRow() throws Exception
	{
		ElementList row = appendColumns(cursor, new HashedList(0));
		if (row != null)
			ownPos++;
		return row;
	}

	/**
	 * The next own row; joined by a LEFT, anti, FULL or RIGHT join, the next that passes the ON, then
	 * (not for RIGHT) a null row when none did.
	 */
	private ElementList nextOwnRow() throws Exception
	{
		if (joinedLeft == null || !(joinType == JoinType.LEFT || joinType == JoinType.LEFT_ANTI
			|| joinType == JoinType.FULL || joinType == JoinType.RIGHT))
			return readOwnRow();
		for (ElementList row = nullRowGiven ? null : readOwnRow(); row != null; row = readOwnRow()) {
			if (matchesOn(joinRows(outerRow == null ? joinedLeft : outerRow, row))) {
				ownMatched = true;
				matchedRows.set(ownPos - 1);
				return row;
			}
		}
		if (ownMatched || nullRowGiven || joinType == JoinType.RIGHT)
			return null;
		nullRowGiven = true;
		return padWithNulls(new HashedList(0), ownColumns);
	}

	private static ElementList joinRows(ElementList left, List<TreeNode2> right) throws Exception
	{
		ElementList row = left.copy();
		for (TreeNode2 value : right)
			row.add(value);
		return row;
	}

	private ElementList padWithNulls(ElementList left, ColumnDescriptor[] columns) throws Exception
	{
		ElementList row = left.copy();
		for (ColumnDescriptor column : columns)
			row.add(new NullableIntValue(null, column.getDataType(), isSupported()));
		return row;
	}

	private boolean limitReached()
	{
		return limit >= 0 && delivered >= limit;
	}

	private void checkTimeout(long start) throws Exception
	{
		if (timeout > 0 && System.currentTimeMillis() - start > timeout * 1000L)
			throw SqlExceptions.create(new ErrorDetails("The query timed out after " + timeout + " seconds."));
	}

	private static boolean addsNoColumns(JoinType joinType)
	{
		return joinType == JoinType.LEFT_SEMI || joinType == JoinType.LEFT_ANTI;
	}

	private static ColumnDescriptor[] concat(ColumnDescriptor[] left, ColumnDescriptor[] right)
	{
		if (left == null)
			return right;
		ColumnDescriptor[] all = new ColumnDescriptor[left.length + right.length];
		System.arraycopy(left, 0, all, 0, left.length);
		System.arraycopy(right, 0, all, left.length, right.length);
		return all;
	}
}
