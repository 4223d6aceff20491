package SelveVik;

/**
 * Rewrites UCASE, the MySQL synonym of UPPER, as UPPER; an alias is kept.
 */
final class UpperFunctionFactory implements FunctionRewriter {
   @Override
   public AbstractNode resolve(NamedTypeBase node) throws Exception {
      FunctionCallExpr function = (FunctionCallExpr)node;
      return function.isRequired() ? new FunctionCallExpr("UPPER", function.getNamespace(), function.getArguments())
            : new FunctionCallExpr("UPPER", function.getArguments());
   }

   @Override
   public boolean accepts(NamedTypeBase node) {
      return node instanceof FunctionCallExpr && StringUtil.equalsIgnoreCase("UCASE", node.getLocalName());
   }
}
