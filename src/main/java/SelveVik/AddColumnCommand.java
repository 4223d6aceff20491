package SelveVik;

/**
 * Command that adds columns.
 */
public final class AddColumnCommand extends AbstractQueryBlock {
    /**
     * Constructs the command.
     *
     * @param columns     The column list.
     */
    public AddColumnCommand(
        CloneableList<DdlColumnDefinition> columns,
        boolean trackEvents,
        boolean join) {
        // The super constructor takes join before trackEvents, the reverse of this constructor's
        // order.
        super(
            CommandType.ADD_COLUMN,
            columns,
            join,
            trackEvents,
            false);
    }
}
