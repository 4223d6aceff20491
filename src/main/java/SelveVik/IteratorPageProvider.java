/*
 * Streams rows from a script or item reader while capping how many readers each user connection
 * runs at once for one query. Shared static tables hold a fair semaphore per user-and-query key,
 * sized from MaxThreads, and a slot pool per user whose id open passes to the reader as
 * iterator@key. open takes a permit and a slot, readRecords drains the reader and gives both back,
 * and close aborts an unfinished reader and gives them back if readRecords has not. closeIterator
 * and closeAllIterators drop the semaphores, so new ones are created on the next acquire.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * <p>Title: IteratorPageProvider</p>
 * <p>Description: PageProvider implementation drawing data from an iterator</p>
 */
public class IteratorPageProvider extends AbstractSession{

	/**
	 * Keyed by the _userconnection value, so all queries of one user share one pool; access is
	 * synchronized on the table itself.
	 */
	private static Hashtable<String, SlotPool> iteratorCache=new Hashtable<String, SlotPool>();

	/**
	 * Keyed by userKey:queryKey, so each query of a user gets its own permit limit.
	 */
	private static Hashtable<String, Semaphore> semaphores=new Hashtable<String, Semaphore>();
	private Visitor listener;
	private ResultQueueIterator iterator;
	private String queryKey;
	private int iteratorId;
	/**
	 * True from a successful open until the permit and slot are given back, so they are given back
	 * once.
	 */
	private boolean iteratorHeld;

	public IteratorPageProvider(ScriptLoader a_factory, ScriptContext a_context,
		Object a_owner,Hashtable a_properties,NamedHandle queryContext,Visitor listener){
			super(a_factory,a_context,a_owner,a_properties);
			this.listener=listener;
			// Without a query context the key is empty, and all such providers of a user share the
			// key userKey: with nothing after the colon.
			if(queryContext!=null)
				this.queryKey=queryContext.getName();
			else
				this.queryKey="";
	}

	@Override
	public void open()throws Exception {
		// Acquiring may block up to two minutes; the slot must be released by readRecords or close.
		iteratorId=acquireIterator(context,queryKey);
		iteratorHeld=true;
		PropertyEntry pe=null;
		Hashtable h=null;
		// A String owner is resolved as a file; an owner that is neither a resolvable file nor a
		// Resolvable gets no reader, and readRecords then returns an empty list.
		if(owner instanceof String) pe=factory.resolveFile((String) owner);
		if(pe!=null || owner instanceof Resolvable){
			// The provider's own properties table, when present, receives the slot id, so the
			// entry is visible to anything else holding that table.
			h=properties;
			if(h==null)h=new Hashtable();
			h.put("iterator@key",iteratorId+"");
		}
		if(owner instanceof Resolvable)
			iterator=factory.openItemReader(settings,(Resolvable)owner,h,listener);
		else if(pe!=null)
			iterator=factory.openScriptReader(settings,pe,h,listener);
		if(iterator!=null){
			// Queue size comes from ParallelPageProviderQueueSize, 5000 by default.
			iterator.setQueueSize(getContext().getInt(DriverProperty.ParallelPageProviderQueueSize,5000));
			// Overflow policy 1 blocks the producer while the queue is full; timeout -1 never times
			// out, so rows stream as they arrive.
			iterator.setOverflowPolicy(1);
			iterator.setTimeout(-1);
			if(this.listener instanceof StateListener)
				iterator.setStateListener((StateListener)this.listener);
		}
	}

	@Override
	public List<ResultRow> readRecords() throws CodedException2{
            try {
                List<ResultRow> rows=new ArrayList<ResultRow>();
                
                if(iterator==null)
                    return rows;
                // awaitItem(-1) returning false ends the loop early with the rows gathered so
                // far.
                while(!iterator.isFinished()){
                    if(!iterator.awaitItem(-1)){
                        break;
                    }
                    rows.add(iterator.fetchResult());
                }
                return rows;
            } finally {
                // readRecords and close both release, but only the first of them releases the
                // slot.
                if(iteratorHeld){
                    iteratorHeld=false;
                    releaseIterator(this.context,queryKey,iteratorId);
                }
            }
	}

	@Override
	public void close(){
		try {
			// Aborting first stops an unfinished reader before its permit is given back.
			if(iterator!=null && !iterator.isFinished()){
				iterator.abort(new BreakOutsideException(null));
			}
			if(iteratorHeld){
				iteratorHeld=false;
				releaseIterator(this.context,queryKey,iteratorId);
			}
		} catch (CodedException2 ex) {
		}
	}

