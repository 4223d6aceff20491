package SelveVik;

import java.util.List;

/**
 * Rewrites a DISTINCT select whose only entry is a constant (an ExpressionWrapper) into the plain
 * select limited to 1 row: every row holds the same value.
 */
final class ConstantOneVisitor extends ErrorTrappingHandler {
   private static final NamedValueRef ONE = new NamedValueRef(new TypedValue(ValueType.NUMBER, "1"));

   public ConstantOneVisitor(ErrorTrappingHandler parent, List<Exception> errors) {
      super(parent, errors);
   }

   @Override
   public void visit(ResultNode node, SchemaLookup metadata, StatementScope queryContext) throws Exception {
      // Joins recurse into both sides, so every leaf of a join tree is visited.
      if (node instanceof CompositeSelect) {
         this.visit(((CompositeSelect)node).getLeftSource(), metadata, queryContext);
         this.visit(((CompositeSelect)node).getRightSource(), metadata, queryContext);
      } else {
         ResultNodeWalker columnVisitor = new ResultNodeWalker(this, this.errors, metadata, queryContext);
         columnVisitor.walkColumns(node);
         // Any non-join node is assumed to be a SelectQuery; other types throw
         // ClassCastException.
         SelectQuery select = (SelectQuery)node;
         if (select.getRoot() != null) {
            // a single constant entry: DISTINCT becomes LIMIT 1
            if (select.isDistinct() && select.createEntries().size() == 1 && select.createEntries().get(0) instanceof ExpressionWrapper) {
               select.setDistinct(false);
               select.setLimit(ONE);
            }
         }
      }
   }
}
