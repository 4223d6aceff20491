/*
 * Evaluates a function call whose first argument is a column: the column's first non-empty value
 * is written once into a configured JsonParser, cached in the EvalContext under the column's
 * lowercase name, and that parser is passed as argument zero on every row while the other
 * arguments are re-evaluated. Other calls use the inherited evaluation.
 */
package SelveVik;

import java.util.List;

public final class CachingCallFunction extends FunctionExpression
{
  public CachingCallFunction(FunctionCallExpr call, String name, List<ExpressionResolver> arguments)
  {
    super(call, name, arguments);
  }

  @Override
  public Object evaluate(EvalContext context, ResultRowCursor resultSet) throws Exception
  {
    if (getArgumentCount() <= 0)
        return null;
    ExpressionResolver firstArgument = getArgument(0);
    if ((firstArgument instanceof ColumnExpression))
    {
      String lower = ((ColumnExpression)firstArgument).getLowerName();
      // the session for this column is cached in the context
      ProcessorSession session = (ProcessorSession)context.get(lower);
      if(session == null)
      {
          // An empty query returns null without caching anything, so the next row tries again.
          String query = (String)firstArgument.evaluate(context, resultSet);
          if(StringUtil.isEmpty(query))
              return null;
          session = new ProcessorSession();
          session.setQuery(query);
          context.put(lower, session);
      }
      // compile runs on every call; only the session is reused across rows.
      Routine function = compile(context);
      // The first argument is replaced by the session's JsonParser. The remaining arguments are
      // evaluated per row.
      values[0] = session.settings;
      for(int i = 1; i < values.length; i++)
          values[i] = getArgument(i).evaluate(context, resultSet);
        
        return function.invoke(getEvaluator(context), values);
      }
    return super.evaluate(context, resultSet);
  }

/**
 * Holds a JsonParser fed once with the query. execute flushes it.
 */
class ProcessorSession implements ThrowingAction
{
    public final JsonParser settings;

    /**
     * The options are set before setQuery writes any text into the parser.
     */
    public ProcessorSession()
    {
        settings = new JsonParser(null);
        settings.setEnabled(true);
        settings.addOption("CacheContent=False");
        settings.addOption("FireEventsOnBrackets=True");
        settings.addOption("StringProcessingOptions=1");
    }

    public void setQuery(String result)
    {
        settings.writeAndFlush(result);
    }

    @Override
    public void execute() throws Exception
    {
        settings.flush();
    }
}

}
