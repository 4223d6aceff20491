/*
 * Wraps a BoxConnection: it creates the connection with itself as callback target, applies
 * inactive defaults, then relays each connection callback to an optional wrapper listener with the
 * arguments unchanged. Certificate and configuration calls go straight to the connection. When no
 * listener is set, every relay does nothing.
 */
package SelveVik;

public class BoxConnectionWrapper implements BoxConnectionListener {

    private BoxConnection engine = null;
    private BoxConnectionWrapperListener listener = null;

    public BoxConnectionWrapper() {
        this(null);
    }

    public BoxConnectionWrapper(BoxConnectionWrapperListener listener) {
        this(listener, null);
    }

    public BoxConnectionWrapper(BoxConnectionWrapperListener listener, Object opt) {
        this.listener = listener;
        try {
            // With no opt the wrapper itself is also passed as the second argument.
            this.engine = new BoxConnection(this, (opt == null) ? this : opt);
            // initializing stays true while the defaults are applied: inactive, no hosts, port 0,
            // no SSL, a 60-second timeout.
            engine.initializing = true;
            engine.setActive(false);
            engine.setLocalHost("");
            engine.setLocalPort(0);
            engine.setRemoteHost("");
            engine.setUseSsl(false);
            engine.setRemotePort(0);
            engine.setTimeoutSeconds(60);
        } catch (ProtocolException ex) {
        }
        // This reset runs even when a default failed, since the ProtocolException above is caught
        // and ignored.
        engine.initializing = false;
    }

    public void addCertificate(String value) {
        try {
            // ProtocolException is rethrown unchecked as CryptoRuntimeException, as in the other
            // certificate and config calls.
            engine.setCertStore(new CertStoreConfig(value));
        } catch (ProtocolException ex) {
            throw new CryptoRuntimeException(ex);
        }
    }

    public void addCertificate(int storeType,
                               String store,
                               String password,
                               String subject) {
        try {
            engine.setCertStore(new CertStoreConfig(storeType,
                    store, password, subject));
        } catch (ProtocolException ex) {
            throw new CryptoRuntimeException(ex);
        }
    }

    public String getConfigValueByName(String configName) {
        String result = "";
        try {
            result = engine.getConfigValueByName(configName);
        } catch (ProtocolException ex) {
            throw new CryptoRuntimeException(ex);
        }
        return result;
    }

    @Override
    public void onProgress(int type) {
        if (listener != null) {
            listener.onStatus(type);
        }
    }

    @Override
    public void onMessage(int code,
                          String text) {
        if (listener != null) {
            listener.onMessage(code, text);
        }
    }

    @Override
    public void onFlags(int type,
                        int mask,
                        boolean[] flags) {
        if (listener != null) {
            listener.onFlags(type, mask, flags);
        }
    }

    @Override
    public void onPair(String name,
                       String value) {
        if (listener != null) {
            listener.onPair(name,
                    value);
        }
    }

    @Override
    public void onResponse(int type,
                         String name,
                         String value) {
        if (listener != null) {
            listener.onTriple(type,
                    name, value);
        }
    }

    @Override
    public void onCounters(int upper,
                           long current,
                           long maximum,
                           int flags) {
        if (listener != null) {
            listener.onRange(upper, current,
                    maximum, flags);
        }
    }


    @Override
    public void onContent(byte[] data,
                           String id,
                           String type,
                           String title,
                           boolean[] flags) {
        if (listener != null) {
            listener.onBlob(data, id,
                    type, title, flags);
        }
    }

    @Override
    public void onTlsStatus(String text) {
        if (listener != null) {
            listener.onText(text);
        }
    }

    @Override
    public void onStatus(int event) {
        if (listener != null) {
            listener.onCount(event);
        }
    }


    @Override
    public void onData(int watermark,
                       long total,
                       int footerLen,
                       byte[] buff) {
        if (listener != null) {
            listener.onPacket(watermark, total,
                    footerLen, buff);
        }
    }

    // The names SslConfigHelper calls.
    public String config(String setting) { return getConfigValueByName(setting); }
    /**
     * loadServerCertFile and setServerCert call the two addCertificate forms; config calls
     * getConfigValueByName.
     */
    public void loadServerCertFile(String path) { addCertificate(path); }
    public void setServerCert(int storeType, String store, String password, String subject) { addCertificate(storeType, store, password, subject); }
}
