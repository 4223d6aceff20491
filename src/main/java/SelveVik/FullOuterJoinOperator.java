/*
 * Processor under OptionKey.FullOuterJoin that runs a JoinRewriter over a result node through
 * runWithFallback, with this processor's target and scope. supports reports whether
 * hasNamedContent accepts the node.
 */
package SelveVik;

import java.util.List;

public final class FullOuterJoinOperator extends ElementProcessor {

    public FullOuterJoinOperator(SchemaLookup connection, List<Exception> errors) {
        super(OptionKey.FullOuterJoin, connection, errors);
    }

    @Override
    public void handle(ResultNode resultNode, StatementScope queryContext) {
        JoinRewriter s = new JoinRewriter(null, errors);
        s.runWithFallback(resultNode, target, queryContext);
    }

    @Override
    protected boolean supports(ResultNode resultNode) {
        return hasNamedContent(resultNode);
    }
}
