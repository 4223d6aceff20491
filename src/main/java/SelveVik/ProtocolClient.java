/*
 * Wraps a CryptoKeyProvider engine, sets it to default values when constructed, and forwards each
 * PgpKeyView callback to a matching ProtocolClientListener method. The calls into the engine
 * (sendCommand, sendRequest and getConfig) turn its checked ProviderException into an unchecked
 * ErrorCodeException. Every callback does nothing when no listener was given.
 */
package SelveVik;

public class ProtocolClient implements PgpKeyView {
    
    private CryptoKeyProvider engine = null;   
    private ProtocolClientListener listener = null;
    
    public ProtocolClient() {
        this(null, null);
    }
    
    public ProtocolClient(ProtocolClientListener listener) {
        this(listener, null);
    }
    
    /**
     * When no application object is given, the client itself is passed to the engine in its place.
     */
    public ProtocolClient(ProtocolClientListener listener, Object application) {
        
        this.listener = listener;
            
        try {
            engine = new CryptoKeyProvider(this, application == null ? this : application );
            // The defaults are applied with initializing set. One ProviderException is caught for
            // the whole block, so a failing setter skips the ones after it, and the client is
            // still built with the settings applied so far.
            engine.initializing = true;
            engine.onStatus(false);
            engine.setMode(0);
            engine.setIncludeHeaders(false);
            engine.setLocalFile("");
            engine.setTopLines(0);
            engine.resetState(1);
            engine.setPassword("");
            engine.sendCommand("SHA256");
            engine.setTimeout(0);
            // SSLStartMode 3 (no TLS) and keep-alive interval 60; the general timeout is 0.
            engine.setConnectMode(3);
            engine.setKeepAliveInterval(60);
            engine.setUsername("");
        } catch (ProviderException ex) {
        }                        
        engine.initializing = false;
    }

    /**
     * Hands the text to the engine as a single-string CertificateEntry through
     * setSslAcceptServerCert.
     */
    public void sendCommand(String text) {
        try {
            engine.setSslAcceptServerCert(new CertificateEntry(text));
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
            engine.setSslAcceptServerCert(new CertificateEntry(type, method, target, header));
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
     * Each callback below forwards its arguments unchanged and in the same order to a listener
     * method whose name differs from the callback's own.
     */
    @Override
    public void onNamedInt(String field, int mtype, String header) {
        if (listener != null) {
            listener.onStringIntString(field, mtype, header);
        }
    }

    @Override
    public void onClose(int type) {
        if (listener != null) {
            listener.onInt(type);
        }
    }

    @Override
    public void onError(int mtype, String field) {
        if (listener != null) {
            listener.onIntString(mtype, field);
        }
    }

    @Override
    public void onNamedText(String header, String cid) {
        if (listener != null) {
            listener.onStringPair(header, cid);
        }
    }

    @Override
    public void onIndexedIntText(int fileCount, String contentType, int mtype) {
        if (listener != null) {
            listener.onIntStringInt(fileCount, contentType, mtype);
        }
    }

    @Override
    public void onIndexedText(int attachmentCount, String fileName) {
        if (listener != null) {
            listener.onCodeMessage(attachmentCount, fileName);
        }
    }

    /**
     * The boolean array is passed by reference, so an element the listener sets is seen by the
     * caller once this returns; the same holds in onBlock and any other callback taking an array.
     */
    @Override
    public void onCertificate(byte[] sessionKey, String modulus, String publicExponent, String certfileType, boolean[] certfileString2) {
        if (listener != null) {
            listener.onFieldData(sessionKey, modulus, publicExponent, certfileType, certfileString2);
        }
    }

    @Override
    public void onTlsStatus(String data) {
        if (listener != null) {
            listener.onText(data);
        }
    }

    @Override
    public void onIndex(int shareType) {
        if (listener != null) {
            listener.onCount(shareType);
        }
    }

    @Override
    public void onBlock(int fileCount, long sessionKey, int endLine, byte[] reserveSpace, boolean reserveString) {
        if (listener != null) {
            listener.onRowData(fileCount, sessionKey, endLine, reserveSpace, reserveString);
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
