package SelveVik;

/**
 * Converts IIF functions into CASE statements
 */
final class IifToCaseRewriter implements FunctionRewriter {

  @Override
  public AbstractNode resolve(NamedTypeBase node) throws Exception {
    // Returns nodes that are not IIF unchanged. For IIF, the cast below assumes an
    // FunctionCallExpr with at least three arguments, which accepts checks.
    if (!StringUtil.equalsIgnoreCase("IIF", node.getLocalName())) {
      return node; // If this isn't the right node, then just return the given node unchanged
    }

    FunctionCallExpr fnNode = (FunctionCallExpr) node;
    CloneableList args = new CloneableList();
    // The leading null fills CASE's first argument slot; the condition, then-value and else-value
    // follow in that order.
    args.add(null);
    args.add(fnNode.getArguments().get(0));
    args.add(fnNode.getArguments().get(1));
    args.add(fnNode.getArguments().get(2));

    // Keeps the alias only for required nodes.
    if (node.isRequired()) {
      return new FunctionCallExpr("CASE", fnNode.getAlias(), args);
    }
    else {
      return new FunctionCallExpr("CASE", args);
    }
  }

  @Override
  public boolean accepts(NamedTypeBase node) {
    // If this is not a function node, then we are not interested
    if (!(node instanceof FunctionCallExpr)) {
      return false;
    }
    FunctionCallExpr fnNode = (FunctionCallExpr) node;
    // Only IIF with exactly three arguments is rewritten.
    return StringUtil.equalsIgnoreCase("IIF", fnNode.getLocalName()) && 3 == fnNode.getArguments().size();
  }

}
