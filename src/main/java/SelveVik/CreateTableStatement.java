package SelveVik;

/**
 * Parser for create table statement.
 */
public class CreateTableStatement extends ResultNode 
{
    private CloneableList<DdlColumnDefinition> columns = 
        new CloneableList<DdlColumnDefinition>();

    private boolean exists = false;

    private BoundedRowSet asQuery = null;

    /**
     * The words between the first token and TABLE.
     */
    private String tableComment = "";

    /**
     * The word between ON COMMIT and ROWS.
     */
    private String onGroup = null;

    /**
     * Returns true if IF NOT EXISTS was given.
     */
    public boolean isIfNotExists()
    {
        return exists;
    }

    public String getTableComment()
    {
        return tableComment;
    }

    public void setTableComment(String value)
    {
        tableComment = value;
    }

    /**
     * Sets the word given between ON COMMIT and ROWS.
     */
    public void setOnGroup(String value)
    {
        onGroup = value;
    }

    /**
     * Returns the word given between ON COMMIT and ROWS.
     */
    public String getOnGroup()
    {
        return onGroup;
    }

    /**
     * Returns the column definitions.
     */
    public CloneableList<DdlColumnDefinition> getColumns()
    {
        return columns;
    }

    /**
     * Returns the query given after AS.
     */
    public BoundedRowSet getAsQuery()
    {
        return asQuery;
    }

    /**
     * Sets the column definitions.
     */
    public void setColumns(CloneableList<DdlColumnDefinition> columns)
    {
        this.columns = columns;
    }

    @Override
    public void accept(ExpressionVisitor dispatcher) throws Exception
    {
    }

    /**
     * Creates an empty statement.
     */
    public CreateTableStatement(SqlNodeVisitor view)
    {
        super(view);
    }

    /**
     * Parses a create table statement from the token reader.
     */
    public CreateTableStatement(SqlTokenReader input, SqlNodeVisitor view) throws Exception
    {
        super(view); 
        input.nextToken();
        Token hi = input.peekToken();
        // Words before TABLE, such as TEMPORARY, are collected into the table comment separated by
        // spaces; stopping on an empty token lets expectToken report a missing TABLE.
        while (!hi.matchesText("TABLE") && !hi.isEmptyToken())
        {
            if (tableComment != null && tableComment.length() != 0)
            {
                tableComment = tableComment + ' ' + hi.text;
            }
            else tableComment = hi.text;
            input.nextToken();
            hi = input.peekToken();
        }

        input.expectToken("TABLE");

        // Continue processing.
        parseIfNotExists(input);
        parseOptions(input);

        hi = input.peekToken();
        // AS selects a query source; otherwise a column list must follow, and the two are never
        // both set.
        if (hi.matchesText("AS"))
        {
            input.nextToken();
            asQuery = RoutineParser.parseSelect(input, view);
        }
        else RoutineParser.parseColumns(input, columns, owner);

        // Optional ON COMMIT ... ROWS clause.
        hi = input.peekToken();
        if (hi.matchesText("ON"))
        {
            input.nextToken();
            input.expectToken("COMMIT"); 

            // The single token between COMMIT and ROWS is stored without checking its text.
            hi = input.nextToken();
            onGroup = hi.text;

            input.expectToken("ROWS");
        }
    }

    /**
     *  Override in subclasses to parse table options.
     */
    protected void parseOptions(SqlTokenReader input) throws Exception
    {
    }

    /**
     * Consumes an optional IF NOT EXISTS and parses the table name.
     */
    private void parseIfNotExists(SqlTokenReader input) throws Exception
    {
        Token hi = input.peekToken();
        if (hi.matchesText("IF"))
        {
            input.nextToken();
            // After IF, NOT and EXISTS are skipped, then IF NOT EXISTS is marked as given.
            input.skipToken("NOT");
            input.skipToken("EXISTS");
            exists = true;
            hi = input.peekToken();
        }

        // The table name is required; an early end raises a syntax error rather than failing in
        // the name parser.
        if (hi.isEmptyToken())
        {
            throw input.syntaxError(ErrorChainFactory.formatMessage(
                "Expected table name but statement ended prematurely."));
        }

        TableSource node = RoutineParser.parseTableName(input, getOwner());
        label = node.getName();
        root = TableSource.builderOf(node.getSchema(), node.getTable(), label).build();
    }

    /**
     * Creates and returns a copy of this object.
     */
    @Override
    public Object clone() 
    {
        CreateTableStatement new_create = new CreateTableStatement(null);
        new_create.copyFrom(this);
        return new_create;
    }

    /**
     * Init a copy of this object.
     */
    @Override
    protected void copyFrom(ResultNode el) 
    {
        super.copyFrom(el);
        CreateTableStatement from = (CreateTableStatement)el;
        // The lists and query are cloned, so changing the copy does not change the original.
        columns = (from.columns == null) ? null : (CloneableList<DdlColumnDefinition>)from.columns.clone();
        exists = from.exists;
        // onGroup is copied, so a clone returns the same value from getOnGroup.
        onGroup = from.onGroup;
        tableComment = from.tableComment;
        asQuery = (from.getAsQuery() == null) ? null : (BoundedRowSet)from.getAsQuery().clone();
    }
}
