/*
 * Creates, stores and releases QUIC stream objects keyed by 64-bit stream id. The low two bits of
 * an id act as its tag. nextId builds ids from a running sequence and two flags, and create
 * refuses an id once the live streams with the same tag reach the limit chosen for that tag and
 * the connection's role. Released ids move from the live table to a free list that isFree
 * searches.
 */
package SelveVik;

import java.util.Hashtable;
import java.util.Vector;

class LongKeyedCache
{
	private Hashtable entries = new Hashtable();
	private long nextSeq = 0;
	private QuicConnection config = null;
	/**
	 * Released ids stored as Long values; isFree searches them in order.
	 */
	private Vector freeIds = new Vector();

	private long maxA = 0; // bi directional
	private long maxB = 0; // uni directional
	private long maxC = 0; // bi directional
	private long maxD = 0; // uni directional

	public LongKeyedCache(QuicConnection config)
	{
		this.config = config;
	}

	public QuicStream acquire(boolean xbool, boolean master)
	{
		// The sequence advances even when create refuses the id, so a refused id is not handed out
		// again.
		long streamID = nextId(xbool, master);
		return create(streamID);
	}

	public QuicStream create(long streamID)
	{
		// All four limits start at 0, so every create returns null until the matching setter
		// raises the limit.
		if (!isWithinLimit(streamID))
		{
			return null;
		}
		QuicStream stream = new QuicStream(config, streamID);
		HashtableUtil.put(entries, streamID, stream);
		return stream;
	}

	public QuicStream get(long streamID)
	{
		Object xobj = HashtableUtil.get(entries, streamID);
		return (QuicStream) xobj;
	}

	public void release(long streamID)
	{
		entries.remove(streamID);
		freeIds.add(streamID);
	}

	public void releaseAll()
	{
		Enumerator sourceSet = HashtableUtil.keys(entries);
		while (sourceSet.fetchNextItem())
		{
			// Every live id is added to the free list before the table is emptied.
			freeIds.add(sourceSet.getValue());
		}
		entries.clear();
	}

	public boolean isFree(long streamID)
	{
		for (int i = 0; i < freeIds.size(); i++)
		{
			long tmp = ((Long) freeIds.get(i)).longValue();
			if (tmp == streamID)
			{
				return true;
			}
		}
		return false;
	}

	public long getMaxA()
	{
		return maxA;
	}

	public void setMaxA(long maxA)
	{
		this.maxA = maxA;
	}

	public long getMaxB()
	{
		return maxB;
	}

	public void setMaxB(long maxB)
	{
		this.maxB = maxB;
	}

	public long getMaxC()
	{
		return maxC;
	}

	public void setMaxC(long maxC)
	{
		this.maxC = maxC;
	}

	public long getMaxD()
	{
		return maxD;
	}

	public void setMaxD(long maxD)
	{
		this.maxD = maxD;
	}

	private boolean isWithinLimit(long streamID)
	{
		// The tag from the low two bits picks the limit, mapped differently for client and server;
		// e.g. tag 0 uses maxC on a client and maxA on a server.
		int xint = (int) (streamID & 0x03);
		int freeStreamCount = countFreeWithTag(xint);
		long rawLimit = 0;
		if (xint == 0)
		{
			rawLimit = (config.isClient() ? getMaxC() : getMaxA());
		}
		else if (xint == 1)
		{
			rawLimit = (config.isClient() ? getMaxA() : getMaxC());
		}
		else if (xint == 2)
		{
			rawLimit = (config.isClient() ? getMaxD() : getMaxB());
		}
		else
		{
			rawLimit = (config.isClient() ? getMaxB() : getMaxD());
		}
		// Compares live entries, not free ids: with a limit of 3 and three live ids of the same
		// tag, the next id is refused.
		return freeStreamCount < rawLimit;
	}

	private int countFreeWithTag(int xint)
	{
		int count = 0;
		Enumerator sourceSet = HashtableUtil.keys(entries);
		while (sourceSet.fetchNextItem())
		{
			long xlong = (Long) sourceSet.getValue();
			if ((xlong & 3) == xint)
			{
				count++;
			}
		}
		return count;
	}

	private long nextId(boolean xbool, boolean master)
	{
		// The sequence is shifted into bit 2 and above and masked to stay non-negative; e.g.
		// nextSeq 3 with master true and xbool false gives 12 + 2 = 14.
		long streamID = nextSeq << 2 & 0x7fffffffffffffffL;
		if (!master)
		{
			streamID += 0x01;
		}
		if (!xbool)
		{
			streamID += 0x02;
		}
		nextSeq++;
		return streamID;
	}

}
