/*
 * Validates and evaluates the NTILE window function. accumulate checks the shape of the call and
 * throws for unsupported forms. computeValue checks that the bucket count is a positive INTEGER or
 * BIGINT constant and hands it, with the window's frame width and sort direction, to the
 * ReservedRange state.
 */
package SelveVik;

import java.sql.Types;

public class NtileFunction extends RecordBase
{
  public NtileFunction(AggregateFunction op, ColumnDescriptor type, QueryExecutionContext con)
  {
    super(op, type, con);
  }

  @Override
  protected CountingState resolveArgument(ElementList args, int index, boolean distinct)
  {
    // A missing argument at index yields a ReservedRange created with 1.
    if (args.size() <= index) {
      return new ReservedRange(1L);
    }
    return (CountingState)args.elementAt(index);
  }

  @Override
  public void accumulate(String paramName, SqlExpression paramAlias, SqlExpression paramLimit1, SqlExpression paramLimit2, boolean ignoreNulls)
    throws Exception
  {
    if (paramLimit2 == null) {
      requireOrderBy(paramName);
    }

    if (ignoreNulls) {
      rejectFrame(paramName);
    }
    if (getWindow().isDistinct()) {
      rejectDistinct(paramName);
    }
    
    // The call is accepted only when paramAlias is an AliasedTable that reports isAggregate; every
    // other case, null included, reaches the throw.
    if ((paramAlias instanceof AliasedTable) && (paramAlias.isAggregate()))
      return;

    throw SqlExceptions.wrap(new ErrorDetails(393217, "Only an outer scope or standalone expressions and sub-queries are allowed in the function 'NTILE'"));
  }

  @Override
  protected TreeNode2 computeValue(CountingState it, TreeNode2 value)
    throws Exception
  {
    int sqlType = value.getDeclaredType();
    if ((sqlType != Types.INTEGER) && (sqlType != Types.BIGINT))
      throw SqlExceptions.wrap(new ErrorDetails(393217, "Only constant integer value is allowed in the 'NTILE' argument."));

    // An INTEGER 5 and a BIGINT 5L both become long 5; zero or negative counts are rejected below.
    long arg = sqlType == Types.INTEGER ? ((Integer)value.getData()).intValue() : ((Long)value.getData()).longValue();
    if (arg <= 0L) {
      throw SqlExceptions.wrap(new ErrorDetails(393217, "Function 'NTILE' takes only positive integer values"));
    }
    WindowQuery currentWindow = (WindowQuery)getWindow();
    ((ReservedRange)it).reserve(arg, currentWindow.getFrameWidth(), currentWindow.isDescending());

    return it;
  }
}
