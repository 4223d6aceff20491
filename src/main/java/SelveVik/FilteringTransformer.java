/*
 * Rewrites expression nodes by offering each one to a list of function rewriters and keeping the
 * first replacement that is not rejected, then passes the result on to the base rewriter.
 * rewriteOperand tries only DefaultFilter instances, and only on function-call operands, passing
 * the current clause type through a Holder. rewriteExpression tries every rewriter. A replacement
 * function call is rejected when a validator is set and resolves it as invalid, unless a standard
 * validator accepts the original expression.
 */
package SelveVik;

import java.util.List;

public final class FilteringTransformer extends StatementRewriter {

    private final List<FunctionRewriter> filters;

    private ResultReader validator;

    public FilteringTransformer(List<FunctionRewriter> filters, ResultReader validator) {
        this.filters = filters;
        this.validator = validator;
    }

    @Override
    protected AbstractNode rewriteOperand(AbstractNode operand) throws Exception {
        AbstractNode result = operand;
        if (operand instanceof FunctionCallExpr) {
            for (FunctionRewriter filter : this.filters) {
                if (filter instanceof DefaultFilter) {
                    DefaultFilter t = (DefaultFilter) filter;
                    Holder holder = new Holder();
                    // A new Holder is built for each filter, so any change one filter makes to it
                    // does not reach the next filter.
                    holder.value = this.clauseType;
                    NamedTypeBase exp = (NamedTypeBase) operand;
                    if (t.accepts(exp, holder)) {
                        AbstractNode replacement = t.resolve(exp, holder);
                        if (!isRejected(exp, replacement)) {
                            result = replacement;
                            // The first replacement that is accepted and not rejected wins, and
                            // the remaining filters are not tried on this operand.
                            break;
                        }
                    }
                }
            }
        }
        return super.rewriteOperand(result);
    }

    @Override
    protected NamedTypeBase rewriteExpression(NamedTypeBase op) throws Exception {
        NamedTypeBase result = op;
        for (FunctionRewriter filter : filters) {
            boolean rewritten = false;

            if (filter instanceof DefaultFilter) {
                DefaultFilter t = (DefaultFilter) filter;
                Holder holder = new Holder();
                holder.value = this.clauseType;
                if (t.accepts(result, holder)) {
                    NamedTypeBase replacement = (NamedTypeBase) t.resolve(result, holder);
                    if (!isRejected(result, replacement)) {
                        rewritten = true;
                        result = replacement;
                    }
                }
            } else {
                if (filter.accepts(result)) {
                    NamedTypeBase replacement = (NamedTypeBase) filter.resolve(result);
                    if (!isRejected(result, replacement)) {
                        result = replacement;
                        rewritten = true;
                    }
                }
            }
            // Stops after one rewrite, so at most one filter changes the expression per call
            // before the base rewriter runs.
            if (rewritten) {
                break;
            }
        }
        return super.rewriteExpression(result);
    }

    private boolean isRejected(NamedTypeBase exp, AbstractNode replacement) throws Exception {
        // When a standard validator accepts the original expression, any replacement is kept
        // without being validated.
        if (isExcluded(exp)) {
            return false;
        } else if (this.validator != null && replacement instanceof FunctionCallExpr) {
            // resolveCall is called with false, and a replacement that does not resolve to a valid
            // call is rejected so the caller keeps the original node.
            if (!this.validator.resolveCall((FunctionCallExpr) replacement, false).isValid()) {
                return true;
            }
        }
        return false;
    }

    private boolean isExcluded(NamedTypeBase exp) {
        for (FunctionRewriter v : Validators.standardValidators) {
            if (v.accepts(exp)) {
                return true;
            }
        }
        return false;
    }
}
