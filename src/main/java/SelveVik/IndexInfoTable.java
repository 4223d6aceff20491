/*
 * Produces index-metadata rows for the tables reached through each configured driver entry.
 * buildResult gathers table names per entry: either the single alias, or every table the driver
 * lists. It then asks the driver for each table's index columns and turns each column into a row
 * with buildIndexRow. Columns that are neither primary keys nor carry index text are dropped, and
 * all rows come back as one list-backed result set.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

/**
 * IndexInfoTable is a table that contains a list of all columns used in a single or multicolumn index in the database.
 */
final class IndexInfoTable extends BaseTable {
    public IndexInfoTable(DatabaseDriverRegistry registry, ResultColumnInfo[] specs) throws Exception {
        super(registry, specs);
    }

    @Override
    public ResultRowCursor buildResult() throws Exception {
        List rows = new ArrayList();
        List tableNames = new ArrayList();

        for (DatabaseDriverEntry binding : this.copyConfig().entries) {
            // A nonempty alias narrows the scan to that one table, and the driver is never asked
            // to list tables.
            if (this.alias != null && this.alias.length() > 0) {
                tableNames.add(this.alias);
            } else {
                // stays empty when the tables cannot be listed
                Table[] tables = new Table[0];
                try {
                    tables = binding.driver.getImportedKeys((String) null, (String) null, (String) null);
                } catch (Exception e) {
                    // A failed table listing is only logged, at level 0, when a formatter is
                    // present; that entry then yields no rows.
                    if (this.formatter != null) {
                        this.formatter.log(0, this.label, StringUtil.getMessage(e));
                    }
                }

                for (Table tableColumn : tables) {
                    tableNames.add(tableColumn.getName());
                }
            }

            for (String name : (List<String>) tableNames) {
                ColumnDescriptor[] columnInfo = binding.driver.getIndexes(null, null, name);

                // Position restarts at 1 for each table and advances for every column, even one
                // that yields no row.
                int position = 1;
                for (ColumnDescriptor column : columnInfo) {
                    ResultRow row = this.buildIndexRow(binding, column, position++);
                    if (row != null) {
                        rows.add(row);
                    }
                }
            }

            // Cleared so that names found for this entry are not queried again against the next
            // entry's driver.
            tableNames.clear();
        }

        return new ListResultSet(this.columns, rows, this.converter);
    }

    private ResultRow buildIndexRow(DatabaseDriverEntry table, ColumnDescriptor column, int index) throws CodedException2 {
        ResultRow row = RowFactory.createWriter();
        row.setValue("TABLE_CATALOG", "def");
        row.setValue("TABLE_SCHEMA", table.name);
        row.setValue("TABLE_NAME", column.getTable());
        row.setValue("COLUMN_NAME", column.getColumnName());
        row.setValue("INDEX_SCHEMA", table.name);

        // The column's default-value text is treated as its index definition; empty means no
        // secondary index.
        String index_string = column.getDefaultValue();

        boolean hasIndex = !StringUtil.isEmpty(index_string);

        //handle primary keys, and indexes
        if (column.isPrimaryKey()) {
            // A primary-key column is reported under index name PRIMARY, with its position in all
            // three sequence fields, and any index text is ignored.
            row.setValue("SEQ_IN_INDEX", "" + index);
            row.setValue("ORDINAL_POSITION", "" + index);
            row.setValue("KEY_SEQ", "" + index);
            row.setValue("INDEX_NAME", "PRIMARY");
            return row;
        }

        if (hasIndex) {
            NamedColumn parsed = null;

            // A parse error is rethrown wrapped, so one malformed definition aborts the whole
            // result.
            try {
                parsed = RoutineParser.parseColumnName(new SqlTokenReader(index_string), (ResultNode) null);
            } catch (Exception e) {
                throw SqlExceptions.wrap((Throwable) e);
            }
            // Example: column "c" whose index text parses to name "ix" is reported as "c_ix",
            // always as a single-column index with sequence 1.
            row.setValue("INDEX_NAME", column.getColumnName() + "_" + parsed.getName());
            row.setValue("SEQ_IN_INDEX", "1");
            return row;
        }
        // Null tells buildResult to skip the column.
        return null;
    }
}
