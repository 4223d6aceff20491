package SelveVik;

/**
 * An ALTER COLUMN command.
 */
public final class AlterColumnCommand extends AbstractQueryBlock {

    /**
     * Instantiate a new <code>AlterColumnCommand</code> object.
     *
     * @param columns_ a <code>CloneableList</code> of <code>DdlColumnDefinition</code>
     * elements
     */
    public AlterColumnCommand(final CloneableList<DdlColumnDefinition> columns_) {
        // The three false flags are fixed for every ALTER COLUMN command; only the column list
        // changes between instances.
        super(
            CommandType.ALTER_COLUMN,
            columns_,
            false,
            false,
            false);
    }
}
