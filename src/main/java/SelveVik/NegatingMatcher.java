package SelveVik;

/**
 * Logical NOT over a boolean-converted inner value. A null input stays null, keeping SQL
 * three-valued logic.
 */
public final class NegatingMatcher extends AbstractDatabaseInfo
{
    private final ExpressionResolver inner;

    public NegatingMatcher(ExpressionResolver inner)
    {
        this.inner = inner;
    }

    @Override
    public Object evaluate(EvalContext context, ResultRowCursor reader)
        throws Exception
    {
        Object val = this.inner.evaluate(context, reader);
        if (val == null)
        {
            return null;
        }
        // A value that cannot be converted falls back to false, so it yields true.
        boolean check = context.getConverter().toBoolean(val, false);

        return !check;
    }

    @Override
    public Location resolve(EvalContext context)
        throws Exception
    {
        return Location.DEFAULT;
    }

    @Override
    public boolean isEnabled()
        throws Exception
    {
        return this.inner.isEnabled();
    }
}
