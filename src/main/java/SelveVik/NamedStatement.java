/*
 * Parses a statement made of a leading token and a name, then hands it to RoutineParser to finish;
 * clone copies the name through copyFrom.
 */
package SelveVik;

public class NamedStatement extends ResultNode {

    private String name;

    public NamedStatement(SqlTokenReader tokenReader,
            SqlNodeVisitor connectionLayer) throws Exception {
        super(connectionLayer);
        tokenReader.nextToken();
        // Skips the leading token and takes the text of the next token as the name.
        name = tokenReader.nextToken().text;
        RoutineParser.finishStatement(this, tokenReader);
    }

    /**
     * Used only by clone; the name stays null until copyFrom sets it.
     */
    private NamedStatement(SqlNodeVisitor connectionLayer) {
        super(connectionLayer);
    }

    public String getName() {
        return name;
    }

    @Override
    public void accept(ExpressionVisitor tls) throws Exception {
    }

    @Override
    public Object clone() {
        NamedStatement cloned = new NamedStatement(null);
        cloned.copyFrom(this);
        return cloned;
    }

    @Override
    protected void copyFrom(ResultNode c) {
        super.copyFrom(c);
        NamedStatement other = (NamedStatement) c;
        name = other.name;
    }
}
