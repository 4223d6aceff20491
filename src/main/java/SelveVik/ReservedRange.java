package SelveVik;

/**
 * Counting state that advances its value once the count of a set is reached,
 * spreading the remainder of the division over the first sets.
 */
public class ReservedRange extends CountingState {
  /**
   * Remainder still to be spread; -1 until it is calculated.
   */
  private long  remaining = -1;

  /**
   * Creates a new counting state.
   *
   * @param zero The initial value.
   */
  public ReservedRange(long zero) {
    super(zero);
  }

  @Override
  protected void onReset() {
    remaining = -1L;
    setValue(1L);
  }

  @Override
  protected CountingState newInstance() {
    // The copy carries over the value and the pending remainder.
    ReservedRange state = new ReservedRange((Long)getValue());
    state.remaining = remaining;
    
    return state;
  }

  /**
   * Counts one item and advances the value when the current set is complete.
   * The remainder of the division is spread over the sets by letting them
   * hold one more item.
   *
   * @param setCount the divisor used to size each set
   * @param diff the total to be divided into sets
   * @param lastSet If the state must be reset before counting.
   */
  public void reserve(long setCount, int diff, boolean lastSet) {
    if (lastSet)
      reset();

    // Integer division; with diff 10 and setCount 3 each set holds 3 items and the remainder 1
    // goes to the first set.
    long currentCount = diff / setCount;

    // The remainder is computed once per reset, so later calls keep spreading the same leftover.
    if (remaining < 0)
      remaining = diff - setCount * currentCount;

    long result = (Long)getValue();
    long check = getCount();

    boolean canIncrement = check > currentCount;

    // A full set with remainder left takes one more item instead of advancing, consuming one unit
    // of the remainder.
    if (check == currentCount) {
      if (remaining > 0) remaining--;
      else canIncrement = true;
    }

    if (canIncrement) {
      setValue(result+1L);
      resetCount();
    }

    // The item is counted after any advance, so it belongs to the new set.
    increment();
  }
}
