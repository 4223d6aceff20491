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
      return new FunctionCallExpr("EXPR", parameters);
    } else {
      return super.rewriteNode(query);
    }
  }

  @Override
  protected NamedTypeBase rewriteComparison(WrappedColumn comp)
   throws Exception {
    NamedTypeBase untransformedLeft = (NamedTypeBase)rewriteNode((ArithmeticExpr) comp.unwrap());
    FunctionCallExpr left = (FunctionCallExpr) untransformedLeft; 
    if (comp.isRequired()) {
      return new FunctionCallExpr(left.getName(), comp.getNamespace(),
        left.getArguments(), left.getExtraOptions());
    } else {
      return new FunctionCallExpr(left.getName(), left.getArguments(),
        left.getExtraOptions());
    }
  }

  @Override
  protected NamedTypeBase rewriteCompound(FunctionCallExpr compound) throws Exception {
    if (!StringUtil.equalsIgnoreCase("EXPR", compound.getName()) ||
      !(compound.getArguments().size() == 1) ||
      !(compound.getArguments().get(0) instanceof ArithmeticExpr) ) {
      return super.rewriteCompound(compound);
    }
    FunctionCallExpr left = (FunctionCallExpr)
      rewriteNode((compound.getArguments().get(0)));

    return new FunctionCallExpr(compound.getName(), compound.getNamespace(), 
      left.getArguments(), compound.getExtraOptions());
  }
}
