/*
 * Resolves function routines by name or by call expression, and tells whether a call is an
 * aggregate.
 */
package SelveVik;

public interface ResultReader {

	public Routine lookupFunction(String s, int i, String text);

	public Routine resolveCall(FunctionCallExpr call, boolean flag)
			throws Exception;

	public boolean isAggregateCall(TableSource name, FunctionCallExpr call,
			boolean flag);
}
