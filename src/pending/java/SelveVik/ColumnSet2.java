package SelveVik;

/**
 * A fixed size paired with a column list; the list is shared, not copied.
 */
public class ColumnSet2 {
	private final ColumnList<Operand2> columns;
	private final int size;

	public ColumnSet2(int size) {
		this(size, new ColumnList<Operand2>());
	}

	public ColumnSet2(int size, ColumnList<Operand2> columns) {
		this.size = size;
		this.columns = columns;
	}

	public int getSize() {
		return this.size;
	}

	public ColumnList<Operand2> getColumns() {
		return this.columns;
	}
}
