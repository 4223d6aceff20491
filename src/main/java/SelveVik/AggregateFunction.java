/*
 * Wraps an aggregate call as an expression node whose value comes from a per-function aggregator
 * object. The first child given to replaceChild becomes the main argument and later ones are kept
 * as extra arguments. accept prepares every child and then picks the aggregator from the function
 * name. Rows reach the aggregator through aggregateRow and evaluateAll at this node's slot.
 * computeValue reads the aggregator's current result, evaluating the argument first while the
 * collecting flag is set.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public class AggregateFunction extends AbstractNamedExpr implements AggregateExpression {
	/**
	 * Shared by all instances and only read, in setArgument, to build a default alias for a '*'
	 * argument.
	 */
	private static int aliasCounter = 1;
	/**
	 * Set only by createAggregator during accept and null before that; most evaluation methods
	 * delegate to it, so accept must run first.
	 */
	private RecordBase aggregator;
	private FunctionCallExpr function;
	private FlagHolder argument;
	private List<FlagHolder> arguments;
	/**
	 * Set in accept when some extra argument is neither aggregate, constant nor an active
	 * SelectItem; it makes refreshArgValues re-evaluate the extras on every row instead of once.
	 */
	private boolean varyingArgs;
	/**
	 * Extra-argument values cached by refreshArgValues and returned by getCachedValues.
	 */
	private List<TreeNode2> argumentValues;
	/**
	 * Slot used when binding and reading this node's values, read and written through getStart and
	 * setStart.
	 */
	private int slotIndex;
	/**
	 * Read and written only through getEnd and setEnd.
	 */
	private int index;
	/**
	 * Built once by buildColumnInfo and returned unchanged on later calls.
	 */
	private ResultColumnInfo columnInfo;
	private boolean starArgument = false;
	/**
	 * True from construction; while set, computeValue evaluates the argument before asking the
	 * aggregator for its result.
	 */
	private boolean collecting;

	public AggregateFunction(FunctionCallExpr function,
			SqlExpression parent) {
		super(function.getPhysicalName(), parent);
		this.function = function;

		attach(function);
		startCollecting();
	}

	protected void startCollecting() {
		this.collecting = true;
	}

	protected void stopCollecting() {
		this.collecting = false;
	}

	protected void accumulate(SqlExpression row,
			SqlExpression aggregateState, boolean isDistinct) throws Exception {
		aggregator.accumulate(getFunctionName(), argument, row,
				aggregateState, isDistinct);
	}

	public boolean isColumnReference() {
		return (argument instanceof DistinctFilter);
	}

	@Override
	public void aggregateRow(ElementList sqlRow, boolean doAggregate) {
		aggregator.bindArgument(sqlRow, getSlot(), doAggregate);
	}

	protected TreeNode2 evaluateArgument(ElementList sqlRow)
			throws Exception {
		return argument.evaluate(sqlRow);
	}

	public boolean hasVaryingArgs() {
		return varyingArgs;
	}

	private void refreshArgValues(ElementList sqlRow)
			throws Exception {
		// Extras are evaluated on the first row, and later rows reuse that list unless varyingArgs
		// is set.
		if ((argumentValues == null) || hasVaryingArgs())
			argumentValues = evaluateArgs(sqlRow);
	}

	protected List<TreeNode2> evaluateArgs(ElementList sqlRow)
			throws Exception {
		// Stays null when there are no extra arguments, so callers get null rather than an empty
		// list.
		List<TreeNode2> items = null;
		if (arguments != null) {
			items = new ArrayList<TreeNode2>();
			for (FlagHolder expr : arguments) {
				items.add(expr.evaluate(sqlRow));
			}
		}
		return items;
	}

	protected RecordBase createAggregator(
			FlagHolder expr, QueryExecutionContext theConnector)
			throws Exception {
		// The argument's result column description; it is passed to every aggregator except the
		// two count aggregators.
		ResultColumnInfo column = expr.getRange(-1, 0);
		// Names are compared ignoring case, so "count" and "COUNT" pick the same aggregator.
		if (StringUtils.equalsIgnoreCase(getFunctionName(), AggregateFunctionBase.AGG_COUNT_FUNCTION))
			return new CountAggregate(this, theConnector);
		else if (StringUtils.equalsIgnoreCase(getFunctionName(),
				AggregateFunctionBase.AGG_COUNT_BIG_FUNCTION))
			return new CountBigAggregate(this, theConnector);

		// A '*' argument is only accepted by the count functions above
		RecordBase aggregate;
		if (starArgument)
			throw SqlExceptions.create(new ErrorDetails(
					393217, "Aggregate function "
							+ getFunctionName().toUpperCase()
							+ " cannot contain '*' argument"));
		else if (StringUtils.equalsIgnoreCase(getFunctionName(),
				AggregateFunctionBase.AGG_AVG_FUNCTION))
			aggregate = new AvgAggregate(this, column,
					theConnector);
		else if (StringUtils.equalsIgnoreCase(getFunctionName(),
				AggregateFunctionBase.AGG_VAR_FUNCTION))
			aggregate = new SampleVarianceAggregate(this, column,
					theConnector);
		else if (StringUtils.equalsIgnoreCase(getFunctionName(),
				AggregateFunctionBase.AGG_VARP_FUNCTION))
			aggregate = new VarianceAggregate(this, column,
					theConnector);
		else if (StringUtils.equalsIgnoreCase(getFunctionName(),
				AggregateFunctionBase.AGG_STDEV_FUNCTION))
			aggregate = new StdDevAggregate(this, column,
					theConnector);
		else if (StringUtils.equalsIgnoreCase(getFunctionName(),
				AggregateFunctionBase.AGG_STDEVP_FUNCTION))
			aggregate = new StdDevPopAggregate(this, column,
					theConnector);
		else if (StringUtils.equalsIgnoreCase(getFunctionName(),
				AggregateFunctionBase.AGG_MIN_FUNCTION))
			aggregate = new MinAggregate(this, column,
					theConnector);
		else if (StringUtils.equalsIgnoreCase(getFunctionName(),
				AggregateFunctionBase.AGG_MAX_FUNCTION))
			aggregate = new MaxAggregate(this, column,
					theConnector);
		else if (StringUtils.equalsIgnoreCase(getFunctionName(),
				AggregateFunctionBase.AGG_SUM_FUNCTION))
			aggregate = new SumAggregate(this, column,
					theConnector);
		else if (StringUtils.equalsIgnoreCase(getFunctionName(),
				AggregateFunctionBase.AGG_MEDIAN_FUNCTION))
			aggregate = new MedianAccumulator(this, column,
					theConnector);
		else if (StringUtils.equalsIgnoreCase(getFunctionName(),
				AggregateFunctionBase.AGG_STRING_AGG_FUNCTION))
			aggregate = new StringAggAccumulator(this, column,
					theConnector);
		else
			aggregate = new PassThroughFilter(null, column,
					theConnector);
		// An unrecognized function name still yields an aggregator, a PassThroughFilter with a
		// null first argument, rather than an error.
		return aggregate;
	}

	protected boolean canSkipRow() {
		return aggregator.requiresOrder();
	}

	protected boolean isFinished() {
		return aggregator.supportsFrame();
	}

	@Override
	public void accept(QueryExecutionContext theConnector)
			throws Exception {
		// You have to have at least one arg
		Assertions.check(argument != null);
		// The main argument and each extra are prepared with the same context, and the aggregator
		// is created only after all of them.
		argument.accept(theConnector);
		if (arguments != null) {
			for (FlagHolder theExpression : arguments) {
				theExpression.accept(theConnector);
				// A constant extra argument leaves varyingArgs unchanged, so its value is computed
				// once and then reused from the cache.
				if ((theExpression.isAggregate() == false)
						&& (theExpression.isConstant() == false)
						&& !(theExpression instanceof SelectItem && ((SelectItem) theExpression).isActive()))
					varyingArgs = true;
			}
		}
		aggregator = createAggregator(argument, theConnector);
	}

	@Override
	protected TreeNode2 computeValue(ElementList sqlRow)
			throws Exception {
		// After stopCollecting the argument is not evaluated, and the aggregator is asked for its
		// result with a null value.
		if (collecting == false)
			return aggregator
					.evaluateFrame((TreeNode2) null);
		else {
			TreeNode2 value = evaluateArgument(sqlRow);
			// The argument is evaluated before the extras are cached, and both happen before the
			// aggregator sees the value.
			refreshArgValues(sqlRow);
			return aggregator.evaluateFrame(value);
		}
	}

	protected int getSlot() {
		return getStart();
	}

	@Override
	public TreeNode2 evaluateAll(ElementList sqlRow) throws Exception {
		if (arguments != null) {
			// Extra arguments are evaluated here only for their effect; the returned value comes
			// from the aggregator at this node's slot.
			for (FlagHolder expr : arguments) {
				expr.evaluateAll(sqlRow);
			}
		}
		return aggregator.evaluateArgument(sqlRow, getSlot());
	}

	private void setArgument(FlagHolder theExpression) {
		if (theExpression != null) {
			if (theExpression instanceof SelectItem) {
				SelectItem expr = (SelectItem) theExpression;
				// A bare '*' item is replaced by the numeric literal 1 under an alias. For
				// example, an unaliased count(*) gets the alias "count_1" while aliasCounter holds
				// 1. The star flag set here is what later makes non-count functions reject it.
				if (StringUtils.equalsIgnoreCase(expr.getText(), "*") == true) {
					this.starArgument = true;
					String alias = expr.getAlias();
					if (StringUtils.isEmpty(alias) == true)
						alias = getFunctionName() + "_"
								+ aliasCounter;
					theExpression = new AliasedTable(
							new NamedValueRef(ValueType.NUMBER, "1"),
							this, alias);
				}
			} else if (theExpression instanceof DistinctFilter) {
				// For a DistinctFilter the star flag comes from the filter itself, and the filter
				// is kept as the argument unchanged.
				this.starArgument = ((DistinctFilter) theExpression)
						.isStarSelect();
			}
		}
		this.argument = theExpression;
	}

	private void addArgument(FlagHolder theExpression) {
		if (arguments == null)
			arguments = new ArrayList<FlagHolder>();
		arguments.add(theExpression);
	}

	/**
	 * Matches by identity, not equals, and acts on the first match only. A null replacement drops
	 * the entry. An emptied list is set back to null so the null checks elsewhere still mean no
	 * extras.
	 */
	private void removeArgument(FlagHolder oldExpr, FlagHolder newExpr) {
		if (arguments == null)
			return;
		// Find the child
		for (int i = 0; i < arguments.size(); i++) {
			FlagHolder chExpr = arguments.get(i);
			if (oldExpr == chExpr) {
				// If there was no replacement, just remove it
				if (newExpr == null)
					arguments.remove(i);
				else
					// Otherwise substitute the new one in its place
					arguments.set(i, newExpr);
				break;
			}
		}
		if (arguments.size() == 0)
			arguments = null;
	}

	protected List<FlagHolder> getArguments() {
		return arguments;
	}

	public List<TreeNode2> getCachedValues() {
		return argumentValues;
	}

	@Override
	public void replaceChild(FlagHolder oldExpr, FlagHolder theExpression) {
		// A null old child means an insert: the first one becomes the main argument and later ones
		// are appended as extras.
		if (oldExpr == null) {
			if (this.argument == null)
				setArgument(theExpression);
			else
				addArgument(theExpression);
		} else if (oldExpr == argument)
			setArgument(theExpression);
		else
			removeArgument(oldExpr, theExpression);
	}

	@Override
	public List<FlagHolder> getChildren() {
		// Null before any argument is set; otherwise the main argument comes first, followed by
		// the extras in insertion order.
		if (argument == null)
			return null;
		ArrayList<FlagHolder> result = new ArrayList<FlagHolder>();
		result.add(argument);
		if (this.arguments != null)
			result.addAll(this.arguments);
		return result;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean isAggregate() {
		// A '*' argument is never aggregate, whatever the replacement literal reports.
		return ((!starArgument) && (argument != null) && argument.isAggregate());
	}

	@Override
	public boolean isConstant() {
		return false;
	}

	@Override
	public boolean isWindowed() {
		return true;
	}

	@Override
	public String getName() {
		return argument.getName();
	}

	/** The name of the aggregate function, as written in the call. */
	public String getFunctionName() {
		return function.getFunctionName();
	}

	@Override
	public boolean usesCountAggregator() {
		// True only after accept chose an AvgAggregate, and false before accept.
		return ((this.aggregator != null)
				&& (aggregator instanceof AvgAggregate));
	}

	@Override
	public boolean isCountStar() {
		// Matches any COUNT call whatever its argument, but not COUNT_BIG.
		return StringUtils.equalsIgnoreCase(getFunctionName(), "COUNT");
	}

	@Override
	public String getAlias() {
		return function.getAlias();
	}

	@Override
	public int getStart() {
		return slotIndex;
	}

	@Override
	public void setStart(int start) {
		this.slotIndex = start;
	}

	@Override
	public int getEnd() {
		return index;
	}

	@Override
	public void setEnd(int end) {
		this.index = end;
	}

	@Override
	public SqlExpression[] getChildArray() {
		// Holds only this node, not its arguments.
		return new SqlExpression[] { this };
	}

	@Override
	protected ResultColumnInfo buildColumnInfo(int ordinal, int destination) {
		// Cached after the first call, so later calls ignore their ordinal and destination.
		if (columnInfo != null)
			return columnInfo;
		int type = aggregator.getFrameMode();
		int displaySize = aggregator.getIntValue(type, true);
		int scale = aggregator.getLongValue(type, true);
		// Precision is derived from the display size, which must therefore be computed first.
		int precision = aggregator.getPairValue(type, displaySize, true);
		this.columnInfo = new ResultColumnInfo(ordinal, "", "", "", "",
				getFunctionName(), getAlias(), type, 0,
				displaySize, precision, scale, false, false, false, true,
				true, false, false, null, null, null);
		return columnInfo;
	}

}
