/*
 * Wraps a named value reference so it can stand in the query model as a named type. Its owner type
 * and value come from the wrapped expression, and it never matches a name.
 */
package SelveVik;

/** Named type that wraps a named value reference. **/
public final class ExpressionWrapper extends NamedTypeBase implements QueryModelElement
{
    private final NamedValueRef  expression;

    public ExpressionWrapper( NamedValueRef expression )
    {
        super( null, null, false );
        this.expression = expression;
    }

    public ExpressionWrapper( String alias, NamedValueRef expression )
    {
        // The third super argument is true exactly when an alias is given.
        super( alias, alias, alias != null );
        this.expression = expression;
    }

    public ExpressionWrapper( String alias, NamedValueRef expression, boolean identifier )
    {
        super( alias, alias, identifier );
        this.expression = expression;
    }

    @Override
	public AbstractNode getOwnerType() { return this.expression; }

    @Override
	public Object clone()
    {
        // The clone shares the same expression object and takes the base state through copyFrom.
        ExpressionWrapper dx = new ExpressionWrapper( this.getNamespace(), this.expression, this.isRequired() );
        dx.copyFrom( this );
        return dx;
    }

    @Override
	public boolean matches( String name ) { return false; }

    @Override
	public boolean isConstant() { return expression != null; }

    @Override
	public TypedValue getValue()
    {
        // A missing expression yields TypedValue.nullValue() instead of throwing.
        TypedValue dataReference = this.expression != null
                                       ? this.expression.getValue()
                                       : TypedValue.nullValue();
        return dataReference;
    }

}
