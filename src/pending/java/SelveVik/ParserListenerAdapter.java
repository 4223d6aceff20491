package SelveVik;

/**
 * Connects X12Interchange callbacks to an optional QueryListener. When no listener is set, every
 * event is dropped.
 */
public class ParserListenerAdapter implements ConsoleLogger2 {
    private X12Interchange parser = null;
    private QueryListener listener = null;

    public ParserListenerAdapter() {
        this(null);
    }

    public ParserListenerAdapter(QueryListener l) {
        this(l, null);
    }

    public ParserListenerAdapter(QueryListener l, Object w) {
        listener = l;

        try {
            // The second argument is the given object when one exists, and otherwise this adapter.
            parser = new X12Interchange(this, w == null ? this : w);
            parser.initializing = true;
            parser.setLogEnabled(false);
            parser.setMode(0);
            parser.setFormat(0);
            parser.setXmlHeader("");
            parser.validatePath("");
        }
        catch (ProviderException pe) {

        }
        parser.initializing = false;
    }

    public String convert(String sql) {
        try {
            return parser.convertToXml(sql);
        }
        catch (ProviderException e) {
            // Wraps the checked provider error in an unchecked one.
            throw new ErrorCodeException(e);
        }
    }

    @Override
    public void onNamedEntry(String zErrorName, String a, int sigVal, String c) {
        if (listener != null) {
            listener.onNamedEntry(zErrorName, a, sigVal, c);
        }
    }

    @Override
    public void onTriple(String name, String a, String b) {
        if (listener != null) {
            listener.onTriple(name, a, b);
        }
    }

    @Override
    public void onReset() {
        if (listener != null) {
            listener.onReset();
        }
    }

    @Override
    public void onNamedEntryEnd(String zErrorName, String a, int sigVal, String c) {
        if (listener != null) {
            listener.onNamedEntryEnd(zErrorName, a, sigVal, c);
        }
    }

    @Override
    public void onCodedText(int errY, String obj) {
        if (listener != null) {
            listener.onCodedText(errY, obj);
        }
    }

    @Override
    public void onPair(String zErrorName, String value) {
        if (listener != null) {
            listener.onPair(zErrorName, value);
        }
    }

    @Override
    public void onQuad(String a, String b, String c, String d) {
        if (listener != null) {
            listener.onQuad(a, b, c, d);
        }
    }

    @Override
    public void onTripleEnd(String name, String a, String b) {
        if (listener != null) {
            listener.onTripleEnd(name, a, b);
        }
    }

    @Override
    public void onTripleAlt(String zErrorName, String a, String sessionId) {
        if (listener != null) {
            listener.onTripleAlt(zErrorName, a, sessionId);
        }
    }

    @Override
    public void onText(String text) {
        if (listener != null) {
            listener.onText(text);
        }
    }

    @Override
    public void onQuadEnd(String a, String b, String c, String d) {
        if (listener != null) {
            listener.onQuadEnd(a, b, c, d);
        }
    }

    @Override
    public void onDetailedEvent(int eventId, String zErrorName, int a, String b, String c, String text, String d, int sigVal) {
        if (listener != null) {
            listener.onDetailedEvent(eventId, zErrorName, a, b, c, text, d, sigVal);
        }
    }
}
