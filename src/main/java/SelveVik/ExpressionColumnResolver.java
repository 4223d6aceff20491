package SelveVik;

/**
 * Resolves the select items of a formula query (CacheQueryStatement) for the local evaluation of
 * its formulas. An item that the expanded query selected, such as a formula's argument column,
 * resolves to the result column at its position in that query; a formula item of the original
 * query resolves to its column metadata, when that could be read.
 */
class ExpressionColumnResolver extends CriteriaResolver {

    private final CloneableList<NamedTypeBase> formulaItems;
    private final CloneableList<NamedTypeBase> selectedItems;
    private final ColumnDescriptor[] formulaColumns;
    private final ColumnDescriptor[] resultColumns;

    public ExpressionColumnResolver(CloneableList<NamedTypeBase> formulaItems, CloneableList<NamedTypeBase> selectedItems,
            ColumnDescriptor[] formulaColumns, ColumnDescriptor[] resultColumns) {
        this.formulaItems = formulaItems;
        this.selectedItems = selectedItems;
        this.formulaColumns = formulaColumns;
        this.resultColumns = resultColumns;
    }

    @Override
    public ColumnDescriptor resolveCriteria(TableSource table, NamedTypeBase item) throws Exception {
        ColumnDescriptor column = lookup(selectedItems, resultColumns, item);
        if (column == null) {
            column = lookup(formulaItems, formulaColumns, item);
        }
        return column;
    }

    private static ColumnDescriptor lookup(CloneableList<NamedTypeBase> items, ColumnDescriptor[] columns, NamedTypeBase item) {
        if (items == null || columns == null) {
            return null;
        }
        int ix = items.indexOf(item);
        return ix > -1 && ix < columns.length ? columns[ix] : null;
    }
}
