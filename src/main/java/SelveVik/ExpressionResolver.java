/*
 * Contract for an expression that can be evaluated against a row cursor, resolved to a location or
 * compiled to a routine.
 */
package SelveVik;

public interface ExpressionResolver {
    Object evaluate(EvalContext compilationContext, ResultRowCursor resultCursor3) throws Exception;

    Location resolve(EvalContext evalContext) throws Exception;

    Routine compile(EvalContext evalContext) throws Exception;

    boolean isEnabled() throws Exception;
}
