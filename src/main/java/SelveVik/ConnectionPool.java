/*
 * Pools DataSourceConfig connections for one URL and user. acquire waits on a fair semaphore sized
 * to the maximum pool size. It then gets a connection from obtainConnection, which reuses the
 * front idle connection after validating it or opens a new one, and release pushes the connection
 * back to the front or closes it. A shared daemon timer runs maintain for each started pool every
 * three seconds. maintain closes idle connections past their lifetime or idle timeout and tops the
 * pool up to its minimum size. The idleConnections lock guards both the idle list and
 * totalConnections. start must run before acquire, since it loads the configuration and creates
 * the semaphore; shutdown stops the timer task and closes the idle connections.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class ConnectionPool
{
	/**
	 * One timer serves every pool in the process; each start and shutdown adjusts its reference
	 * count.
	 */
	private static final SharedTimer sharedTimer = new SharedTimer();
	private final PoolCleanupTask cleanupTask;
	private final String poolName;
	private final String url;
	private final String user;
	private final Hashtable properties;
	private final PoolConfig config;
	private Semaphore permits; //Guarantees the number of connections made is capped at the maximum pool size
	private ItemRegistry connector; //Supplies and registers the connections created by the pool
	private ConnectionPoolListener listener; //Receives the pool's events
	/**
	 * Checked again after each blocking step in acquire, since shutdown can be set while a thread
	 * waits or opens a connection.
	 */
	private boolean shutdown; //Set when the connection pool is shutting down. This signals that no more connections should be created in the pool.
	private Hashtable attributes;
	private final LinkedList<DataSourceConfig> idleConnections; //List of the currently idle Connection wrappers.
	/**
	 * Counts reserved slots as well, including connections still being opened, so the maximum
	 * holds before an open completes.
	 */
	private int totalConnections; //The current number of pooled connections. This is the number of idle connections plus the number of in-use connections.

 public ConnectionPool(String source, String connectionUrl, String directory, Hashtable configurations)
 {
  if (StringUtil.isEmpty(source))
   poolName = "Data Provider";
  else
   poolName = source;

  url = connectionUrl;
  user = directory;
  properties = configurations;
  config = new PoolConfig();
  connector = null;
  idleConnections = new LinkedList();
  totalConnections = 0;
  cleanupTask = new PoolCleanupTask(this);
 }

 public void start() throws Exception
 {
  loadConfig(config, properties);

  if (config.maxSize > 0)
   permits = new Semaphore(config.maxSize, true);
  else
   permits = null;

  sharedTimer.start(cleanupTask);
 }

 public DataSourceConfig acquire() throws Exception
 {
  // Zero means no deadline, so a wait time of 0 or less makes acquire poll forever in 20
  // millisecond slices.
  long timeLimit = 0;

  if (config.waitTime > 0)
   timeLimit = System.currentTimeMillis() + config.waitTime;

  if (listener != null)
   listener.logStart(this);

  while (true)
  {
   if (listener != null)
    listener.logStartText(this, shutdown ? "SHUTDOWN" : "OK");

   if (shutdown)
   {
    if (listener != null)
     listener.logStartSource(this, null, "SHUTDOWN");

    return null;
   }

   if (timeLimit > 0 && System.currentTimeMillis() > timeLimit)
   {
    if (listener != null)
     listener.logStartSource(this, null, "TIMEOUT");

    throw ErrorBuilder.create(ErrorCategory.CORE, "Timeout exceeded when opening pooled connection.");
   }

   long timeout;

   // The extra millisecond keeps the wait above zero when the deadline has just arrived; e.g.
   // 59990 ms left gives a wait of 59991 ms.
   if (timeLimit > 0)
    timeout = Math.max(0, timeLimit - System.currentTimeMillis()) + 1;
   else
    timeout = 20;

   // With no semaphore (an uncapped pool) this stays true and no wait happens.
   boolean acquired = true;

   if (permits != null)
   {
    if (listener != null)
     listener.logStartCount(this, timeout, "OK");

    // A failed tryAcquire just loops; the next pass either sees the expired deadline and throws,
    // or waits another 20 ms when there is no deadline.
    acquired = permits.tryAcquire(timeout, TimeUnit.MILLISECONDS);

    if (listener != null)
     listener.logEndCount(this, timeout, acquired ? "OK" : "TIMEOUT");
   }

   if(acquired)
   {
    try
    {
     // shutdown releases permits to wake waiters, so a permit won here may have come from shutdown
     // rather than from a returned connection.
     if (shutdown)
     {
      if (listener != null)
       listener.logStartSource(this, null, "ACQUIRE_SHUTDOWN");

      return null;
     }

     DataSourceConfig connection = obtainConnection();

     // Shutdown may have run while the connection was opened or validated, so it is closed instead
     // of handed out.
     if (shutdown)
     {
      if (listener != null)
       listener.logErrorSource(this, connection, "ACQUIRE_SHUTDOWN");

      closeQuietly(connection);

      if (listener != null)
       listener.logFatalSource(this, connection, "ACQUIRE_SHUTDOWN");

      if (listener != null)
       listener.logStartSource(this, connection, "ACQUIRE_SHUTDOWN");

      return null;
     }

     // Null means the pool is at its maximum with nothing idle, so the loop tries again.
     if (connection == null)
      continue;

     // Marks the connection as in use; release treats a count of 0 as already returned.
     connection.setRetryCount(1);

     if (listener != null)
      listener.logStartSource(this, connection, "OK");

     return connection;
    }
    catch (Exception writer)
    {
     CloseableScope.markInterrupted(writer);

     if (listener != null)
      listener.logStartSource(this, null, "FAILED");

     // The permit goes back because no connection was handed out, so failed opens do not shrink
     // the pool's capacity.
     if (permits != null)
      permits.release();

     throw writer;
    }
   }
  }
 }

 public void release(DataSourceConfig connection) throws Exception
 {
  if (listener != null)
   listener.logStartNode(this, connection);

  if (connection == null)
  {
   if (listener != null)
    listener.logEndSource(this, connection, "NULL_CONN");

   return;
  }

  if (shutdown)
  {
   if (listener != null)
    listener.logErrorSource(this, connection, "RELEASE_SHUTDOWN");

   connection.close();

   if (listener != null)
    listener.logFatalSource(this, connection, "RELEASE_SHUTDOWN");

   if (listener != null)
    listener.logEndSource(this, connection, "SHUTDOWN");

   return;
  }
  else if (connection.getRetryCount() == 0)
  {
   if (listener != null)
    listener.logEndSource(this, connection, "IDLE_CONN");

   return;
  }
  else
  {
   boolean destroy = false;
   // This time drives the idle timeout checked by maintain and checkValidity.
   connection.setLastAccessTime(System.currentTimeMillis());
   connection.resetSession();
   synchronized (idleConnections)
   {
    connection.setRetryCount(0);

    // Driver-config-only connections and ones past their jittered lifetime are dropped here, and
    // their slot is freed at once.
    if (connection.isDriverConfigOnly() || isLifeTimeExceeded(connection, config.lifeTime))
    {
     destroy = true;
     totalConnections--;
    }
    else
    {
     if (listener != null)
      listener.logTraceSource(this, connection, "RELEASE");

     // Adding at the front makes reuse last-in first-out, so rarely used connections drift to the
     // tail where maintain expires them.
     idleConnections.addFirst(connection);

     if (listener != null)
      listener.logNoticeSource(this, connection, "RELEASE");
    }
   }

   // The permit is released before the close so a waiting acquire does not also wait on the close.
   if (permits != null)
   {
    permits.release();

    if (listener != null)
     listener.logCodeText(this, 1, "RELEASE");
   }

   if (destroy)
   {
    if (listener != null)
     listener.logErrorSource(this, connection, connection.isDriverConfigOnly() ? "RESET_CONN" : "LIFE_TIME");

    closeQuietly(connection);

    if (listener != null)
     listener.logFatalSource(this, connection, connection.isDriverConfigOnly() ? "RESET_CONN" : "LIFE_TIME");
   }

   if (listener != null)
    listener.logEndSource(this, connection, destroy ? connection.isDriverConfigOnly() ? "RESET_CONN" : "LIFE_TIME" : "RECYCLED");
  }
 }

 public void setConnector(ItemRegistry object)
 {
  connector = object;
 }

 public void setListener(ConnectionPoolListener object)
 {
  listener = object;
 }

 public void shutdown()
 {
  if (listener != null)
   listener.logWarn(this);

  sharedTimer.stop(cleanupTask);

  if (listener != null)
   listener.logTraceText(this, "SHUTDOWN");

  shutdown = true;

  // Releasing one permit per queued thread wakes every blocked acquire, which then sees the flag
  // and returns null.
  if (permits != null && permits.getQueueLength() > 0)
  {
   int size = permits.getQueueLength();
   permits.release(size);

   if (listener != null)
    listener.logCodeText(this, size, "SHUTDOWN");
  }

  // Idle connections are copied and the count reset under the lock, then closed outside it so a
  // slow close does not hold the lock.
  List connections = null;

  synchronized (idleConnections)
  {
   if (idleConnections.size() > 0)
   {
    connections = new ArrayList(idleConnections.size());
    connections.addAll(idleConnections);
   }

   totalConnections = 0;
   idleConnections.clear();
  }

  if (connections != null)
  {
   if (listener != null)
    listener.logErrorText(this, "CONNECTION_CLOSING");

   Iterator iterator = connections.iterator();

   while (iterator.hasNext())
   {
    DataSourceConfig connection = (DataSourceConfig)iterator.next();

    if (listener != null)
     listener.logErrorSource(this, connection, "SHUTDOWN");

    closeQuietly(connection);

    if (listener != null)
     listener.logFatalSource(this, connection, "SHUTDOWN");
   }

   if (listener != null)
    listener.logErrorText(this, "CONNECTION_CLOSED");
  }

  if (listener != null)
   listener.logError(this);
 }

 public boolean isShutdown()
 {
  return shutdown;
 }

 String getUrl()
 {
  return url;
 }

 String getUser()
 {
  return user;
 }

 Hashtable getProperties()
 {
  return properties;
 }

 Hashtable getAttributes()
 {
  return attributes;
 }

 void setAttributes(Hashtable newAttributes)
 {
  attributes = newAttributes;
 }

 /**
  * Returns an idle or new connection, or null when the pool is at its maximum and nothing is idle;
  * the caller already holds a permit.
  */
 private DataSourceConfig obtainConnection() throws Exception
 {
  boolean newConn = false;
  DataSourceConfig item = null;

  synchronized(idleConnections)
  {
   if (idleConnections.size() > 0)
   {
    if (listener != null)
     listener.logEnd(this);

    // Takes the most recently released connection.
    item = idleConnections.removeFirst();

    if (listener != null)
     listener.logEndNode(this, item);
   }
   else if (config.maxSize > 0 && totalConnections >= config.maxSize)
   {
    if (listener != null)
     listener.logWarnText(this, "NORMAL_EXCEEDED");

    return null;
   }
   else
   {
    // The slot is reserved under the lock before the open outside it, so concurrent callers cannot
    // exceed maxSize; a failed open gives the slot back.
    newConn = true;
    totalConnections++;
   }
  }

  if (newConn)
  {
   try
   {
    if (listener != null)
     listener.logEndText(this, "NORMAL");

    DataSourceConfig connection = createConnection(this);

    if (listener != null)
     listener.logWarnSource(this, connection, "NORMAL");

    return connection;
   }
   catch(Exception ex)
   {
    if (listener != null)
     listener.logWarnText(this, "FAILED");

    synchronized (idleConnections)
    {
     totalConnections--;
    }

    throw ex;
   }
  }
  else
  {
   // An invalid idle connection is closed and replaced in the same slot, so totalConnections only
   // changes if the replacement fails to open.
   ValidationResult validity = checkValidity(item, config);

   if (validity != ValidationResult.CV_OK)
   {
    String reason = null;

    // The reason text is only worked out when a listener is set; otherwise it stays null.
    if (listener != null)
    {
     switch(validity)
     {
      case CV_RESET:
       reason = "RESET_CONN";
       break;
      case CV_LIFE_TIME_EXPIRED:
       reason = "LIFE_TIME";
       break;
      case CV_IDLE_TIME_EXPIRED:
       reason = "IDLE_TIME";
       break;
      case CV_TEST_FAILED:
       reason = "TEST_CONN";
       break;
      default:
       reason = "UNKNOWN";
      break;
     }

     listener.logErrorSource(this, item, reason);
    }

    closeQuietly(item);

    if (listener != null)
     listener.logFatalSource(this, item, reason);

    try
    {
     if (listener != null)
      listener.logEndText(this, reason);

     item = createConnection(this);

     if (listener != null)
      listener.logWarnSource(this, item, reason);
    }
    catch(Exception ex)
    {
     if (listener != null)
      listener.logWarnText(this, "INVALIDATED");

     synchronized (idleConnections)
     {
      totalConnections--;
     }

     throw ex;
    }
   }

   return item;
  }
 }

 /**
  * Times arrive in seconds and are stored in milliseconds. The defaults are minimum 1, maximum
  * 100, lifetime 0 (off), idle timeout 60 s and wait 60 s. A negative maximum becomes 0, meaning
  * no cap, and the minimum is clamped to it. So poolmaxsize -5 gives max 0 and min 0, and maintain
  * never tops the pool up.
  */
 private static void loadConfig(PoolConfig context, Hashtable values) throws Exception
 {
  context.minSize = StringUtil.parseInt((String)values.get("poolminsize"), 1);
  context.maxSize = StringUtil.parseInt((String)values.get("poolmaxsize"), 100);
  context.lifeTime = StringUtil.parseInt((String)values.get("connectionlifetime"), 0) * 1000;
  context.idleTimeout = StringUtil.parseInt((String)values.get("poolidletimeout"), 60) * 1000;
  context.waitTime = StringUtil.parseInt((String)values.get("poolwaittime"), 60) * 1000;
  context.testOnBorrow = StringUtil.parseBooleanStrict((String)values.get("testpooledconnection"), false);
  context.maxRetries = context.remainingRetries = readRetries(values);
  if (context.maxSize < 0)
   context.maxSize = 0;
  if (context.minSize > context.maxSize)
   context.minSize = context.maxSize;
 }

 /**
  * An object the connector holds under the pool name is reused; otherwise a new one is made. It is
  * configured from the pool and registered before opening, and a failed open closes it and
  * rethrows.
  */
 private static DataSourceConfig createConnection(ConnectionPool pool) throws Exception
 {
  DataSourceConfig connection = null;

  if (pool.connector != null)
   connection = pool.connector.find(pool.poolName);

  if (connection == null)
   connection = new DataSourceConfig(pool.poolName);

  connection.setConfig(pool);
  connection.applyConfig(pool);

  if (pool.connector != null)
   pool.connector.register(connection);

  try { connection.open(); } catch(Exception ex) { closeQuietly(connection); throw ex; }

  return connection;
 }

 /**
  * Errors from close are discarded because every caller is discarding the connection.
  */
 private static void closeQuietly(DataSourceConfig connection)
 {
  try
  {
   connection.close();
  }
  catch(Exception ex)
  {
  }
 }

 /**
  * Runs on the shared timer thread every 3000 ms. Expired connections are unlinked under the lock
  * and gathered in abandoned, then closed after all locking, so no close runs while the lock is
  * held.
  */
 private static void maintain(ConnectionPool pool)
 {
  if (pool != null)
  {
   if (pool.listener != null)
    pool.listener.logFatalText(pool, "OK");

   if (pool.shutdown == true)
    return;

   int lifeTimeCount = 0;
   int idleTimeCount = 0;
   List abandoned = new ArrayList();

   if (pool.config.lifeTime > 0 && pool.shutdown == false)
   {
     synchronized (pool.idleConnections)
     {
      // Starts at the tail, where the least recently released connections sit, and walks backward
      // so remove(i) does not shift indexes not yet visited.
      for (int i = pool.idleConnections.size() - 1; i >= 0 && pool.shutdown == false; i--)
      {
       DataSourceConfig connection = pool.idleConnections.get(i);

       if (isLifeTimeExceeded(connection, pool.config.lifeTime))
       {
        if (pool.listener != null)
         pool.listener.logDebugSource(pool, connection, "LIFE_TIME");

        abandoned.add(connection);
        lifeTimeCount++;
        pool.idleConnections.remove(i);
        pool.totalConnections--;
       }
      }
     }
   }

   if (pool.config.idleTimeout > 0 && pool.shutdown == false)
   {
     synchronized (pool.idleConnections)
     {
      for (int i = pool.idleConnections.size() - 1; i >= 0 && pool.shutdown == false; i--)
      {
       DataSourceConfig connection = pool.idleConnections.get(i);

       if (isIdleTimeExceeded(connection, pool.config.idleTimeout))
       {
        if (pool.listener != null)
         pool.listener.logDebugSource(pool, connection, "IDLE_TIME");

        abandoned.add(connection);
        idleTimeCount++;
        pool.idleConnections.remove(i);
        pool.totalConnections--;
       }
      }
     }
   }

   if (pool.config.minSize > 0 && pool.shutdown == false)
   {
    // The count is confirmed under the lock just below before each attempt.
    while (pool.totalConnections < pool.config.minSize && pool.shutdown == false)
    {
     synchronized (pool.idleConnections)
     {
      if (pool.totalConnections >= pool.config.minSize)
       break;
     }

     // remainingRetries counts consecutive failed top-ups across timer ticks, and a failure ends
     // the current tick. With 4 retries, four failing ticks bring it to 0 and the fifth tick
     // closes the pool by URL. With 0 retries the pool is closed the first time it is below its
     // minimum.
     if (pool.config.remainingRetries <= 0)
     {
      PoolRegistry.getInstance().closePool(pool.url);
      break;
     }

     DataSourceConfig connection = null;

     try
     {
      if (pool.listener != null)
       pool.listener.logEndText(pool, "MIN_SIZE");

      connection = createConnection(pool);

      if (pool.listener != null)
       pool.listener.logWarnSource(pool, connection, "MIN_SIZE");
     }
     catch(Exception ex)
     {
      if (pool.listener != null)
       pool.listener.logWarnText(pool, "MIN_SIZE");

      pool.config.remainingRetries--;
     }

     if (connection == null)
      break;

     // Any successful open restores the full retry budget.
     pool.config.remainingRetries = pool.config.maxRetries;

     synchronized (pool.idleConnections)
     {
      // Rechecked because acquire may have grown the pool or shutdown may have run during the
      // open; a surplus connection is closed with the others.
      if (pool.totalConnections < pool.config.minSize && pool.shutdown == false)
      {
       if (pool.listener != null)
        pool.listener.logTraceSource(pool, connection, "MIN_SIZE");

       pool.idleConnections.addFirst(connection);
       pool.totalConnections++;

       if (pool.listener != null)
        pool.listener.logNoticeSource(pool, connection, "MIN_SIZE");
      }
      else
      {
       abandoned.add(connection);
      }
     }
    }
   }

   // abandoned holds lifetime removals first, then idle ones, then surplus top-ups, so a running
   // index picks the logged reason. E.g. with 2 lifetime and 1 idle, indexes 0-1 log LIFE_TIME, 2
   // logs IDLE_TIME and 3 onward log ABANDON_CONN.
   int i = 0;

   while (abandoned.size() > 0)
   {
    DataSourceConfig connection = (DataSourceConfig)abandoned.remove(0);
    String status = null;

    if (pool.listener != null)
    {
     if (i < lifeTimeCount)
      status = "LIFE_TIME";
     else if (i < lifeTimeCount + idleTimeCount)
      status = "IDLE_TIME";
     else
      status = "ABANDON_CONN";

     pool.listener.logErrorSource(pool, connection, status);
    }

    closeQuietly(connection);

    if (pool.listener != null)
     pool.listener.logFatalSource(pool, connection, status);

    i++;
   }

   if (pool.listener != null)
    pool.listener.logDebugText(pool, "OK");
  }
 }

 /**
  * Measured from creation time, not last use. For a lifetime of 60000 ms the jitter is bounded by
  * 12000, so expiry falls between 60 and about 72 seconds after creation, drawn afresh on each
  * call.
  */
 private static boolean isLifeTimeExceeded(DataSourceConfig connection, int maxLifeTime)
 {
  if (maxLifeTime <= 0)
   return false;

  // Up to 20% random extra lifetime so connections do not all expire together
  int modelMillisecs = maxLifeTime + StringUtil.nextRandomInt((int)(maxLifeTime * 0.2));

  return (connection.getCreatedTime() + modelMillisecs) < System.currentTimeMillis();
 }

 /**
  * Measured from the last access time, which release sets.
  */
 private static boolean isIdleTimeExceeded(DataSourceConfig connection, int maxIdleTime)
 {
  if (maxIdleTime <= 0)
   return false;

  return (connection.getLastAccessTime() + maxIdleTime) < System.currentTimeMillis();
 }

 /**
  * Checks run in this order and the first failure wins; the ping runs only when testOnBorrow is
  * set, and any exception from it counts as a failure.
  */
 private static ValidationResult checkValidity(DataSourceConfig connection, PoolConfig config)
 {
  if (connection.isDriverConfigOnly())
   return ValidationResult.CV_RESET;

  if (config.lifeTime > 0 && isLifeTimeExceeded(connection, config.lifeTime))
   return ValidationResult.CV_LIFE_TIME_EXPIRED;

  if (config.idleTimeout > 0 && isIdleTimeExceeded(connection, config.idleTimeout))
   return ValidationResult.CV_IDLE_TIME_EXPIRED;

  if (config.testOnBorrow)
  {
   try
   {
    connection.ping();
   }

   catch(Exception ex)
   {
    return ValidationResult.CV_TEST_FAILED;
   }
  }

  return ValidationResult.CV_OK;
 }

 /**
  * The pool property comes first, with an unparsable value treated as absent; then the global
  * MaximumRequestRetries setting applies; otherwise the result is 4. Zero is accepted as a value.
  */
 private static int readRetries(Hashtable props) throws Exception
 {
  int retries = 0;

  try
  {
   retries = StringUtil.parseInt((String)props.get("MaximumRequestRetries"), -1);
  }

  catch(CodedException2 ex)
  {
   retries = -1;
  }

  if(retries > -1)
   return retries;
  else if(Settings.instance.getInt(DriverProperty.MaximumRequestRetries) > -1)
   return Settings.instance.getInt(DriverProperty.MaximumRequestRetries);
  else
   return 4;
 }

 public static class PoolConfig
 {
	 public int minSize; //The minimum number of open connections to keep open in the pool.
	 public int maxSize; //The maximum number of connections to have in the pool.
	 public int lifeTime; //Milliseconds after which regardless of activity, the connection will be closed.
	 public int idleTimeout; //Milliseconds of inactivity after which the connection will be closed.
	 public int waitTime; //Milliseconds to wait for an unused connection.
	 public int maxRetries; //The maximum number of failed attempts to reach the minimum size before the pool is closed.
	 public int remainingRetries; //Decremented on each failed attempt to reach the minimum size; reset to maxRetries on success.
	 public boolean testOnBorrow; //Tests an idle connection before handing it out.
 }

 /**
  * Outcome of checkValidity; each non-OK value picks the reason logged when an idle connection is
  * replaced.
  */
 enum ValidationResult
 {
  CV_OK,
  CV_RESET,
  CV_LIFE_TIME_EXPIRED,
  CV_IDLE_TIME_EXPIRED,
  CV_TEST_FAILED;
 }

 /**
  * Reference-counted daemon Timer shared by all pools, created on the first start and cancelled
  * when the last pool stops.
  */
 static class SharedTimer
 {
  private final Object lock = new Object();
  private Timer timer;
  private int refCount;

  private SharedTimer()
  {
  }

  public void start(PoolCleanupTask task)
  {
   synchronized (lock)
   {
    if (timer == null)
     timer = new Timer("PoolTimer", true);

    refCount++;

    // Each task runs at once and then every 3000 ms.
    if (task != null)
     timer.schedule(task, 0, 3000);
   }
  }

  public void stop(PoolCleanupTask task)
  {
   // The task is cancelled even when other pools keep the timer alive.
   if (task != null)
    task.cancel();

   synchronized (lock)
   {
    // Clamped at zero so an extra stop cannot push the count negative.
    refCount = Math.max(0, refCount - 1);

    if (refCount > 0)
     return;

    if (timer != null)
    {
     timer.cancel();
     timer = null;
    }
   }
  }
 }

 static class PoolCleanupTask extends TimerTask
 {
  private final ConnectionPool pool;

  public PoolCleanupTask(ConnectionPool pool)
  {
   this.pool = pool;
  }

  @Override
  public void run()
  {
   // An exception escaping run would end the Timer thread and with it the cleanup of every pool
   // sharing it, so failures are swallowed.
   try
   {
    ConnectionPool.maintain(pool);
   }
   catch(Exception ex)
   {
   }
  }
 }
}
