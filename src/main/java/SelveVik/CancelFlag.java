/*
 * Holds a cancellation flag that cancel sets; the field is volatile so the write is seen by other
 * threads.
 */
package SelveVik;

public class CancelFlag 
{
    private volatile boolean cancelled = false;
 
    public void cancel() 
    {
        this.cancelled = true;
    }
}
