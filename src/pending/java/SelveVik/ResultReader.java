package SelveVik;

public interface ResultReader {

	/**
	 * Produces a value result from a name, an integer and a text argument.
	 */
	public ValueResult read(String s, int i, String text);

	public ValueResult read(FunctionCall call, boolean flag)
			throws Exception;

	public boolean accept(DomainName name, FunctionCall call,
			boolean flag);
}
