package SelveVik;

import java.util.Hashtable;

/**
 * One process-wide lock per key. All instances that use the same key share one LockState kept in
 * the static table.
 */
class NamedLock extends ProtocolHandler 
{
	private static final Object LOCK = new Object();
	private static final Hashtable<String, LockState> locks = new Hashtable<String, LockState>();

	private String key;
	
	public NamedLock(String key) throws CodedException2 
	{
		this.key = key;
	}
	
	@Override
	public void handle(int timeout) throws Exception 
	{
		LockState state = null;
		
		// The lookup or creation and the claim happen together under LOCK, so only one caller can
		// take a free lock.
		synchronized (LOCK)
		{
			if (locks.containsKey(key))
			{
				state = locks.get(key);
			}
			else
			{
				state = new LockState();
				locks.put(key, state);
			}
			
			if (state.available)
			{
				state.available = false;
				return;
			}
		}
		
		// There is a gap between leaving LOCK and waiting, so a notify sent in that gap is missed
		// and the wait lasts until the timeout. After the wait the lock is claimed only if it is
		// free; otherwise the caller is told it is busy.
		synchronized (state)
		{
			try 
			{
				waitOn(state, timeout);
			}
			catch (Exception e)
			{
				// Any failure during the wait is reported as busy.
				throw new ReplicationBusyException("Replicate is busy.");
			}
		}
		
		synchronized (LOCK)
		{
			if (!state.available)
				throw new ReplicationBusyException("Replicate is busy.");
			state.available = false;
		}
	}
	
	@Override
	public void close() throws Exception 
	{
		synchronized (LOCK)
		{
			String key = this.key;
			if (locks.containsKey(key))
			{
				LockState state = locks.get(this.key);
				state.available = true;
				
				synchronized (state)
				{
					notifyWaiter(state);
				}
			}
		}
	}
	
	private static void waitOn(Object monitor, int timeout) throws Exception {
	  try {
	    monitor.wait(timeout);
	  } catch (InterruptedException e) {
	    InterruptScope.markInterrupted(e);
	  }
	}

	private static void notifyWaiter(Object monitor) throws Exception {
	  monitor.notify();
	}
	
	/**
	 * The monitor field is not used for signaling; the LockState object itself is the wait and
	 * notify monitor.
	 */
	class LockState
	{
		public Object monitor = new Object();
		public boolean available = true;
	}
}
