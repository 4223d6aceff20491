/*
 * Keeps a per-thread stack of scopes in a ThreadLocal, each one linked to the scope that was open
 * when it was entered. markInterrupted records an interrupt on the innermost scope instead of
 * setting the thread's flag. close pops the scope and hands a recorded interrupt to its parent or,
 * at the outermost scope, back to the thread. Scopes must be closed on their own thread in reverse
 * order of entry, because close pops whichever scope is current.
 */
package SelveVik;

public class InterruptScope implements AutoCloseable
{
  private static final ThreadLocal<InterruptScope> current = new ThreadLocal<>();

  private final InterruptScope parent;
  private boolean interrupted;
  private boolean restoreInterrupt = true;

  protected InterruptScope(InterruptScope parent)
  {
    this.parent = parent;
  }

  public boolean isInterrupted()
  {
    return interrupted;
  }

  public static InterruptScope enter()
  {
    return enter(InterruptScope::new);
  }

  /**
   * Enters a scope built by the factory from the current scope, so subclasses can hand out their
   * own type from enter().
   */
  protected static <S extends InterruptScope> S enter(java.util.function.Function<InterruptScope, S> factory)
  {
    InterruptScope parent = current.get();
    S scope = factory.apply(parent);
    current.set(scope);
    return scope;
  }

  public static void markInterrupted(Throwable t)
  {
    boolean interruptEvent = false;
    // Only an ErrorCodeException with code 301 and exactly this message, or an
    // InterruptedException, counts; every other throwable is ignored.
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
