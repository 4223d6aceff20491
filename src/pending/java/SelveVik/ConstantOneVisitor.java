package SelveVik;

import java.util.List;

/**
 * Rewrites simple selects whose only entry is an ExpressionWrapper so that they return the
 * constant 1.
 */
final class ConstantOneVisitor extends ErrorTrappingHandler {
   private static final NamedValueRef ONE = new NamedValueRef(new TypedValue(ValueType.NUMBER, "1"));

   public ConstantOneVisitor(ErrorTrappingHandler parent, List<Exception> errors) {
      super(parent, errors);
   }

   @Override
   public void visit(ResultNode node, MetadataSource4 metadata, QueryContext3 queryContext) throws Exception {
      // Joins recurse into both sides, so every leaf of a join tree is visited.
      if (node instanceof CompositeSelect) {
         this.visit(((CompositeSelect)node).getLeftSource(), metadata, queryContext);
         this.visit(((CompositeSelect)node).getRightSource(), metadata, queryContext);
      } else {
         NodeVisitor3 columnVisitor = new NodeVisitor3(this, this.errors, metadata, queryContext);
         columnVisitor.walkColumns(node);
         // Any non-join node is assumed to be a SelectQuery; other types throw
         // ClassCastException.
         SelectQuery select = (SelectQuery)node;
         if (select.getRoot() != null) {
            // a single ExpressionWrapper entry is replaced by the constant 1
            if (select.isSimple() && select.createEntries().size() == 1 && select.createEntries().get(0) instanceof ExpressionWrapper) {
               select.setSimple(false);
               select.setSingleColumn(ONE);
            }
         }
      }
   }
}
