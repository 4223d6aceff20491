package SelveVik;

/**
 * Adapter that owns a DropboxClient and forwards its events to an optional DropboxClientWrapperListener. Every
 * callback does nothing when no listener is set.
 */
public class DropboxClientWrapper implements DropboxClientListener {
    private DropboxClient parser = null;
    private DropboxClientWrapperListener listener = null;

    public DropboxClientWrapper() {
        this((DropboxClientWrapperListener)null);
    }

    public DropboxClientWrapper(DropboxClientWrapperListener listener) {
        this(listener, (Object)null);
    }

    public DropboxClientWrapper(DropboxClientWrapperListener listener, Object owner) {
        this.listener = listener;

        try {
            // Without an owner, the facade itself acts as the owner.
            this.parser = new DropboxClient(this, owner == null ? this : owner);
            // The initializing flag is set while defaults are applied. A ProtocolException is
            // ignored and initializing is still cleared; if the constructor itself throws, parser
            // stays null.
            this.parser.initializing = true;
            this.parser.setActive(false);
            this.parser.setLocalHost("");
            this.parser.setLocalPort(0);
            this.parser.setRemoteHost("");
            this.parser.setUseSsl(false);
            this.parser.setRemotePort(0);
            this.parser.setTimeout(60);
        } catch (ProtocolException e) {
        }

        // Runs after the try, so initializing is cleared whether or not a setter failed.
        this.parser.initializing = false;
    }

    public void sendCommand(String command) {
        try {
            this.parser.setCertStore(new CertStoreConfig(command));
        } catch (ProtocolException e) {
            // Checked protocol errors are rethrown unchecked, so callers need no throws clause.
            throw new CryptoRuntimeException(e);
        }
    }

    public void sendResponse(int line, String code, String value, String data) {
        try {
            this.parser.setCertStore(new CertStoreConfig(line, code, value, data));
        } catch (ProtocolException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    public String getValue(String packetName) {
        try {
            return this.parser.getConfigValueByName(packetName);
        } catch (ProtocolException e) {
            throw new CryptoRuntimeException(e);
        }
    }

    @Override
    public void onProgress(int diff) {
        if (this.listener != null) {
            this.listener.writeHeader(diff);
        }

    }

    @Override
    public void onMessage(int action, String name) {
        if (this.listener != null) {
            this.listener.writeField(action, name);
        }

    }

    @Override
    public void onCell(int stage, int index, boolean[] fields) {
        if (this.listener != null) {
            this.listener.writeColumnTypes(stage, index, fields);
        }

    }

    @Override
    public void onPair(String stage, String value) {
        if (this.listener != null) {
            this.listener.writeElement(stage, value);
        }

    }

    @Override
    public void onResponse(int code, String first, String second) {
        if (this.listener != null) {
            this.listener.writeTag(code, first, second);
        }

    }

    @Override
    public void onCounters(int level, long bytesReceived, long bytesSent, int timestamp) {
        if (this.listener != null) {
            this.listener.writeProgress(level, bytesReceived, bytesSent, timestamp);
        }

    }

    @Override
    public void onContent(byte[] buffer, String symbol, String name, String strikes, boolean[] flags) {
        if (this.listener != null) {
            this.listener.writeTableInfo(buffer, symbol, name, strikes, flags);
        }

    }

    @Override
    public void onTlsStatus(String alert) {
        if (this.listener != null) {
            this.listener.writeSession(alert);
        }

    }

    @Override
    public void onStatus(int success) {
        if (this.listener != null) {
            this.listener.finish(success);
        }

    }

    @Override
    public void onData(int startLevel, long offset, int endLevel, byte[] point) {
        if (this.listener != null) {
            this.listener.writeRow(startLevel, offset, endLevel, point);
        }

    }

    // The names SslConfigHelper calls.
    public String config(String setting) { return getValue(setting); }
    public void loadServerCertFile(String path) { sendCommand(path); }
    public void setServerCert(int storeType, String store, String password, String subject) { sendResponse(storeType, store, password, subject); }
}
