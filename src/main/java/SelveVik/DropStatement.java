/*
 * Parses a DROP DATABASE or DROP USER statement from a token reader into a scope and an object
 * name. It has no child nodes, so visiting does nothing.
 */
package SelveVik;

final class DropStatement extends ResultNode
{
    private AccessScope objectType;
    private String objectName;

    public DropStatement()
    {
        super(null);
    }

    /**
     * The object kind is read first. Any word other than DATABASE or USER raises a syntax error
     * quoting the token text and the reader's position.
     */
    public DropStatement(SqlTokenReader tokens)
            throws Exception
    {
        super(null);

        Token token = tokens.nextToken();

        if (token.matchesText("DATABASE"))
        {
            objectType = AccessScope.DATABASE;
        }
        else if (token.matchesText("USER"))
        {
            objectType = AccessScope.USER;
        }
        else
        {
            throw tokens
                    .syntaxError(ErrorChainFactory.format(
                            "Unknown token {0} encountered during parsing at position {1}", new Object[]
                            {
                                    token.text, Integer.valueOf(tokens.getPosition())
                            }));
        }

        // An optional IF EXISTS is consumed: the IF token is taken, then EXISTS is skipped.
        if (tokens.peekToken().matchesText("IF"))
        {
            tokens.nextToken();
            tokens.skipToken("EXISTS");
        }

        // The object name is read by LikeEscapeParser, and its pattern is kept as the name.
        LikeEscapeParser value = new LikeEscapeParser(tokens);
        value.parse();

        objectName = value.getPattern();
    }

    @Override
    public void accept(ExpressionVisitor v)
            throws Exception
    {
    }

    @Override
    public Object clone()
    {
        // Built through the no-argument constructor, which skips parsing, then given the same kind
        // and name.
        DropStatement d = new DropStatement();
        d.objectType = objectType;
        d.objectName = objectName;
        return d;
    }
}
