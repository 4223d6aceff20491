package SelveVik;

import java.util.List;

/**
 * POWER, whose result is converted to the type of its first argument.
 */
public final class PowerExpression extends FunctionExpression {
    private Location cachedArg;

    public PowerExpression(FunctionCallExpr owner, List<ExpressionResolver> args) {
        super(owner, "POWER", args);
    }

    @Override
    public Object evaluate(EvalContext context, ResultRowCursor value) throws Exception {
        Object obj = super.evaluate(context, value);
        if (obj == null) {
            return null;
        }

        Location arg = resolve(context);
        return context.getConverter().convert(obj, arg.dataType, arg.scale);
    }

    @Override
    public Location resolve(EvalContext context) throws Exception {
        if (cachedArg == null) {
            if (getArgumentCount() > 0) {
                cachedArg = getArgument(0).resolve(context);
            }

            if (cachedArg == null) {
                throw ErrorBuilder.create(ErrorCategory.SQL, "Invalid {0} expression.", new Object[] { "POWER" });
            }
        }

        return cachedArg;
    }
}
