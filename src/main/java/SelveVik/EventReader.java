package SelveVik;

/**
   Wraps an {@link AssertionRequest} and forwards its events to an
   optional {@link BodyPartListener}.
*/
        public class EventReader implements QueryElement {
    private AssertionRequest parser = null;
    private BodyPartListener listener = null;

    /** Creates an EventReader with no listener. */
            public EventReader() {
        this(null);
    }

    /** Creates an EventReader that forwards events to the given listener. */
            public EventReader(BodyPartListener bodyPartListener) {
        this(bodyPartListener, null);
    }

    /**
     * The literalDetector defaults to this reader when null. The setup calls run with initializing
     * set, and any ProtocolException they raise is swallowed.
     */
    public EventReader(BodyPartListener bodyPartListener, Object literalDetector) {
        this.listener = bodyPartListener;
        try {
            parser = new AssertionRequest( this, literalDetector == null ? this : literalDetector );
            parser.initializing = true;
            parser.setStrictMode( false );
            parser.setRetryCount(0);
            parser.onWarning("");
            parser.prepareRequest("");
            parser.setUsername("");
            parser.buildHttp2Headers("");
            parser.parseAuthHeader("");
        }
        catch( ProtocolException ex ) {
            // initialization errors are ignored
        }
        // Cleared after setup whether or not setup threw.
        parser.initializing = false;
    }

    public String decode(String v) {
        try {
            return parser.getValueByName(v);
        }
        catch( ProtocolException ex ) {
            // Converts the checked ProtocolException into an unchecked exception.
            throw new CryptoRuntimeException(ex);
        }
    }

    /**
       Forwards binary data to the listener, if any.
    */
    @Override
    public void onServerCertificate(byte[] content, String procName, String className, String furtherInfo, boolean[] flat) {
        if (listener != null) {
            listener.onData(content, procName, className, furtherInfo, flat);
        }
    }

    /**
       Forwards a text message to the listener, if any.
    */
    @Override
            public void onTlsStatus( String txt ) {
        if (listener != null) {
            listener.onText(txt);
        }
    }

}
