package SelveVik;

import java.net.Socket;

/**
 * The transport of a SecureTcpClient: BaseConnection under the names the client uses. connect(open,
 * wait) is BaseConnection.disconnect(force, wait), whose true flag opens the connection; the
 * transport events are passed on as ProviderException under the client's callback names.
 */
class TcpConnection extends BaseConnection {

    private final SecureTcpClient client;

    TcpConnection(SecureTcpClient owner, Socket socket, Object syncObject) {
        super(owner, socket, syncObject);
        this.client = owner;
    }

    /** The socket the connection runs on: the token the TLS engine's events carry (its raw socket). */
    Object getOwner() {
        return getSocket();
    }

    void attachSocket(Object socket) {
        setSocket(socket);
    }

    void connect(boolean open, boolean wait) throws ProviderException {
        try {
            disconnect(open, wait);
        } catch (ProtocolException e) {
            throw toProviderException(e);
        }
    }

    private static ProviderException toProviderException(ProtocolException e) {
        return e == null ? null : new ProviderException(e, e.getErrorCode(), e.getMessage());
    }

    // BaseConnection reports a finished connect (null) or a failed one through onFailure.
    @Override
    public void onFailure(ProtocolException error) {
        onConnected(toProviderException(error));
    }

    @Override
    public void onDisconnect(ProviderException error) {
        onClosed(error);
    }

    @Override
    public void setFailure(ProtocolException error) {
        onError(toProviderException(error));
    }

    @Override
    public void onWouldBlock() {
        onWriteDone();
    }

    @Override
    public void onRawEvent(int kind, byte[] data) {
        onRawData(kind, data);
    }

    public void onConnected(ProviderException error) {
    }

    public void onClosed(ProviderException error) {
    }

    public void onError(ProviderException error) {
    }

    public void onWriteDone() {
    }

    public void onRawData(int kind, byte[] data) {
    }
}
