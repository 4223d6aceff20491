package SelveVik;

/**
 * Named column that wraps a binary expression.
 */
public final class WrappedColumn extends NamedTypeBase implements QueryModelElement
{
	private final ArithmeticExpr wrappedColumn;

	/**
	 * Instantiates an unnamed column.
	 * @param column The wrapped expression.
	 */
	public WrappedColumn(ArithmeticExpr column)
	{
		super(null, null, false);
		this.wrappedColumn = column;
	}

	/**
	 * Instantiates a column with the specified alias.
	 * @param alias The alias of the column.
	 * @param expression The wrapped expression.
	 */
	public WrappedColumn(String alias, ArithmeticExpr expression)
    {
        // The alias is used for both names, and the alias flag is set only when an alias is given.
        super(alias, alias, alias != null);
        this.wrappedColumn = expression;
    }

    /**
     * Instantiates a column with the specified alias.
     * @param alias The alias of the column.
     * @param expression The wrapped expression.
     * @param createdAlias The alias flag passed to the base class.
     */
    public WrappedColumn(String alias, 
            ArithmeticExpr expression, boolean createdAlias)
    {
        super(alias, alias, createdAlias);
        this.wrappedColumn = expression;
    }

	/**
	 * Gets the wrapped expression.
	 */
	public AbstractNode unwrap()
	{
		return this.wrappedColumn;
	}

	// Other names the callers use for the wrapped expression.

	public AbstractNode getWrappedColumn()
	{
		return this.wrappedColumn;
	}

	public AbstractNode getWrappedNode()
	{
		return this.wrappedColumn;
	}

	public AbstractNode getColumn()
	{
		return this.wrappedColumn;
	}

	public AbstractNode getSource()
	{
		return this.wrappedColumn;
	}

	@Override
	public AbstractNode getOwnerType()
	{
		return this.wrappedColumn;
	}

	/**
	 * A wrapped column never matches a name.
	 * @param name A case insensitive name of the column.
	 * @return Always false.
	 */
	 @Override
	public boolean matches(String name)
	{
        // It never matches by name, even when it has an alias.
        return false;
	}

	/**
	 * Indicates whether the wrapped expression is constant.
	 * @return True if the value is constant.
	 */
	 @Override
	public boolean isConstant()
	{
		// A null expression counts as not constant.
		return (this.wrappedColumn != null && 
			this.wrappedColumn.isConstant());
	}

	/**
	 * Gets the constant value of the wrapped expression.
	 * @return Value of the expression.
	 */
	 @Override
	public TypedValue getValue()
	{
		// CHECK TO SEE IF THIS CAN BE CONSTANT.
		if (this.isConstant())
		{
			// Otherwise the null value is returned, not Java null.
			return this.wrappedColumn.constantValue();
		}

		// RETURN THE DEFAULT VALUE.
        return TypedValue.nullValue();
	}

	/**
	 * Creates a clone of the element.
	 */
	 @Override
	public Object clone()
	{
		// The clone shares the same wrapped expression.
		WrappedColumn copy = new WrappedColumn(
        	this.getName(),
			this.wrappedColumn,
            this.isAutoAlias());
		copy.copyFrom(this);
		return copy;
	}
}
