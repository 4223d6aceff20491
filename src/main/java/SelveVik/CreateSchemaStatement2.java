/*
 * Parses a statement of the form leading token, SCHEMA, optional IF NOT EXISTS, then a name, into
 * a node that holds the name and the flag. clone copies both through copyFrom.
 */
package SelveVik;

public class CreateSchemaStatement2 extends ResultNode {

    private boolean ifNotExists = false;

    private String schemaName = "";

    /**
     * Used by clone with a null visitor; the fields keep their defaults until copyFrom fills them.
     */
    public CreateSchemaStatement2(SqlNodeVisitor params) {
        super(params);
    }

    public CreateSchemaStatement2(SqlTokenReader tokenReader,
            SqlNodeVisitor connInfo) throws Exception {
        super(connInfo);
        tokenReader.nextToken();
        tokenReader.skipToken("SCHEMA");

        Token t = tokenReader.peekToken();

        // IF is consumed by nextToken; NOT and EXISTS after it are skipped explicitly.
        if (t.matchesText("IF")) {
            tokenReader.nextToken();
            tokenReader.skipToken("NOT");
            tokenReader.skipToken("EXISTS");
            ifNotExists = true;
            t = tokenReader.peekToken();
        }

        // An empty token where the name should be means the statement ended early, which raises a
        // syntax error.
        if (t.isEmptyToken())
            throw tokenReader.syntaxError(ErrorChainFactory
                    .format("Expected schema name but statement ended prematurely."));

        schemaName = t.text;

        // Consumes the name token, so the reader ends up past everything this constructor parsed.
        tokenReader.nextToken();
    }

    public boolean isIfNotExists() {
        return ifNotExists;
    }

    public String getSchemaName() {
        return schemaName;
    }

    /**
     * The node has no children, so visiting does nothing.
     */
    @Override
    public void accept(ExpressionVisitor tls) throws Exception {
    }

    @Override
    public Object clone() {
        CreateSchemaStatement2 cloned = new CreateSchemaStatement2(null);
        cloned.copyFrom(this);
        return cloned;
    }

    @Override
    protected void copyFrom(ResultNode c) {
        super.copyFrom(c);
        // The unchecked cast means copyFrom expects another CreateSchemaStatement2.
        CreateSchemaStatement2 other = (CreateSchemaStatement2) c;
        ifNotExists = other.ifNotExists;
        schemaName = other.schemaName;
    }
}
