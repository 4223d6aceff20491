package SelveVik;

/**
 * Wraps plain columns into an alias bound to the root node.
 */
final class DateTimeRewriteRule implements Comparison {
    /**
     * The root node containing the column to map.
     */
    private TableSource root;

    /**
     * Remembers the root node used for the wrapped columns.
     */
    public Comparison setRoot(TableSource node) {
	// Must be called before combine, which reads root.
	this.root = node;
	return this;
    }

    /**
     * {@inheritDoc}
     *
     * <p><strong>Implementation Comparison:</strong><br>
     * Consumes only columns without a table.</p>
     */
    @Override
    public boolean matches(AbstractNode two, AbstractNode three) {
	// Only the first operand is checked; the second is ignored.
	return two instanceof NamedColumn && ((NamedColumn) two).getTable() == null;
    }

    /**
     * {@inheritDoc}
     *
     * <p><strong>Implementation Comparison:</strong><br>
     * Wraps the column, keeping its alias if it has one.</p>
     */
    @Override
    public AbstractNode combine(AbstractNode one, AbstractNode item) {
	// Relies on matches having accepted a NamedColumn; any other node throws ClassCastException.
	NamedColumn field = (NamedColumn) one;
	if (field.hasAlias()) {
	    return new AliasBuilder().setExpression(field).setDataType(root)
		    .setAlias(field.getAlias()).build();
	}
	return new AliasBuilder().setExpression(field).setDataType(root).build();
    }
}
