/*
 * Wraps a RecordSource and retries its open and readRecords calls when they throw CodedException2.
 * handleFailure sorts each error: a connection-level cause allows one immediate retry, after a
 * reconnect when the connection offers one, while errors carrying retry hints go to shouldRetry,
 * which counts attempts, sleeps and may lengthen the wait. Each success resets the counters and
 * clears the errors collected from failed attempts.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public class RetryingStatement implements RecordSource
{
  private ConnectionView config;
  private int retryCount;
  private int waitMillis;
  /**
   * Retries allowed for hinted errors; a hint whose getStart is above 0 replaces it.
   */
  private int maxRetries;
  private int failedAttempts;
  protected RecordSource delegate;
  private List<CodedException2> errors;

  /**
   * Wait and retry limit come from getRetryWaitTime and getMaxRetries for this connection.
   */
  public RetryingStatement(ConnectionView config, RecordSource delegate)
  {
    this(config, delegate, getRetryWaitTime(config), getMaxRetries(config));
  }

  public RetryingStatement(ConnectionView config, RecordSource delegate, int waitMillis, int maxRetries)
  {
    this.config = config;
    this.delegate = delegate;
    this.errors = new ArrayList();
    this.retryCount = 0;
    this.waitMillis = waitMillis;
    this.maxRetries = maxRetries;
    this.failedAttempts = 0;
  }

  protected void sleepFor(int time)
  {
    try
    {
      Thread.sleep(time);
    }
    catch (InterruptedException e)
    {
      // An interrupt ends the sleep early and is handed to InterruptScope; the retry still goes
      // ahead.
      InterruptScope.markInterrupted(e);
    }
  }

  protected ThrowingRunnable getRetryConnection()
    throws Exception
  {
    if (!(this.config instanceof CacheConnectionBase)) {
      return null;
    }
    CacheConnectionBase cconn = (CacheConnectionBase)this.config;
    return ReconnectingDelegate.find(cconn);
  }

  /**
   * Returns the error unchanged when it carries retry hints, null to retry at once after a
   * connection-level cause, or a nested cause with retry hints to retry after a wait; otherwise
   * rethrows.
   */
  private CodedException2 handleFailure(CodedException2 e, boolean resetDelegate)
    throws Exception
  {
    if (SqlExceptions.isWindowSpecError(e)) {
      return e;
    }
    CodedException2 cause = SqlExceptions.asExprBaseError(e);
    boolean gone = SqlExceptions.isNegatedError(cause);
    if (gone)
    {
      // A reconnect only exists for a CacheConnectionBase with a ReconnectingDelegate; otherwise
      // the retry reuses the same connection.
      ThrowingRunnable redis = getRetryConnection();
      if (redis != null) {
        redis.run();
      }
    }
    if (cause != null)
    {
      if (resetDelegate) {
        resetDelegate();
      }
      this.failedAttempts += 1;
      // Two connection-level failures in a row end the retries: the first raises the count to 1
      // and retries, the second reaches 2 and throws.
      if (this.failedAttempts >= 2)
      {
        // On the open path a lost-connection error is rethrown through stripNegated rather than as
        // it is.
        if ((gone) && (!resetDelegate)) {
          throw SqlExceptions.stripNegated(e);
        }
        throw e;
      }
      return null;
    }
    cause = SqlExceptions.asWindowSpecError(e);
    if (cause != null) {
      return cause;
    }
    throw e;
  }

  /**
   * With a 2000 ms wait and hints whose getEnd is negative, sleeps go 2000, 4000, 8000; a positive
   * getEnd sets the sleep to that value without doubling, and 0 keeps the current wait.
   */
  private boolean shouldRetry(CodedException2 e)
    throws Exception
  {
    int delay = SqlExceptions.getStart(e);
    if (delay > 0) {
      this.maxRetries = delay;
    }
    // Once retryCount reaches the limit the error is recorded and no sleep happens.
    if (this.retryCount >= this.maxRetries)
    {
      this.errors.add(e);
      return false;
    }
    delay = SqlExceptions.getEnd(e);
    if (delay > 0) {
      this.waitMillis = delay;
    }
    sleepFor(this.waitMillis);
    if (delay < 0) {
      this.waitMillis *= 2;
    }
    return true;
  }

  @Override
  public void open()
    throws Exception
  {
    boolean errorCleared = false;
    while (!isExhausted())
    {
      try
      {
        this.delegate.open();
        errorCleared = true;
        this.retryCount = 0;
        this.waitMillis = getRetryWaitTime(this.config);
        this.failedAttempts = 0;
      }
      catch (CodedException2 e)
      {
        // Null means retry at once; an error that shouldRetry refuses is recorded and ends the loop
        // without being thrown.
        CodedException2 recovered = handleFailure(e, false);
        if (recovered == null) {
          continue;
        }
        if (shouldRetry(recovered)) {
          recordRetry(recovered);
          continue;
        }
      }
      // Reached after a success or when shouldRetry refuses; isExhausted can also end the loop,
      // and neither path throws.
      break;
    }
    if (errorCleared) {
      this.errors.clear();
    }
  }

  public void resetDelegate()
    throws Exception
  {
    this.delegate.open();
  }

  /**
   * Returns null when no attempt succeeded; the delegate is reopened before each retried read.
   */
  @Override
  public List<ResultRow> readRecords()
    throws Exception
  {
    boolean success = false;
    List res = null;
    while (!isExhausted())
    {
      try
      {
        res = this.delegate.readRecords();
        success = true;
        this.retryCount = 0;
        this.failedAttempts = 0;
        this.waitMillis = getRetryWaitTime(this.config);
      }
      catch (CodedException2 e)
      {
        CodedException2 recovered = handleFailure(e, true);
        if (recovered == null) {
          continue;
        }
        if (shouldRetry(recovered)) {
          recordRetry(recovered);
          resetDelegate();
          continue;
        }
      }
      break;
    }
    if (success) {
      this.errors.clear();
    }
    return res;
  }

  public List<CodedException2> getRecordedErrors()
  {
    return this.errors;
  }

  /**
   * Ends the loops after more than two connection-level failures or more than maxRetries retries.
   */
  private boolean isExhausted()
  {
    if (this.failedAttempts > 2) {
      return true;
    }
    if (this.retryCount > this.maxRetries) {
      return true;
    }
    return false;
  }

  /**
   * retryCount rises before the log line, so the first retry is logged as attempt 1; only a
   * CacheConnectionBase gets the log entry.
   */
  private void recordRetry(CodedException2 e)
  {
    this.retryCount += 1;
    this.errors.add(e);
    if ((this.config instanceof CacheConnectionBase)) {
      ((CacheConnectionBase)this.config).logMessage(2, LogCategory.REQUEST, MessageBundle.format("Retrying the request attempt number [{0}] after finding error: {1}", Integer.valueOf(this.retryCount), StringUtil.getMessage(e)));
    }
  }

  /**
   * Tries the connection's RetryWaitTime, then the global setting, then 2000 ms; negative or
   * unreadable values fall through while 0 is kept, so "500" gives 500 and a missing value with
   * global -1 gives 2000.
   */
  public static int getRetryWaitTime(ConnectionView config)
  {
    int t = 0;
    try
    {
      t = StringUtil.parseInt(config.resolveName("RetryWaitTime"), -1);
    }
    catch (CodedException2 ex)
    {
      t = -1;
    }
    if (t > -1) {
      return t;
    }
    if (Settings.INSTANCE.getInt(DriverProperty.RetryWaitTime) > -1) {
      return Settings.INSTANCE.getInt(DriverProperty.RetryWaitTime);
    }
    return 2000;
  }

  /**
   * Same lookup order for MaximumRequestRetries, ending at 4.
   */
  public static int getMaxRetries(ConnectionView config)
  {
    int t = 0;
    try
    {
      t = StringUtil.parseInt(config.resolveName("MaximumRequestRetries"), -1);
    }
    catch (CodedException2 ex)
    {
      t = -1;
    }
    if (t > -1) {
      return t;
    }
    if (Settings.INSTANCE.getInt(DriverProperty.MaximumRequestRetries) > -1) {
      return Settings.INSTANCE.getInt(DriverProperty.MaximumRequestRetries);
    }
    return 4;
  }
}
