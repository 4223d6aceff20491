/*
 * Forward-only row source that expands each delegate row into every combination of channel values,
 * like an odometer whose last channel turns fastest. Column values are read through per-column
 * value sources. isAfterLast is the step call: it walks channel combinations with two stacks, and
 * when they run out it moves the delegate on and resets every channel. Values from untyped sources
 * are converted from text using each column's type and, for some types, its scale.
 */
package SelveVik;

import java.util.Stack;

class ValueIterator extends ForwardOnlyRowSource
{
	public ValueIterator(ResultRowCursor source, DatabaseMetaDataImpl settings, ColumnValueSource columnSources[], Channel channelList[])
		throws Exception
	{
		super(settings, null);
		needsRefresh = true;
		activeStack = new Stack();
		inactiveStack = new Stack();
		rowIndex = -1;
		delegate = source;
		providers = columnSources;
		channels = channelList;
		columns = buildTypes();
		buildConverters();
		convertToGmt = settings.getBoolean("convertdatetimetogmt", false);
	}

	@Override
	public boolean moveToPrevious()
		throws Exception
	{
		return false;
	}

	@Override
	public boolean isAfterLast()
		throws Exception
	{
		// The first call, and any call after the combinations ran out, starts from a fresh
		// delegate row; with no delegate row left it returns false.
		if(needsRefresh)
			if(!resetTraversal())
				return false;
		boolean advanced = advanceStacks();
		needsRefresh = !advanced;
		if(needsRefresh)
		{
			advanced = resetTraversal();
			if(advanced)
				advanceStacks();
		}
		// rowIndex counts produced combinations, not delegate rows.
		if(advanced)
			rowIndex++;
		return advanced;
	}

	@Override
	public boolean moveToPosition(int i)
		throws Exception
	{
		return false;
	}

	@Override
	public void close()
		throws Exception
	{
		if(!closed)
		{
			delegate.close();
			super.close();
		}
	}

	@Override
	public int getRowIndex()
	{
		return rowIndex;
	}

	@Override
	public int getRowCount()
		throws Exception
	{
		return delegate.getRowCount();
	}

	@Override
	public void setListener(RowCursorListener options)
	{
		delegate.setListener(options);
	}

	@Override
	public Object getObject(int i)
		throws Exception
	{
		return getValueAt(i, -99);
	}

	@Override
	public Object getValueAt(int i, int j)
		throws Exception
	{
		return fetchValue(i, j);
	}

	private Object fetchValue(int i, int j)
		throws Exception
	{
		if(i < 0 || i >= providers.length)
			return null;
		int k = -99;
		// -99 asks for the column's own type, and getObject passes it.
		if(j == -99)
			k = 12;
		else
			k = j;
		int l = 0;
		if(i > -1 && columns != null)
		{
			ColumnDescriptor column = columns[i];
			if(j == -99)
				k = column.getDataType();
			// Scale is passed only for these four type codes; for example, a column of type 3 with
			// scale 2 converts with l = 2, and other types convert with 0.
			switch(k)
			{
				case 2:
				case 3:
				case 6:
				case 8:
					l = column.getScale();
					break;

				default:
					break;
			}
		}
		ColumnValueSource source = providers[i];
		if(source.isTyped())
			return source.getValue(delegate, k);
		String s = source.getText(delegate);
		if(k == -99)
			k = columns[i].getDataType();
		try
		{
			return converters[i].converter.convertTo(s, k, l, convertToGmt);
		}
		catch(Exception exception)
		{
			// For types isAllowedType accepts, a conversion failure gives null and a log entry;
			// for the rest it is rethrown.
			if(isAllowedType(k))
			{
				if(properties != null)
				{
					ConnectionLogger logger = properties.getLogger();
					if(logger != null)
						logger.logThrowable(0, Messages.SQL_RESSET, exception);
				}
				return null;
			} else
			{
				throw exception;
			}
		}
	}

	private ColumnDescriptor[] buildTypes()
		throws Exception
	{
		ColumnDescriptor descriptors[] = new ColumnDescriptor[providers.length];
		for(int i = 0; i < descriptors.length; i++)
			descriptors[i] = providers[i].getDescriptor();

		return descriptors;
	}

	private boolean pushPending()
		throws Exception
	{
		// Pops exhausted channels from the top of the inactive stack, resetting each back onto the
		// active stack, until one can step. That channel stays inactive, and true means a new
		// combination exists.
		while(!inactiveStack.empty()) 
		{
			Channel channel = (Channel)inactiveStack.pop();
			if(channel.hasNext())
			{
				inactiveStack.push(channel);
				return true;
			}
			channel.reset(false);
			activeStack.push(channel);
		}
		return false;
	}

	// Steps the channel stacks on to the next combination
	private boolean advanceStacks()
		throws Exception
	{
		if(activeStack.empty() && !pushPending())
			return false;
		while(activeStack.size() > 0) 
		{
			// Active channels are those just reset. Each one that can step moves to the inactive
			// stack, while one with no values is reset and forces an earlier channel to step.
			Channel channel = (Channel)activeStack.pop();
			if(!channel.hasNext())
			{
				channel.reset(false);
				activeStack.push(channel);
				return pushPending();
			}
			inactiveStack.push(channel);
		}
		return true;
	}

	// Moves the cursor on and resets every channel
	private boolean resetTraversal()
		throws Exception
	{
		needsRefresh = false;
		boolean moved = delegate.isAfterLast();
		activeStack.clear();
		inactiveStack.clear();
		// Pushing from the last index leaves channels[0] on top, so it is checked first and ends
		// up lowest on the inactive stack.
		for(int i = channels.length - 1; i >= 0; i--)
		{
			channels[i].reset(true);
			activeStack.push(channels[i]);
		}

		return moved;
	}

	private ResultRowCursor delegate;
	private ColumnValueSource providers[];
	private Channel channels[];
	private boolean needsRefresh;
	private Stack activeStack;
	private Stack inactiveStack;
	private int rowIndex;
	private boolean convertToGmt;
}
