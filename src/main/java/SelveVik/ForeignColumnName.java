package SelveVik;

/**
 * A column and the column its foreign key references, as MySQLDataContext reads them from
 * SYS_FOREIGNKEYS: catalog holds the local column name, then the referenced catalog, schema,
 * table and column (only one of the referenced catalog and schema is set).
 */
class ForeignColumnName {
    String catalog;
    String schema;
    String table;
    String column;
    String alias;

    ForeignColumnName(String catalog, String schema, String table, String column, String alias) {
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.column = column;
        this.alias = alias;
    }
}
