package SelveVik;

/**
 * Rewrites SUBSTR and MID, the MySQL synonyms of SUBSTRING, as SUBSTRING; an alias is kept.
 */
final class SubstringRewriter implements FunctionRewriter {
   @Override
   public AbstractNode resolve(NamedTypeBase node) throws Exception {
      ExpressionFunction4 function = (ExpressionFunction4)node;
      return function.isRequired() ? new ExpressionFunction4("SUBSTRING", function.getNamespace(), function.getArguments())
            : new ExpressionFunction4("SUBSTRING", function.getArguments());
   }

   @Override
   public boolean accepts(NamedTypeBase node) {
      return node instanceof ExpressionFunction4 && (StringUtil.equalsIgnoreCase("SUBSTR", node.getLocalName())
            || StringUtil.equalsIgnoreCase("MID", node.getLocalName()));
   }
}
