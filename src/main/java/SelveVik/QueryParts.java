/*
 * Holds three parts of a query: result columns, expressions and one KeyBundle clause.
 */
package SelveVik;

public final class QueryParts {
    private CloneableList<ResultColumn> tables;
    private CloneableList<AbstractNode> exprs;
    private KeyBundle clause;

    /**
     * Copies the array elements into fresh lists, so later changes to the arrays are not seen
     * here; null arrays throw.
     */
    public QueryParts(AbstractNode[] exprs, ResultColumn[] cols, KeyBundle clause) {
        this.tables = new CloneableList<>();
        this.exprs = new CloneableList<>();
        for (ResultColumn c : cols) {
            this.tables.add(c);
        }
        for (AbstractNode b : exprs) {
            this.exprs.add(b);
        }
        this.clause = clause;
    }

    /**
     * Returns the internal list itself, so changes made by callers change this object.
     */
    public CloneableList<ResultColumn> getTables() {
        return this.tables;
    }

    public CloneableList<AbstractNode> getExprs() {
        return this.exprs;
    }

    public KeyBundle getClause() {
        return this.clause;
    }
}
