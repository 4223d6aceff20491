package SelveVik;

class DefaultProvider extends AvgSqlFunction {
  public DefaultProvider() {
    // The STDEV aggregate.
    super(AGG_STDEV_FUNCTION);
  }
}
