/*
 * Wraps a TripleDesProcessor whose settings are reset to empty or zero values at construction. Its
 * by-name configuration lookup is exposed through process, and its message and count events are
 * passed on to an optional listener.
 */
package SelveVik;

/**
 * Forwards the events of the engine to a listener.
 */
public class StreamForwarder implements ExtendedMarker {
    private TripleDesProcessor engine = null;
    private StreamForwarderListener listener = null;

    public StreamForwarder() {
        this(null);
    }

    public StreamForwarder(final StreamForwarderListener listener) {
        this(listener, null);
    }

    public StreamForwarder(final StreamForwarderListener listener, final Object owner) {
        this.listener = listener;
        try {
            // Without an owner, the forwarder itself becomes the engine's owner. Either way, this
            // instance is the engine's event target.
            Object engineOwner = (owner == null) ? this : owner;
            engine = new TripleDesProcessor(this, engineOwner);
            // initializing is true while the defaults are applied. It is cleared afterwards even
            // if a setter throws ProviderException, because that exception is swallowed.
            engine.initializing = true;
            engine.setBase64Encoded(false);
            engine.setCipherMode(0);
            engine.setBlockSize(0);
            engine.setKeyPassword("");
            engine.setKey(new byte[0]);
            engine.setInput(new byte[0]);
            engine.setIv(new byte[0]);
            engine.setInputFile("");
            engine.setOutputFile("");
            engine.setOverwrite(false);
            engine.setPaddingMode(0);
            engine.setIncludeIV(false);
        } catch (ProviderException e) {
            // ignore.
        }
        engine.initializing = false;
    }

    public String process(final String xml) {
        try {
            return engine.getConfigValueByName(xml);
        } catch (ProviderException e) {
            // process declares no checked exceptions, so ProviderException is rethrown as
            // ErrorCodeException.
            throw new ErrorCodeException(e);
        }
    }

    @Override
    public void onMessage(final int id, final String msg) {
        if (listener != null) {
            listener.onMessage(id, msg);
        }
    }

    @Override
    public void onCount(final long id, final int count) {
        if (listener != null) {
            // The engine's onCount is passed to the listener's onProgress under that different
            // name.
            listener.onProgress(id, count);
        }
    }
}
