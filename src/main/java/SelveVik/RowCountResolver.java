/*
 * Resolves an affected-row count after a bulk operation. process reads a LastResultInfo table from
 * the connection's BulkRowsManager, adding AffectedRows integers or counting true Success values,
 * and always releases the cursor and statement. processWithIssues takes the count from the first
 * issue row's @affectedrows attribute instead.
 */
package SelveVik;

import java.util.List;
import java.sql.Types;

public class RowCountResolver implements SecurityProcessor {

    @Override
    public int process(ConnectionView parameterMapping, NamedHandle parameters) throws Exception {
        int rowsEffected = 0;
        BulkRowsManager rowsManager = null;
        StatementHandle dataSet = null;
        ResultRowCursor dataTable = null;
        TableSource queryNode2 = TableSource.builder("LastResultInfo").build();

        try {
            // Try to resolve the rowsManager object from statement.
            if (parameterMapping instanceof ConnectionContext)
                rowsManager = ((ConnectionContext) parameterMapping).getRowsManager();
            // Reached both when the connection is not a ConnectionContext and when it has no rows
            // manager.
            if (rowsManager == null) {
                throw ErrorBuilder.create(ErrorCategory.BULK, "Unable to resolve the BulkRowsManager.");
            }

            dataSet = rowsManager.selectAllRows(queryNode2);
            dataTable = rowsManager.getTableInfo(queryNode2).fetchRows(dataSet, null, 0);
            ColumnList columnMap = new ColumnList(dataTable.getColumns());
            int succeedIndex = columnMap.indexOfColumn("Success", null);
            int colIndex = columnMap.indexOfColumn("AffectedRows", null);

            // An Integer AffectedRows value takes precedence; only when it is missing or not an
            // Integer does a true Success value add one.
            while (dataTable.isAfterLast()) {
                Object obj = new Object();
                if (colIndex >= 0)
                    obj = dataTable.getValueAt(colIndex, Types.INTEGER);

                if (obj instanceof Integer) {
                    rowsEffected += ((Integer) obj).intValue();
                } else if (succeedIndex >= 0) {
                    obj = dataTable.getValueAt(succeedIndex, Types.BOOLEAN);
                    if (obj instanceof Boolean) {
                        if (((Boolean) obj).booleanValue()) {
                            rowsEffected++;
                        }
                    }
                }
            }

        } finally {
            // Runs on both success and failure: the cursor is closed and then the statement is
            // reset, each only if it was created.
            if (dataTable != null) {
                dataTable.close();
            }
            if (dataSet != null) {
                dataSet.reset();
            }
        }

        return rowsEffected;
    }

    @Override
    public int processWithIssues(ConnectionView sql, NamedHandle statement, List<ResultRow> issuesRows) throws Exception {
        // Expects a non-empty list, since get(0) throws on an empty one.
        ResultRow firstRow = issuesRows.get(0);
        String ret = firstRow.getAttribute("@affectedrows");

        if (!StringUtil.isEmpty(ret)) {
            // A value that does not parse gives -1. The row is removed only when the attribute is
            // present, so the caller no longer sees it; otherwise the list is left unchanged.
            int effectiveCount = StringUtil.parseInt(ret, -1);
            issuesRows.remove(0);
            return effectiveCount;
        }

        return -1;
    }
}
