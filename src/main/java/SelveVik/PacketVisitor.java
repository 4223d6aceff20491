/*
 * Callback interface that a traversal calls once per visited item: tokens, statement handles with
 * names, flags or ints, errors, text with or without an OutputCategory, and context/clause pairs.
 * Every visit method declares Exception, so a failure inside an implementation reaches whoever
 * drives the traversal. The two-argument visitText has a default that forwards to visitTextNode,
 * so an implementation only has to supply visitTextNode for categorized text.
 */
package SelveVik;

public interface PacketVisitor {
	
	public void visitTokenNamed(ResultNode message, String protocol) throws Exception;

	public void visitNode(StatementHandle protocol) throws Exception;

	public void visitNamedFlagged(StatementHandle message, String protocol, boolean groupTag, int prefix) throws Exception;

	public void visitError(Exception exception, ResultRowCursor cursor) throws Exception;

	public void visitTextNode(String text, OutputCategory prefix) throws Exception;
	
	public void visitText(String text) throws Exception;

	// The planners' name for a text with its category.
	default void visitText(String text, OutputCategory category) throws Exception {
		visitTextNode(text, category);
	}

	public void visitNamedInt(StatementHandle field, String protocol, int value) throws Exception;

	public void visitPair(RequestContext context, QueryClauseType protocol) throws Exception;

	public void visitIntNamed(int value, String protocol) throws Exception;

	public abstract void visitNamed(StatementHandle record, String protocol) throws Exception;
	/**
	 * finish declares no checked exception, unlike every visit method above it.
	 */
	public void finish();
	
}
