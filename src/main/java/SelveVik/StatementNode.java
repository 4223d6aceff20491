package SelveVik;

/**
 * Represents a DROP CONSTRAINT statement.
 */
public class StatementNode extends AbstractQueryBlock {
	/**
	 * The constraint named for dropping. It is set once at construction.
	 */
	private final QueryNode2 constraint;

	/**
	 * Create a drop constraint statement.
	 * 
	 * @param name
	 *            The constraint to drop.
	 */
	public StatementNode(QueryNode2 name) {
		super(CommandType.DROP_CONSTRAINT);
		this.constraint = name;
	}

	public QueryNode2 getConstraint() {
		return this.constraint;
	}
}
