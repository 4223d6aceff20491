package SelveVik;

/**
 * Static metadata for a single expression: always searchable, with no values or label of its own.
 */
class ColumnMetadataProvider implements MetadataProvider {
    private NamedTypeBase column;

    public ColumnMetadataProvider(NamedTypeBase column) {
        this.column = column;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public Object getValueAt(ResultCursor3 cursor, int i) throws Exception {
        return null;
    }

    @Override
    public String getColumnLabel(ResultCursor3 cursor) throws Exception {
        return null;
    }

    @Override
    public ColumnInfo2 getColumnDescriptor() {
        // The descriptor takes its name and namespace from the expression; everything else is
        // fixed.
        return new ColumnSpec3(-1, "", "", "", "", column.getLocalName(), column.getNamespace(),
                12, 0, 2000, 0, 0, false, false, false, true, true, false, false,
                null, null, null);
    }
}
