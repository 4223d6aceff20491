/*
 * Rewrites a condition tree so that a comparison written as value op column becomes column op
 * value with the operator mirrored. It recurses through AND nodes and returns every other node as
 * it was.
 */
package SelveVik;

public class NegationRewriter
extends StatementRewriter
{

  @Override
  protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand cond) throws Exception
  {
    return negate(cond);
  }
  
  /**
   * For 5 > price the result is price < 5, and 5 = price becomes price = 5. Comparisons that
   * already have the column on the left, that have other operand types, or whose operator has no
   * case are returned unchanged.
   */
  private static AbstractUpdateCommand negate(AbstractUpdateCommand cond) throws Exception
  {
    AbstractUpdateCommand natCond = cond;
    
    // A new AndCondition is always built, even when neither side changes. Sides that are not an
    // AbstractUpdateCommand are kept as they are.
    if ( cond instanceof AndCondition )
    {
      AndCondition co = (AndCondition)cond;
      AbstractNode c = co.getLeft(), d = co.getRight();
      
      if ( c instanceof AbstractUpdateCommand )
        c = negate((AbstractUpdateCommand)c);
      if ( d instanceof AbstractUpdateCommand )
        d = negate((AbstractUpdateCommand)d);
      natCond = new AndCondition(c, co.getOperator(), d);
    }
    else if ( cond instanceof ComparisonCondition )
    {
      ComparisonCondition co = (ComparisonCondition)cond;
      Object oc, on;
      
      // value op column becomes column op' value, the operator mirrored
      oc = co.getRight();
      on = co.getLeft();
      if ( oc instanceof NamedColumn && on instanceof NamedValueRef )
      {
        switch ( co.getOperator() )
        {
        case BIGGER:
          natCond = new ComparisonCondition((NamedColumn)oc,
            CompareOp.SMALLER, (NamedValueRef)on);
          break;
        case BIGGER_EQUAL:
          natCond = new ComparisonCondition((NamedColumn)oc,
            CompareOp.SMALLER_EQUAL, (NamedValueRef)on);
          break;
        case EQUAL:
          natCond = new ComparisonCondition((NamedColumn)oc,
            CompareOp.EQUAL, (NamedValueRef)on);
          break;
        case NOT_EQUAL:
          natCond = new ComparisonCondition((NamedColumn)oc,
            CompareOp.NOT_EQUAL, (NamedValueRef)on);
          break;
        case SMALLER:
          natCond = new ComparisonCondition((NamedColumn)oc,
            CompareOp.BIGGER, (NamedValueRef)on);
          break;
        case SMALLER_EQUAL:
          natCond = new ComparisonCondition((NamedColumn)oc,
            CompareOp.BIGGER_EQUAL, (NamedValueRef)on);
          break;
        }
      }
    }
    return natCond;
  }

}
