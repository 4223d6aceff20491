package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups rows by the value of the first window expression. Within a group the rows are buffered,
 * sorted by the value of the second expression, and the buffer is released when the value of the
 * first expression changes or when a flush is requested.
 */

class RowGrouper
{
	private SqlExpression first, second;
	private QueryExecutionContext context;
	private ElementList2 currentGroupValue;
	private SortedElementMap<ElementList2, ElementList> buffer;

	/**
	 * Initialize group with list of window functions
	 *
	 * @param expressions the window expressions; the first two are used when the first has a partition and the second an order
	 * @param context the connection context
	 * @throws Exception if an expression fails
	 */
	public void setup( List<SqlExpression> expressions, QueryExecutionContext context ) throws Exception
	{
		// Grouping is enabled only when there are at least two expressions and the first
		// partitions while the second orders; otherwise first stays null and group passes rows
		// through.
		if ( expressions != null && expressions.size() > 1 )
		{
			SqlExpression partition = expressions.get( 0 ), order = expressions.get( 1 );
			if ( partition.hasPartition() && order.hasOrderBy() )
			{
				first = partition;
				second = order;
			}
		}
		this.context = context;
		if ( first != null )
		{
			ExecModel.getTracer( context.getSession() )
				.visitTextNode( "ORDER BY will be completed with partial list : "
					+ DatabaseDriver.createDefault().getSqlFromResultColumns( ( (WindowOrderBy) second ).getOrderItems() ), OutputCategory.COMMENTS );
			// Both expressions are bound to the context before any row is evaluated.
			second.accept( context );
			first.accept( context );
			buffer = new SortedElementMap<ElementList2, ElementList>( context );
		}
	}

	private void flush( List<ElementList> result )
	{
		// Rows come out in the map's key order, so a group is released sorted by the order value.
		for ( ElementList row : buffer.values() )
			result.add( row );
		buffer.clear();
	}

	/**
	 * Drive the group behavior
	 *
	 * @param rows the incoming rows
	 * @param flushBuffer whether to release the buffered rows at the end
	 * @return the rows released so far
	 * @throws Exception if an expression cannot be evaluated
	 */
	public List<ElementList> group( List<ElementList> rows, boolean flushBuffer ) throws Exception
	{
		if ( first == null )
			return rows;

		List<ElementList> result = new ArrayList();
		for ( ElementList row : rows )
		{
			ElementList2 groupValue = (ElementList2) first.evaluate( row );
			// The first row never flushes; a flush happens only when the partition value changes.
			if ( currentGroupValue != null && currentGroupValue.compareRows( groupValue, context ) != 0 )
				flush( result );
			currentGroupValue = groupValue;
			ElementList2 orderByValue = (ElementList2) second.evaluate( row );
			buffer.put( orderByValue, row );
		}
		// Without a final flush the last group stays buffered for the next call.
		if ( flushBuffer )
			flush( result );
		return result;
	}
}
