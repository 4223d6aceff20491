/*
 * Builds a named PRIMARY KEY constraint clause from the column definitions flagged as primary key.
 * Each column name is quoted with the dialect kept by the constructor. The default dialect's copy
 * is used when the given dialect is null.
 */
package SelveVik;

/**
 * Builds the primary key constraint clause
 */
class PrimaryKeyClause extends SqlNodeVisitor {

    private DatabaseInfo dialect;
    private TableSource table = null;

    public PrimaryKeyClause(DatabaseInfo dialect) {
        if (dialect == null) {
            this.dialect = DatabaseInfo.DEFAULT.copy();
        } else {
            this.dialect = dialect.copy();
        }
    }

    /**
     * @param table the table to set
     */
    public void setTable(TableSource table) {
        this.table = table;
    }

    @Override
    public String printTables(CloneableList<DdlColumnDefinition> entries) throws Exception {
        StringBuilder cols = new StringBuilder();
        for (DdlColumnDefinition spec : entries) {
            if (spec.primaryKey) {
                if (cols.length() > 0) {
                    cols.append(", ");
                }
                cols.append(dialect.quoteIdentifier(spec.name));
            }
        }
        // With no primary-key columns the result is null, and no clause text is produced.
        if (cols.length() > 0) {
            StringBuilder sql = new StringBuilder();
            sql.append("CONSTRAINT pk_");
            // Append a portion of the hash of the table name and columns.
            final String tableName = (table != null ? table.getName() : "");
            sql.append(StringUtil.hash(tableName + "_" + cols.toString()).substring(0, 8));
            // The name is pk_, then the first 8 characters of the hash of "table_columns", then
            // "_", then the first 8 characters of a new id. The result looks like "CONSTRAINT
            // pk_hhhhhhhh_iiiiiiii PRIMARY KEY(a, b)". The id part makes two calls for the same
            // table give different names.
            sql.append("_").append(StringUtil.newId().substring(0, 8));
            sql.append(" PRIMARY KEY(");
            sql.append(cols.toString());
            sql.append(")");
            return sql.toString();
        } else {
            return null;
        }
    }
}
