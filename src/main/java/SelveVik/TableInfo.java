package SelveVik;

import java.util.List;

/**
 * A table of the data model tree as the driver's metadata lists it. The columns stay null until
 * loaded, so they are fetched once and then kept; error holds why loading them failed.
 */
class TableInfo extends DataModelItem {
    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String tableType;
    private final String description;
    private List<ColumnSummary> columns;
    private String error;

    public TableInfo(String catalogName, String schemaName, String tableName, String tableType, String description) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.tableType = tableType;
        this.description = description;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableType() {
        return tableType;
    }

    public String getDescription() {
        return description;
    }

    public List<ColumnSummary> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnSummary> columns) {
        this.columns = columns;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    @Override
    public String getName() {
        return tableName;
    }

    @Override
    public String toString() {
        return tableName;
    }
}
