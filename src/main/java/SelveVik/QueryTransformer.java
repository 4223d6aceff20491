/*
 * Base class for tree rewriters. apply stores the root, rewriteNode dispatches on node kind, and
 * the protected hooks rebuild a node only when a child comes back as a different object, so an
 * identity check tells callers whether anything changed. The mode field records which kind of
 * clause the walk started in; it is switched to FORMULA while function arguments are visited and
 * then restored. Subclasses override hooks such as keepLeaf to replace nodes, and unchanged
 * subtrees are shared with the input.
 */
package SelveVik;

import java.util.Iterator;

abstract class QueryTransformer {
   
   //Type of the AbstractNode being visited.
   public static enum ClauseType { NONE, COLUMNS, FORMULA, CRITERIA };
   
   //Returns the AbstractNode produced by the last call to apply.
   protected AbstractNode getResult()
   {
      return result;
   }
   
   /**
    * Holds the result of the last apply; null until apply has run.
    */
   private AbstractNode result;
   
   //Type of the AbstractNode being visited.
   protected ClauseType mode = ClauseType.NONE;
   //the current AbstractNode being visited.
   protected AbstractNode source;

   protected QueryTransformer()
   {
   }
   
   //Rewrites the AbstractNode specified by the source parameter and reports whether the result differs from it.
   protected boolean apply(AbstractNode source) throws Exception
   {
      // source is kept in a field so that hooks can see the root being rewritten.
      this.source = source;
      result = rewriteNode(this.source);
      // This compares references, so a new tree with the same content still counts as changed.
      return (result != this.source);
   }
   
   /**
    * Nodes that are neither NamedTypeBase nor AbstractUpdateCommand are returned as they are. The
    * mode is taken from the first classified node only; later nodes leave it as it is, apart from
    * the temporary switch in rewriteCompound.
    */
   protected AbstractNode rewriteNode(AbstractNode exp) throws Exception
   {
      AbstractNode result = exp;
      
      if (exp instanceof NamedTypeBase)
      {
         if (mode == ClauseType.NONE)
            mode = ClauseType.COLUMNS;
         result = rewriteExpression((NamedTypeBase)exp);         
      }
      else if (exp instanceof AbstractUpdateCommand)
      {
         if (mode == ClauseType.NONE)
            mode = ClauseType.CRITERIA;
         result = rewriteCriteria((AbstractUpdateCommand)exp);
      }
      return result;
   }
   
   // ----------------------------------------------------------------------------------
   // Methods available for overriding in derived classes.
   // ----------------------------------------------------------------------------------
   
   //Rewrites an expression subtree.
   protected NamedTypeBase rewriteExpression(NamedTypeBase expression) throws Exception
   {
      NamedTypeBase result = expression;
      
      // Subtypes are tested in this order and a node matching none of them is returned unchanged;
      // because instanceof also matches subclasses, a subclass of an earlier type takes that
      // earlier branch.
      if (expression instanceof NamedColumn)
      {
         result = keepLeaf((NamedColumn)expression);
      }
      else if (expression instanceof FunctionCallExpr)
      {
         result = rewriteCompound((FunctionCallExpr)expression);
      }
      else if (expression instanceof WrappedColumn)
      {
         result = rewriteComparison((WrappedColumn)expression);
      }
      else if (expression instanceof ExpressionWrapper)
      {
         result = keepUnchangedRel((ExpressionWrapper)expression);
      }
      else if (expression instanceof NullableCondition)
      {
         result = keepUnchangedTable((NullableCondition)expression);
      }
      else if (expression instanceof EqualityCondition)
      {
         result = rewriteBinary((EqualityCondition) expression);
      }
      return result;
   }
   
   //Visits a leaf of a AbstractNode.
   protected NamedTypeBase keepLeaf(NamedColumn column) throws Exception
   {
      return column;
   }
   
