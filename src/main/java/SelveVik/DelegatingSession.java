/*
 * Forwards type creation and column size queries to a ResourceLimits built from the connection
 * passed to handle. Until handle runs, the delegate is null, so each createType variant returns
 * null and each size method returns 0. A later handle call replaces the delegate, so results
 * always follow the most recently handled connection.
 */
package SelveVik;

public class DelegatingSession
    extends AbstractOpFactory
    implements Handler
{
    /**
     * Null until handle is called; every method checks it before forwarding, so callers get null
     * or 0 rather than a NullPointerException.
     */
    private TypeSizeProvider delegate;

    public DelegatingSession()
    {
    }

    @Override
    public void handle(ConnectionView info)
    {
        // info must be a CacheConnectionBase, or the cast throws ClassCastException.
        delegate = new ResourceLimits((CacheConnectionBase)info);
    }


    @Override
    public Location createType(int opcode, Object arg1, Object arg2,
                            Object arg3)
                            throws Exception
    {
        // With no delegate there is nothing to create a type with, so null is returned and callers
        // must allow for it.
        if (delegate != null)
        {
            return delegate.createType(opcode, arg1, arg2, arg3);

        }
        return null;
    }

    @Override
    public Location createType(int opcode, Object arg1, Object arg2,
                            Object arg3, boolean flag)
                            throws Exception
    {
        if (delegate != null)
        {
            return delegate.createType(opcode, arg1, arg2, arg3, flag);
        }
        return null;
    }

    @Override
    public Location createType(int opcode, int v1, int v2, int v3)
                                                    throws Exception
    {
        if (delegate != null)
        {
            return delegate.createType(opcode, v1, v2, v3);
        }
        return null;
    }

    @Override
    public Location createTypeLenient(int opcode, Object arg, Object argtmpl, Object value, boolean append)
                                            throws Exception
    {
        if (delegate != null)
        {
            // The lenient form goes to createTypeLenient, not createType.
            return delegate.createTypeLenient(opcode, arg, argtmpl, value, append);
        }
        return null;
    }

    /**
     * All five arguments are forwarded unchanged; the 0 below is the same fallback the other size
     * methods use before handle.
     */
    @Override
    public int getColumnDisplaySize(int idx, int offset, int dlength, String col, boolean hasMeasure)
    {
        if (delegate != null)
        {
            return delegate.getColumnDisplaySize(idx, offset, dlength, col, hasMeasure);
        }
        return 0;
    }

    /**
     * getPrecision, getScale and getDefaultColumnSize share one pattern: pass the count through
     * unchanged, or return 0 before handle.
     */
    @Override
    public int getPrecision(int rowCount)
    {
        if (delegate != null)
        {
            return delegate.getPrecision(rowCount);
        }
        return 0;
    }

    @Override
    public int getScale(int count)
    {
        if (delegate != null)
        {
            return delegate.getScale(count);
        }
        return 0;
    }

    @Override
    public int getDefaultColumnSize(int count)
    {
        if (delegate != null)
        {
            return delegate.getDefaultColumnSize(count);
        }
        return 0;
    }
}
