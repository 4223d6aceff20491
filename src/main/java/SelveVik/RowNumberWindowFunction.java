package SelveVik;

class RowNumberWindowFunction extends AggregateFunctionBase {

  public RowNumberWindowFunction() {
    // ROW_NUMBER gives a BIGINT (-5).
    super(WIN_ROW_NUMBER_FUNCTION, -5);
  }



}
