package SelveVik;

/**
 * The component base with event threads and timeouts (ScriptSession) under the name the message,
 * proxy, QUIC and XML writer components use.
 */
class BaseConnection2 extends ScriptSession {

  BaseConnection2(Object syncObject) {
    super(syncObject);
  }
}
