/*
 * Base for merge WHEN clauses. It holds the action given at construction and returns it unchanged.
 */
package SelveVik;

public abstract class MergeWhenClause {

    MergeAction value;

    public MergeWhenClause(MergeAction v) {
        value = v;
    }

    public MergeAction getValue() {
        return value;
    }
}
