/*
 * Maps the processor's OptionKey context to a join kind and flattens the implicit joins of a
 * row-set statement with a JoinFlattener of that kind. Cross joins get no condition rewriter,
 * while natural, comma and inner joins each get a JoinConditionRewriter. Any other context leaves
 * the statement unchanged.
 */
package SelveVik;

import java.util.List;

final class ImplicitJoinBuilder extends ElementProcessor {
    public ImplicitJoinBuilder(OptionKey context, SchemaLookup infoschema, List<Exception> exceptions) {
        super(context, infoschema, exceptions);
    }

    @Override
    public void handle(ResultNode stmt, StatementScope ctx) {
        JoinFlattener rw = null;

        if (OptionKey.ImplicitCrossJoin == context) {
            rw = new JoinFlattener(null, errors, JoinType.CROSS);
        } else if (OptionKey.ImplicitNaturalJoin == context) {
            rw = new JoinFlattener(new JoinConditionRewriter(null, errors), errors, JoinType.NATURAL);            
        } else if (OptionKey.ImplicitCommaJoin == context) {
            rw = new JoinFlattener(new JoinConditionRewriter(null, errors), errors, JoinType.COMMA);
        } else if (OptionKey.ImplicitInnerJoin == context) {
            rw = new JoinFlattener(new JoinConditionRewriter(null, errors), errors, JoinType.INNER);
        }

        if (rw == null) {
            return;
        }

        // The cast requires stmt to be a BoundedRowSet; supports only checks hasNamedContent.
        rw.runWithFallback((BoundedRowSet)stmt, target, ctx);
    }

    @Override
    protected boolean supports(ResultNode stmt) {
        return hasNamedContent(stmt);
    }
}
