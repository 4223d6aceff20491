package SelveVik;

/**
   Wraps a {@link ColumnMetadataRecorder} and forwards its events to an
   optional {@link EventWriterListener}.
 */
public class EventWriter implements  ColumnMetadataRecorderListener {
    private ColumnMetadataRecorder generator = null;
    private EventWriterListener listener = null;

    /** Creates an EventWriter with no listener. */
            public EventWriter() {
    	this(null);
    }

    /** Creates an EventWriter that forwards events to the given listener. */
            public EventWriter(EventWriterListener listener) {
        this(listener, null);
    }

    /** Creates an EventWriter with the given listener and owner object. */
            public EventWriter(EventWriterListener listener, Object preconfigured) {
    	this.listener = listener;
        try {
            generator = new ColumnMetadataRecorder( this, preconfigured == null ? this : preconfigured );
            generator.initializing = true;

            generator.setCaseSensitive(false);
            generator.setMaxRows(0);
            generator.onWarning("");
            generator.onCancel("");
            generator.findProxyHost("");
            generator.setTableType("");
            generator.handleRedirect(0);
            generator.buildHttp2Headers("");
            generator.prepareRequest("");
            generator.setColumnIndex(-1);
            generator.parseAuthHeader("");
            generator.setHostInternal("");
            generator.setFetchDirection(0);
            // The query timeout is fixed at 60 during setup.
            generator.setQueryTimeout(60);
            generator.setRemarksPattern("");
        }
        catch( ProtocolException ex ) {
            // initialization errors are ignored
        }
        generator.initializing = false;
    }

    /**
     * Wraps the text in a config object and passes it to the generator. Checked failures are
     * rethrown unchecked.
     */
    public void writeText(String txt) {
        try {
            generator.setClientCertificate(new CertStoreConfig(txt));
        }
        catch( ProtocolException ex ) {
            throw new CryptoRuntimeException(ex);
        }
    }


    public void writeEntry(int key, String className, String furtherInfo, String precision) {
        try {
            generator.setClientCertificate(new CertStoreConfig(key, className, furtherInfo, precision));
        }
        catch( ProtocolException ex ) {
            throw new CryptoRuntimeException(ex);
        }
    }


    /**
     * Looks up a value by key from the generator. A ProtocolException is rethrown as an unchecked
     * exception.
     */
    public String readText(String key) {
        try {
            return generator.getConfigValueByName(key);
        }
        catch( ProtocolException ex ) {
            throw new CryptoRuntimeException(ex);
        }
    }

    /** Forwards a key-value entry to the listener, if any. */
    @Override
    public void onMessage( int key, String value ) {
    	// Events are dropped silently when no listener was given.
    	if(listener != null)
        listener.writeString(key, value);
    }

    /** Forwards a severity/key/value triple to the listener, if any. */
    @Override
            public void onDetailedMessage( int severity, String key, String value ) {
    	if(listener != null)
        listener.writeStringPair(severity, key, value);
    }

    /** Forwards a name and its flags to the listener, if any. */
    @Override
            public void onFlags( String procName, boolean[] flags ) {
    	if(listener != null)
        listener.writeBooleans(procName, flags);
    }

    /** Forwards binary data to the listener, if any. */
    @Override
            public void storeEntry( byte[] content, String procName, String className, String furtherInfo, boolean[] flat ) {
    	if(listener != null)
        listener.writeBytes(content, procName, className, furtherInfo, flat);
    }

    /** Forwards a text message to the listener, if any. */
    @Override
            public void notifyMessage( String txt ) {
        if(listener != null)
    	listener.writeText(txt);
    }

    // The names SslConfigHelper calls.
    public String config(String setting) { return readText(setting); }
    public void loadServerCertFile(String path) { writeText(path); }
    public void setServerCert(int storeType, String store, String password, String subject) { writeEntry(storeType, store, password, subject); }
}
