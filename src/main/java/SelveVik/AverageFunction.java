/*
 * Resolves the result type of an AVG call from the argument type that its base class resolves.
 */
package SelveVik;

import java.sql.Types;
import java.util.List;

/**
 * AVG aggregate. DECIMAL and date/time arguments keep their type, any other
 * argument type yields DOUBLE. The resolved type is cached.
 */
public final class AverageFunction extends FunctionExpression {

    private Location cachedType;

    public AverageFunction(FunctionCallExpr originExpr,
                           List<ExpressionResolver> arguments) {
        super(originExpr, "AVG", arguments);
    }

    @Override
    public Location resolve(EvalContext ctx) throws Exception {

        // The type resolved with the first ctx is kept and returned for later calls, whatever ctx
        // those pass.
        if (cachedType == null) {

            Location valueType = super.resolve(ctx);

            // -1 means keep the argument's type; any other value is the type to build.
            int sqlType = -1;

            switch (valueType.dataType) {
                case Types.DECIMAL:
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    break;
                default:
                    sqlType = Types.DOUBLE;
            }

            if (sqlType == -1) {
                cachedType = valueType;
            } else {
                // The three sizes for the chosen type come from the metadata source and are passed
                // to Location in order.
                int[] precisionAndScale = SchemaTypeUtils.columnSizesWithScale(ctx.getMetadataSource(), sqlType, null, null, null, false);
                cachedType = new Location(sqlType, precisionAndScale[0], precisionAndScale[1], precisionAndScale[2]);
            }
        }

        return cachedType;
    }
}
