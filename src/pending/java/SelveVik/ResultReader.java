package SelveVik;

public interface ResultReader {

	/**
	 * Produces a value result from a name, an integer and a text argument.
	 */
	public Routine read(String s, int i, String text);

	public Routine read(ExpressionFunction4 call, boolean flag)
			throws Exception;

	public boolean accept(QueryNode2 name, ExpressionFunction4 call,
			boolean flag);
}
