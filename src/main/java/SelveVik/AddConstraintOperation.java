package SelveVik;

public final class AddConstraintOperation extends AbstractQueryBlock {
    private final QueryNode2 node;
    private final ElementHolder holder;

    public AddConstraintOperation(QueryNode2 node, ElementHolder holder) {
        super(CommandType.ADD_CONSTRAINT);
        this.node = node;
        this.holder = holder;
    }

    public AddConstraintOperation(ElementHolder holder) {
        this((QueryNode2)null, holder);
    }

    public ElementHolder getHolder() {
        return this.holder;
    }

    public QueryNode2 getNode() {
        return this.node;
    }
}
