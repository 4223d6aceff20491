/*
 * Rewrites a function call named VARIENCE, in any letter case, into a call to VAR in the same
 * namespace with the same arguments in a new list. resolve relies on accepts having returned true,
 * since it casts the node to FunctionCallExpr.
 */
package SelveVik;

final class VarianceOperator
   implements FunctionRewriter
{
   @Override
   public AbstractNode resolve(NamedTypeBase node) throws Exception  {
      FunctionCallExpr call=(FunctionCallExpr)node;
      CloneableList<AbstractNode> args=new CloneableList<AbstractNode>();
      for (AbstractNode opr:call.getArguments())  {
         args.add(opr);
      }
      return new FunctionCallExpr("VAR",call.getNamespace(),args);
   }

   @Override
   public boolean  accepts(NamedTypeBase node)  {
      return    (   (node instanceof FunctionCallExpr)
               && StringUtil.equalsIgnoreCase("VARIENCE", node.getLocalName()));
   }
}
