package SelveVik;

/**
 * Rewrites binary expressions into EXPR function calls whose first argument
 * is the operator symbol and whose further arguments are the rewritten
 * operands.
 */
class ExprWrappingRewriter extends QueryTransformer {

  @Override
  protected AbstractNode rewriteNode(AbstractNode query) throws Exception {
    if (query instanceof ArithmeticExpr) {
      ArithmeticExpr binaryExpr = (ArithmeticExpr) query;

      AbstractNode left = binaryExpr.getLeft();
      AbstractNode right = binaryExpr.getRight();

      CloneableList parameters = new CloneableList();
      parameters.add(new NamedValueRef(ValueType.STRING, binaryExpr.getSymbol()));
      parameters.add(rewriteNode(left));
      parameters.add(rewriteNode(right));
      return new ExpressionFunction4("EXPR", parameters);
    } else {
      return super.rewriteNode(query);
    }
  }

  @Override
  protected NamedTypeBase rewriteComparison(WrappedColumn comp)
   throws Exception {
    NamedTypeBase untransformedLeft = (NamedTypeBase)rewriteNode((ArithmeticExpr) comp.unwrap());
    ExpressionFunction4 left = (ExpressionFunction4) untransformedLeft; 
    if (comp.isRequired()) {
      return new ExpressionFunction4(left.getName(), comp.getNamespace(),
        left.getArguments(), left.getExtraOptions());
    } else {
      return new ExpressionFunction4(left.getName(), left.getArguments(),
        left.getExtraOptions());
    }
  }

  @Override
  protected NamedTypeBase rewriteCompound(ExpressionFunction4 compound) throws Exception {
    if (!StringUtil.equalsIgnoreCase("EXPR", compound.getName()) ||
      !(compound.getArguments().size() == 1) ||
      !(compound.getArguments().get(0) instanceof ArithmeticExpr) ) {
      return super.rewriteCompound(compound);
    }
    ExpressionFunction4 left = (ExpressionFunction4)
      rewriteNode((AbstractNode)(compound.getArguments().get(0)));

    return new ExpressionFunction4(compound.getName(), compound.getNamespace(), 
      left.getArguments(), compound.getExtraOptions());
  }
}
