package SelveVik;

public class UseStatement extends ResultNode
{
    /**
     * Database name.
     */
    private String database = null;

    /**
     * Create a command from the given postion and parser information.
     * @param context the parser context.
     * @param id the parser.
     * @throws Exception if a parsing error occurs.
     */
    public UseStatement(SqlTokenReader context, SqlNodeVisitor id) throws Exception
    {
        // Parses "USE <database>"; the statement must end right after the name.
        super(id);
        context.expectToken("USE");
        RoutineParser.skipHints(this, context);
        this.database = context.nextToken().text;

        // Extra tokens or a missing name report the current position as a syntax error.
        if (!context.isAtEnd() || this.database == null) {
            throw context.syntaxError(
            		ErrorChainFactory.format("Syntax error near [{0}]",
            				context.getPosition()));
        }
    }

    /**
     * Used only by clone, which fills the fields afterwards through copyFrom.
     */
    private UseStatement(SqlNodeVisitor id)
    {
        super(id);
    }

    /**
     * Produces no serializer output.
     */
    @Override
    public void accept(ExpressionVisitor visitor) throws Exception
    {}

    /**
     * Get the name of the data base to use.
     * @return  the name of the data base.
     */
    public String getDatabase()
    {
        return this.database;
    }

    /**
     * Return a copy of this item.
     * @return a copy of this item.    */
    @Override
    public Object clone()
    {
        UseStatement command = new UseStatement(null);
        command.copyFrom(this);
        return command;
    }

    /**
     * Copy from the given structure to this object.
     * @param  item the item to copy.    */
    @Override
    protected void copyFrom(ResultNode item)
    {
        super.copyFrom(item);
        // Assumes the item is a UseStatement; any other type throws ClassCastException.
        this.database = ((UseStatement) item).database;
    }
}
