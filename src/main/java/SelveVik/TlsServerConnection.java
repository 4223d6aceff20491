package SelveVik;

/**
 * Server side of a TLS connection, identified by a connection id.
 */
final class TlsServerConnection
  implements BlockCallback, EngineCallback {

  /**
   * Unique ID for the connection.
   */
  private final String connectionId;

  /**
   * The TLS engine.
   */
  private final ServerTlsEngine engine;

  /**
   * The handshake state.
   */
  private HandshakeState state = HandshakeState.IDLE_STATE;

  /**
   * The handler receiving decoded data.
   */
  private DecodedDataHandler handler;

  /**
   * The connection manager.
   */
  private final ConnectionManager owner;

  /**
   * Constructor
   *
   * @param connectionId the unique id of the connection.
   * @param owner the connection manager that will deal with the message.
   */
  public TlsServerConnection(String connectionId, ConnectionManager owner) {
    this.connectionId = connectionId;
    engine = new ServerTlsEngine(this);
    engine.setPullMode(false);
    if(owner.getLastResult() != null) {
      engine.setCredentials(
        ((Integer)owner.getLastResult()[0]).intValue(),
        (String)owner.getLastResult()[1],
        (String)owner.getLastResult()[2],
        (String)owner.getLastResult()[3]);
    }
    engine.setPacketSize(owner.getPacketSize());
    engine.setDatabaseFilter(owner.getDatabaseFilter());
    engine.setClientMode(false);
    engine.setClientAuthentication(owner.isSslAuthenticateClients());
    this.owner = owner;
    state = HandshakeState.IDLE_STATE;
  }

  /**
   * Starts the engine and waits for the client hello.
   */
  @Override
  public void start() {
    engine.start();
    state = HandshakeState.WAIT_CLIENT_HELLO_STATE;
  }

  /**
   * Sends data: through the engine once the handshake is done, or directly
   * while idle.
   *
   * @param block the byte block.
   * @param offset the offset.
   * @param length the length.
   */
  @Override
  public void send(byte[] block, int offset, int length)
    throws CodedException {
    if (state == HandshakeState.HAND_SHAKE_DONE_STAGE) {
      engine.write(block, offset, length, 1);
    }
    else if (state == HandshakeState.IDLE_STATE) {
      owner.sendBytes(connectionId, block, offset, length);
    }

    // Show the data on the data listener.
    if (owner.listener != null) {
      owner.listener.putBytesAlt(connectionId, block, offset, length);
    }
  }

  /**
   * Handles received data according to the handshake state.
   *
   * @param block the byte block.
   * @param offset the offset.
   * @param length the length.
   */
  @Override
  public void receive(byte[] block, int offset, int length)
    throws CodedException {
    if (state == HandshakeState.WAIT_CLIENT_HELLO_STATE) {
      // client hello
      state = HandshakeState.RECV_CLIENT_HELLO_STATE;
      engine.receive(block, offset, length);
      state = HandshakeState.SENT_SERVER_HELLO_STATE;
    }
    else if (state == HandshakeState.SENT_SERVER_HELLO_STATE) {
      // key exchange completes the handshake
      state = HandshakeState.RECV_KEY_CHANGE_STATE;
      engine.receive(block, offset, length);
      state = HandshakeState.HAND_SHAKE_DONE_STAGE;
    }
    else if (state == HandshakeState.HAND_SHAKE_DONE_STAGE) {
      engine.receive(block, offset, length);
    }
    else if (state == HandshakeState.IDLE_STATE) {
      // no TLS yet: pass the data through unchanged
      handler.write(block, offset, length);
    }
  }

  // EngineCallback implementation
  // -------------------------------------------------------------------
  /**
   * Sets the handler receiving decoded data.
   *
   * @param callback the handler.
   */
  @Override
  public void subscribe(DecodedDataHandler callback) {
    handler = callback;
  }

  /**
   * Writes decoded data to the handler.
   *
   * @param block a byte array of the decoded data.
   * @param offset offset to the supplied buffer.
   * @param count  length of the data.
   */
  @Override
  public void onPlainData(byte[] block, int offset, int count) {
    handler.write(block, offset, count);
  }

  /**
   * Passes a status message to the connection manager.
   *
   * @param type the status code.
   * @param message the status text.
   */
  @Override
  public void onStatus(int type, String message) {
    owner.onLog(connectionId, message);
  }

  /**
   * Sends data encoded by the engine through the connection manager.
   *
   * @param block a byte array of the encoded data.
   * @param offset offset to the supplied buffer.
   * @param count  length of the data.
   */
  @Override
  public void onCipherData(byte[] block, int offset, int count) {
    try {
      owner.sendBytes(connectionId, block, offset, count);
    }
    catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Accepts the presented certificate.
   */
  @Override
  public void onDecrypted(byte[] data, String type,
    String data2, String verificationCode, boolean[] decoding) {

    decoding[0] = true;
  }

  @Override
  public void onEncrypted(byte[] data, String type,
    String data2, String siteCookie, boolean[] decoding) {

  }

  @Override
  public void onStart() {
    // does nothing.
  }

  /**
   * Passes a message to the connection manager.
   *
   * @param message the message.
   */
  @Override
  public void onMessage(String message) {
    owner.onLog(connectionId, message);
  }

  @Override
  public void onEnd() {

  }
}
