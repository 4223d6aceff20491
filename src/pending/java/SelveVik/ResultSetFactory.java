package SelveVik;

import java.util.Vector;

/**
 * Builds the columns result for an information-schema query using the context, table name and
 * statement.
 */
final class ResultSetFactory extends InfoSchemaQuery {

    public AbstractMarker execute() throws Exception {
        ColumnDefinition[] columns = InfoSchemaColumns.columnsColumns(false);
        Vector rows = InfoSchemaRows.columnsRows(context, tableName, statement);
        return new ResultSetCursor2(context, columns, rows);
    }
}
