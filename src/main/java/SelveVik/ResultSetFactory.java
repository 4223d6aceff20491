package SelveVik;

import java.util.Vector;

/**
 * Builds the columns result for an information-schema query using the schema, table name and
 * driver.
 */
final class ResultSetFactory extends InfoSchemaQuery {

    public AbstractMarker execute() throws Exception {
        ColumnDefinition[] columns = InfoSchemaColumns.columnsColumns(false);
        Vector rows = ColumnListBuilder.collectColumns(schemaName, tableName, database);
        return new MysqlQueryResult(schemaName, columns, rows);
    }
}
