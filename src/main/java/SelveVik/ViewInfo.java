package SelveVik;

import java.util.List;

/**
 * A user defined view of the data model tree. Like TableInfo, the columns stay null until loaded.
 */
class ViewInfo extends DataModelItem {
    private final String catalogName;
    private final String schemaName;
    private final String viewName;
    private List<ColumnSummary> columns;
    private String error;

    public ViewInfo(String catalogName, String schemaName, String viewName) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.viewName = viewName;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getViewName() {
        return viewName;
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
        return viewName;
    }

    @Override
    public String toString() {
        return viewName;
    }
}
