package SelveVik;

/**
 * Rewrites UCASE, the MySQL synonym of UPPER, as UPPER; an alias is kept.
 */
final class UpperFunctionFactory implements FunctionRewriter {
   @Override
   public AbstractNode resolve(NamedTypeBase node) throws Exception {
      ExpressionFunction4 function = (ExpressionFunction4)node;
      return function.isRequired() ? new ExpressionFunction4("UPPER", function.getNamespace(), function.getArguments())
            : new ExpressionFunction4("UPPER", function.getArguments());
   }

   @Override
   public boolean accepts(NamedTypeBase node) {
      return node instanceof ExpressionFunction4 && StringUtil.equalsIgnoreCase("UCASE", node.getLocalName());
   }
}
