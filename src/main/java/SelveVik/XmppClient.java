/*
 * Sets up an XmppEngine with default connection settings when constructed, and exposes engine
 * calls for certificate entries and configuration lookup. Engine failures in those calls surface
 * as an unchecked ErrorCodeException, while failures during construction are dropped. config,
 * loadServerCertFile and setServerCert are thin aliases over getConfig, sendCommand and
 * sendRequest.
 */
package SelveVik;

/**
 * Wraps an XmppEngine and relays each engine callback to the matching XmppClientListener method; every
 * callback is ignored when no listener is set.
 */
public class XmppClient implements TransferEventListener {
    
    private XmppEngine engine = null;   
    private XmppClientListener listener = null;
    
    public XmppClient() {
        this(null, null);
    }
    
    public XmppClient(XmppClientListener listener) {
        this(listener, null);
    }
    
    /**
     * A null application makes the client stand in for it when the engine is created.
     */
    public XmppClient(XmppClientListener listener, Object application) {
        
        this.listener = listener;
            
        try {
            engine = new XmppEngine(this, application == null ? this : application );
            // The setters run with initializing set. One ProviderException is caught for the whole
            // block, so a failing setter skips the ones after it, but the constructor still
            // completes and clears the flag.
            engine.initializing = true;
            engine.setSslEnabled(false);
            engine.setAuthPassword("");
            engine.setAuthMechanism("*");
            // 5222 is the standard XMPP client port; the text settings start empty and the general
            // timeout starts at 0.
            engine.setServerPort(5222);
            engine.setFirewallAuthentication("");
            engine.setFirewallHost("");
            engine.setFrom("");
            engine.setFirewallPort("");
            engine.setRemoteHost("");
            engine.setResource("IPWorks XMPP Agent");
            engine.setTo("");
            engine.setTimeout(0);
            engine.setCommandTimeout(3);
            engine.setKeepAliveInterval(60);
            engine.setFirewallType("");
            engine.setFirewallUser("");           
        } catch (ProviderException ex) {
        }                        
        engine.initializing = false;
    }

    /**
     * Passes the text to the engine as a single-string CertificateEntry through addEntry.
     */
    public void sendCommand(String text) {
        try {
            engine.addEntry(new CertificateEntry(text));
        } catch (ProviderException ex) {
            throw new ErrorCodeException(ex);
        }
    }

    /**
     * Builds a four-part CertificateEntry; setServerCert below supplies store type, store,
     * password and subject in that order.
     */
    public void sendRequest(int type, String method, String target, String header) {
        try {
            engine.addEntry(new CertificateEntry(type, method, target, header));
        } catch (ProviderException ex) {
            throw new ErrorCodeException(ex);
        }        
    }   
            
    /**
     * Looks up a named setting on the engine; a failed lookup becomes an ErrorCodeException.
     */
    public String getConfig(String configurationString) {
        try {
            return engine.getConfigValueByName(configurationString);
        } catch (ProviderException ex) {
            throw new ErrorCodeException(ex);
        }
    }

    /**
     * Callback names and listener method names differ. Each callback keeps its argument order, and
     * the pairs below are the mapping to keep in step when either interface changes; for example,
     * onCode goes to beginGroup and onReset to endGroup.
     */
    @Override
    public void onCode(int statusCode) {
        if (listener != null) {
            listener.beginGroup(statusCode);
        }
    }

    @Override
    public void onMessage(int statusCode, String description) {
        if (listener != null) {
            listener.writeText(statusCode, description);
        }
    }

    @Override
    public void onEvent(String from, int show, String status) {
        if (listener != null) {
            listener.writeNamed(from, show, status);
        }
    }

    @Override
    public void onWarning(int statusCode, String statusDesc) {
        if (listener != null) {
            listener.writeLine(statusCode, statusDesc);
        }
    }

    @Override
    public void onConnectionState(int type, String text, String from, boolean iq) {
        if (listener != null) {
            listener.writeFlagged(type, text, from, iq);
        }
    }

    @Override
    public void onError(int type, String from) {
        if (listener != null) {
            listener.writeBlock(type, from);
        }
    }

    /**
     * The boolean array is passed by reference, so an element the listener sets is seen by the
     * caller once this returns; the same holds for every callback here that takes a boolean array.
     */
    @Override
    public void onFileStatus(String from, String type, String text, String id, boolean[] xmlns) {
        if (listener != null) {
            listener.writeDescribed(from, type, text, id, xmlns);
        }
    }

    @Override
    public void onSessionInfo(String receipt, String type, String sub, String from, int presenceType, String show, String status, String xmlns, String reqReceipts, String resources) {
        if (listener != null) {
            listener.writeRecord(receipt, type, sub, from, presenceType, show, status, xmlns, reqReceipts, resources);
        }
    }

    @Override
    public void onDebug(int type, String resources) {
        if (listener != null) {
            listener.writeSegment(type, resources);
        }
    }

    @Override
    public void onPacket(String type, String text, String from, int resource, String session) {
        if (listener != null) {
            listener.writeEntry(type, text, from, resource, session);
        }
    }

    @Override
    public void onReset() {
        if (listener != null) {
            listener.endGroup();
        }
    }

    @Override
    public void onServerCertificate(byte[] sessionKey, String modulus, String publicExponent, String certfileType, boolean[] certfileString2) {
        if (listener != null) {
            listener.writeBinary(sessionKey, modulus, publicExponent, certfileType, certfileString2);
        }
    }

    @Override
    public void onTlsStatus(String data) {
        if (listener != null) {
            listener.writeRaw(data);
        }
    }

    @Override
    public void onFileData(int type, String text, String from, String subscription, String session, String[] groups, String content, long mimeType, boolean[] size) {
        if (listener != null) {
            listener.writeTagged(type, text, from, subscription, session, groups, content, mimeType, size);
        }
    }

    @Override
    public void onFileRequest(String feature, String optional, boolean[] from) {
        if (listener != null) {
            listener.writeOption(feature, optional, from);
        }
    }

    @Override
    public void onFlush() {
        if (listener != null) {
            listener.flush();
        }
    }

    @Override
    public void onRawData(int type, String text, String xmlns, long from, int resources, byte[] item, boolean[] to) {
        if (listener != null) {
            listener.writeBytes(type, text, xmlns, from, resources, item, to);
        }
    }

    // The names SslConfigHelper calls.
    public String config(String setting) { return getConfig(setting); }
    /**
     * Routes the file path through sendCommand, so the engine receives it as a single-string
     * CertificateEntry.
     */
    public void loadServerCertFile(String path) { sendCommand(path); }
    /**
     * Forwards to sendRequest with the arguments in the same order as its type, method, target and
     * header parameters.
     */
    public void setServerCert(int storeType, String store, String password, String subject) { sendRequest(storeType, store, password, subject); }
}
