package SelveVik;

/**
 * Represents a DROP CONSTRAINT statement.
 */
public class StatementNode extends AbstractQueryBlock {
	/**
	 * The constraint named for dropping. It is set once at construction.
	 */
	private final TableSource constraint;

	/**
	 * Create a drop constraint statement.
	 * 
	 * @param name
	 *            The constraint to drop.
	 */
	public StatementNode(TableSource name) {
		super(CommandType.DROP_CONSTRAINT);
		this.constraint = name;
	}

	public TableSource getConstraint() {
		return this.constraint;
	}
}
