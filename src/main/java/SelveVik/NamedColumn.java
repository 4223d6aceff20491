package SelveVik;

/**
 * A reference to a column by name, optionally qualified by the table it comes from, with an
 * alias (the name it is output under) and, in a SET or VALUES list, the value assigned to it.
 */
public final class NamedColumn extends NamedTypeBase implements QueryModelElement
{
	/**
	 * The table or query the column belongs to; null when unqualified.
	 */
	private final TableSource sourceNode;

	/**
	 * The value assigned to the column, or null.
	 */
	private final AbstractNode value;

	/**
	 * The label the column was written with, or null.
	 */
	private final String label;

	public NamedColumn(String name)
	{
		this(null, name, name, null, false, null);
	}

	public NamedColumn(String name, String alias)
	{
		this(null, name, alias, null, alias != null, null);
	}

	public NamedColumn(String name, AbstractNode value)
	{
		this(null, name, name, value, false, null);
	}

	public NamedColumn(TableSource sourceNode, String name)
	{
		this(sourceNode, name, name, null, false, null);
	}

	public NamedColumn(TableSource sourceNode, String name, String alias)
	{
		this(sourceNode, name, alias, null, alias != null, null);
	}

	public NamedColumn(TableSource sourceNode, String name, AbstractNode value)
	{
		this(sourceNode, name, name, value, false, null);
	}

	public NamedColumn(TableSource sourceNode, String name, String alias, AbstractNode value)
	{
		this(sourceNode, name, alias, value, alias != null, null);
	}

	public NamedColumn(TableSource sourceNode, String name, String alias, AbstractNode value, boolean aliased)
	{
		this(sourceNode, name, alias, value, aliased, null);
	}

	public NamedColumn(TableSource sourceNode, String name, String alias, AbstractNode value, boolean aliased,
			String label)
	{
		super(name, alias, aliased);
		this.sourceNode = sourceNode;
		this.value = value;
		this.label = label;
	}

	@Override
	public TableSource getSourceNode()
	{
		return sourceNode;
	}

	/**
	 * The value assigned to the column, or null.
	 */
	@Override
	public AbstractNode getParentType()
	{
		return value;
	}

	/**
	 * The table the column is qualified by; the same as getSourceNode().
	 */
	public TableSource getQualifier()
	{
		return sourceNode;
	}

	/**
	 * The label the column was written with; without one, the column name (the callers, e.g. the
	 * system tables' WHERE lookups, match it against column names).
	 */
	public String getLabel()
	{
		return label != null ? label : getLocalName();
	}

	public boolean isLabeled()
	{
		return label != null;
	}

	/**
	 * The value assigned to the column, or null; the same as getParentType().
	 */
	public AbstractNode getValueExpression()
	{
		return value;
	}

	/**
	 * Matches the column name or the alias, ignoring case.
	 */
	@Override
	public boolean matches(String name)
	{
		if (name == null)
			return false;
		return name.equalsIgnoreCase(getLocalName()) || name.equalsIgnoreCase(getNamespace());
	}

	@Override
	public Object clone()
	{
		// The source node and the value are cloned, so the copy shares no subtrees.
		NamedColumn copy = new NamedColumn(sourceNode != null ? (TableSource) sourceNode.clone() : null,
				getLocalName(), getNamespace(), value != null ? (AbstractNode) value.clone() : null,
				isRequired(), label);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	public String toString()
	{
		return getQualifiedName();
	}
}
