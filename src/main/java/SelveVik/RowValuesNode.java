/*
 * Result node that holds a two-dimensional grid of string values and a TableSource, and supports
 * cloning.
 */
package SelveVik;

class RowValuesNode extends NodeGroup {
    private String[][] values;
    private TableSource column;

    public RowValuesNode(String[][] values, TableSource column) {
        super(1);
        this.values = values;
        this.column = column;
    }

    @Override
    public Object clone() {
        // The clone shares the values array and column, clones each child row set, then copies the
        // ResultNode state with copyFrom.
        RowValuesNode clone = new RowValuesNode(values, column);
        for (BoundedRowSet child : getChildRowSets()) {
            clone.addChild((BoundedRowSet) child.clone());
        }
        clone.copyFrom((ResultNode) this);
        return clone;
    }

    public TableSource getColumn() {
        return column;
    }

    public String[][] getValues() {
        return values;
    }
}
