package SelveVik;

/**
 * One visit method for each kind of query node.
 */
public interface QueryVisitor2 
{
	QueryEvaluation visitQuery(QueryContext qc) throws Exception;
	QueryEvaluation visitTableRef(BulkStatement tAtClause) throws Exception;
	QueryEvaluation visitQueryRef(QueryContext queryRef) throws Exception ;
	void visitNode(MetadataSource3 node);
}
