/*
 * Wraps a ResultRowCursor in a TelemetryStatement and exposes it as an ObjectSource. It forwards
 * getNodes and both getValue forms to the delegate only when the delegate is itself an
 * ObjectSource.
 */
package SelveVik;

/**
 * The cursor counts each value read under counter 3, but only while the cursor is open and a
 * reporter is set.
 */
public class TrackedCursor
    extends TelemetryStatement
    implements ObjectSource
{
    public TrackedCursor(ConnectionContext pm, ResultRowCursor source, RemoteCheckReporter reporter) {
        super(pm, source, reporter);
    }

    @Override
    public ProcedureColumn[] getNodes() {
        // A delegate that is not an ObjectSource yields an empty column array rather than null.
        return delegate instanceof ObjectSource
            ? ((ObjectSource) delegate).getNodes()
            : new ProcedureColumn[0];
    }

    @Override
    public Object getValue(String name, int index)
        throws Exception
    {
        // When the delegate is not an ObjectSource, nothing is counted and null is returned.
        if (delegate instanceof ObjectSource) {
            if (reporter != null && !closed) {
                // The count is added before the read, so a read that throws is still counted.
                reporter.addCount(config, 3, 1);
            }
            return ((ObjectSource) delegate).getValue(name, index);
        }
        return null;
    }

    @Override
    public Object getValue(int index)
        throws Exception
    {
        if (delegate instanceof ObjectSource) {
            if (reporter != null && !closed) {
                reporter.addCount(config, 3, 1);
            }
            return ((ObjectSource) delegate).getValue(index);
        }
        return null;
    }
}
