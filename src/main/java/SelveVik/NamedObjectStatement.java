/*
 * Parses a statement made of a type token, an identifier and a name into a label, a table source
 * built from that label and a name string, and carries the name over when cloned.
 */
package SelveVik;

/**
 * Represents an SQL statement for which a single object name is submitted.
 */
public class NamedObjectStatement extends ResultNode {
    private String name;

    public NamedObjectStatement(final SqlTokenReader t,
            final SqlNodeVisitor o) throws Exception {
        super(o);
        // The statement-type token is skipped unchecked; nextIdentifier supplies the label used to
        // build root.
        t.next(); // Skipping statement type;
        this.label = t.nextIdentifier().text;
        this.root = TableSource.builder(this.label).build();
        // The name is the text of the token returned by next(); finishStatement then handles
        // whatever follows.
        this.name = t.next().text;
        RoutineParser.finishStatement(this, t);
    }

    private NamedObjectStatement(final SqlNodeVisitor o) {
        super(o);
    }

    public String getName() {
        return this.name;
    }

    @Override
    public Object clone() {
        // Uses the private constructor with no parent, so no tokens are read before copyFrom fills
        // in the state.
        NamedObjectStatement copy = new NamedObjectStatement(null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(final ResultNode filterMe) {
        super.copyFrom(filterMe);
        this.name = ((NamedObjectStatement) filterMe).name;
    }

    @Override
    public void accept(final ExpressionVisitor u) throws Exception {
        // Nothing to visit.
    }
}
