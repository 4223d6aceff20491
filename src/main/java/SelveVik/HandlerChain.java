package SelveVik;

/**
 * Wraps a {@link ResultCursor3} and supplies its own column definitions.
 */
public class HandlerChain extends ForwardOnlyRowSource {
    /**
     * The given columns replace those of the delegate for callers of this wrapper.
     */
    public HandlerChain(DatabaseMetaDataImpl dialect, ResultCursor3 delegate, ColumnInfo2[] columns) {
        super(dialect, delegate);
        this.columns = columns;
    }
}
