package SelveVik;

/**
 * ALTER TABLE ... ADD FOREIGN KEY statement.
 */
public class AddForeignKeyStatement extends AbstractQueryBlock {

    private final TableSource table;
    /**
     * The columns whose values make up the foreign key.
     */
    private final CloneableList<NamedTypeBase> columns;

    /**
     * Columns of the referenced table, matched in order with columns.
     */
    private final CloneableList<NamedTypeBase> referencedColumns;

    /**
     * Constructor.
     *
     * @param columns              columns of the foreign key
     * @param table                the referenced table
     * @param referencedColumns    referenced columns of the primary key
     */
    public AddForeignKeyStatement(CloneableList<NamedTypeBase> columns,
                                                   TableSource table,
                                                   CloneableList<NamedTypeBase> referencedColumns) {
        // Passes an empty column specification list, because the key columns are kept in this
        // class.
        super(CommandType.ADD_FOREIGN_KEY, new CloneableList<DdlColumnDefinition>(), false, false, false);
        this.columns = columns;
        this.table = table;
        this.referencedColumns = referencedColumns;
    }

    public CloneableList<NamedTypeBase> getColumns() {
        return columns;
    }

    /**
     * The referenced table.
     */
    public TableSource getReferencedTable() {
        return table;
    }


    public CloneableList<NamedTypeBase> getReferencedColumns() {
        return referencedColumns;

    }



}
