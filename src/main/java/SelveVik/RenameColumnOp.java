package SelveVik;

/**
 * Alter operation that renames a column.
 *
 */
public final class RenameColumnOp extends AbstractQueryBlock {

    private final NamedTypeBase from;
    private final NamedTypeBase to;

    public RenameColumnOp(NamedTypeBase from, NamedTypeBase to) {
        super(CommandType.RENAME_COLUMN, new CloneableList<DdlColumnDefinition>(), false, false, false);

        this.from = from;
        this.to = to;
    }

    /**
     * Returns the current column name.
     *
     * @return the old column name
     */
    public NamedTypeBase getFrom() {
        return from;
    }

    /**
     * Returns the new column name.
     *
     * @return the new column name
     */
    public NamedTypeBase getTo() {
        return to;
    }

}
