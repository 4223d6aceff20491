/*
 * Pairs a SQL statement with its declared columns. The constructor leaves resolvedColumns null,
 * and it may be assigned later.
 */
package SelveVik;

public final class SourceBinding {
    public final SqlStatement source;
    public final ColumnDescriptor[] columns;
    public ColumnDescriptor[] resolvedColumns;

	public SourceBinding(SqlStatement source, ColumnDescriptor[] columns) {
		this.source = source;
		this.columns = columns;
	}
}
