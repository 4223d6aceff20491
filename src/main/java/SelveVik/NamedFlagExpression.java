/*
 * Copies an existing CompositeSelect's state into a new one with the same left source and owner,
 * adding a name and a boolean flag.
 */
package SelveVik;

class NamedFlagExpression extends CompositeSelect {
	private String name;
	private boolean flag;

	public NamedFlagExpression(CompositeSelect expr, String name, boolean not) {
		super(expr.getLeftSource(), expr.getOwner());
		this.copyFrom(expr);
		this.name = name;
		this.flag = not;
	}

	public String getName() {
		return this.name;
	}

	public boolean isFlag() {
		return this.flag;
	}
}
