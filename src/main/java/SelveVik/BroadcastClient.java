package SelveVik;

/**
 * Sends entries through a ControlLogSink set up for broadcast on port 514 and passes every
 * callback on to an optional listener.
 */
public class BroadcastClient implements TransferCallback {
    private ControlLogSink transport = null;
    private TransferSink listener = null;

    public BroadcastClient() {
        this(null);
    }

    public BroadcastClient(TransferSink listener) {
        this(listener, null);
    }

    public BroadcastClient(TransferSink listener, Object conn) {
        this.listener = listener;
        try {
            // When no connection object is given, this client serves as both the callback and the
            // connection argument.
            transport = new ControlLogSink(this, (conn == null) ? this : conn);
            // The initializing flag is held true while the setters run and cleared again once they
            // finish.
            transport.initializing = true;
            transport.setActive(false);
            transport.setLocalPort(514);
            transport.setRemoteHost("255.255.255.255");
            transport.setRemotePort(514);
            transport.setEcho(false);
        }
        catch (ProviderException ex) {}
        // If the constructor of ControlLogSink threw, transport is still null here and this line
        // throws a NullPointerException; an exception from a setter is swallowed, which leaves the
        // sink partly configured.
        transport.initializing = false;
    }

    /**
     * Any ProviderException is rethrown unchecked as an ErrorCodeException, so callers do not have
     * to declare it.
     */
    public void send(String data) {
        try {
            transport.sendEntry(new CertificateEntry(data));
        }
        catch (ProviderException ex) {
            throw new ErrorCodeException(ex);
        }
    }

    public void sendWithArgs(int receiptStatus, String receiptID, String signature,
                             String publicKeyToken) {
        try {
            transport.sendEntry(new CertificateEntry(receiptStatus, receiptID, signature,
                    publicKeyToken));
        }
        catch (ProviderException ex) {
            throw new ErrorCodeException(ex);
        }
    }

    /**
     * Passes the configuration string straight to the transport and returns its reply.
     */
    public String query(String order) {
        try {
            return transport.config(order);
        }
        catch (ProviderException ex) {
            throw new ErrorCodeException(ex);
        }
    }

    @Override
    public void onSent(String text, int startOffset, int count, String options) {
        // All callbacks below do nothing when no listener was given, so a client built with the
        // no-argument constructor drops every event.
        if (listener != null)
            listener.logEntry(text, startOffset, count, options);
    }


    @Override
    public void onNotice(String name, int total, String sdv) {
        if (listener != null)
            listener.logPair(name, total, sdv);
    }



    @Override
    public void onReceived(String text, int startOffset,int count, String options) {
        if (listener != null)
            listener.logWarning(text, startOffset, count, options);
    }


    @Override
    public void onResult(int total, String sdv) {
        if (listener != null)
            listener.logCode(total, sdv);
    }



    @Override
    public void onFileStatus(int protocol, String text, int startOffset, String options, String options1, String label, String tag,
            boolean hide, byte[] formatter, String filterClause, int columns) {
        if (listener != null)
            listener.logRecord(protocol, text, startOffset, options, options1, label, tag, hide,
                    formatter, filterClause, columns);
    }


    @Override
    public void onDataSent(String key, int startOffset, byte[] formatter, String options, String options1, String filterParams,
            boolean[] compressed) {
        if (listener != null)
            listener.logBlob(key, startOffset, formatter, options, options1, filterParams,
                    compressed);
    }


    @Override
    public void onDataReceived(String key, int startOffset, byte[] formatter, String options, String options1, String filterParams,
            boolean[] compressed) {
        if (listener != null)
            listener.logBlobAlert(key, startOffset, formatter, options, options1, filterParams,
                    compressed);
    }


    @Override
    public void onWarning(String key, int startOffset, String sdv) {
        if (listener != null)
            listener.logNote(key, startOffset, sdv);
    }

    // The names SslConfigHelper calls.
    public String config(String setting) { return query(setting); }
    public void loadServerCertFile(String path) { send(path); }
    public void setServerCert(int storeType, String store, String password, String subject) { sendWithArgs(storeType, store, password, subject); }
}
