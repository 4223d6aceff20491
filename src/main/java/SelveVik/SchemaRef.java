package SelveVik;

/**
 * Implements a database reference dialect.
 */
class SchemaRef extends DatabaseDriver {
	/**
	 * Instantiates a new instance.
	 * 
	 * @param value
	 *            the {@code SqlNodeVisitor}.
	 */
	public SchemaRef(SqlNodeVisitor value) {
		super(value);
		// The visitor's dialect options are used when it supplies them; a null visitor or null
		// dialect falls back to the DEFAULT options.
		if (value != null && value.createDialect() != null) {
			setOptions(value.createDialect());
		} else {
			setOptions(DatabaseInfo.DEFAULT.getOptions());
		}
	}

	/**
	 * Returns a new copy of the dialect.
	 * 
	 * @return the {@code DatabaseDriver}.
	 */
	@Override
	public DatabaseDriver copy() {
		// The copy is built from the same config and carries a copy of this one's options.
		DatabaseDriver copy = new SchemaRef(getConfig());
		copy.setOptions(getOptions().copy());
		return copy;
	}

	/**
	 * Returns a new copy of the dialect.
	 * 
	 * @return the new object.
	 * @throws CloneNotSupportedException
	 *             if the clone is not supported.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
