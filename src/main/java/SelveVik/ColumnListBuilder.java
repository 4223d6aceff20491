/*
 * Produces column metadata for one table. collectColumns turns each ColumnDescriptor from the
 * driver into a row of string values, under both descriptive keys and SHOW COLUMNS style keys.
 * buildColumns passes those rows through LikeFilter on the ColumnName key and turns each collected
 * row into a ColumnDefinition, using the session charset index and a maximum byte count per
 * character. The table name and connection come from the setters of MetadataQueryBase, which must
 * be called first.
 */
package SelveVik;

import java.util.Vector;

final class ColumnListBuilder extends MetadataQueryBase {
    private SystemVariables systemVariables;

    public ColumnListBuilder(SystemVariables systemVariables) {
        this.systemVariables = systemVariables;
    }

    public AbstractMarker buildColumns() throws Exception {
        // Needs tableName and connection already set; the rows come back as a raw Vector and are
        // copied into a typed array for the filter.
        Vector columns = collectColumns(this.pattern, this.tableName, this.connection);
        ResultRow[] rows = new ResultRow[columns.size()];

        for(int i = 0; i < columns.size(); ++i) {
            rows[i] = (ResultRow)columns.get(i);
        }

        int collationId = this.systemVariables.getCharsetIndex();
        int maxBytes = this.maxCharBytes();
        Vector matches = new Vector();
        // The filter adds its chosen rows to matches. Only those rows become definitions, in the
        // order they were added.
        LikeFilter.collectMatchingRows(rows, "ColumnName", (AbstractUpdateCommand)null, matches);
        ColumnDefinition[] definitions = new ColumnDefinition[matches.size()];

        for(int i = 0; i < matches.size(); ++i) {
            definitions[i] = InfoSchemaColumns.fromRowData((ResultRow)matches.get(i), collationId, maxBytes);
        }

        return new ParameterList(definitions);
    }

    /**
     * Every value is stored as a string. Booleans and numbers are concatenated with an empty
     * string, so true becomes the text "true".
     */
    public static Vector collectColumns(String pattern, String tableName, AbstractDatabaseDriver connection) throws Exception {
        ColumnDescriptor[] infos = connection.getTableColumns((String)null, (String)null, tableName);
        Vector rows = new Vector();

        for(int i = 0; i < infos.length; ++i) {
            // The TYPE and MySqlDataType keys hold the same DDL type string, and FIELD repeats
            // ColumnName.
            ResultRow row = new MultiValueStore();
            row.setValue("TableName", infos[i].getTableName());
            row.setValue("ColumnName", infos[i].getColumnName());
            row.setValue("IsNullable", infos[i].isNullable() + "");
            row.setValue("DataType", infos[i].getDataType() + "");
            row.setValue("ColumnSize", infos[i].getColumnSize() + "");
            row.setValue("IsKey", infos[i].isKey() + "");
            row.setValue("MySqlDataType", MysqlTypes.toDdlType(infos[i].getDataType(), infos[i].getColumnSize(), infos[i].getPrecision(), infos[i].getScale(), true));
            row.setValue("FIELD", infos[i].getColumnName());
            row.setValue("TYPE", MysqlTypes.toDdlType(infos[i].getDataType(), infos[i].getColumnSize(), infos[i].getPrecision(), infos[i].getScale(), true));
            row.setValue("NULL", infos[i].isNullable() ? "YES" : "NO");
            // A key column is reported as PRI; any other column is reported as NO, not as an empty
            // string.
            row.setValue("KEY", infos[i].isKey() ? "PRI" : "NO");
            row.setValue("DEFAULT", "NULL");
            // Either an auto-increment column or a database-generated column is marked
            // auto_increment.
            row.setValue("EXTRA", !infos[i].isAutoIncrement() && !infos[i].isDbGenerated() ? "" : "auto_increment");
            row.setValue("PRIVILEGES", "select,insert,update,references");
            row.setValue("COMMENT", "");
            row.setValue("COLUMNSIZE", infos[i].getColumnSize() + "");
            rows.add(row);
        }

        return rows;
    }

    /**
     * Reads the results charset from the session's local store and falls back to the connection
     * charset when that value is empty or null.
     */
    private int maxCharBytes() {
        String charset = this.systemVariables.getScope().localStore.get(SessionVariables.characterSetResults);
        if (!StringUtil.hasText(charset)) {
            charset = this.systemVariables.getScope().localStore.get(SessionVariables.characterSetConnection);
        }

        CharsetInfo info = CharsetInfo.forName(charset);
        // When the charset name is unknown to CharsetInfo, 8 bytes per character is assumed.
        return info != null ? info.getMaxBytesPerChar() : 8;
    }
}
