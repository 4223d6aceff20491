package SelveVik;

/**
 * Convenience adapter for receiving errors originating inside {@link JwtParameters}.
 *
 * <p>This listener forwards callbacks from the underlying engine to a {@link StatusListener}
  * when one is provided.
 *
 */
public class JwtParametersFacade implements ErrorCallback {
  /**
   * The underlying JwtParameters engine instance.
   */
  private JwtParameters engine = null;
  /**
   * Optional delegate that receives forwarded callbacks from this adapter.
   */
  private StatusListener listener = null;

  /**
   * Creates an adapter with no delegate.
   */
  public JwtParametersFacade() {
    this(null);
  }

  /**
   * Creates an adapter that forwards callbacks to the provided listener.
   */
  public JwtParametersFacade(StatusListener listener) {
    this(listener, null);
  }

  /**
   * Creates an adapter that forwards callbacks to the provided listener and uses a custom owner object for notifications.
   */
  public JwtParametersFacade(StatusListener listener, Object owner) {
    this.listener = listener;
    // A ProviderException from any setter is swallowed, leaving the remaining defaults unset.
    try {
      engine = new JwtParameters(this, owner == null ? this : owner);
      // Raised while defaults are applied and cleared afterwards, so the engine can tell setup
      // from user changes.
      engine.initializing = true;
    engine.onStatus(false);
      engine.setAudienceDelimiter("");
      engine.setInputMessage("");
      engine.setOutputMessage("");
      engine.setExpectedAudience("");
      engine.setExpectedExp("");
      engine.setExpectedIssuer("");
      engine.setExpectedSubject("");
      engine.setPbesCount(0 /*count*/);
      engine.setExpectedJwtIdText("");
      engine.setPbesSaltLength(0 /*length*/);
      // Defaults are empty strings, zero counts and an empty array rather than null.
      engine.setCertificateBytes(new byte[0]);
      engine.setCertificateText("");
      engine.setPbesValue("");
      engine.setCertificateFormat(0 /*format*/);
    } catch (ProviderException ex) {
      ;
    }
    // Runs after the catch, so the flag is cleared even when a setter failed. If the engine
    // constructor itself threw, engine is still null here and this line throws
    // NullPointerException.
    engine.initializing = false;
  }

  /**
   * Reads a property value from the underlying engine by name.
   *
   * @throws ErrorCodeException if {@link ProviderException} occurs while retrieving the value
   */
  public String translate(String name) {
    try {
      return engine.getValueByName(name);
    } catch (ProviderException ex) {
      // The checked ProviderException is rethrown unchecked so translate needs no throws clause.
      throw new ErrorCodeException(ex);
    }
  }

  /**
   * Forwards status events from the underlying engine to the listener (if any).
   */
  @Override
  public void logMessage(
      int status,
      String text) {
    // With no delegate, status events are dropped.
    if (null != listener) {
      listener.onStatus(status, text);
    }
  }

  // The name SslConfigHelper calls.
  public String config(String setting) { return translate(setting); }
}
