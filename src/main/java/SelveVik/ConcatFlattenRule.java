/*
 * Processor for the ConcatFlatten option. It accepts trees that have named content and passes
 * them, cast to BoundedRowSet, to a new ConcatFlattenExecutor.
 */
package SelveVik;

import java.util.List;

final class ConcatFlattenRule extends ElementProcessor {
	public ConcatFlattenRule(SchemaLookup context, List<Exception> errors) {
		super(OptionKey.ConcatFlatten, context, errors);
	}

	@Override
	public void handle(ResultNode tree, StatementScope override) {
		ConcatFlattenExecutor workerRule = new ConcatFlattenExecutor(null, errors);
		// The cast throws ClassCastException for a tree that is not a BoundedRowSet. A new
		// executor is made on each call, so no executor state carries over from one tree to the
		// next.
		workerRule.runWithFallback((BoundedRowSet)tree, target, override);
	}

	@Override
	protected boolean supports(ResultNode tree) {
		return hasNamedContent(tree);
	}
}
