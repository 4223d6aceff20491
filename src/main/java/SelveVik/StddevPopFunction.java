package SelveVik;

/**
 * Rewrites a STDEVP_POP call into STDEVP, keeping its qualifier and arguments.
 */
final class StddevPopFunction implements FunctionRewriter {
   @Override
   public AbstractNode resolve(NamedTypeBase node) throws Exception {
      ExpressionFunction4 function = (ExpressionFunction4)node;
      // Arguments are moved into a new list; the argument nodes themselves are reused, not copied.
      CloneableList arguments = new CloneableList();

      for (AbstractNode argument : function.getArguments()) {
         arguments.add(argument);
      }

      return new ExpressionFunction4("STDEVP", function.getNamespace(), arguments);
   }

   @Override
   public boolean accepts(NamedTypeBase node) {
      return node instanceof ExpressionFunction4 && StringUtil.equalsIgnoreCase("STDEVP_POP", node.getLocalName());
   }
}
