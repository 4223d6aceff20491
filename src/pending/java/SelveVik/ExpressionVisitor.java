package SelveVik;

/**
 * Visitor callbacks for the parts of a parsed statement; each may throw CodedException2 to stop
 * the walk.
 */
public interface ExpressionVisitor {
	public void visitRoutine(QueryNode2 routineName) throws CodedException2;
	public void visitTable(BaseCommand tableName) throws CodedException2;
	public void visitExpression(NamedTypeBase expression) throws CodedException2;
	public void visitGrant(Condition expression) throws CodedException2;
	public void visitCheck(FunctionDescriptor expression) throws CodedException2;
}
