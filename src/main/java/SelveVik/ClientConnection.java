package SelveVik;

import java.net.Socket;

/**
 * ClientConnection forwards its events to a ConnectionServer
 * under its session id.
 */
public class ClientConnection extends SecureTcpClient implements MetadataListener,Cloneable {
    /**
     * The server that receives this connection's events.
     */
    private ConnectionServer backend = null;

    private int pendingFlag = 0;

    protected boolean active = false;
    protected String sessionId = null;
    protected ConnectionStats stats = null;
    
    private byte[] defaultBuffer = ClientConnection.EMPTY_BYTES;

    /**
     * Creates a connection bound to the given server and session id.
     */
    ClientConnection(ConnectionServer currConn,Socket s,Object initiator,String sessionId) {
        super(null,s,initiator);
        this.backend = currConn;
        this.sessionId = sessionId;
    }

    // This connection's SSLEnabledCipherSuites (ConnectionServer's per-connection setting).
    public void toSocksAddress(String user) {
        setSslEnabledCipherSuites(user);
    }

    public String getCurrentUser() {
        return getSslEnabledCipherSuites();
    }

    public void setActive(boolean a) {
        this.active = a;
    }
    
    public boolean isActive() {
    	return active;
    }

    // The server's statistics, shared by all its connections.
    public void setStats(ConnectionStats stats) {
        this.stats = stats;
    }

    public String onEnd() {
        return this.sessionId;
    }

    @Override
    public void onSslModeChanged() {
        // Arms the filter in fireDataEvent only when SSL is on.
        this.pendingFlag = (this.isSslEnabled())?16:0;
    }

    @Override
    public void fireConnectionEvent(int errorCode,String errorMessage) {
        backend.handleDisconnect(this.sessionId,errorCode,errorMessage);
    }

    @Override
    public void fireReadyEvent() {
        backend.reportClosed(this.sessionId);
    }

    /**
     * After onSslModeChanged() with SSL enabled, the next block is dropped if it
     * starts with the bytes 20, 0, 0, 12.
     */
    @Override
    public void fireDataEvent(byte[] buff,boolean more) {
        // The flag is cleared whether or not the block is dropped, so only the first block after
        // onSslModeChanged() is ever checked. That block must hold at least four bytes.
        if(pendingFlag>0) {
            if(buff[0]=='\024' && buff[1]==0 && buff[2]==0 && buff[3]=='\f' ) {
                pendingFlag = 0;
              return;
            }
            pendingFlag = 0;
        }
        backend.onData(this.sessionId,buff,more);
    }

    @Override
    public void fireProtocolEvent(int errorCode,String errorMessage) {
        backend.handleClose(this.sessionId,errorCode,errorMessage);
    }

    @Override
    public void logMessage(int code,String message) {
        backend.handleError(this.sessionId,code,message);
    }
    

    @Override
    public void checkServerCertificate(byte[] array,String name,String command,String extra,boolean[] abort) {
        backend.sendRequest(this.sessionId,array,name,command,extra,abort);
    }

    @Override
    public void onTlsStatus(String message) {
        backend.sendText(this.sessionId,message);
    }
    
    @Override
    public void onBlob(String f,byte[] array,String name,String command,String extra,boolean[] abort) {
        backend.sendRequest(this.sessionId,array,name,command,extra,abort);
    }

    @Override
    public void onValue(String f,String value) {
        backend.sendText(this.sessionId,value);
    }
    
    @Override
    public void onTable(String sessionid,
            String replyType,
            String streamId,
            int[] results,
            String[] m,
            String[] n,
            String[] i) {
        backend.sendExtended(this.sessionId,replyType,streamId,results,m,n,i);
    }
    
    @Override
    public Object clone() {
        throw new ProviderException(702,"Clone is not supported by Connection.");
    }
}
