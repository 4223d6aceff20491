/*
 * Parses a MySQL USE statement from a token reader and keeps the name of the database it selects.
 * The constructor consumes the USE keyword, lets RoutineParser.skipHints pass over any hints, and
 * then takes the next token. clone builds a blank instance and fills it through copyFrom.
 */
package SelveVik;

class MySqlUseStatement extends ResultNode {

    private String databaseName;

    public MySqlUseStatement(SqlTokenReader reader, SqlNodeVisitor visitor) throws Exception {
        super(visitor);

        reader.expectToken("USE");
        RoutineParser.skipHints(this, reader);

        // The name is the text of one token, exactly as the reader yields it.
        this.databaseName = reader.nextToken().text;
    }

    /**
     * Used only by clone, which then fills the fields through copyFrom.
     */
    private MySqlUseStatement() {
        super(null);
    }

    public String getDatabaseName() {

        return this.databaseName;
    }

    @Override
    public void accept(ExpressionVisitor visitor) throws Exception {

    }

    @Override
    public Object clone() {
        MySqlUseStatement stmt = new MySqlUseStatement();
        stmt.copyFrom(this);
        return stmt;
    }

    @Override
    protected void copyFrom(ResultNode from) {
        super.copyFrom(from);
        // The cast assumes from is a MySqlUseStatement. Any other ResultNode throws
        // ClassCastException.
        this.databaseName = ((MySqlUseStatement) from).databaseName;

    }
}
