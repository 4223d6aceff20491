package SelveVik;

/** A data sink that forwards its events to an optional listener. */
public class SecureSessionHandler implements StreamTransformerListener {
    private StreamTransformer transformer = null;
    private SecureSessionHandlerListener listener = null;

    /**
     * Constructor.
     */
    public SecureSessionHandler() {
        // With no listener, every event callback below is silently dropped.
        this(null);
    }

    /**
     * Constructor.
     * 
     * @param listener the listener to notify of events.
     */
    public SecureSessionHandler(SecureSessionHandlerListener listener) {
        this(listener, null);
    }

    /**
     * Constructor.
     * 
     * @param listener the listener to notify of events.
     * @param container the owner passed to the transformer; this handler if null.
     */
    public SecureSessionHandler(SecureSessionHandlerListener listener, Object container) {
        // A null container makes this handler the transformer's owner.
        super();

        this.listener = listener;

        // A ProviderException during setup is swallowed, so construction still succeeds with a
        // partially configured transformer.
        try {
            transformer = new StreamTransformer(this,
                    container == null ? this : container);
            // The initializing flag stays true only while the configuration calls below run, and
            // it is cleared afterwards even if one of them throws.
            transformer.initializing = true;

            transformer.onStatus(false);
            transformer.setHeaderEnabled(true);
            transformer.isSimulable(4);
            transformer.isCrLfClean(new byte[0]);
            transformer.initRuntime(0);
        } catch (ProviderException SE) {
        }

        transformer.initializing = false;
    }

    /**
     * Process a string.
     * 
     * @param input the input string.
     * @return the processed string.
     */
    public String processString(String input) {
        try {
            return transformer.getConfigValueByName(input);
        } catch (ProviderException se) {
            // The checked-style ProviderException is rewrapped, so callers only see
            // ErrorCodeException.
            throw new ErrorCodeException(se);
        }
    }

    @Override
    public void onOutput(byte[] data) {
        // Every sink callback tolerates a missing listener by doing nothing.
        if (listener != null) {
            listener.onData(data);
        }
    }

    @Override
    public void append(byte[] data) {
        if (listener != null) {
            listener.onChunk(data);
        }
    }

    @Override
    public void put(int errorCode, String message) {
        if (listener != null) {
            listener.onError(errorCode, message);
        }
    }
}
