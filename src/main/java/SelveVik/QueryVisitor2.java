/*
 * Visitor callbacks for query, table reference and query reference handles, plus a node visit.
 */
package SelveVik;

public interface QueryVisitor2 
{
	RequestContext visitQuery(NamedHandle qc) throws Exception;
	RequestContext visitTableRef(StatementHandle tAtClause) throws Exception;
	RequestContext visitQueryRef(NamedHandle queryRef) throws Exception ;
	void visitNode(ConnectionView node);
}
