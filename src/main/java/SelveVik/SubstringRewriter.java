package SelveVik;

/**
 * Rewrites SUBSTR and MID, the MySQL synonyms of SUBSTRING, as SUBSTRING; an alias is kept.
 */
final class SubstringRewriter implements FunctionRewriter {
   @Override
   public AbstractNode resolve(NamedTypeBase node) throws Exception {
      FunctionCallExpr function = (FunctionCallExpr)node;
      return function.isRequired() ? new FunctionCallExpr("SUBSTRING", function.getNamespace(), function.getArguments())
            : new FunctionCallExpr("SUBSTRING", function.getArguments());
   }

   @Override
   public boolean accepts(NamedTypeBase node) {
      return node instanceof FunctionCallExpr && (StringUtil.equalsIgnoreCase("SUBSTR", node.getLocalName())
            || StringUtil.equalsIgnoreCase("MID", node.getLocalName()));
   }
}