	public static ArrayList<String> getUserIterators(ConnectionView connection
			) throws CodedException2{
		String userKey=connection.resolveName("_userconnection");
		// Without a pool for this user an empty list is returned; otherwise the pool's takeFreeIds
		// result is read under the table lock.
		if(StringUtil.isEmpty(userKey))
			throw ErrorFactory.create(ErrorCategory.RSB,"Unknown connection: _userconnection is not defined");
		synchronized(iteratorCache){
			if(iteratorCache.containsKey(userKey))
				return iteratorCache.get(userKey).takeFreeIds();
		}
		return new ArrayList<String>();
	}

	private static int getMaxThreads(ConnectionView connection){
		int maxThreads=5;
		String scriptlet=connection.resolveName("MaxThreads");
		try {
			// MaxThreads falls back to 5 and is raised to at least 1, so 0 or a negative value
			// gives one permit; a parse error keeps 5.
			maxThreads=Math.max(StringUtil.parseInt(scriptlet,5),1);
		} catch (CodedException2 ex) {
		}
		return maxThreads;
	}

	private static int acquireIterator(ConnectionView connection, String queryKey
			) throws CodedException2{
		int result=0;
		Semaphore semaphore=null;
		SlotPool pool = null;
		String userKey=connection.resolveName("_userconnection");
		if(StringUtil.isEmpty(userKey))
			throw ErrorFactory.create(ErrorCategory.RSB,"Unknown connection: _userconnection is not defined");
		String semaphoreKey=userKey+":"+queryKey;
		synchronized(semaphores){
			// The permit count is read only when the semaphore is first created; a later
			// MaxThreads change applies once closeIterator or closeAllIterators removes it.
			if(!semaphores.containsKey(semaphoreKey)){
				int maxThreads=getMaxThreads(connection);
				semaphore=new Semaphore(maxThreads,true);
				semaphores.put(semaphoreKey,semaphore);
			}else
				semaphore=semaphores.get(semaphoreKey);
		}
		synchronized(iteratorCache){
			if(!iteratorCache.containsKey(userKey)){
				pool=new SlotPool();
				iteratorCache.put(userKey,pool);
			}else
				pool=iteratorCache.get(userKey);
		}
		try {
			// Waiting happens outside both synchronized blocks, so a blocked caller does not stop
			// others from using the tables; a slot is taken only after a permit is granted.
			if(!(semaphore.tryAcquire(1,120000,TimeUnit.MILLISECONDS)))
				throw ErrorFactory.create(ErrorCategory.RSB,
					"Timeout when acquiring iterator semaphore.");
		} catch (InterruptedException ex) {
			// The interrupt is recorded through InterruptScope before it is turned into a coded
			// error.
			InterruptScope.markInterrupted(ex);
			throw ErrorBuilder.createFromException(ErrorCategory.RSB,
					ex,"Failed to acquire iterator semaphore.",new Object[]{});
		}
		result=pool.acquire();
		return result;
	}

	private static void releaseIterator(ConnectionView connection, String queryKey,
			int iteratorId
			) throws CodedException2{
		Semaphore semaphore=null;
		String userKey=connection.resolveName("_userconnection");
		// Unlike acquire, an empty _userconnection is not rejected here.
		String semaphoreKey=userKey+":"+queryKey;
		synchronized(semaphores){
			if(semaphores.containsKey(semaphoreKey))
				semaphore=semaphores.get(semaphoreKey);
		}
		synchronized(iteratorCache){
			if(iteratorCache.containsKey(userKey)){
				iteratorCache.get(userKey).release(iteratorId);
			}
		}
		// With no semaphore under the key, only the slot is given back.
		if(semaphore!=null)
			semaphore.release(1);
	}

	public static void closeAllIterators(ConnectionView connection){
		String userKey=connection.resolveName("_userconnection");
		synchronized(semaphores){
			Enumeration<String>keys=semaphores.keys();
			while(keys.hasMoreElements()){
				String key=keys.nextElement();
				// Only this user's keys are removed; other users' semaphores stay.
				if(key.startsWith(userKey+":"))
					semaphores.remove(key);
			}
		}
		synchronized(iteratorCache){
			Enumeration<String>keys=iteratorCache.keys();
			while(keys.hasMoreElements()){
				String key=keys.nextElement();
				// The user's pool is reset rather than removed.
				if(key.equals(userKey))
					iteratorCache.get(key).reset();
			}
		}
	}

	public static void closeIterator(ConnectionView connection,String queryKey
			){
		String userKey=connection.resolveName("_userconnection");
		String semaphoreKey=userKey+":"+queryKey;
		synchronized(semaphores){
			if(semaphores.containsKey(semaphoreKey))
				semaphores.remove(semaphoreKey);
		}
		synchronized(iteratorCache){
			if(iteratorCache.containsKey(userKey)){
				// The pool is kept and recycleReleased is called on it, while this query's
				// semaphore is dropped.
				iteratorCache.get(userKey).recycleReleased();
			}
		}
	}
}
