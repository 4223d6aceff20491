package SelveVik;

/**
 * A visitor of select statements.
 * <p>
 * 
 */
interface StatementVisitor extends SelectItem {
	/**
	 * Visit a select statement.
	 * 
	 * @param select the select statement to visit.
	 */
	void visitStatement(TableSource select);
}
