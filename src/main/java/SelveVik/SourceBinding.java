package SelveVik;

public final class SourceBinding {
    public final SqlStatement source;
    public final ColumnInfo2[] columns;
    /**
     * Filled in later; it stays null until columns are resolved.
     */
    public ColumnInfo2[] resolvedColumns;

	public SourceBinding(SqlStatement source, ColumnInfo2[] columns) {
		this.source = source;
		this.columns = columns;
	}
}
