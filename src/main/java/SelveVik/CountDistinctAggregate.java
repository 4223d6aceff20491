/*
 * Processor for the count-distinct option that hands each supported node to a fresh
 * CountDistinctRewriter run against the target.
 */
package SelveVik;

import java.util.List;

final class CountDistinctAggregate extends ElementProcessor {
   public CountDistinctAggregate(SchemaLookup target, List<Exception> errors) {
      super(OptionKey.Count_Distinct, target, errors);
   }

   @Override
   public void handle(ResultNode node, StatementScope queryContext) {
      CountDistinctRewriter countDistinctRewriter = new CountDistinctRewriter(null, this.errors);
      // The node is cast to BoundedRowSet, so only such nodes may reach here.
      countDistinctRewriter.runWithFallback((BoundedRowSet)node, this.target, queryContext);
   }

   @Override
   protected boolean supports(ResultNode node) {
      return this.hasNamedContent(node);
   }
}
