package SelveVik;

class LowPriorityTask2 extends AggregateFunctionBase {

  public LowPriorityTask2() {
    // ROW_NUMBER gives a BIGINT (-5).
    super(WIN_ROW_NUMBER_FUNCTION, -5);
  }



}
