package SelveVik;

/**
 * A parsed USE statement. It keeps only the token that follows USE as the database name.
 */
class UseStatement2 extends ResultNode {

    private String databaseName;

    public UseStatement2(SqlTokenReader reader, SqlNodeVisitor visitor) throws Exception {
        super(visitor);

        reader.expectToken("USE");
        // Statement setup runs after USE has been consumed and before the name token is read.
        RoutineParser.skipHints(this, reader);

        this.databaseName = reader.nextToken().text;
    }

    /**
     * Used only by clone, which fills the fields through copyFrom.
     */
    private UseStatement2() {
        super(null);
    }

    public String getDatabaseName() {

        return this.databaseName;
    }

    /**
     * A USE statement has no child expressions to visit.
     */
    @Override
    public void accept(ExpressionVisitor visitor) throws Exception {

    }

    @Override
    public Object clone() {
        UseStatement2 stmt = new UseStatement2();
        stmt.copyFrom(this);
        return stmt;
    }

    @Override
    protected void copyFrom(ResultNode from) {
        super.copyFrom(from);
        // The cast assumes from is a UseStatement2. Any other ResultNode throws
        // ClassCastException.
        this.databaseName = ((UseStatement2) from).databaseName;

    }
}
