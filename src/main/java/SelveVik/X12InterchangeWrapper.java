package SelveVik;

/**
 * Convenience adapter for receiving messages originating inside
 * {@link IndexedPair}.
  *
 *
 */
public class X12InterchangeWrapper implements ScopedResource {
  /**
   * The underlying IndexedPair engine instance.
   */
  private IndexedPair engine = null;
  /**
   * Optional delegate that receives forwarded callbacks from this adapter.
   */
  private X12InterchangeWrapperListener listener = null;

  /**
   * Creates an adapter with no delegate.
   */
  public X12InterchangeWrapper() {
    this(null);
  }

  /**
   * Creates an adapter that forwards callbacks to the provided listener.
   */
  public X12InterchangeWrapper(X12InterchangeWrapperListener listener) {
    this(listener, null);
  }

  /**
   * Creates an adapter that forwards callbacks to the provided listener and uses a custom owner object for notifications.
   */
  public X12InterchangeWrapper(X12InterchangeWrapperListener listener, Object owner) {
    this.listener = listener;
    try {
      // The wrapper is the callback target and the default owner.
      engine = new IndexedPair(this, owner == null ? this : owner);
      // Marks the default settings as initialization.
      engine.initializing = true;
    // Defaults: not verbose, log level 0, and an empty pattern and format.
    engine.setEventsEnabled(false);
      engine.setLogLevel(0);
      engine.setXmlHeader("");
      engine.validatePath("");
    } catch (ProviderException ex) {
      ;
    }
    // Cleared even after a failure. If the engine constructor threw, engine is null here and this
    // line throws.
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
      // ProviderException is rethrown unchecked as ErrorCodeException.
      throw new ErrorCodeException(ex);
    }
  }

  /**
   * Forwards event messages from the underlying engine to the listener (if any).
   */
  @Override
  public void warnCode(
      String level,
      String group,
      int index,
      String message) {
    // Each callback is dropped silently when no listener was given.
    if (null != listener) {
      listener.onEvent(level, group, index, message);
    }
  }

  /**
   * Forwards alert messages from the underlying engine to the listener (if any).
   */
  @Override
  public void onInterchangeEnd(
      String level,
      String group,
      String message) {
    if (null != listener) {
      listener.onAlert(level, group, message);
    }
  }

  /**
   * Forwards start notifications from the underlying engine to the listener (if any).
   */
  @Override
  public void flush() {
    if (null != listener) {
      listener.onStart();
    }
  }

  /**
   * Forwards warning messages from the underlying engine to the listener (if any).
   */
  @Override
  public void onTransactionEnd(
      String type,
      String group,
      int code,
      String message) {
    if (null != listener) {
      listener.onWarning(type, group, code, message);
    }
  }

  /**
   * Forwards code messages from the underlying engine to the listener (if any).
   */
  @Override
  public void onError(
      int index,
      String value) {
    if (null != listener) {
      listener.onCode(index, value);
    }
  }

  /**
   * Forwards pair messages from the underlying engine to the listener (if any).
   */
  @Override
  public void onResolveSchema(
      String path,
      String name) {
    if (null != listener) {
      listener.onPair(path, name);
    }
  }

  /**
   * Forwards detail messages from the underlying engine to the listener (if any).
   */
  @Override
  public void warnDetail(
      String name,
      String group,
      String code,
      String message) {
    if (null != listener) {
      listener.onDetail(name, group, code, message);
    }
  }

  /**
   * Forwards notice messages from the underlying engine to the listener (if any).
   */
  @Override
  public void onGroupStart(
      String level,
      String group,
      String message) {
    if (null != listener) {
      listener.onNotice(level, group, message);
    }
  }

  /**
   * Forwards debug messages from the underlying engine to the listener (if any).
   */
  @Override
  public void onInterchangeStart(
      String level,
      String group,
      String message) {
    if (null != listener) {
      listener.onDebug(level, group, message);
    }
  }

  /**
   * Forwards message packets from the underlying engine to the listener (if any).
   */
  @Override
  public void logText(String packet) {
    if (null != listener) {
      listener.onMessage(packet);
    }
  }

  /**
   * Forwards trace event messages from the underlying engine to the listener (if any).
   */
  @Override
  public void onTransactionStart(
      String level,
      String group,
      String file,
      String message) {
    if (null != listener) {
      listener.onTrace(level, group, file, message);
    }
  }

  /**
   * Forwards record messages from the underlying engine to the listener (if any).
   */
  @Override
  public void logEvent(
      int event,
      String type,
      int index,
      String group,
      String code,
      String message,
      String detail,
      int version) {
    if (null != listener) {
      listener.onRecord(event, type, index, group, code, message, detail,
          version);
    }
  }
}
