package SelveVik;

/**
 * Selector whose value is the count of the state.
 *
 */
public class CountBigAggregate extends CountAggregate {

  public CountBigAggregate(AggregateFunction schema, QueryExecutionContext connection) {
    super(schema, connection);
  }

  @Override
  protected Object extractInt(CountingState location) {
    // The returned value is the count of the given state.
    return location.getCount();
  }

  @Override
  public int getFrameMode() {
   // This is the fixed frame mode for this selector.
   return -5;
  }


}
