/*
 * Passes every call through to a wrapped cursor, except that isAfterLast, moveToPrevious and
 * moveToPosition also keep a running count. isAfterLast raises the count, moveToPrevious lowers it
 * after the delegate has moved, and moveToPosition sets it from the index.
 */
package SelveVik;

/**
 * Wraps a cursor and limits by count how far isAfterLast and moveToPosition defer to it.
 */
class CountingLimiter implements ResultRowCursor
{
	private int limit;
	
	private int count;
	
	private ResultRowCursor delegate;
	
	public CountingLimiter(ResultRowCursor delegate, int limit)
	{
		super();
		// A negative limit is treated as 0, so isAfterLast and moveToPosition then return false
		// without calling the delegate.
		if (limit < 0) {limit = 0;}
		this.delegate = delegate;
		this.limit = limit;
		this.count = 0;
	}

	private boolean decrementCount()
	{
		// The count never goes below 0 and this always returns true, so moveToPrevious returns
		// whatever the delegate returned.
		count--;
		if (count < 0) {count = 0;}
		return true;		
	}
	
	private boolean incrementCount()
	{
		// Once count equals limit, isAfterLast returns false without asking the delegate;
		// otherwise the count rises even if the delegate then answers false.
		if (count >= limit)
		{
			return false;
		}
		count++;
		return true;
	}
	
	private boolean matches(int index)
	{
		if (index < 0)
		{
			// Any negative index counts as -1, making count 0; e.g. with limit 5, index 4 sets
			// count to 5 and returns true, while index 5 returns false and leaves count unchanged.
			index = -1;
		}
		boolean xbool = false;
		if (index < limit)
		{
			count = index + 1;
			xbool = true;
		}
		return xbool;
	}
	
	@Override
	public boolean moveToPrevious() throws Exception
	{
		return delegate.moveToPrevious() && decrementCount();
	}

	@Override
	public boolean isAfterLast() throws Exception
	{
		return incrementCount() && delegate.isAfterLast();
	}

	@Override
	public boolean moveToPosition(int index) throws Exception
	{
		return matches(index) && delegate.moveToPosition(index);
	}

	@Override
	public void close() throws Exception
	{
		delegate.close();
	}

	@Override
	public ColumnDescriptor[] getColumns() throws Exception
	{
		return delegate.getColumns();
	}

	@Override
	public Object getObject(int xint) throws Exception
	{
		return delegate.getObject(xint);
	}

	@Override
	public Object getValueAt(int index, int type) throws Exception
	{
		return delegate.getValueAt(index, type);
	}

	@Override
	public int getColumnCount()
	{
		return delegate.getColumnCount();
	}

	@Override
	public int getRowCount() throws Exception
	{
		return delegate.getRowCount();
	}

	@Override
	public void setListener(RowCursorListener xlistener)
	{
		delegate.setListener(xlistener);
	}
}
