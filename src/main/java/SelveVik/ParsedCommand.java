/*
 * A ResultNode that reads one command from the SQL token stream. The constructor skips one token,
 * keeps the text of the next as the value, and then lets RoutineParser finish the statement.
 * accept visits nothing. clone builds an empty instance through the private constructor and fills
 * it with copyFrom, which adds the value to what the base class copies.
 */
package SelveVik;

public class ParsedCommand extends ResultNode
{
    private String value;

    public ParsedCommand(SqlTokenReader parent, SqlNodeVisitor root) throws Exception
    {
        super(root);
        parent.nextToken();
        value = parent.nextToken().text;
        RoutineParser.finishStatement(this, parent);
    }

    private ParsedCommand(SqlNodeVisitor root)
    {
        super(root);
    }

    @Override
    public void accept(ExpressionVisitor visitor) throws Exception
    {
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public Object clone()
    {
        ParsedCommand copy = new ParsedCommand(null);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void copyFrom(ResultNode item)
    {
        super.copyFrom(item);
        this.value = ((ParsedCommand) item).value;
    }
}
