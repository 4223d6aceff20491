/*
 * Wraps an AS3Connection built with fixed default settings: configuration calls are passed to it,
 * and the BinaryDataSink callbacks on this object are relayed to an optional XmlEventHandler, or
 * dropped when none was given. Failures after construction surface as ErrorCodeException, which
 * must be unchecked since these methods declare none.
 */
package SelveVik;

/**
 * xBase core API facade implementation.
 */
public class ParserFacade implements BinaryDataSink {

    // PRIVATE VARIABLES
    private AS3Connection writer = null;
    /**
     * May be null; every callback checks it before forwarding.
     */
    private XmlEventHandler handler = null;

    public ParserFacade()
    {
        this(null);
    }

    public ParserFacade(XmlEventHandler handler)
    {
        this(handler, null);
    }

    public ParserFacade(XmlEventHandler handler, Object provider)
    {
        this.handler = handler;
        // Initialize the writer.
        try {
            // The facade is the connection's first argument and also its provider when none is
            // supplied.
            writer = new AS3Connection(this, (provider == null ? this : provider));
            // initializing stays true while the default setters run and is cleared afterwards even
            // if one throws, because the ProtocolException is caught and ignored.
            writer.initializing = true;
            writer.setEventsEnabled(false);
            writer.setCustomName("1.0");
            writer.setDescription("");
            writer.setLogName("");
            writer.setMaskSensitive(true);
            writer.setPassword("");
            writer.setServer("");
            writer.setRequest(new byte[0]);
            writer.setRequestHeaders("");
            writer.setFlags(0);
            writer.setRequestedMode(3);
            writer.setTimeout(60);
            writer.setUserName("");
        } catch (ProtocolException ex) {
        }
        writer.initializing = false;
    }

    public void writeRaw(String data)
    {
        try {
            // The raw string becomes a one-argument CertStoreConfig set as the accepted server
            // certificate; a ProtocolException is rethrown wrapped.
            writer.setSslAcceptServerCert(new CertStoreConfig(data));
        } catch (ProtocolException ex2) {
            throw new ErrorCodeException(ex2);
        }
    }

    public void writeTag(int code, String data, String byteStr, String intBytes)
    {
        try {
            // Like writeRaw, but the CertStoreConfig is built from the four values in the order
            // given.
            writer.setSslAcceptServerCert(new CertStoreConfig(code, data, byteStr, intBytes));
        } catch (ProtocolException ex) {
            throw new ErrorCodeException(ex);
        }
    }

    public String readValue(String argName)
    {
        try {
            // Looks the setting up on the connection by name; failures are rethrown wrapped, as in
            // the writers.
            return writer.getConfigValueByName(argName);
        } catch (ProtocolException ex) {
            throw new ErrorCodeException(ex);
        }
    }

    /**
     * Forwards a named value to the handler.
     * 
     * @param key The key.
     * @param type The value type.
     * @param value The value of the key. Can be null.
     */
    @Override
    public void writeNamedValue(String key, int type, String value) {
        if (handler != null) {
            handler.onHeader(key, type, value);
        }
    }

    @Override
    public void writeTimedEntry(String label, String file, boolean hasValue, long offset, String arg)
    {
        if (handler != null) {
            handler.onEntry(label, file, hasValue, offset, arg);
        }
    }

    @Override
    public void writeInt(int code)
    {
        // The sink methods map onto differently named handler events: writeInt to onConnected,
        // writeIntString to onError, writeTypeCode to onDisconnected and writeTypedString to
        // onLog.
        if (handler != null) {
            handler.onConnected(code);
        }
    }

    @Override
    public void writeIntString(int code, String level)
    {
        if (handler != null) {
            handler.onError(code, level);
        }
    }

    @Override
    public void writeBytes(String compression, byte[] payload)
    {
        if (handler != null) {
            handler.onData(compression, payload);
        }
    }

    @Override
    public void writeTypedString(int type, String str2)
    {
        if (handler != null) {
            handler.onLog(type, str2);
        }
    }

    @Override
    public void onCertificate(byte[] opts, String kind, String data1, String data2, boolean[] bools)
    {
        if (handler != null) {
            handler.onServerCertificate(opts, kind, data1, data2, bools);
        }
    }

    @Override
    public void onTlsStatus(String data)
    {
        if (handler != null) {
            handler.onStatus(data);
        }
    }

    @Override
    public void writeTypeCode(int kind)
    {
        if (handler != null) {
            handler.onDisconnected(kind);
        }
    }

    @Override
    public void writeBinaryBlock(int size, long compression, int code, byte[] payload)
    {
        if (handler != null) {
            handler.onTransfer(size, compression, code, payload);
        }
    }

    // The names SslConfigHelper calls.
    public String config(String setting) { return readValue(setting); }
    /**
     * loadServerCertFile hands the path to writeRaw; setServerCert passes storeType, store,
     * password and subject as writeTag's code, data, byteStr and intBytes.
     */
    public void loadServerCertFile(String path) { writeRaw(path); }
    public void setServerCert(int storeType, String store, String password, String subject) { writeTag(storeType, store, password, subject); }
}
