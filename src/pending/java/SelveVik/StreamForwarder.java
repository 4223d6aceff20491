package SelveVik;

/**
 * Forwards the events of the engine to a listener.
 */
public class StreamForwarder implements ExtendedMarker {
    private EngineCore engine = null;
    private EventSink7 listener = null;

    public StreamForwarder() {
        this(null);
    }

    public StreamForwarder(final EventSink7 listener) {
        this(listener, null);
    }

    /**
     * With no owner given, this forwarder itself becomes the engine's owner.
     */
    public StreamForwarder(final EventSink7 listener, final Object owner) {
        this.listener = listener;
        try {
            Object engineOwner = (owner == null) ? this : owner;
            engine = new EngineCore(this, engineOwner);
            // Every setter below runs while the engine is flagged as initializing, and the flag is
            // cleared afterwards.
            engine.initializing = true;
            engine.setFlagOne(false);
            engine.setMode(0);
            engine.setLimit(0);
            engine.setName("");
            engine.setBytesA(new byte[0]);
            engine.setBytesB(new byte[0]);
            engine.setBytesC(new byte[0]);
            engine.setStringA("");
            engine.setStringB("");
            engine.setFlagTwo(false);
            engine.setCount(0);
            engine.setFlagThree(false);
        } catch (ProviderException e) {
            // ignore.
        }
        engine.initializing = false;
    }

    public String process(final String xml) {
        try {
            return engine.evaluate(xml);
        } catch (ProviderException e) {
            // Callers get an unchecked ErrorCodeException in place of the checked
            // ProviderException.
            throw new ErrorCodeException(e);
        }
    }

    @Override
    public void onMessage(final int id, final String msg) {
        // Without a listener, events are dropped without notice.
        if (listener != null) {
            listener.onMessage(id, msg);
        }
    }

    @Override
    public void onCount(final long id, final int count) {
        if (listener != null) {
            // The count is passed on as the listener's progress event.
            listener.onProgress(id, count);
        }
    }
}
