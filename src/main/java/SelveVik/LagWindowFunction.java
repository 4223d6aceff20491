/*
 * Computes the LAG window function: each row's value is passed through a DelayLine together with
 * the offset and the default value. The offset comes from the first argument (1 if absent) and the
 * default from the second (null if absent). Both are evaluated once and cached unless the window
 * has varying arguments. With the ignore_nulls option, a null value is replaced by the last
 * non-null value before it reaches the DelayLine.
 */
package SelveVik;

import java.util.List;

public class LagWindowFunction extends RecordBase
{
	private int offset;
	private Object defaultValue;
	private boolean initialized;
	private boolean ignoreNulls;
	private Object lastValue = null; 
	
	public LagWindowFunction(AggregateFunction aggregate, ColumnDescriptor columnInfo, QueryExecutionContext connection)
	{
		super(aggregate, columnInfo, connection);
		// If the options map exists, it must hold a Boolean under "ignore_nulls" for the unboxing
		// to succeed.
		this.ignoreNulls = ((WindowQuery)aggregate).getOptions() != null && (Boolean)((WindowQuery)aggregate).getOptions().get("ignore_nulls");
	}

	private void initArguments(List<? extends TreeNode2> parameters) throws Exception
	{
		if (initialized)
			return;
		
		offset = parameters != null && parameters.size() >= 1 
				? getAggregate().getResultSet(true).readInt(parameters.get(0).getData(), 1) 
				: 1;

		if (offset < 0)
			throw SqlExceptions.toSqlException(new ErrorDetails(393217, "Offset parameter for LAG function cannot be a negative value."));

		defaultValue = parameters != null && parameters.size() >= 2
				? getAggregate().openCursor(true).convert(parameters.get(1).getData(), getFrameMode(), getLongValue(getFrameMode(), true))
				: null;
		
		// Stays false when the arguments vary per row, so both arguments are evaluated again for
		// every row.
		initialized = !this.getWindow().hasVaryingArgs();  
	}
	
	/**
	 * With ignoreNulls, the inputs 5, null, 7 become 5, 5, 7; without it, values pass through
	 * unchanged.
	 */
	private Object applyIgnoreNulls(Object value)
	{
		if (ignoreNulls)
		{
			if (value != null)
				lastValue = value;
			else
				value = lastValue; 
		}
		return value;
	}
	
	@Override
	protected CountingState resolveArgument(ElementList arguments, int count, boolean init)
	{
		// An argument index with no saved state gets a fresh DelayLine with an empty history.
		return arguments.size() <= count ? new DelayLine(null) : (CountingState)arguments.elementAt(count);
	}

	@Override
	public void accumulate(String functionName, SqlExpression partition, SqlExpression group, SqlExpression order, boolean hasFrame) throws Exception
	{
		// LAG demands an ORDER BY and rejects both a frame clause and DISTINCT.
		if (order == null)
			requireOrderBy(functionName);
		if (hasFrame)
			rejectFrame(functionName);
		if (getWindow().isDistinct())
			rejectDistinct(functionName);
	}
	
	@Override
	protected TreeNode2 computeValue(CountingState state, TreeNode2 self) throws Exception
	{
		WindowQuery w = (WindowQuery)getWindow();
		initArguments(w.getArguments());

		if (w.isDescending())
			lastValue = null;
		
		if (getWindow().hasVaryingArgs())
			((DelayLine)state).lookupDelayed(applyIgnoreNulls(self.getData()), offset, defaultValue);
		else
			((DelayLine)state).delayedPush(applyIgnoreNulls(self.getData()), offset, defaultValue);
			
		return state;
	}

	@Override
	public boolean requiresOrder() {return false;}
	@Override
	public boolean allowsNulls() {return false;}
}
