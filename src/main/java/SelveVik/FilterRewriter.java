package SelveVik;

import java.util.ArrayList;

/**
 * Rewrites the functions of a statement that the engine takes in another form: IIF and NULLIF
 * become CASE expressions, VARIENCE becomes VAR. Each rewrite is logged on the connection.
 */
class FilterRewriter extends StatementRewriter {

    private final ConnectionView connection;

    /**
     * Tried in this order; the first one that accepts an expression rewrites it.
     */
    private final ArrayList<FunctionRewriter> rewriters = new ArrayList<FunctionRewriter>();

    public FilterRewriter(ConnectionView connection) {
        this.connection = connection;
        rewriters.add(new IifToCaseRewriter());
        rewriters.add(new NullIfRewriter());
        rewriters.add(new VarianceOperator());
    }

    @Override
    protected NamedTypeBase rewriteExpression(NamedTypeBase value) throws Exception {
        for (FunctionRewriter rewriter : rewriters) {
            if (rewriter.accepts(value)) {
                ConnectionLogger logger = connection == null ? null : connection.getConnectionLogger();
                if (logger != null) {
                    logger.logMessage(5, Messages.SQL, "Rewriting the function {0}.", value.getLocalName());
                }
                value = (NamedTypeBase) rewriter.resolve(value);
                break;
            }
        }
        return super.rewriteExpression(value);
    }
}
