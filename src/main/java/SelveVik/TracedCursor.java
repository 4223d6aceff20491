package SelveVik;

/**
 * Forwards polling and value reads to the wrapped delegate and reports counts to the reporter while
 * the cursor is open.
 */
public class TracedCursor extends TelemetryStatement implements Pollable, ObjectSource
{
	public TracedCursor(ConnectionContext s, ResultRowCursor result, RemoteCheckReporter reporter)
	{
		super(s, result, reporter);
	}

	// +++++++++++++++++++++++++++++++++++++++++
	// ++++Pollable
	// +++++++++++++++++++++++++++++++++++++++++
	@Override
	public boolean poll() throws Exception
	{
		// Counts once when a successful poll leaves the delegate done and the cursor was not closed,
		// so finishing is told apart from closing.
		if (delegate instanceof Pollable && ((Pollable) delegate).poll())
		{
			// 当Pollable标志为已结束时，不是主动关闭
			if (((Pollable) delegate).isDone() && reporter != null && !this.closed)
			{
				reporter.addCount(this.config, 3, 1);
			}
			return true;
		}

		return false;
	}

	@Override
	public boolean isDone()
	{
		if (delegate instanceof Pollable)
		{
			return ((Pollable) delegate).isDone();
		}

		return false;
	}

	// ++++++++++++++++++++++++++++++++++++++++++++
	// ++ ObjectSource
	// ++++++++++++++++++++++++++++++++++++++++++++

	@Override
	public ProcedureColumn[] getNodes()
	{
		if (delegate instanceof ObjectSource)
		{
			return ((ObjectSource) delegate).getNodes();
		}

		// A delegate that is not an ObjectSource yields an empty array, never null.
		ProcedureColumn[] nodes = new ProcedureColumn[0];
		return nodes;
	}

	@Override
	public Object getValue(String dim, int depth) throws Exception
	{
		// Reads are counted only when the delegate can serve values. Any other delegate returns null
		// and is not counted.
		if (delegate instanceof ObjectSource)
		{
			// 在get的时候才计数
			if (reporter != null && !this.closed)
			{
				reporter.addCount(this.config, 3, 1);
			}
			return ((ObjectSource) delegate).getValue(dim, depth);
		}
		return null;
	}

	@Override
	public Object getValue(int prop) throws Exception
	{
		if (delegate instanceof ObjectSource)
		{
			// 在get的时候才计数
			if (reporter != null && !this.closed)
			{
				reporter.addCount(this.config, 3, 1);
			}
			return ((ObjectSource) delegate).getValue(prop);
		}
		return null;
	}
}
