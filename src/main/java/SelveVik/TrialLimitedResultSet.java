/*
 * Wraps a row cursor so that, once the trial rows are used up, string values come back as a trial
 * placeholder, while unrestricted columns keep their values. Each isAfterLast call lowers the
 * counter until it reaches zero, so it counts rows only when the caller checks isAfterLast once
 * per row.
 */
package SelveVik;

class TrialLimitedResultSet
extends DelegatingHandler {
    /**
     * A starting value of zero masks from the first row, while a negative value never reaches
     * zero, so nothing is masked.
     */
    private int remainingTrialRows;

    public TrialLimitedResultSet(ResultRowCursor resultSet, int trialRows) {
        super(resultSet);
        this.remainingTrialRows = trialRows;
    }

    @Override
    public boolean isAfterLast() throws Exception {
        if (this.remainingTrialRows > 0) {
            --this.remainingTrialRows;
        }
        return super.isAfterLast();
    }

    @Override
    public Object getObject(int columnIndex) throws Exception {
        ColumnDescriptor columnDescriptor;
        ColumnDescriptor[] columns;
        String placeholder;
        Object value = super.getObject(columnIndex);
        // once the trial rows are used up, string values are replaced by a placeholder cut to the column size
        if (this.remainingTrialRows == 0 && value instanceof String && (columns = super.getColumns()) != null && columnIndex < columns.length && !(columnDescriptor = columns[columnIndex]).isUnrestricted()) {
            value = placeholder = "N/A-Trial Version";
            if (columnDescriptor.getSize() < placeholder.length()) {
                value = placeholder.substring(0, columnDescriptor.getSize());
            }
        }
        return value;
    }
}
