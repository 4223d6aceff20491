/*
 * A VarianceAggregate whose toLongValue hook reports the state's count minus one, for example 9
 * for ten rows.
 */
package SelveVik;

public class SampleVarianceAggregate extends VarianceAggregate {
  
  public SampleVarianceAggregate(AggregateFunction function, ColumnDescriptor type, QueryExecutionContext ctx) {
    super(function,type,ctx);
  }
  
  @Override
  protected long toLongValue(CountingState state) {
    return state.getCount() - 1;
  }
}
