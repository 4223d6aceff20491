package SelveVik;

/**
 * The FROM part of a statement: "FROM" followed by a comma-separated list.
 */
final class FromClause extends AbstractStatementBase {

    public FromClause() {
        super();
    }

    /**
     * Parses the FROM part of the statement.
     *
     * @param tokens reader
     * @throws java.lang.Exception          if some other error occurs
     */
    public FromClause(SqlTokenReader tokens) throws Exception {
        super(tokens);
        // The FROM keyword is required; after it, one or more patterns separated by commas are
        // parsed.
        tokens.skipToken("FROM");

        // Now parse the list of aliases.
        final LikeEscapeParser aliasParser = new LikeEscapeParser(tokens);
        while (true) {
            aliasParser.parse();

            aliases.add(aliasParser.getPattern());

            // Else check if a comma follows.
            if (!tokens.peekToken().isSymbol(",")) {
                break;
            }
            // There might be another alias after this.
            tokens.nextToken();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object clone() {
        FromClause clause = new FromClause();
        // The clone shares the alias list and context objects with the original rather than
        // copying them.
        clause.aliases = aliases;
        clause.session = session;
        clause.queryContext = queryContext;
        clause.names3 = names3;
        return clause;
    }
}
