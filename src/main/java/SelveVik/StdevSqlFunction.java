package SelveVik;

class StdevSqlFunction extends AvgSqlFunction {
  public StdevSqlFunction() {
    // The STDEV aggregate.
    super(AGG_STDEV_FUNCTION);
  }
}
