/*
 * Wraps a node and yields the logical negation of its boolean value. createAction reads the
 * wrapped node's value through SqlTypes and returns the opposite BOOLEAN TypedValue, or a null
 * TypedValue when the node has no value or its value is not boolean. execute forwards only when
 * the wrapped node is itself an AbstractUpdateCommand, and clone copies the wrapped node too.
 */
package SelveVik;

/**
 * A wrapper that yields the negation of a boolean expression.
 */
public final class BooleanExpressionWrapper
        extends AbstractUpdateCommand {
    private final AbstractNode delegate;

    public BooleanExpressionWrapper(AbstractNode delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean canHandle(boolean conf) {
        return SqlTypes.hasValue(delegate, conf);
    }

    @Override
    public TypedValue createAction(boolean conf) {
        if (SqlTypes.hasValue(delegate, conf)) {
            TypedValue v = SqlTypes.getValue(delegate, conf);

            if (ValueType.BOOLEAN == v.getValueType()) {
                boolean bv = false;

                // A value that fails to convert is treated as false here, so the method then
                // returns TRUE.
                try {
                    bv = v.asBoolean(false);
                } catch (Exception ex) {
                }
                if (bv) {
                    return new TypedValue(ValueType.BOOLEAN, "FALSE");
                } else {
                    return new TypedValue(ValueType.BOOLEAN, "TRUE");
                }
            }
        }
        return TypedValue.nullValue();
    }

    @Override
    public void execute(ExpressionVisitor var)
            throws Exception {
        if (delegate instanceof AbstractUpdateCommand) {
            AbstractUpdateCommand adaptor = (AbstractUpdateCommand) delegate;

            adaptor.execute(var);
        }
    }

    public AbstractNode getDelegate() {
        return delegate;
    }

    @Override
    public Object clone() {
        AbstractNode de = delegate != null ? (AbstractNode) delegate.clone() : null;

        return new BooleanExpressionWrapper(de);
    }
}
