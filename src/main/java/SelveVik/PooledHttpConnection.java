/*
 * Wraps a DefaultQueryContext for one server connection, passing URL parts, credentials and
 * listener through to it and exposing its source, result and domain strings. resetConnection
 * prepares the context for reuse. It detaches the listener and streams, resets transfer data,
 * records whether the headers carried Persistent-Auth, then resets and flushes the context. The
 * connected flag is set only through markConnected.
 */
package SelveVik;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class PooledHttpConnection  {
	
	private String url;
	
	private DefaultQueryContext connection;
	private int port;
	
	// status flag, true for connected, false for disconnected
	private boolean connected;
	// number of bytes transferred
	private long transferredBytes;
	
	private boolean persistentAuth = false;
	
	public PooledHttpConnection(String url, int port) {
	    this.url = url;
		connection = new DefaultQueryContext(null);
		this.port = port;
		// Keep-alive and connection preservation are configured only for a non-empty URL given
		// here; setUrl does not set them later.
		if(this.url != null && this.url.length() > 0){
			connection.config("KeepAlive=True");
			connection.config("PreserveConnection=true");
		}
		connected = false;
	}
    
    public boolean isConnected(){
        return connected;
    }
    public String getUrl() {
        return url;
    }
    public long getTransferredBytes() {
        return transferredBytes;
    }
    public boolean isAlive(){
        return connection.isEnabled() && connection.isActive();
    }
    public boolean isPersistentAuth(){
        // Persistent authentication counts only while the context is both enabled and active.
        return isAlive() && persistentAuth;
    }
    public String getProductName() {
        return connection.getSource();
    }
    public String getServerVersion() {
        return connection.getResult();
    }
    public String getDatabaseName() {
        return connection.getDomain();
    }
    public void setUrl(String serverName) {
        parseUrl(serverName);
        connection.setUser(serverName);
    }
    public void setUserName(String username) {
        connection.setQuery(username);
    }
    public void setPasswordValue(String password){
    	connection.setPassword(password);
    }
    public DefaultQueryContext setConnectionListener(StatusListener6 listener) {
        connection.setListener(listener);
        return connection;
    }
    public void resetConnection(long bytes) {
        // A negative count leaves the stored byte total unchanged; softReset passes zero.
        if(bytes >= 0) this.transferredBytes = bytes;
        
        connection.setListener((StatusListener6)null);
        connection.writeTo((OutputStream)null);
        connection.readFrom((InputStream)null);
        
        connection.config("ResetTransferredData");
        boolean persistentAuth = false;
        
        // Headers are scanned before reset() and flush() run. The header name must match with
        // exact case, the value is compared ignoring case, and the last Persistent-Auth header
        // decides.
        for (int i = 0; i < connection.getHeaderCount(); ++i){
            if(connection.getHeaderName(i).equals("Persistent-Auth")){
                persistentAuth = connection.getHeaderValue(i).equalsIgnoreCase("true");
            }
        }
        
        connection.reset();
        
        connection.flush();
        // Only a true result changes state; nothing here sets the field back to false, so once
        // recorded it stays true for this object.
        if(persistentAuth){
            connection.config("PostDataAfterNegotiate=false");
            this.persistentAuth = true;
        }
    }
    void softReset() { resetConnection(0); }
    void markConnected() { this.connected = true; }
    void closeQuietly() {
        try {
            connection.setListener((StatusListener6)null);
            connection.close();
        } catch(final CryptoRuntimeException ex) {
            InterruptScope.markInterrupted(ex);
        }
    }
    /**
     * A malformed URI leaves the context's host and scheme as they were.
     */
    private void parseUrl(String url) {
        try {
        	final URI uri = new URI(url); 
        	connection.setContext(uri.getHost());
        	connection.setNamespace(uri.getScheme());
        } catch (URISyntaxException e) {
        }
    }
}
