/*
 * A NOT node that wraps a delegate SqlExpression and can be tied to a subquery argument and a
 * parent BooleanExpressionWrapper. The alwaysMatch flag widens matchesAll and isNested, and a
 * subquery makes hasSubquery and isDistinct true. accept stores the execution context and copies
 * the delegate's result type; wrapPrimary later uses that context to negate a node's value.
 */
package SelveVik;

public class NotCondition extends AbstractDelegatingCursor implements SqlExpression, ConditionNode {
   private boolean alwaysMatch = false;
   private BooleanExpressionWrapper operand;
   private Argument subquery;
   private QueryExecutionContext context;

   @Override
   public boolean isNegation() {
      return true;
   }

   @Override
   public boolean matchesAll() {
      return super.matchesAll() || this.alwaysMatch;
   }

   /** A NOT of the HAVING is nested (its flag), as ConditionFilter and LogicalOperation. */
   @Override
   public boolean isNested() {
      return super.isNested() || this.alwaysMatch;
   }

   @Override
   public boolean hasSubquery() {
      return this.subquery != null || super.hasSubquery();
   }

   @Override
   public String getSubqueryName() {
      // Null when there is no subquery or the subquery has no source; otherwise the name of the
      // source.
      return this.subquery == null ? null : (this.subquery.getSource() == null ? null : this.subquery.getSource().getName());
   }

   public NotCondition(BooleanExpressionWrapper operand, SqlExpression expression, Argument subquery, boolean alwaysMatch) {
      super("NOT", expression);
      this.alwaysMatch = alwaysMatch;
      // The operand is attached before it is stored, and getParentGroup returns it.
      this.attach(operand);
      this.operand = operand;
      this.subquery = subquery;
   }

   /** A condition, as ConditionFilter and LogicalOperation: of the WHERE unless it has a subquery (a join). */
   @Override
   public boolean isConstant() {
      return true;
   }

   @Override
   public boolean isDistinct() {
      return this.subquery != null || super.isDistinct();
   }

   @Override
   public Argument getSubQuery() {
      return this.subquery;
   }

   @Override
   public AbstractUpdateCommand getParentGroup() {
      return this.operand;
   }

   @Override
   public void accept(QueryExecutionContext connection) throws Exception {
      super.accept(connection);
      this.context = connection;
      SqlExpression expression = this.getDelegate();
      if (expression != null) {
         this.setResultType(expression.getResultType());
      }

   }

   @Override
   protected TreeNode2 wrapPrimary(TreeNode2 node) {
      // Leaf nodes give UNKNOWN. Otherwise a node that compares equal to TRUE yields FALSE and any
      // other node yields TRUE, so FALSE becomes TRUE.
      return node.isLeaf() ? TriState.UNKNOWN : (node.compareWith(TriState.TRUE, this.context) == 0 ? TriState.FALSE : TriState.TRUE);
   }

   @Override
   protected TreeNode2 wrapSecondary(TreeNode2 node) {
      // Secondary nodes are negated the same way as primary ones.
      return this.wrapPrimary(node);
   }
}
