/*
 * A FunctionRewriter for CAST calls. accepts picks any FunctionCallExpr named CAST, ignoring case,
 * and resolve swaps a matching target-type argument for a shared INT or BIGINT value, returning
 * the same call object.
 */
package SelveVik;

/**
 * Converts CAST(... AS SIGNED INTEGER) to CAST(... AS INT) and CAST(... AS UNSIGNED INTEGER) to CAST(... AS BIGINT).
 */
final class IntegerCastFilter implements FunctionRewriter {
  private static final NamedValueRef signedIntType = new NamedValueRef(ValueType.STRING, "INT");
  private static final NamedValueRef unsignedIntType = new NamedValueRef(ValueType.STRING, "BIGINT");

  @Override
  public AbstractNode resolve(NamedTypeBase expr) throws Exception {
    FunctionCallExpr func = (FunctionCallExpr) expr;
    CloneableList args = func.getArguments();
    // Index 1 holds the target type, and a valueless one leaves the call unchanged. The
    // replacement is added at the end of the list after the removal.
    AbstractNode arg = (AbstractNode) args.get(1);
    if (!arg.hasValue())
      return func;

    String typeName = arg.getValue().asString("");

    if (StringUtil.equalsIgnoreCase("SIGNED INTEGER", typeName) || StringUtil.equalsIgnoreCase("SIGNED INT", typeName)) {
      args.remove(arg);
      args.add(signedIntType);
    }
    if (StringUtil.equalsIgnoreCase("UNSIGNED INTEGER", typeName) || StringUtil.equalsIgnoreCase("UNSIGNED INT", typeName)) {
      args.remove(arg);
      args.add(unsignedIntType);
    }
    return func;
  }

  @Override
  public boolean accepts(NamedTypeBase expr) {
    return (expr instanceof FunctionCallExpr) && (StringUtil.equalsIgnoreCase("CAST", expr.getLocalName()));
  }
}