   //Rewrites the arguments of a function expression.
   protected NamedTypeBase rewriteCompound(FunctionCallExpr esqbfe) throws Exception
   {
      // Returns a new function node only when an argument changed.
      CloneableList c = new CloneableList();
      // Example: arguments [a, b] where only b is rewritten to b2 give a new node with [a, b2],
      // copying name, namespace, required flag and extra options; a LabelledSearch also keeps its
      // label.
      boolean changed = false;
      // The previous mode is saved and restored so that arguments see FORMULA and the caller's
      // mode is back in place afterwards.
      ClauseType old = mode;
      mode = ClauseType.FORMULA;
      for (Iterator i = esqbfe.getArguments().iterator(); i.hasNext();)
      {
         AbstractNode arg = (AbstractNode)i.next();
         AbstractNode narg = rewriteNode(arg);
         changed |= (narg != arg);
         c.add(narg);
      }
      mode = old;
      if (!changed)
         return esqbfe;
      if (esqbfe instanceof LabelledSearch)
          return new LabelledSearch(esqbfe.getLocalName(), esqbfe.getNamespace(), c, esqbfe.isRequired(), 
              	esqbfe.getExtraOptions(), ((LabelledSearch)esqbfe).getLabel());
      else
          return new FunctionCallExpr(esqbfe.getLocalName(), esqbfe.getNamespace(), c, esqbfe.isRequired(), 
              	esqbfe.getExtraOptions());
   }
   
   /**
    * This method is private, so subclasses cannot override it. Both sides are always rewritten,
    * and the negation flag is copied into any new node.
    */
   private NamedTypeBase rewriteBinary(EqualityCondition ebbi) throws Exception
   {
      AbstractNode left = ebbi.getLeft();
      AbstractNode right = ebbi.getRight();
      AbstractNode nleft = rewriteNode(left);
      AbstractNode nright = rewriteNode(right);

      if (nleft != left || nright != right)
         return new EqualityCondition(ebbi.getLocalName(), ebbi.getNamespace(), nleft, nright, ebbi.isNegated());

      return ebbi;
   }

   //Rewrites the left and right operands of the wrapped ArithmeticExpr.
   protected NamedTypeBase rewriteComparison(WrappedColumn comparison) throws Exception
   {
      // Casts the wrapped owner type to ArithmeticExpr. A new WrappedColumn keeps the original
      // namespace and required flag, and the operator is copied unchanged.
      ArithmeticExpr b1 = (ArithmeticExpr)comparison.getOwnerType();   
      ArithmeticExpr nb1 = b1;

      AbstractNode left = b1.getLeft();
      AbstractNode right = b1.getRight();
      AbstractNode nleft = rewriteNode(left);
      AbstractNode nright = rewriteNode(right);
             
      if (nleft != left || nright != right)
         nb1 = new ArithmeticExpr(b1.getOperator(), nleft, nright);
             
      if (nb1 != b1)
         return new WrappedColumn(comparison.getNamespace(), nb1, comparison.isRequired());
              
      return comparison;
   }
   
   //Leaves an ExpressionWrapper unchanged.
   protected NamedTypeBase keepUnchangedRel(ExpressionWrapper subselect) throws Exception
   {
      return subselect;
   }

   
   /**
    * Leaves a NullableCondition unchanged; a subclass overrides this hook to rewrite one.
    */
   protected NamedTypeBase keepUnchangedTable(NullableCondition exists) throws Exception
   {
      return exists;
   }

   //Rewrites a criteria subtree.
   protected AbstractUpdateCommand rewriteCriteria(AbstractUpdateCommand criteria) throws Exception
   {
      // Only AndCondition, ComparisonCondition and BooleanExpressionWrapper have their children
      // rewritten. Any other criteria, and any whose children come back identical, are returned as
      // given.
      if (criteria instanceof AndCondition)
      {
         AndCondition cpb = (AndCondition)criteria;
         AbstractNode left = cpb.getLeft();   
         AbstractNode nleft = rewriteNode(left);

         AbstractNode right = cpb.getRight();
         AbstractNode nright = rewriteNode(right);
            
         if (nleft != left || nright != right)
            return new AndCondition(nleft, cpb.getOperator(), nright);
      }
      else if (criteria instanceof ComparisonCondition)
      {
         ComparisonCondition cc = (ComparisonCondition)criteria;
         AbstractNode left = cc.getLeft();
         AbstractNode nleft = rewriteNode(left);

         AbstractNode right = cc.getRight();
         AbstractNode nright = rewriteNode(right);
            
         // The new node copies operator, quantifier and escape, so only the operands differ.
         if (nleft != left || nright != right)
            return new ComparisonCondition(nleft, cc.getOperator(), cc.getQuantifier(), nright, cc.getEscape());            
      }
      else if (criteria instanceof BooleanExpressionWrapper)
      {
         BooleanExpressionWrapper bsqb = (BooleanExpressionWrapper)criteria;
         AbstractNode sub = bsqb.getDelegate();
         AbstractNode nsub = rewriteNode(sub);
         if (nsub != sub)
            return new BooleanExpressionWrapper(nsub);
      }
         
      return criteria;
   }
}
