package SelveVik;

/**
 * Rewrites a call named VARIENCE, in any case, into VAR with the same namespace and arguments.
 */
final class VarianceOperator
   implements FunctionRewriter
{
   @Override
   public Operand2 resolve(Expression node) throws Exception  {
      FunctionCall call=(FunctionCall)node;
      ColumnList<Operand2> args=new ColumnList<Operand2>();
      for (Operand2 opr:call.getArguments())  {
         args.add(opr);
      }
      // The arguments are copied into a new list, so the new call does not share the old call's
      // list.
      return new FunctionCall("VAR",call.getNamespace(),args);
   }

   @Override
   public boolean  accepts(Expression node)  {
      return    (   (node instanceof FunctionCall)
               && StringUtil.equalsIgnoreCase2("VARIENCE", node.getLocalName()));
   }
}
