/*
 * Sink calls reach the wrapped DataSink only when one was supplied, and are silently dropped
 * otherwise. The constructor builds the extractor with this object as its first argument. It also
 * passes this object as the second argument when no manager is given. It then applies empty
 * defaults while the extractor's initializing flag is set, and clears the flag afterwards.
 */
package SelveVik;

/**
 * Forwards every sink call to an optional listener and owns a ArchiveExtractor used to look up
 * messages.
 */
public class ForwardingListener implements ExtensionMarker {
    private ArchiveExtractor engine = null;
    private DataSink listener = null;

    public ForwardingListener() {
        this(null);
    }

    public ForwardingListener(DataSink listener) {
        this(listener, null);
    }

    public ForwardingListener(DataSink listener, Object manager) {
        this.listener = listener;

        try {
            engine = new ArchiveExtractor(this, manager == null ? this : manager);
            // A ProviderException from any of the calls below is swallowed, so the defaults after
            // the failing call are not applied.
            engine.initializing = true;

            engine.onStatus(false);

            // Initialize with default values
            engine.setArchiveName("");
            engine.setDirectory("");
            engine.makeDirectories("");
            engine.setBufferSize(0);
        } catch (ProviderException e) {
            // ignored
        }

        // If the ArchiveExtractor constructor itself failed, engine is null and this throws
        // NullPointerException.
        engine.initializing = false;
    }

    /**
     * Returns the extractor's configuration value for code. A ProviderException is rethrown
     * wrapped in CryptoRuntimeException, which callers need not declare.
     */
    public String translate(String code) {
        String message = null;

        try {
            message = engine.getConfigValueByName(code);
        } catch (ProviderException e) {
            throw new CryptoRuntimeException(e);
        }

        return message;
    }

    // ===== Delegation to base listener ==== //

    @Override
    public void writeFlags(int rows, boolean[] columns) {
        if (listener != null) {
            listener.writeFlags(rows, columns);
        }
    }

    @Override
    public void writeCount(int row) {
        if (listener != null) {
            listener.writeCount(row);
        }
    }

    @Override
    public void writeCell(String object, int linkType, int fragments, String path, boolean[] columns) {
        if (listener != null) {
            listener.writeCell(object, linkType, fragments, path, columns);
        }
    }

    @Override
    public void writeRow(String[] rows, boolean[] columns) {
        if (listener != null) {
            listener.writeRow(rows, columns);
        }
    }

    @Override
    public void writeData(byte[] buf, String path, long fragments, int offset) {
        if (listener != null) {
            listener.writeData(buf, path, fragments, offset);
        }
    }
}
