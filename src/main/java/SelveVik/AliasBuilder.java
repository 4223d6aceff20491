/*
 * Collects an alias, a keep-alias flag, an expression and an optional table source; build then
 * rebuilds the expression as a new node of its own kind that carries the alias. Setters return the
 * builder so calls chain, and build reads whatever was set, in any order. Without an alias, an
 * expression whose isRequired is false comes back unchanged, and a required one is copied without
 * an alias.
 */
package SelveVik;

public class AliasBuilder {
   private String alias = null;
   private boolean keepAlias = false;
   private NamedTypeBase expression = null;
   private TableSource dataType = null;

   public AliasBuilder setAlias(String alias) {
      this.alias = alias;
      // A plain alias is marked to be kept; setAliasWithFlag lets the caller choose.
      this.keepAlias = true;
      return this;
   }

   public AliasBuilder setAliasWithFlag(String alias, boolean keepAlias) {
      this.alias = alias;
      this.keepAlias = keepAlias;
      return this;
   }

   public AliasBuilder setExpression(NamedTypeBase expression) {
      this.expression = expression;
      return this;
   }

   public AliasBuilder setDataType(TableSource dataType) {
      this.dataType = dataType;
      return this;
   }

   public NamedTypeBase build() {
      // Checked before FunctionCallExpr because a LabelledSearch is also cast to FunctionCallExpr
      // below, so the broader branch would otherwise take it and drop its label.
      if (this.expression instanceof LabelledSearch) {
         if (this.alias != null) {
            return new LabelledSearch(this.expression.getLocalName(), this.alias, ((LabelledSearch)this.expression).getArguments(), this.keepAlias, ((LabelledSearch)this.expression).getExtraOptions(), ((LabelledSearch)this.expression).getLabel());
         } else {
            return !this.expression.isRequired() ? this.expression : new LabelledSearch(this.expression.getLocalName(), ((FunctionCallExpr)this.expression).getArguments(), ((FunctionCallExpr)this.expression).getExtraOptions(), ((LabelledSearch)this.expression).getLabel());
         }
      } else if (this.expression instanceof FunctionCallExpr) {
         if (this.alias != null) {
            return new FunctionCallExpr(this.expression.getLocalName(), this.alias, ((FunctionCallExpr)this.expression).getArguments(), this.keepAlias, ((FunctionCallExpr)this.expression).getExtraOptions());
         } else {
            return !this.expression.isRequired() ? this.expression : new FunctionCallExpr(this.expression.getLocalName(), ((FunctionCallExpr)this.expression).getArguments(), ((FunctionCallExpr)this.expression).getExtraOptions());
         }
      } else if (this.expression instanceof WrappedColumn) {
         WrappedColumn column = (WrappedColumn)this.expression;
         if (this.alias != null) {
            return new WrappedColumn(this.alias, (ArithmeticExpr)column.getOwnerType(), this.keepAlias);
         } else {
            // The rebuilt column without an alias always passes false for the keep flag.
            return !this.expression.isRequired() ? this.expression : new WrappedColumn(column.getLocalName(), (ArithmeticExpr)column.getOwnerType(), false);
         }
      } else if (this.expression instanceof NotNullCriteria) {
         // Any alias is ignored here; only the source changes, taken from dataType when it is set
         // and otherwise from the expression.
         return new NotNullCriteria(this.dataType != null ? this.dataType : this.expression.getSourceNode());
      } else if (this.expression instanceof NamedColumn) {
         return (NamedTypeBase)(this.alias != null ? new NamedColumn(this.dataType != null ? this.dataType : this.expression.getSourceNode(), this.expression.getLocalName(), this.alias, null, this.keepAlias) : new NamedColumn(this.dataType != null ? this.dataType : this.expression.getSourceNode(), this.expression.getLocalName()));
      } else if (this.expression instanceof ExpressionWrapper) {
         // Passes the alias even when it is null, unlike the branches above.
         return new ExpressionWrapper(this.alias, (NamedValueRef)this.expression.getOwnerType());
      } else {
         // Kinds not listed, and a null expression, are returned as they are.
         return this.expression instanceof EqualityCondition ? new EqualityCondition(((EqualityCondition)this.expression).getLocalName(), this.alias, ((EqualityCondition)this.expression).getLeft(), ((EqualityCondition)this.expression).getRight(), ((EqualityCondition)this.expression).isNegated()) : this.expression;
      }
   }
}
