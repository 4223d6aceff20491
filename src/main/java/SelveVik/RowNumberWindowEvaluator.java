/*
 * Rank window evaluator that supplies row-number counting states by group index.
 */
package SelveVik;

public class RowNumberWindowEvaluator
  extends RankWindowEvaluator
{
  public RowNumberWindowEvaluator(
    AggregateFunction function,
    ColumnDescriptor column,
    QueryExecutionContext connection
    )
  {
    super(function,column,connection,true);
  }

  @Override
  protected CountingState resolveArgument(
    ElementList group,
    int index,
    boolean flag
    )
  {
    // An index past the end gives a new state that is not stored; size 2, index 2 yields a fresh
    // RowNumberState.
    if (group.size()<=index)
      return(new RowNumberState());
    return((CountingState)group.elementAt(index));
  }
}
