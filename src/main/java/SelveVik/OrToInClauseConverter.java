package SelveVik;

/**
 * Merges OR-ed comparisons on the same column into a single IN condition:
 *
 * <pre>
 *  a = 1 or a = 2           ->  a in (1, 2)
 *  a = 1 or a in (2, 3)     ->  a in (2, 3, 1)
 *  a in (1, 2) or a in (3)  ->  a in (1, 2, 3)
 * </pre>
 *
 * <p/>
 *
 * A matching comparison nested deeper in an OR tree is merged as well. It is
 * removed from its original place and the merged condition is OR-ed with the rest.
 */
public class OrToInClauseConverter extends StatementRewriter {

	@Override
	protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand condition) throws Exception {
    // Children are rewritten first, so nested ORs are already merged when this node is checked;
    // the bottom-up order lets chains like a=1 or a=2 or a=3 fold into one IN.
    condition = super.rewriteCondition(condition);
    if(condition instanceof AndCondition) {
      AndCondition ce = (AndCondition) condition;
      AbstractNode l = ce.getLeft();
      AbstractNode r = ce.getRight();

      if(ce.getOperator() == LogicalOp.Or) {
       //l or r
        AbstractUpdateCommand b = mergeOr(ce,l,r);
        if(b != null)
          return b;
        // The swapped call covers the case where the comparison sits on the right and the OR tree
        // on the left. The left-first order decides which operand's values come first in the list.
        b = mergeOr(ce,r,l);
        if(b != null)
          return b;
      }
    }

    return condition;
  }

	/**
   *
   * @param ce	the OR node (l, r)
   * @param l	comparison to merge, either with r or with a term inside r
   * @param r
   * @return	replacement ast ( or null if no changes )
	 */
	private AbstractUpdateCommand mergeOr(AndCondition ce, AbstractNode l, AbstractNode r) throws CodedException2 {
   AbstractUpdateCommand b = null;

   // Every branch needs both sides to name the same column, compared without regard to case, and
   // to have a NamedValueRef or NodeSequence value. Otherwise the casts below would fail.
   if(isColumnCondition(l,CompareOp.EQUAL) && isColumnCondition(r,CompareOp.EQUAL) &&
      sameColumn((ComparisonCondition) l, (ComparisonCondition) r)) {
     //l or r
     b = mergeEquals((ComparisonCondition) l, (ComparisonCondition) r);
   } else if(isColumnCondition(l,CompareOp.EQUAL) && isColumnCondition(r,CompareOp.IN) &&
           sameColumn((ComparisonCondition) l, (ComparisonCondition) r)) {
     //l or r
     b = appendInValue((ComparisonCondition) l, (ComparisonCondition) r);
   } else if(isColumnCondition(l,CompareOp.IN) && isColumnCondition(r,CompareOp.IN) &&
           sameColumn((ComparisonCondition) l, (ComparisonCondition) r)) {
     //l or r
     b = concatInValues((ComparisonCondition) l, (ComparisonCondition) r);
   } else if((isColumnCondition(l,CompareOp.EQUAL) || isColumnCondition(l,CompareOp.IN)) &&
             r instanceof AndCondition && ((AndCondition) r).getOperator() == LogicalOp.Or) {
     // Used only when r is itself an OR. The match may sit at any depth inside r; null means no
     // match was found and nothing changes.
     b = mergeOrOperand(ce, (AndCondition) r, (ComparisonCondition) l);
   }

   return b;
  }

	/**
   * c is an EQUAL or IN comparison that is merged with a comparison on the same column within other
   * @param c
   * @param other
	 */
	private AbstractUpdateCommand mergeOrOperand(AndCondition merge, AndCondition other, ComparisonCondition c) throws CodedException2 {
    // Returns the first match, left before right and depth first. Only that one term is merged,
    // even if other terms on the same column remain.
    ComparisonCondition ce = findEqualityTerm(c, other);

    if(ce != null) {
      AbstractUpdateCommand replacement = null;
      if(ce.getComparison() == CompareOp.EQUAL) {
        if(c.getComparison() == CompareOp.EQUAL) {
         replacement = mergeEquals(c, ce);
        } else if(c.getComparison() == CompareOp.IN) {
         // For an EQUAL found in the tree and an IN in c, appendInValue takes the found term as
         // its single value. For example, found a = 5 and c as a in (1, 2) gives a in (1, 2, 5).
         replacement = appendInValue(ce, c);
        }
      } else if(ce.getComparison() == CompareOp.IN) {
        if(c.getComparison() == CompareOp.EQUAL) {
         replacement = appendInValue(c, ce);
        } else if(c.getComparison() == CompareOp.IN) {
         replacement = concatInValues(c, ce);
        }
      }

      if(replacement != null) {
        //convert
        AbstractNode root = selectSubquery(other, ce);
        // This keeps the outer node's operator, which is always Or here, so the result means the
        // same as the input.
        return new AndCondition(root, merge.getOperator(), replacement);
      }
    }
    return null;
  }

 /**
  * Returns other with the term ce removed.
  * @param other
  * @param ce
  * @return
  */

	private AbstractNode selectSubquery(AndCondition other, ComparisonCondition ce) throws CodedException2 {
    // wrap the condition in a dummy query so that it can be walked

    SqlStatement pq = SqlStatement.parse("SELECT * FROM T");
   // The tree is attached as the fallback of a placeholder statement so that the generic walker
   // can visit and rewrite it.
   pq.getTree().detachFallback(other);
   // remove the merged term
    try {
     new ExprReplacer(ce).walkStatement(pq);
    } catch(Exception ex) {
     throw SqlExceptions.wrap((Throwable) ex);
    }

    // Reads the fallback again because the walker may have replaced its root node, for example
    // when the matched term was a direct child.
    return pq.getTree().getFallback();
	}

  /**
   * Finds a comparison on the same column as t within the OR tree g.
   *
   * @param t
   * @param g
   * @return the comparison, or null if there is none
   */
  private ComparisonCondition findEqualityTerm(ComparisonCondition t, AndCondition g) {
    ComparisonCondition ceo = null;

    // Direct children are checked before any recursion. Only OR subtrees are searched, since a
    // term under an AND cannot be pulled out without changing the meaning.
    if((isColumnCondition(g.getLeft(), CompareOp.EQUAL) || isColumnCondition(g.getLeft(), CompareOp.IN)) &&
       sameColumn(t, (ComparisonCondition) g.getLeft())) {
      ceo = (ComparisonCondition) g.getLeft();
    } else if((isColumnCondition(g.getRight(), CompareOp.EQUAL)  || isColumnCondition(g.getRight(), CompareOp.IN)) &&
              sameColumn(t, (ComparisonCondition) g.getRight())) {
      ceo =  (ComparisonCondition)  g.getRight();
    } else {
      //recursive
      if(g.getLeft() instanceof AndCondition &&
         ((AndCondition) g.getLeft()).getOperator() == LogicalOp.Or) {
        ceo = findEqualityTerm(t, (AndCondition) g.getLeft());
      }

      if(ceo == null && g.getRight() instanceof AndCondition &&
         ((AndCondition) g.getRight()).getOperator() == LogicalOp.Or) {
        ceo = findEqualityTerm(t, (AndCondition) g.getRight());
      }
    }

    return ceo;
  }

  /**
   * Replaces a node that has ceo as an operand by its other operand.
   */
  class ExprReplacer extends StatementRewriter {
    private final ComparisonCondition ceo;

    public ExprReplacer(ComparisonCondition ceo) {
      this.ceo = ceo;
    }

    @Override
    protected AbstractUpdateCommand rewriteCondition(AbstractUpdateCommand condition) throws Exception {
      if(condition instanceof AndCondition) {
        AndCondition ce = (AndCondition) condition;
        AbstractNode l = ce.getLeft();
        AbstractNode r = ce.getRight();
        // Matches by identity (==), not by equality, so only the exact node found earlier is
        // removed, never an equal-looking copy.
        if((l instanceof ComparisonCondition) && (l == ceo) ) {
          return (AbstractUpdateCommand) r;
        } else if((r instanceof ComparisonCondition) && (r == ceo) ) {
          return (AbstractUpdateCommand) l;
        }
      }

      // Reached only when neither operand is the target node; the call then goes on searching the
      // children.
      return super.rewriteCondition(condition);
    }
  }


  private static boolean sameColumn(ComparisonCondition ce1, ComparisonCondition ce2) {
    return StringUtil.equalsIgnoreCase(( ce1.getColumn()).getColumnName(), ( ce2.getColumn()).getColumnName());
  }

  private static boolean isColumnCondition(AbstractNode expr, CompareOp op) {
    return expr instanceof ComparisonCondition &&
        ( (ComparisonCondition) expr).getComparison() == op &&
        ( (ComparisonCondition) expr).getColumn() instanceof NamedColumn &&
        (( (ComparisonCondition) expr).getRight() instanceof NamedValueRef ||
         ( (ComparisonCondition) expr).getRight() instanceof NodeSequence);
  }

  private static AbstractUpdateCommand mergeEquals(ComparisonCondition ce1,
                                                        ComparisonCondition ce2) {
    NamedValueRef p0 = (NamedValueRef) ce1.getRight();
    NamedValueRef p1 = (NamedValueRef) ce2.getRight();

    // The two values become a two-item list, so a = 1 or a = 2 gives a in (1, 2).
    return new ComparisonCondition(ce1.getColumn(), CompareOp.IN, new NodeSequence(new AbstractNode[] {p0, p1}));
  }

  private static AbstractUpdateCommand appendInValue(ComparisonCondition ce1,
                                                          ComparisonCondition ce2) {
    AbstractNode[] p1 = ( (NodeSequence) ce2.getRight()).getItems();

    AbstractNode[] x = new AbstractNode[p1.length + 1];
    for (int i = 0; i < p1.length; i++) {
      x[i] = p1[i];
    }

    // The EQUAL value goes last, after the existing items. For example, a = 1 or a in (2, 3) gives
    // a in (2, 3, 1).
    x[x.length - 1] = ce1.getRight();

    return new ComparisonCondition(ce2.getColumn(), CompareOp.IN, new NodeSequence(x));

  }

  /**
   * a in (0,1) or a in (2,3)
   * ->
   * a in (0,1,2,3)
   *
   * @param ce1
   * @param ce2
   * @return
   */
  private static AbstractUpdateCommand concatInValues(ComparisonCondition ce1,
                                                           ComparisonCondition ce2) {
    AbstractNode[] p1 = ( (NodeSequence) ce1.getRight()).getItems();
    AbstractNode[] x = ( (NodeSequence) ce2.getRight()).getItems();

    AbstractNode[] n = new AbstractNode[p1.length + x.length];
    // Items of ce1 come first, then those of ce2. For example, (0,1) and (2,3) give (0,1,2,3).
    // Values that appear in both lists are kept twice.
    for (int i = 0; i < p1.length + x.length; i++) {
      if(i < p1.length) {
        n[i] = p1[i];
      } else {
        n[i] = x[i - p1.length];
      }
    }

    return new ComparisonCondition(ce1.getColumn(), CompareOp.IN, new NodeSequence(n));

  }
}
