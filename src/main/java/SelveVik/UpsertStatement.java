package SelveVik;

public class UpsertStatement extends InsertStatementBase
{
	public UpsertStatement(SqlNodeVisitor a_outerQ)
	{
		super(a_outerQ);
		// Only the keyword differs from an insert; parsing and building are inherited.
		keyword = "UPSERT";
	}
	
	public UpsertStatement(SqlTokenReader a_reader, SqlNodeVisitor a_outerQ) throws Exception
	{
		super(a_reader, a_outerQ);
		keyword = "UPSERT";
	}	
	
	@Override
	public Object clone() 
	{
		// The copy starts with no outer query and takes its state through copyFrom.
		var v_result = new UpsertStatement(null);
		v_result.copyFrom(this);
		return v_result;
	}
}
