package SelveVik;

/**
 * Base of the XML signature components: the settings they share (strict mode, unsigned documents
 * allowed, the processing mode the subclass runs in), named settings through getSetting, and the
 * event hooks (errors, messages, progress) a subclass hands on to its listener. The listener is
 * the subclass's to take; the owner is the lock object.
 */
public class XmlSecurityComponent extends CryptoConfigBase {
  private boolean strictMode;
  private boolean allowUnsigned;
  /** The subclass gives each mode its meaning; reset puts it back to 0. */
  private int mode;

  public XmlSecurityComponent(Object listener, Object owner) {
    super(owner);
    // Runs the subclass's reset too, before the subclass's own fields are set up.
    reset();
  }

  public void setStrictMode(boolean value) {
    this.strictMode = value;
  }

  public void setAllowUnsigned(boolean value) {
    this.allowUnsigned = value;
  }

  public void setMode(int value) {
    this.mode = value;
  }

  /**
   * True while a wrapper applies its defaults: a reset then keeps the key info already given.
   */
  public boolean getContext() {
    return this.initializing;
  }

  /** Named settings go to getSetting, which a subclass overrides for its own names. */
  @Override
  protected String getConfigValue(PropertyAccessor setting) throws ProviderException {
    return getSetting(setting);
  }

  /** Names no subclass handles go on to the shared component settings. */
  protected String getSetting(PropertyAccessor setting) throws ProtocolException {
    return super.getConfigValue((ConfigSetting)setting);
  }

  /** Starts over; the settings stay as they were set. */
  public void reset() throws ProtocolException {
    this.mode = 0;
  }

  /** Hooks for the subclass's listener; the base has none to report to. */
  public void onMessage(int status, String message) {}

  public void onText(String message) {}

  public void onProgressUpdate(long progress, int inProgress, int total, boolean[] settings) {}
}
