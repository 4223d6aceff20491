/*
 * Hands out PooledHttpConnection objects, reusing them from one HttpConnectionPool per URL string
 * when pooling is requested and creating unpooled ones otherwise. A single shared instance holds
 * the pool table, and poolFor creates pools lazily under poolLock, so acquire, release and discard
 * for the same URL reach the same pool. A connection with a null or empty URL is closed instead of
 * being returned to a pool. A static IdleTimer starts when the class loads and is scheduled with a
 * 2000 ms delay and period.
 */
package SelveVik;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * Thread-safe manager of {@link HttpConnectionPool}
 * </p>
 *
 */
public class ConnectionPoolManager {
	
	/**
	 * Idle timeout passed to every pool that poolFor creates; 180000 ms is three minutes.
	 */
	private static long idleTimeoutMs = 180000;
	
	private static ConnectionPoolManager instance;
	private static Object instanceLock = new Object();
	private final Object poolLock = new Object();
	private static IdleTimer timer;
	private static AtomicInteger idCounter = new AtomicInteger(0);
	static {
		timer = new IdleTimer();
		timer.scheduleIdleCheck(2000L, 2000L);
	}
	
	private Hashtable<String, HttpConnectionPool> pools = new Hashtable<String, HttpConnectionPool>();
	
	/**
	 * Singleton pattern
	 */
	public static ConnectionPoolManager getInstance() {
		if(instance == null) {
			// The second null check inside the lock stops two threads that both saw null from each
			// building an instance.
			synchronized(instanceLock) {
				if(instance == null) {
					instance = new ConnectionPoolManager();
				}
			}
		}
		return instance;
	}
	
	private ConnectionPoolManager() {
	}
	
	/**
	 * Build a key for the URL
	 */
	public static String buildKey(String s, String u, String cert, String cipherSuites, boolean useSSL)
	throws MalformedURLException {
		StringBuffer sb = new StringBuffer();
		sb.append("U>");
		URL url = new URL(s);
		sb.append(url.getProtocol()).append("://").append(url.getHost()).append(":").append(url.getPort());
		if(u != null && u.length() > 0) {
			sb.append("&A>").append(u);
		}
		
		if(cert != null && cert.length() > 0) {
			// Only the hash of the certificate text is kept, so two certificates with equal
			// hashCode values give the same key; cipher suites below are treated the same way.
			sb.append("&C>").append(""+cert.hashCode());
		}
		if(cipherSuites != null && cipherSuites.length() > 0) {
			sb.append("&CS>").append(cipherSuites.hashCode());
		}
		if(useSSL) {
			sb.append("&ISSL>");
		}
		
		return sb.toString();
	}
	
  public static int nextId() {
    return idCounter.incrementAndGet();
  }
	
	/**
	 * Gets a connection, from the pool for the URL when pooling is on.
	 */
	public PooledHttpConnection acquire(String url, boolean pool) throws Exception {
		PooledHttpConnection conn = null;
		if(pool) {
			HttpConnectionPool hcp = poolFor(url);
			conn = hcp.acquire();
		} else {
			// An unpooled connection has no URL, so release and discard later close it rather than
			// looking up a pool.
			conn = new PooledHttpConnection(null, nextId());
		}
		// Reused and new connections are both soft-reset; if the pool hands back null, null is
		// returned without a reset.
		if(conn != null)
			conn.softReset();
		return conn;
	}
	
	public void release(PooledHttpConnection conn) {
		String urlString = conn.getUrl();
		if(urlString == null || urlString.length() == 0) {
			conn.closeQuietly();
		} else {
			HttpConnectionPool hcp = poolFor(urlString);
			hcp.release(conn);
		}
	}
	
	/**
	 * Discards the connection instead of returning it to its pool.
	 */
	public void discard(PooledHttpConnection conn) {
		String urlString = conn.getUrl();
		if(urlString == null || urlString.length() == 0) {
			conn.closeQuietly();
		} else {
			HttpConnectionPool hcp = poolFor(urlString);
			hcp.invalidate(conn);
		}
	}	
	
	private HttpConnectionPool poolFor(String url) {
		HttpConnectionPool pool = null;
		
		synchronized(poolLock) {
			// Pools are keyed by the exact URL string given, so two spellings of one address get
			// separate pools.
			if(pools.containsKey(url)) {
				pool = pools.get(url);
			} else {
				pool = new HttpConnectionPool(url, idleTimeoutMs, 3000);
				pools.put(url, pool);
			}
		}
		
		return pool;
	}
	
	/**
	 * Evicts idle connections in every pool.
	 */
	public void closeAll() {
		synchronized(poolLock) {
			// Only idle connections are evicted; connections in use and the pools themselves stay
			// in the table.
			if(pools.size() == 0) return;
			
			for(HttpConnectionPool hcp : pools.values()) {
				hcp.evictIdle();
			}			
		}
	}
	
}
