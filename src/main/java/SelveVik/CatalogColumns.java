/*
 * Wraps a SharedResultCursor as a command and registers itself with it. setCatalogName must run
 * before getColumns, because only loadColumns builds the descriptor array; until then getColumns
 * returns null. Rows given to readRow pass straight to setRow. isReadOnly reports whether the
 * wrapped cursor is open.
 */
package SelveVik;

/**
 * Command whose column descriptors carry the catalog name set through
 * {@link #setCatalogName(String)}.
 */
class CatalogColumns extends CommandWrapper implements ParameterizedCommand {
    private String catalogName;
    private ColumnDescriptor[] columns;

    CatalogColumns(SharedResultCursor conn) {
        super(conn, conn.getStats(), true);
        conn.registerCommand(this);
    }

    /**
     * Rebuilds the whole array on each call, so a later setCatalogName replaces every descriptor.
     * Each copy keeps all attributes of the inner column except the catalog, which becomes
     * catalogName.
     */
    private void loadColumns() throws Exception {
        ColumnDescriptor[] selectColumns = getInner().getColumns();
        columns = new ColumnDescriptor[selectColumns.length];
        for (int i = 0; i < selectColumns.length; i++) {
            ColumnDescriptor dminfo = selectColumns[i];
            // The argument order must match ResultColumnInfo's constructor; the second argument is
            // the catalog slot.
            ResultColumnInfo col = new ResultColumnInfo(dminfo.getOrdinal(), catalogName, dminfo.getSchemaName(),
                    dminfo.getTableName(), dminfo.getSourceName(), dminfo.getName(), dminfo.getLabel(),
                    dminfo.getDataType(), dminfo.getSize(), dminfo.getColumnSize(), dminfo.getPrecision(),
                    dminfo.getScale(), dminfo.isDbGenerated(), dminfo.isOwnedByDb(), dminfo.isHidden(),
                    dminfo.isNullable(), dminfo.isReadonly(), dminfo.isPrimaryKey(), dminfo.isAutoIncrement(),
                    dminfo.getRemarks(), dminfo.getDefaultValue(), dminfo.getExtras());
            columns[i] = col;
        }
    }

    @Override
    public ColumnDescriptor[] getColumns() {
        return columns;
    }

    @Override
    public boolean isReadOnly() throws Exception {
        return ((SharedResultCursor) getInner()).isOpen();
    }

    @Override
    public void readRow(Object[] data) {
        setRow(data);
    }

    @Override
    public void setCatalogName(String name) throws Exception {
        // The name is stored before loadColumns runs because loadColumns reads the field.
        catalogName = name;
        loadColumns();
    }
}
