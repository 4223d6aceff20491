package SelveVik;

/**
 * Forwards polling and value reads to the wrapped source and reports counts to the reporter while
 * the cursor is open.
 */
public class TracedCursor extends TelemetryStatement implements Pollable, ObjectSource
{
	public TracedCursor(StatementContext s, ResultCursor3 result, RemoteCheckReporter reporter)
	{
		super(s, result, reporter);
	}

	// +++++++++++++++++++++++++++++++++++++++++
	// ++++Pollable
	// +++++++++++++++++++++++++++++++++++++++++
	@Override
	public boolean poll() throws Exception
	{
		// Counts once when a successful poll leaves the source done and the cursor was not closed,
		// so finishing is told apart from closing.
		if (source instanceof Pollable && ((Pollable) source).poll())
		{
			// 当Pollable标志为已结束时，不是主动关闭
			if (((Pollable) source).isDone() && reporter != null && !this.closed)
			{
				reporter.addCount(this.metadata, 3, 1);
			}
			return true;
		}

		return false;
	}

	@Override
	public boolean isDone()
	{
		if (source instanceof Pollable)
		{
			return ((Pollable) source).isDone();
		}

		return false;
	}

	// ++++++++++++++++++++++++++++++++++++++++++++
	// ++ ObjectSource
	// ++++++++++++++++++++++++++++++++++++++++++++

	@Override
	public ProcedureColumn[] getNodes()
	{
		if (source instanceof ObjectSource)
		{
			return ((ObjectSource) source).getNodes();
		}

		// A source that is not an ObjectSource yields an empty array, never null.
		ProcedureColumn[] nodes = new ProcedureColumn[0];
		return nodes;
	}

	@Override
	public Object getValue(String dim, int depth) throws Exception
	{
		// Reads are counted only when the source can serve values. Any other source returns null
		// and is not counted.
		if (source instanceof ObjectSource)
		{
			// 在get的时候才计数
			if (reporter != null && !this.closed)
			{
				reporter.addCount(this.metadata, 3, 1);
			}
			return ((ObjectSource) source).getValue(dim, depth);
		}
		return null;
	}

	@Override
	public Object getValue(int prop) throws Exception
	{
		if (source instanceof ObjectSource)
		{
			// 在get的时候才计数
			if (reporter != null && !this.closed)
			{
				reporter.addCount(this.metadata, 3, 1);
			}
			return ((ObjectSource) source).getValue(prop);
		}
		return null;
	}
}
