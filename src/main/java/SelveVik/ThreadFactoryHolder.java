package SelveVik;

import java.util.concurrent.ThreadFactory;

/* Supplies the thread factory used for worker threads. */
public class ThreadFactoryHolder
{
  static class DefaultThreadFactory implements ThreadFactory
  {
    @Override
    public Thread newThread(Runnable r)
    {
      return new Thread(r);
    }
  }

  public static final ThreadFactoryHolder INSTANCE = new ThreadFactoryHolder();

  private ThreadFactory threadFactory = new DefaultThreadFactory();

  private ThreadFactoryHolder() { }

  /**
   * The name is not used, and the executor is built with a null argument.
   */
  public TelemetrySpan createExecutor( String name )
  {
    TelemetrySpan executor = new TelemetrySpan(null);

    return executor;
  }

  public Thread newThread(Runnable r)
  {
    return threadFactory.newThread(r);
  }

  /**
   * A null factory is ignored. Otherwise the new factory also replaces the one held by
   * ThreadFactoryConfig (the components' shared factory).
   */
  public void setThreadFactory(ThreadFactory tf)
  {
    if(tf != null)
    {
      threadFactory = tf;
      ThreadFactoryConfig.setThreadFactory(tf);
    }
  }
}
