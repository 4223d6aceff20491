package SelveVik;

import java.util.List;

/**
 * An evaluation node for the NEGATE function
 *
 */
public final class  NegateExpression extends FunctionExpression {
    /**
     * Creates new {@link NegateExpression} object
     *
     * @param info    {@link FunctionCallExpr} object with meta information about current expression
     * @param operand the operands of the expression
     */
    public NegateExpression(FunctionCallExpr info, List<ExpressionResolver> operand) {
        super(info, "NEGATE", operand);
    }

    /**
     * Resolves the first operand for the given context and returns the result
     *
     * @param ctx the evaluating context
     * @return the resolved value of the first operand
     * @throws java.lang.Exception if processing return exception
     */
    @Override
    public Location resolve( EvalContext ctx) throws Exception {
        // The operand is resolved again for every ctx passed.
        return getArgument(0).resolve(ctx);
    }
}
