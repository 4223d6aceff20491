/*
 * Bridges an X12Interchange engine to a QueryListener. The engine is created with this object as
 * its listener, and each engine callback is forwarded, arguments in the same order, to a
 * differently named listener method; with no listener, callbacks are dropped. convert and config
 * call into the engine and rethrow its ProviderException as ErrorCodeException.
 */
package SelveVik;

public class ParserListenerAdapter implements X12InterchangeListener {
    private X12Interchange parser = null;
    private QueryListener listener = null;

    public ParserListenerAdapter() {
        this(null);
    }

    public ParserListenerAdapter(QueryListener l) {
        this(l, null);
    }

    /**
     * The engine is configured with initializing raised: events off, log level 0, standard 0, an
     * empty XML header and an empty path. A ProviderException during setup is ignored and the flag
     * is still cleared; when w is null, this object is also passed as the engine's second
     * argument.
     */
    public ParserListenerAdapter(QueryListener l, Object w) {
        listener = l;

        try {
            parser = new X12Interchange(this, w == null ? this : w);
            parser.initializing = true;
            parser.setEventsEnabled(false);
            parser.setLogLevel(0);
            parser.setStandard(0);
            parser.setXmlHeader("");
            parser.validatePath("");
        }
        catch (ProviderException pe) {

        }
        parser.initializing = false;
    }

    /**
     * ErrorCodeException is thrown without a throws clause, so callers need not catch it.
     */
    public String convert(String sql) {
        try {
            return parser.convertToXml(sql);
        }
        catch (ProviderException e) {
            throw new ErrorCodeException(e);
        }
    }

    /** A bare name returns the setting's value; "name=value" sets it (SslConfigHelper's call). */
    public String config(String setting) {
        try {
            return parser.getConfigValueByName(setting);
        }
        catch (ProviderException e) {
            throw new ErrorCodeException(e);
        }
    }

    /**
     * Names differ on each side, for example warnCode reaches onOptionRequest, so match the pairs
     * below when changing either interface.
     */
    @Override
    public void warnCode(String zErrorName, String a, int sigVal, String c) {
        if (listener != null) {
            listener.onOptionRequest(zErrorName, a, sigVal, c);
        }
    }

    @Override
    public void onInterchangeEnd(String name, String a, String b) {
        if (listener != null) {
            listener.onCatalogRequest(name, a, b);
        }
    }

    @Override
    public void flush() {
        if (listener != null) {
            listener.onNotify();
        }
    }

    @Override
    public void onTransactionEnd(String zErrorName, String a, int sigVal, String c) {
        if (listener != null) {
            listener.onOptionResponse(zErrorName, a, sigVal, c);
        }
    }

    @Override
    public void onError(int errY, String obj) {
        if (listener != null) {
            listener.onTypedData(errY, obj);
        }
    }

    @Override
    public void onResolveSchema(String zErrorName, String value) {
        if (listener != null) {
            listener.onPathRequest(zErrorName, value);
        }
    }

    @Override
    public void warnDetail(String a, String b, String c, String d) {
        if (listener != null) {
            listener.onQueryRequest(a, b, c, d);
        }
    }

    @Override
    public void onGroupStart(String name, String a, String b) {
        if (listener != null) {
            listener.onCatalogResponse(name, a, b);
        }
    }

    @Override
    public void onInterchangeStart(String zErrorName, String a, String sessionId) {
        if (listener != null) {
            listener.onCatalogUpdate(zErrorName, a, sessionId);
        }
    }

    @Override
    public void logText(String text) {
        if (listener != null) {
            listener.onPath(text);
        }
    }

    @Override
    public void onTransactionStart(String a, String b, String c, String d) {
        if (listener != null) {
            listener.onQueryResponse(a, b, c, d);
        }
    }

    @Override
    public void logEvent(int eventId, String zErrorName, int a, String b, String c, String text, String d, int sigVal) {
        if (listener != null) {
            listener.onConnect(eventId, zErrorName, a, b, c, text, d, sigVal);
        }
    }
}
