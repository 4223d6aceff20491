package SelveVik;

class RowValuesNode extends NodeGroup {
    private String[][] values;
    private DomainName column;

    public RowValuesNode(String[][] values, DomainName column) {
        super(1);
        this.values = values;
        this.column = column;
    }

    @Override
    public Object clone() {
        // Children are cloned deeply, but the values array and the column are shared with the
        // original.
        RowValuesNode clone = new RowValuesNode(values, column);
        for (Request child : getChildren()) {
            clone.addChild((Request) child.clone());
        }
        clone.copyFrom((BaseCommand) this);
        return clone;
    }

    public DomainName getColumn() {
        return column;
    }

    public String[][] getValues() {
        return values;
    }
}
