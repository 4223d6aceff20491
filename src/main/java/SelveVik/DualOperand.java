/*
 * Holds an outer flag, a subquery node and one or two IntervalUnit bounds; it is never constant
 * and its value is always an empty string, so callers read its parts through the getters.
 */
package SelveVik;

public final class DualOperand extends AbstractNode
{
	@Override
	public boolean isConstant() { return false; }
	@Override
	public TypedValue getValue() { return TypedValue.emptyString(); }

	public DualOperand(boolean outer, AbstractNode subquery, IntervalUnit left, IntervalUnit right)
	{
		this.outer = outer;
		this.subquery = subquery;
		this.left = left;
		this.right = right;
	}


	@Override
	public Object clone()
	{
		// Each part is cloned; right may be null, while subquery and left must be non-null here.
		return new DualOperand(outer,
				(AbstractNode) subquery.clone(),
				(IntervalUnit) left.clone(),
				right != null ? (IntervalUnit) right.clone() : null);
	}

	/**
	 * Child and parent links are ignored for this node type.
	 */
	@Override
	protected void onChildAttached(AbstractNode child) { }

	private final boolean outer;
	public boolean isOuter() { return outer; }

	private final IntervalUnit right;
	public IntervalUnit getRight() { return right; }

	private final IntervalUnit left;
	public IntervalUnit getLeft() { return left; }

	private final AbstractNode subquery;
	public AbstractNode getSubquery() { return subquery; }
}
