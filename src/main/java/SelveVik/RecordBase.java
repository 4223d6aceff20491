/*
 * Base for window-function evaluators, holding the function, an optional column descriptor that
 * describes the result, and the query context. bindArgument picks the argument from an element
 * list before evaluateFrame is used. evaluateFrame deduplicates the frame rows when the function
 * is a column reference, then hands them to the subclass's computeValue. The static helpers throw
 * error 393217 when ORDER BY, frame or DISTINCT rules are broken. The size methods return
 * ColumnConverter defaults unless a descriptor is present.
 */
package SelveVik;

public abstract class RecordBase
{
  private ColumnDescriptor frameSpec;
  private CountingState argument;
  private AggregateFunction window;
  private QueryExecutionContext aggregate;

  protected static void requireOrderBy(String name) throws Exception
  {
    throw SqlExceptions.create(new ErrorDetails(393217,
        "ORDER BY is required in the OVER clause for the function " + name + "."));
  }

  protected static void rejectFrame(String name) throws Exception
  {
    throw SqlExceptions.create(new ErrorDetails(393217,
        "A frame cannot be specified for the " + name + " window function."));
  }

  protected static void requireOrderByForFrame(String name) throws Exception
  {
    throw SqlExceptions.create(new ErrorDetails(393217,
        "ORDER BY is required in the OVER clause for the function " + name +
        " when the window frame ROWS or RANGE is specified."));
  }

  protected static void rejectDistinct(String name) throws Exception
  {
    throw SqlExceptions.create(new ErrorDetails(393217,
        "Keyword DISTINCT is not supported for the function " + name));
  }

  public void accumulate(String expression, SqlExpression first,
      SqlExpression second, SqlExpression third,
      boolean emitParentheses) throws Exception {
  }

  /**
   * The defaults are no frame support, no required ORDER BY and nulls allowed; subclasses override
   * these.
   */
  public boolean supportsFrame() { return false; }
  public boolean requiresOrder() { return false; }
  public boolean allowsNulls()   { return true; }

  protected AggregateFunction getWindow()
  {
    return window;
  }

  protected QueryExecutionContext getAggregate()
  {
    return aggregate;
  }

  protected abstract TreeNode2 computeValue(CountingState argument, TreeNode2 current)
      throws Exception;

  /**
   * By default the argument is passed on unchanged.
   */
  protected TreeNode2 passValue(CountingState argument) throws Exception
  {
    return argument;
  }

  protected CountingState resolveArgument(ElementList frameSpec,
      int requestedCount, boolean includeAll)
  {
    // An index past the end yields an ObjectWrapper(null) instead of throwing. With size 2, count
    // 2 gives the wrapper and count 1 gives element 1.
    return frameSpec.size() <= requestedCount
        ? new ObjectWrapper(null)
        : (CountingState)frameSpec.elementAt(requestedCount);
  }

  protected RecordBase(AggregateFunction accumulator,
      ColumnDescriptor frameSpec,
      QueryExecutionContext aggregate)
  {
    this.frameSpec  = frameSpec;
    this.aggregate   = aggregate;
    this.window = accumulator;
  }

  public void bindArgument(ElementList func, int count, boolean topLevel)
  {
    this.argument = resolveArgument(func, count, topLevel);
  }

  public TreeNode2 evaluateFrame(TreeNode2 frameRows) throws Exception
  {
    TreeNode2 scope = null;
    if (argument != null && this.window != null &&
        this.window.isColumnReference())
    {
      scope = argument.dedupe(frameRows, getAggregate());
    }
    else
    {
      scope = frameRows;
    }

    // Because && binds tighter than ||, this reads as "scope is null, or (scope is a leaf and
    // nulls are allowed)". A null scope returns the bound argument even when allowsNulls is false.
    if (scope == null || scope.isLeaf() && allowsNulls())
    {
      return argument;
    }
    else
    {
      return computeValue(argument, scope);
    }
  }

  public TreeNode2 evaluateArgument(ElementList func, int current) throws Exception
  {
    CountingState result = (CountingState)func.elementAt(current);
    return passValue(result);
  }

  public int getFrameMode()
  {
    // Gives -99 when there is no descriptor, and otherwise the descriptor's data type.
    return frameSpec == null ?
        -99 :
        frameSpec.getDataType();
  }

  public int getIntValue(int frameMode, boolean supportsFrame)
  {
    // The descriptor's own size is used only when one exists and the flag is false; otherwise the
    // default for frameMode applies. The two methods below follow the same rule.
    if(frameSpec == null || supportsFrame)
      return ColumnConverter.getDefaultColumnLength(frameMode);
    else
      return frameSpec.getColumnSize();
  }

  public int getLongValue(int frameMode, boolean supportsFrame)
  {
    if(frameSpec == null || supportsFrame)
      return ColumnConverter.getDefaultDecimalDigits(frameMode);
    else
      return frameSpec.getScale();
  }

  public int getPairValue(int frameMode, int extra,
      boolean hasFrame)
  {
    if(frameSpec == null || hasFrame)
      return ColumnConverter.getDisplaySize(frameMode,extra);
    else
      return frameSpec.getPrecision();
  }
}
