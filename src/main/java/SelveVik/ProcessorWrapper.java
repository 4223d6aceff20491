/*
 * Wraps a KerberosSoapBuilder engine. The constructor applies defaults such as port 88 and timeout
 * 60, process forwards a configuration string to the engine and rethrows its ProtocolException as
 * CryptoRuntimeException, and query events are relayed to an optional MessageSink.
 */
package SelveVik;

public class ProcessorWrapper implements QueryEventListener {

  private KerberosSoapBuilder engine = null;
  private MessageSink listener = null;

  /* Constructors */

  public ProcessorWrapper() {
    this((MessageSink)null);
  }

  public ProcessorWrapper(MessageSink l) {
    this(l, null);
  }

  public ProcessorWrapper(MessageSink l, Object clazz) {
    this.listener = l;
    try {
      this.engine = new KerberosSoapBuilder(this, clazz == null ? this : clazz);
      // Defaults are applied while initializing is raised; a ProtocolException silently skips the
      // remaining defaults, and the flag is still cleared afterwards.
      this.engine.initializing = true;
      this.engine.onStatus(false);
      this.engine.setName("");
      this.engine.setPort(88);
      this.engine.setUser("");
      this.engine.setServer("");
      this.engine.setDomain("");
      this.engine.setTimeout(60);
      this.engine.setTarget("");
      this.engine.setSecure(false);
    }
    catch(ProtocolException e) {}
    this.engine.initializing = false;
  }

  /* Wrapper methods */
  public String process(String setting)
  {
    try { return this.engine.config(setting); }
    catch (ProtocolException e) { throw new CryptoRuntimeException(e); }
  }

  /* Internal redirectors */

  @Override
  public void onStart(int id, String data) {
    if (this.listener != null) this.listener.report(id, data);
  }

  @Override
  public void onError(int id, String data, String message)
  {
    if (this.listener != null) this.listener.reportDetail(id, data, message);
  }

  @Override
  public void onEnd(int rows, String time)
  {
    if (this.listener != null) this.listener.reportSecondary(rows, time);
  }
}
