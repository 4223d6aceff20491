/*
 * Query processor for the CriteriaInJoin option. For nodes with named content, it hands the node
 * to a SubqueryFlattener, which shares this processor's error list.
 */
package SelveVik;

import java.util.List;

final class CriteriaInJoinVisitor extends ElementProcessor {
    public CriteriaInJoinVisitor(SchemaLookup metadata, List<Exception> errors) {
        super(OptionKey.CriteriaInJoin, metadata, errors);
    }

    @Override
    public void handle(ResultNode node, StatementScope queryContext) {
        // handle assumes the node is a BoundedRowSet. The flattener gets no metadata, only the
        // shared errors list.
        SubqueryFlattener flattener = new SubqueryFlattener(null, this.errors);
        flattener.runWithFallback((BoundedRowSet)node, this.target, queryContext);
    }

    @Override
    protected boolean supports(ResultNode node) {
        return this.hasNamedContent(node);
    }
}
