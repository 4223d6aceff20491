package SelveVik;

public class InterruptScope implements AutoCloseable
{
  private static final ThreadLocal<InterruptScope> current = new ThreadLocal<>();

  private final InterruptScope parent;
  private boolean interrupted;
  private boolean restoreInterrupt = true;

  private InterruptScope(InterruptScope parent)
  {
    this.parent = parent;
  }

  public boolean isInterrupted()
  {
    return interrupted;
  }

  public static InterruptScope enter()
  {
    InterruptScope parent = current.get();
    InterruptScope scope = new InterruptScope(parent);
    current.set(scope);
    return scope;
  }

  public static void markInterrupted(Throwable t)
  {
    boolean interruptEvent = false;
    if (t instanceof ErrorCodeException)
    {
      ErrorCodeException e = (ErrorCodeException)t;
      interruptEvent = e.getErrorCode() == 301 &&
          e.getMessage().equals("Thread interrupted.");
    }
    else if (t instanceof InterruptedException)
    {
      interruptEvent = true;
    }
    if (!interruptEvent)
    {
      return;
    }

    InterruptScope scope = current.get();
    if (scope == null)
    {
      Thread.currentThread().interrupt();
    }
    else
    {
      scope.interrupted = true;
    }
  }

  public static <T extends Throwable> void rethrowInterrupted(T t) throws T
  {
    markInterrupted(t);
    throw t;
  }

  @Override
  public void close()
  {
    InterruptScope parent = current.get().parent;
    if (restoreInterrupt && interrupted)
    {
      if (parent == null)
      {
        Thread.currentThread().interrupt();
      }
      else
      {
        parent.interrupted = true;
      }
    }
    current.set(parent);
  }
}
