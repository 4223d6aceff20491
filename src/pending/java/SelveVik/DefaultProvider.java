package SelveVik;

class DefaultProvider extends FallbackHandler {
  public DefaultProvider() {
    // A fallback handler bound to DEFAULT.
    super(DEFAULT);
  }
}
