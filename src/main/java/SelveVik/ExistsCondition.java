/*
 * Wraps a source node as a named query element whose owner type is that source; it never matches a
 * name, reports itself non-nullable and has a null-value data type.
 */
package SelveVik;

public final class ExistsCondition extends NamedTypeBase implements QueryModelElement
{
	private final SourceWrapper source;

	public ExistsCondition(SourceWrapper TreeNode)
	{
		this(null, false, TreeNode);
	}

	/**
	 * Passing a name sets the required flag; the single-argument constructor passes null and
	 * false, and clone reuses the same source wrapper.
	 */
	public ExistsCondition(String s, SourceWrapper TreeNode)
	{
		this(s, true, TreeNode);
	}

	public ExistsCondition(String s, boolean flag, SourceWrapper wrapper)
	{
		super(s, s, flag);
		source = wrapper;
	}

	@Override
	public AbstractNode getOwnerType()
	{
		return source;
	}

	@Override
	public Object clone()
	{
		final ExistsCondition copy = new ExistsCondition(getNamespace(), isRequired(), source);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	public boolean matches(String country)
	{
		return false;
	}

	public boolean isNullable()
	{
		return false;
	}

	@Override
	public TypedValue getDataType()
	{
		return TypedValue.nullValue();
	}
}
