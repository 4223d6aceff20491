/*
 * Evaluates a statement in two passes: its own visitTableRef first builds a RequestContext, and a
 * MatchVisitor holding that context then visits the same source again to give the result.
 */
package SelveVik;

public class EncodedObjectReader extends MetadataConnection {

	public EncodedObjectReader(ConnectionView sourceConn) {
		super(sourceConn);
	}

	public RequestContext evaluate(StatementHandle source) throws Exception {

		RequestContext matcher = visitTableRef(source);
		MatchVisitor visitor = new MatchVisitor(matcher);
		return visitor.visitTableRef(source);
	}

}
