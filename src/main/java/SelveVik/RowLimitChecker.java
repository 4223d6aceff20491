package SelveVik;

/**
 * Decides whether the MaxRows setting may be added as a LIMIT to a statement: only to a query
 * that returns its rows, so a SELECT INTO (whose rows are written to a table) is left whole.
 */
class RowLimitChecker {
    private boolean limitApplicable;

    public void analyze(SqlStatement statement) {
        limitApplicable = statement != null && statement.asSelect() != null && statement.asSelectInto() == null;
    }

    public boolean canApplyLimit() {
        return limitApplicable;
    }
}
