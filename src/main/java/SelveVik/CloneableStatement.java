/*
 * Parses a routine name, skipping the current token first, and stores it as a rebuilt TableSource
 * root whose name becomes the label. accept hands that root to the visitor as a routine.
 */
package SelveVik;

final class CloneableStatement
extends ResultNode {
    public CloneableStatement(final SqlTokenReader tknr, final SqlNodeVisitor tp) throws Exception {
        super (tp);
        // Moves past the current token so that parseName starts at the name.
        tknr.nextToken ();
        final TableSource qnName = RoutineParser.parseName (tknr);
        root = TableSource
        .builderOf (qnName.getSchema (), qnName.getTable(), qnName.getName ())
        .build ();
        label = root.getName ();
    }

    private CloneableStatement() {
        super (null);
    }

    @Override
    public void accept(final ExpressionVisitor v) throws Exception {
        v.visitRoutine (root);
    }

    @Override
    public Object clone() {
        // The private constructor builds an empty node, and copyFrom then fills it from this one.
        CloneableStatement csClone = new CloneableStatement();
        csClone.copyFrom (this);
        return csClone;
    }

    @Override
    protected void copyFrom(final ResultNode cs) {
        super.copyFrom (cs);
    }
}
