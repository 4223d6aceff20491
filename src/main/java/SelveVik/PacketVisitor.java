package SelveVik;

public interface PacketVisitor {
	
	public void visitTokenNamed(ResultNode message, String protocol) throws Exception;

	public void visitNode(SessionHandle2 protocol) throws Exception;

	public void visitNamedFlagged(SessionHandle2 message, String protocol, boolean groupTag, int prefix) throws Exception;

	public void visitError(Exception exception, ResultRowCursor cursor) throws Exception;

	public void visitTextNode(String text, OutputCategory prefix) throws Exception;
	
	public void visitText(String text) throws Exception;

	// The planners' name for a text with its category.
	default void visitText(String text, OutputCategory category) throws Exception {
		visitTextNode(text, category);
	}

	public void visitNamedInt(SessionHandle2 field, String protocol, int value) throws Exception;

	public void visitPair(RequestContext context, QueryClauseType protocol) throws Exception;

	public void visitIntNamed(int value, String protocol) throws Exception;

	public abstract void visitNamed(SessionHandle2 record, String protocol) throws Exception;
	public void finish();
	
}
