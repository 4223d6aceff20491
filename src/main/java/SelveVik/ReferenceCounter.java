/*
 * Base for objects that run query and update statements and keep an atomic reference count: retain
 * increments it, and release returns the decremented value.
 */
package SelveVik;

import java.util.concurrent.atomic.AtomicInteger;

abstract class ReferenceCounter
  {
    private AtomicInteger refCount = new AtomicInteger(0);

    public abstract Object query(String stmt, String catalog, String prefix, String suffix)
      throws Exception;

    public abstract Object update(String stmt, String catalog, String prefix, String suffix)
      throws Exception;

    public void retain()
      {
        refCount.incrementAndGet();
      }

    public int release()
      {
        return refCount.decrementAndGet();
      }
  }
