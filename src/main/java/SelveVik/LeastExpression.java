/*
 * Evaluates a multi-argument function through FunctionExpression and converts any non-null result
 * to one type taken from the arguments. resolve picks that type once and caches it, so evaluate
 * converts every row's value to the same type and scale.
 */
package SelveVik;

import java.util.List;

public final class LeastExpression
    extends FunctionExpression
{
    private Location cachedType;

    public LeastExpression(FunctionCallExpr call, List<ExpressionResolver> arguments)
    {
        super(call, "GREATEST", arguments);
    }

    @Override
    public Object evaluate(EvalContext context, ResultRowCursor cursor)
        throws Exception
    {
        Object value = super.evaluate(context, cursor);

        if (value == null)
            return null;

        Location type = resolve(context);

        return context.getConverter().convert(value, type.dataType, type.scale);
    }

    @Override
    public Location resolve(EvalContext context)
        throws Exception
    {
        // The type is chosen once: an argument's type replaces the current choice when
        // TypeCodes.precedes reports that the current type precedes it. Later calls return the
        // cached type whatever context they pass.
        if (this.cachedType == null)
        {
            int count = getArgumentCount();

            for (int j = 0; j < count; j++)
            {
                Location argumentType = getArgument(j).resolve(context);

                if ((this.cachedType == null) || (TypeCodes.precedes(this.cachedType.dataType, argumentType.dataType)))
                    this.cachedType = argumentType;
            }

            // Reached when no argument set a type, for example with zero arguments.
            if (this.cachedType == null)
                throw ErrorBuilder.create(ErrorCategory.SQL, "Invalid LEAST expression.");
        }

        return this.cachedType;
    }
}
