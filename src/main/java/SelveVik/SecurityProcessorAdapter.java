/*
 * Wraps an EbmsProcessor and acts as its storage writer. Each write call is forwarded to an
 * optional listener and dropped when none is set. The constructor applies default algorithms and
 * settings while the processor's initializing flag is set, then clears the flag.
 */
package SelveVik;

public class SecurityProcessorAdapter implements StorageWriter {
    private EbmsProcessor processor = null;
    private SecurityProcessorAdapterListener sink = null;

    public SecurityProcessorAdapter() {
        this(null);
    }

    public SecurityProcessorAdapter(SecurityProcessorAdapterListener sink) {
        this(sink, null);
    }

    public SecurityProcessorAdapter(SecurityProcessorAdapterListener sink, Object owner) {
        this.sink = sink;

        try {
            // The adapter passes itself as the writer, and also as the owner when none is given.
            this.processor = new EbmsProcessor(this, owner == null ? this : owner);
            // The defaults below are set while initializing is true.
            this.processor.initializing = true;
            this.processor.onStatus(false);
            this.processor.setSymmetricAlgorithm("3DES");
            this.processor.setSignatureAlgorithm("sha256");
            this.processor.setDigestAlgorithm("sha-256");
            this.processor.setSignerAddress("");
            this.processor.setEncryptionMode(0);
            this.processor.setReceiverAddress("");
        } catch (ProviderException e) {
        }

        this.processor.initializing = false;
    }

    public String getConfigValue(String setting) {
        try {
            return this.processor.getConfigValueByName(setting);
        } catch (ProviderException e) {
            // The checked ProviderException is rethrown unchecked, as a CryptoRuntimeException.
            throw new CryptoRuntimeException(e);
        }
    }

    @Override
    public void writeAttribute(String name, String value) {
        // With no listener the attribute is dropped and nothing is reported.
        if (this.sink != null) {
            this.sink.writeAttribute(name, value);
        }

    }

    @Override
    public void writeText(String name, String namespace, String prefix, String value) {
        if (this.sink != null) {
            this.sink.writeElement(name, namespace, prefix, value);
        }

    }

    @Override
    public void writeBlob(String name, String namespace, String prefix, byte[] value) {
        if (this.sink != null) {
            this.sink.writeBinaryElement(name, namespace, prefix, value);
        }

    }

    @Override
    public void writeFlags(String name, String[] keys, String value, boolean[] flags) {
        if (this.sink != null) {
            this.sink.writeBooleanArrayElement(name, keys, value, flags);
        }

    }
}
