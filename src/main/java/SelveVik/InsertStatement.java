package SelveVik;

/**
 *
 * This class implements processing of INSERT SQL statement.
 */
public class InsertStatement
    extends InsertStatementBase
{
	/**
	 * Constructor.
	 */
    public InsertStatement(SqlNodeVisitor con)
    {
        super(con);
        this.keyword = "INSERT";
    }

	/**
	 * Constructor.
	 */
    public InsertStatement(SqlTokenReader tokens, SqlNodeVisitor con)
        throws Exception
    {
        super(tokens, con);
        this.keyword = "INSERT";
    }

	/**
	 * Implements Cloneable.clone method.
	 */
	@Override
	public Object clone()
	{
		// A null visitor is passed because copyFrom fills in the copy's state from this statement.
		InsertStatement clone = new InsertStatement(null);
		clone.copyFrom(this);
		return clone;
	}
}
