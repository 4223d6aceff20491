/*
 * Defines a 15-column metadata table of index entries and builds its select, filter and insert
 * statements. It also turns stored rows back into ColumnInfo records. The constructor fixes the
 * column order that the insert template and the positions in readIndexes both depend on.
 * readIndexes gathers each row into a ColumnComparator, which builds the returned array.
 */
package SelveVik;

import java.sql.Types;

class IndexInfoSet extends ColumnsTableDefinition {
    public IndexInfoSet(TableSource queryNode) {
        // The 15 passed to init equals the number of columns added below.
        init(queryNode, 15);

        this.columnList.add(newColumnDef("Index", "INTEGER", null));
        this.columnList.add(newColumnDef("Ordinal", "INTEGER", null));
        this.columnList.add(newColumnDef("CatalogName", "VARCHAR", "512"));
        this.columnList.add(newColumnDef("SchemaName", "VARCHAR", "512"));
        this.columnList.add(newColumnDef("TableName", "VARCHAR", "512"));
        this.columnList.add(newColumnDef("ColumnName", "VARCHAR", "512"));
        this.columnList.add(newColumnDef("IndexName", "VARCHAR", "512"));
        this.columnList.add(newColumnDef("SortOrder", "VARCHAR", "20"));
        this.columnList.add(newColumnDef("IsUnique", "BIT", null));
        this.columnList.add(newColumnDef("IsPrimary", "BIT", null));
        this.columnList.add(newColumnDef("Type", "INTEGER", null));
        this.columnList.add(newColumnDef("ExtraInfo", "TEXT", "10000"));
        this.columnList.add(newColumnDef("CreateTime", "TIMESTAMP", null));
        this.columnList.add(newColumnDef("Version", "VARCHAR", "50"));
        this.columnList.add(newColumnDef("Edition", "VARCHAR", "50"));

        // The select lists the 14 columns after Index, ordered by Index.
        this.columnQuery = buildSelect(new String[] { "Ordinal",
                "CatalogName", "SchemaName", "TableName", "ColumnName",
                "IndexName", "SortOrder", "IsUnique", "IsPrimary", "Type",
                "ExtraInfo", "CreateTime", "Version", "Edition" }, null, null,
                new String[] { "Index" });

        // Both arguments are null, so the filter is built with no column names and no values.
        this.tableQuery = buildWhere((String[]) null, (Object[]) null);

        // The first 13 columns take the named parameters @p0 to @p12 in order, while Version and
        // Edition take this table's version and edition fields as they stand when the constructor
        // runs.
        this.columnsTemplate = buildInsert(new String[] { "Index",
                "Ordinal", "CatalogName", "SchemaName", "TableName",
                "ColumnName", "IndexName", "SortOrder", "IsUnique",
                "IsPrimary", "Type", "ExtraInfo", "CreateTime", "Version",
                "Edition" }, new Object[] { new NamedValueRef("@p0"),
                new NamedValueRef("@p1"),
                new NamedValueRef("@p2"),
                new NamedValueRef("@p3"),
                new NamedValueRef("@p4"),
                new NamedValueRef("@p5"),
                new NamedValueRef("@p6"),
                new NamedValueRef("@p7"),
                new NamedValueRef("@p8"),
                new NamedValueRef("@p9"),
                new NamedValueRef("@p10"),
                new NamedValueRef("@p11"),
                new NamedValueRef("@p12"), this.version,
                this.edition });
    }

    public ColumnInfo[] readIndexes(ResultRowCursor cursor)
            throws Exception {
        ColumnComparator columnReader = new ColumnComparator();
        JsonConverter jsonParser = new JsonConverter();

        boolean isFirst = true;

        while (cursor.isAfterLast()) {
            // Only the first row's CreateTime goes to checkExpired; later rows are not checked.
            if (isFirst) {
                checkExpired(cursor.getValueAt(11, Types.TIMESTAMP));
                isFirst = false;
            }

            // Positions count from the select list, which leaves out Index, so 0 is Ordinal and 11
            // is CreateTime; Version and Edition at 12 and 13 are not read here.
            int ordinal = ((Integer) cursor.getValueAt(0, Types.INTEGER)).intValue();
            // The type code 12 equals java.sql.Types.VARCHAR.
            String catalogName = (String) cursor.getValueAt(1,
                    12);
            String schemaName = (String) cursor.getValueAt(2,
                    12);
            String tableName = (String) cursor.getValueAt(3,
                    12);
            String columnName = (String) cursor.getValueAt(4,
                    12);
            String indexName = (String) cursor.getValueAt(5,
                    12);
            String sortOrder = (String) cursor.getValueAt(6,
                    12);

            // These cells must hold non-null values, since unboxing a null Boolean or Integer
            // throws NullPointerException.
            boolean isUnique = ((Boolean) cursor.getValueAt(7, Types.BOOLEAN)).booleanValue();
            boolean isPrimary = ((Boolean) cursor.getValueAt(8, Types.BOOLEAN)).booleanValue();

            int channelType = ((Integer) cursor.getValueAt(9, Types.INTEGER)).intValue();

            String extraInfo = (String) cursor.getValueAt(10,
                    12);

            // ColumnInfo takes indexName before columnName and sortOrder after the type, unlike
            // the row order; ExtraInfo is parsed as JSON before it is passed in.
            columnReader.add(new ColumnInfo(catalogName, schemaName, tableName,
                    indexName, columnName, isUnique, isPrimary, channelType, sortOrder, ordinal, jsonParser.parse(extraInfo)));
        }

        // Ordering and grouping of the collected entries are left to ColumnComparator.buildIndex.
        return columnReader.buildIndex();
    }
}
