/*
 * Processor under OptionKey.PredictTrue that runs an AliasResolver over a result node through
 * runWithFallback, with this processor's target and scope. supports reports whether
 * hasNamedContent accepts the node.
 */
package SelveVik;

import java.util.List;

final class PredictTrueOperator extends ElementProcessor {

    public PredictTrueOperator(SchemaLookup connection, List<Exception> errors) {
        super(OptionKey.PredictTrue, connection, errors);
    }

    @Override
    public void handle(ResultNode resultNode, StatementScope queryContext) {
        AliasResolver s = new AliasResolver(null, errors);
        s.runWithFallback(resultNode, target, queryContext);
    }

    @Override
    protected boolean supports(ResultNode resultNode) {
        return hasNamedContent(resultNode);
    }
}
