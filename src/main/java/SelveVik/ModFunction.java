/*
 * Evaluates a two-argument MOD call through the superclass, then converts a non-null result to the
 * type and scale that resolve picks from the argument types. resolve builds that Location on its
 * first call and caches it, so later rows reuse it.
 */
package SelveVik;

import java.util.List;

public final class ModFunction extends FunctionExpression {

  private Location cachedInfo;

  public ModFunction(FunctionCallExpr expr, List<ExpressionResolver> args) {
    super(expr, "MOD", args);
  }

  @Override
  public Object evaluate(EvalContext ctx, ResultRowCursor cs) throws Exception {
    Object val = super.evaluate(ctx, cs);
    // A null value returns at once, before any type is resolved.
    if (val == null)
      return null;

    Location info = resolve(ctx);

    return ctx.getConverter().convert(val, info.dataType, info.scale);
  }

  @Override
  public Location resolve(EvalContext ctx) throws Exception {
    // The first three checks look at both operands and the rest only at the right one, so left 4
    // with right 5 yields 5. The cache is set only after a match succeeds.
    if (cachedInfo == null) {
      int leftType = getArgument(0).resolve(ctx).dataType;
      int rightType = getArgument(1).resolve(ctx).dataType;

      // -99 marks an unsupported combination of operand types
      int resultType = -99;

      if (leftType == 8 || rightType == 8)
        resultType = 8;
      else if (leftType == 3 || rightType == 3)
        resultType = 3;
      else if (leftType == 6 || rightType == 6)
        resultType = 6;
      else if (rightType == 5003)
        resultType = 5003;
      else if (rightType == -5)
        resultType = -5;
      else if (rightType == 5002)
        resultType = 5002;
      else if (rightType == 4)
        resultType = 4;
      else if (rightType == 5001)
        resultType = 5001;
      else if (rightType == 5)
        resultType = 5;
      else if (rightType == 5000)
        resultType = 5000;
      else if (rightType == -6)
        resultType = -6;
      if (resultType == -99)
        throw ErrorBuilder.create(ErrorCategory.SQL, "Invalid MOD expression.");

      int[] sizes = SchemaTypeUtils.columnSizesWithScale(ctx.getMetadataSource(), resultType, null, null, null, false);

      cachedInfo = new Location(resultType, sizes[0], sizes[1], sizes[2]);
    }

    return cachedInfo;
  }
}
