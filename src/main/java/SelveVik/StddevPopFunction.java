/*
 * Rewrites a function call named STDEVP_POP, matched case-insensitively, into a call named STDEVP
 * in the same namespace, with the same argument nodes in the same order.
 */
package SelveVik;

final class StddevPopFunction implements FunctionRewriter {
   @Override
   public AbstractNode resolve(NamedTypeBase node) throws Exception {
      FunctionCallExpr function = (FunctionCallExpr)node;
      // The argument nodes go into a new list; the nodes themselves are reused, not cloned.
      CloneableList arguments = new CloneableList();

      for (AbstractNode argument : function.getArguments()) {
         arguments.add(argument);
      }

      return new FunctionCallExpr("STDEVP", function.getNamespace(), arguments);
   }

   @Override
   public boolean accepts(NamedTypeBase node) {
      return node instanceof FunctionCallExpr && StringUtil.equalsIgnoreCase("STDEVP_POP", node.getLocalName());
   }
}
