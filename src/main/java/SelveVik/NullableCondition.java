package SelveVik;

/**
 * A column whose value is a subquery, output under an alias when it has one.
 */
public final class NullableCondition extends NamedTypeBase implements QueryModelElement
{
	private final SourceWrapper subquery;

	public NullableCondition(SourceWrapper subquery)
	{
		this(null, false, subquery);
	}

	public NullableCondition(String alias, SourceWrapper subquery)
	{
		this(alias, alias != null, subquery);
	}

	public NullableCondition(String alias, boolean aliased, SourceWrapper subquery)
	{
		super(alias, alias, aliased);
		this.subquery = subquery;
	}

	/**
	 * The subquery, wrapped as a node.
	 */
	@Override
	public AbstractNode getOwnerType()
	{
		return subquery;
	}

	/**
	 * Only the alias can name a subquery column.
	 */
	@Override
	public boolean matches(String name)
	{
		return name != null && name.equalsIgnoreCase(getNamespace());
	}

	@Override
	public Object clone()
	{
		NullableCondition copy = new NullableCondition(getNamespace(), isRequired(),
				subquery != null ? (SourceWrapper) subquery.clone() : null);
		copy.copyFrom(this);
		return copy;
	}
}
