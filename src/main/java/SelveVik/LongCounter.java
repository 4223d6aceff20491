/*
 * Thread-safe running total on an AtomicLong: add accumulates signed deltas, get reads the total,
 * and reset sets it back to zero.
 */
package SelveVik;

import java.util.concurrent.atomic.AtomicLong;

public class LongCounter
{
    private AtomicLong value;

    public LongCounter()
    {
        value = new AtomicLong(0L);
    }
    public void add(long delta)
    {
        value.addAndGet(delta);
    }
    public long get()
    {
        return value.get();
    }
    public void reset()
    {
        value.set(0L);
    }

}
