/*
 * Makes CASE calls usable as true/false tests before the base rewriter runs. In criteria clauses,
 * a CASE whose even-length argument list ends in a comparison gets 1 and 0 appended. Conditions
 * that use a CASE directly become comparisons of it with 1.
 */
package SelveVik;

public class CaseBooleanRewriter extends StatementRewriter
{
  @Override
  protected NamedTypeBase rewriteExpression(NamedTypeBase expr)
    throws Exception
  {
    if ((this.clauseType == ClauseType.CRITERIA) && (isCaseExpression(expr)))
    {
      CloneableList parms = ((FunctionCallExpr)expr).getArguments();

      // Example: two arguments, the last a comparison, become four, ending in the numbers 1 and 0;
      // odd counts and empty lists are left alone.
      if ((parms.size() > 0) && (parms.size() % 2 == 0) && ((parms.get(parms.size() - 1) instanceof ComparisonCondition)))
      {
        parms.add(new NamedValueRef(ValueType.NUMBER, "1"));
        parms.add(new NamedValueRef(ValueType.NUMBER, "0"));
      }
    }
    return super.rewriteExpression(expr);
  }

  @Override
  protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand cond)
    throws Exception
  {
    if ((cond instanceof AndCondition)) {
      AndCondition compCond = (AndCondition)cond;

      AbstractNode lhs = wrapAsCondition(compCond.getLeft());
      AbstractNode rhs = wrapAsCondition(compCond.getRight());

      // Sides are compared by identity, so a new AndCondition is built only when at least one side
      // was wrapped.
      if ((lhs != compCond.getLeft()) || (rhs != compCond.getRight()))
      {
        cond = new AndCondition(lhs, compCond.getOperator(), rhs);
      }
    }
    else if ((cond instanceof ComparisonCondition))
    {
      ComparisonCondition compCond = (ComparisonCondition)cond;

      // Only CASE IS the shared empty value instance, matched by identity, is turned into CASE =
      // 1.
      if ((isCaseExpression(compCond.getLeftOperand())) && (compCond.getOperator() == CompareOp.IS) && (compCond.getRightOperand() == NamedValueRef.getEmptyInstance()))
      {
        cond = new ComparisonCondition(compCond.getLeftOperand(), CompareOp.EQUAL, new NamedValueRef(ValueType.NUMBER, "1"));
      }

    }

    return super.rewriteCondition(cond);
  }

  private AbstractNode wrapAsCondition(AbstractNode node)
  {
    if (isCaseExpression(node)) {
      return new ComparisonCondition(node, CompareOp.EQUAL, new NamedValueRef(ValueType.NUMBER, "1"));
    }
    return node;
  }

  private boolean isCaseExpression(AbstractNode node)
  {
    if (((node instanceof FunctionCallExpr)) && (StringUtil.equalsIgnoreCase("CASE", ((FunctionCallExpr)node).getLocalName())))
    {
      return true;
    }
    return false;
  }
}
