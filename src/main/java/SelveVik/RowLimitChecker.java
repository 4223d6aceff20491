package SelveVik;

/**
 * Decides whether the MaxRows setting may be added as a LIMIT to a statement: only to a query
 * that returns its rows, so a SELECT INTO (whose rows are written to a table) is left whole, and
 * not to one with aggregation or GROUP BY (as the MaxRows property describes itself).
 */
class RowLimitChecker {
    private boolean limitApplicable;

    public void analyze(SqlStatement statement) {
        BoundedRowSet select = statement == null ? null : statement.asSelect();
        limitApplicable = select != null && statement.asSelectInto() == null
            && (select.getGroupBy() == null || select.getGroupBy().isEmpty())
            && !AggregateChecker.containsAggregate(select.createEntries());
    }

    public boolean canApplyLimit() {
        return limitApplicable;
    }
}
