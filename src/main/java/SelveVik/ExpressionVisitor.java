/*
 * Declares five visit callbacks, for a routine, a table, an expression, a grant and a check; each
 * may throw CodedException2.
 */
package SelveVik;

public interface ExpressionVisitor {
	public void visitRoutine(TableSource routineName) throws CodedException2;
	public void visitTable(ResultNode tableName) throws CodedException2;
	public void visitExpression(NamedTypeBase expression) throws CodedException2;
	public void visitGrant(AbstractUpdateCommand expression) throws CodedException2;
	public void visitCheck(FunctionDescriptor expression) throws CodedException2;
}
