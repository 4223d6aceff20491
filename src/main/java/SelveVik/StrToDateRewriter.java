/*
 * Rewrites STR_TO_DATE calls with exactly two arguments, matched case-insensitively, into
 * DATE_FORMAT calls over the same argument list.
 */
package SelveVik;

final class StrToDateRewriter implements FunctionRewriter {
  @Override
public final boolean accepts(final NamedTypeBase expr) {
    if (expr instanceof FunctionCallExpr) {
      final FunctionCallExpr fun = (FunctionCallExpr) expr;
      return StringUtil.equalsIgnoreCase("STR_TO_DATE", fun.getLocalName())
          && fun.getArguments().size() == 2;
    }
    return false;
  }

  @Override
	public final AbstractNode resolve(NamedTypeBase expr) throws Exception {
    FunctionCallExpr fun = (FunctionCallExpr) expr;
    // Required calls keep their namespace on the new DATE_FORMAT call; the others are built
    // without one.
    if (fun.isRequired()) {
      return new FunctionCallExpr("DATE_FORMAT", fun.getNamespace(), fun.getArguments());
    }    
    return new FunctionCallExpr("DATE_FORMAT", fun.getArguments());
  }
}
