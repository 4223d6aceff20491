/*
 * Parse node for transaction and lock statements. The constructor only checks the last token read
 * against the accepted keywords and throws error 393220 for anything else. The keyword fields are
 * never set here and are only carried over by clone, and visitors see nothing because accept does
 * no work.
 */
package SelveVik;

final class TransactionStatement extends ResultNode {
    private String keyword;
    private String[] keywords;

    public TransactionStatement(SqlTokenReader reader, SqlNodeVisitor ci) throws Exception {
        super(ci);
        Token token = reader.getLastToken();
        // Every accepted keyword branch is empty, so this chain only validates the token and
        // records nothing.
        if (token.matchesText("LOCK")) {
        } else if (token.matchesText("COMMIT")) {
        } else if (token.matchesText("ROLLBACK")) {
        } else if (token.matchesText("UNLOCK")) {
        } else if (token.matchesText("BEGIN")) {
        } else if (token.matchesText("END")) {
        } else if (token.matchesText("TRANSACTION")) {
        } else {
            throw SqlExceptions.create(RemotingMessages.builder("Unrecognized keyword: '{0}'.").setCode(393220)
                    .build());
        }
    }

    private TransactionStatement() {
        super(null);
    }

    @Override
    public Object clone() {
        // The private constructor passes a null visitor; copyFrom then fills in the state from
        // this node.
        TransactionStatement result = new TransactionStatement();
        result.copyFrom(this);
        return result;
    }

    @Override
    protected void copyFrom(ResultNode source) {
        super.copyFrom(source);
        // Source must be a TransactionStatement or this cast throws; the keywords array is shared,
        // not copied.
        TransactionStatement original = (TransactionStatement) source;
        this.keyword = original.keyword;
        this.keywords = original.keywords;
    }

    @Override
    public void accept(ExpressionVisitor vis) throws Exception {
        // do nothing
    }
}
