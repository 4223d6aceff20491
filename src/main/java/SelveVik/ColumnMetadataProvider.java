/*
 * Describes one typed column that has no row data. getValue and getText return null whatever the
 * cursor. Each getDescriptor call builds a new descriptor from the column's local name and
 * namespace, with every other argument fixed.
 */
package SelveVik;

/**
 * Static metadata for a single expression: read typed, with no values or label of its own.
 */
class ColumnMetadataProvider implements ColumnValueSource {
    private NamedTypeBase column;

    public ColumnMetadataProvider(NamedTypeBase column) {
        this.column = column;
    }

    @Override
    public boolean isTyped() {
        return true;
    }

    @Override
    public Object getValue(ResultRowCursor cursor, int i) throws Exception {
        return null;
    }

    @Override
    public String getText(ResultRowCursor cursor) throws Exception {
        return null;
    }

    @Override
    public ColumnDescriptor getDescriptor() {
        return new ResultColumnInfo(-1, "", "", "", "", column.getLocalName(), column.getNamespace(),
                12, 0, 2000, 0, 0, false, false, false, true, true, false, false,
                null, null, null);
    }
}
