/*
 * Rewrites a VAR_POP call, matched case-insensitively, into a VARP call in the same namespace with
 * the same arguments.
 */
package SelveVik;

final class VarPopRule
  implements FunctionRewriter
{
  @Override
  public AbstractNode resolve(NamedTypeBase expr)
    throws Exception
  {
    // The unchecked cast relies on accepts having matched first.
    FunctionCallExpr function = (FunctionCallExpr)expr;
    CloneableList arguments = new CloneableList();

    for (AbstractNode arg : function.getArguments()) {
      arguments.add(arg);
    }
    return new FunctionCallExpr("VARP", function.getNamespace(), arguments);
  }

  @Override
  public boolean accepts(NamedTypeBase expr)
  {
    return ((expr instanceof FunctionCallExpr)) && (StringUtil.equalsIgnoreCase("VAR_POP", expr.getLocalName()));
  }
}
