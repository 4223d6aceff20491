/*
 * Sends DNS queries over TCP, optionally with TLS, and assembles the replies. onData
 * length-prefixes each query, reconnects when the configured remote endpoint has changed, and
 * sends it. Received bytes collect in a buffer per host:port until a whole length-prefixed reply
 * is present, which is handed to the DnsClient's onResponse. setFinished and onEnd both discard
 * partial replies.
 */
package SelveVik;

import java.util.Hashtable;

class ControlSession
    extends SecureTcpClient
    implements ChainCallback{
  private DnsClient config = null;
  private ProgressCallback callback = null;
  private Hashtable pendingBuffers = new Hashtable();
  private boolean active = false;

  public ControlSession(Object daemon, Object ep, DnsClient c) {
    super(null, ep);
    config = c;
    if (daemon instanceof ProgressCallback) {
      callback = (ProgressCallback) daemon;
    }
    // Mode 2 is DNS over TLS (RFC 7858).
    if (config.getMode() == 2) {
      setSslEnabled(true);
    }
  }

  @Override
  public boolean isComplete() {
    return active;
  }

  @Override
  public void setFinished(boolean enabled) {
    // Enabling while already active is error 104. Disabling is always allowed and, like enabling,
    // resets the timeout and discards buffered partial replies.
    if (isComplete() && enabled) {
      throw new ProtocolException(104,
                                  "Control is already Active.");
    }
    this.setTimeout(config.getTimeout());
    active = enabled;
    pendingBuffers = new Hashtable();
  }

  @Override
  public void onData(byte[] buf) throws ProtocolException {
    if (buf == null || buf.length == 0) {
      return;
    }
    int len = buf.length;
    String host = config.getRemoteHostName();
    int port = config.getRemotePort();
    // payload is prefixed with its two-byte length
    byte[] buf2 = StringUtil.concat(StringUtil.encodeLength((long) len, 2), buf);
    len += 2;
    if (isConnected()) {
      // A live connection to a different host or port is closed and reopened to the configured
      // endpoint before the query is sent.
      if (!getRemoteHost().equals(host) || getRemotePort() != port) {
        sendControlFlag(false);
        setRemoteHost(host);
        setRemotePort(port);
        sendControlFlag(true);
      }
    }
    else {
      // When not connected, both the local and the remote endpoint come from the config before the
      // connect.
      setLocalHost(config.getLocalHost());
      setLocalPort(config.getLocalPort());
      setRemoteHost(host);
      setRemotePort(port);
      sendControlFlag(true);
    }
    sendBytes(buf2, 0, len);
  }

  private void sendControlFlag(boolean b) {
    // Connecting and disconnecting use a fixed timeout of 60; the configured timeout is then
    // restored for the send and later reads.
    this.setTimeout(60);
    connect(b);
    this.setTimeout(config.getTimeout());
  }

  private void bufferPacket(byte[] bian, String host, int port) {
    String name = host + ":" + String.valueOf(port);
    ByteBuilder bb = null;
    if (!pendingBuffers.containsKey(name)) {
      bb = new ByteBuilder();
      HashtableUtil.put(pendingBuffers, name, bb);
    }
    else {
      bb = (ByteBuilder) HashtableUtil.get(pendingBuffers, name);
    }
    bb.append(bian);
    int len = StringUtil.readLength(bb.toBytes(), 0, 2);
    // The check compares the whole buffer, prefix included, against the prefix plus payload
    // length, so it passes only once the reply is fully received.
    if (bb.length() >= len + 2) {
      // The bytes after the prefix go to the client, and then the prefix plus payload are removed
      // from the buffer. A ProtocolException from the following doConnect is ignored, since the
      // reply has already been delivered.
      config.onResponse(bb.copyFrom(2), host, port);
      bb.removeRange(0, len + 2);
      try {
        doConnect(false, false);
      }
      catch (ProtocolException e) {}
    }
  }

  @Override
  public void fireDataEvent(byte[] buffer, boolean broadcast) {
    // Received bytes are keyed by the current remote endpoint, so replies from different servers
    // are assembled separately.
    bufferPacket(buffer, getRemoteHost(), getRemotePort());
  }

  @Override
  public void logMessage(int idx, String text) {
    if (callback != null) {
      callback.onStatus(idx, text);
    }
  }

  @Override
  public void onTlsStatus(String text) {
    if (callback != null) {
      callback.onMessage(getRemoteHostIp(), getRemotePort(), text);
    }
  }

  @Override
  public void onServerCertificate(byte[] buffer, String str, String type,
                         String comment, boolean[] kn) {
    if (callback != null) {
      callback.onBlock(getRemoteHost(), getRemotePort(), buffer,
                       str, type, comment, kn);
    }
  }

  @Override
  public void onError() {
    doEvents();
  }

  @Override
  public void onEnd() {
    // Partial answers of earlier queries are dropped.
    pendingBuffers = new Hashtable();
  }

  @Override
  public void onStart() {
    // Waits (releasing the lock) so the reader can deliver the answer.
    waitRemaining();
  }

}
