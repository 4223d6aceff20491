package SelveVik;

import java.util.List;

public final class GreatestExpression
    extends FunctionExpression
{
  //#region Constructors

  public GreatestExpression(
    FunctionCallExpr functor,
    List<ExpressionResolver> arguments
    )
  {
    super(functor,"GREATEST",arguments);
  }

  //#endregion Constructors

  //#region Public Methods

  @Override
  public Object evaluate(
    EvalContext context,
    ResultRowCursor cursor
    ) throws Exception
  {
    // A null result from the base evaluation passes straight through without conversion.
    Object obj2=super.evaluate(context,cursor);

    if (obj2==null)
      return(null);

    // The result is converted to the type and scale of the argument that wins the type
    // ranking, so mixed arguments share one result type.
    Location cf2=
      resolve(context);

    return
      context.getConverter().convert(
        obj2,
        cf2.dataType,
        cf2.scale);
  }

  @Override
  public Location resolve(
    EvalContext context
    ) throws Exception
  {
    // The winning location is computed once and cached; later calls reuse it even if the context
    // differs.
    if (cachedGreatest==null)
    {
      int ofx=
        getArgumentCount();

      for (int ix=0;ix<ofx;ix+=1)
      {
        Location cf2 =
          getArgument(ix).resolve(context);

        // The first argument seeds the result; a later argument replaces it only when its type
        // ranks higher, so on a tie the earliest argument wins.
        if ((cachedGreatest==null) ||
          TypeCodes.precedes(cachedGreatest.dataType,cf2.dataType))
          cachedGreatest=cf2;
      }

      // Reached only when there are no arguments.
      if (cachedGreatest==null)
        throw ErrorBuilder.create(
          ErrorCategory.SQL, "Invalid GREATEST expression.");
    }
    return(cachedGreatest);
  }

  //#endregion Public Methods

  //#region Protected Data Members

  private Location cachedGreatest;

  //#endregion Protected Data Members
}
