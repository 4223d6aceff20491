/*
 * A rule filed under OptionKey.ReplaceAliasInProjection that, for nodes with named content, runs
 * an AliasReplacer over the node using the rule's target.
 */
package SelveVik;

import java.util.List;

public final class AliasReplacementRule extends ElementProcessor {

    public AliasReplacementRule(final SchemaLookup target, final List<Exception> errors) {
        super(OptionKey.ReplaceAliasInProjection, target, errors);
    }

    @Override
    public void handle(final ResultNode node, final StatementScope context) {
        // A new AliasReplacer is built on every call and is given the error list this rule holds.
        new AliasReplacer(null, errors).apply(node, target, context);
    }

    @Override
    protected boolean supports(final ResultNode node) {
        return hasNamedContent(node);
    }
}
