package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * A query the data model panel runs: the SQL and the most rows to show go in, the result columns
 * and rows, or the error, come back.
 */
class QueryRequest {
    private final String query;
    private final int maxRows;
    private String error;
    private List<ColumnSummary> columns = new ArrayList<ColumnSummary>();
    private List<ObjectArrayHolder> rows = new ArrayList<ObjectArrayHolder>();

    public QueryRequest(String query, int maxRows) {
        this.query = query;
        this.maxRows = maxRows;
    }

    public String getQuery() {
        return query;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<ColumnSummary> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnSummary> columns) {
        this.columns = columns;
    }

    public List<ObjectArrayHolder> getRows() {
        return rows;
    }

    public void setRows(List<ObjectArrayHolder> rows) {
        this.rows = rows;
    }
}
