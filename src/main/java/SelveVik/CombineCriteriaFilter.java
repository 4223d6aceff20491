/*
 * Element processor for the CombineCriteria option: nodes with named content are handed, with the
 * target and scope, to a ConditionMerger that runs with its fallback path.
 */
package SelveVik;

import java.util.List;

final class CombineCriteriaFilter extends ElementProcessor {

  public CombineCriteriaFilter(SchemaLookup target, List<Exception> errors) {
    super(OptionKey.CombineCriteria, target, errors);
  }

  @Override
  protected boolean supports(ResultNode node) {
    return hasNamedContent(node);
  }

  @Override
  public void handle(ResultNode node, StatementScope context) {
    final ConditionMerger merger = new ConditionMerger(null, errors, node);
    merger.runWithFallback(node, target, context);
  }
}
