package SelveVik;

/**
 * Wraps a {@link ResultRowCursor} and supplies its own column definitions.
 */
public class HandlerChain extends ForwardOnlyRowSource {
    /**
     * The given columns replace those of the delegate for callers of this wrapper.
     */
    public HandlerChain(DatabaseMetaDataImpl dialect, ResultRowCursor delegate, ColumnDescriptor[] columns) {
        super(dialect, delegate);
        this.columns = columns;
    }
}
