package SelveVik;

/**
 * The wildcard column: {@code *}, or {@code table.*} when it names the table it comes from.
 */
public final class NotNullCriteria extends NamedTypeBase implements QueryModelElement
{
	private final TableSource sourceNode;

	public NotNullCriteria()
	{
		this(null);
	}

	public NotNullCriteria(TableSource sourceNode)
	{
		super("*", "*", false);
		this.sourceNode = sourceNode;
	}

	@Override
	public TableSource getSourceNode()
	{
		return sourceNode;
	}

	/**
	 * A wildcard stands for all columns and matches no single name.
	 */
	@Override
	public boolean matches(String name)
	{
		return false;
	}

	@Override
	public Object clone()
	{
		NotNullCriteria copy = new NotNullCriteria(sourceNode != null ? (TableSource) sourceNode.clone() : null);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	public String toString()
	{
		return getQualifiedName();
	}
}
