package SelveVik;

class DefaultProvider extends FallbackHandler {
  public DefaultProvider() {
    // The STDEV aggregate.
    super(AGG_STDEV_FUNCTION);
  }
}
