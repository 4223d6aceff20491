/*
 * Holds a fixed size and a list of column nodes; both are set once at construction and read back
 * through getters.
 */
package SelveVik;

public class ColumnSet2 {
	private final CloneableList<AbstractNode> columns;
	private final int size;

	public ColumnSet2(int size) {
		this(size, new CloneableList<AbstractNode>());
	}

	public ColumnSet2(int size, CloneableList<AbstractNode> columns) {
		this.size = size;
		this.columns = columns;
	}

	public int getSize() {
		return this.size;
	}

	public CloneableList<AbstractNode> getColumns() {
		return this.columns;
	}
}
