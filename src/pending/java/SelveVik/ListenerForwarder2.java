package SelveVik;

/**
 * Forwards every notification to the optional status listener; each call is dropped silently when
 * no listener was given, so callers never need a null check.
 */
public class ListenerForwarder2 implements ExtendedRecord {
    private DefaultPair2 engine = null;
    private StatusListener2 listener = null;

    public ListenerForwarder2() {
        this(null);
    }

    public ListenerForwarder2(StatusListener2 statusListener) {
        this(statusListener, null);
    }

    /**
     * When customResources is null the forwarder itself is passed as the resource holder for the
     * engine.
     */
    public ListenerForwarder2(StatusListener2 statusListener, Object customResources) {
        listener = statusListener;

        try {
            engine = new DefaultPair2(this, customResources != null ? customResources : this);
            // The initializing flag is raised before the three setters and lowered after, so the
            // engine can tell these start-up calls from later ones.
            engine.initializing = true;
            engine.onStatus(false);
            engine.setActive(false);
            engine.setEnabled(false);
        }
        catch (ProtocolException ex) {
        }

        // Runs even if a setter threw ProtocolException, so initializing never stays true after
        // construction.
        engine.initializing = false;
    }

    /**
     * Any ProtocolException from the lookup is rethrown unchecked, so callers get no checked
     * exception here.
     */
    public String translate(String id) {
        try {
            return engine.getConfigValueByName(id);
        }
        catch (ProtocolException ex) {
            throw new CryptoRuntimeException(ex);
        }
    }

    @Override
    public void notifyMessage(String text, String code, int severity, String file) {
        if (listener != null) {
            listener.notifyMessage(text, code, severity, file);
        }
    }

    @Override
    public void notifyInfo(String text, String file, String line) {
        if (listener != null) {
            listener.notifyInfo(text, file, line);
        }
    }

    @Override
    public void notifyDone() {
        if (listener != null) {
            listener.notifyDone();
        }
    }

    @Override
    public void notifyError(String text, String code, int detailedCode, String details) {
        if (listener != null) {
            listener.notifyError(text, code, detailedCode, details);
        }
    }

    @Override
    public void notifyCode(int code, String details) {
        if (listener != null) {
            listener.notifyCode(code, details);
        }
    }

    @Override
    public void notifyPair(String text, String code) {
        if (listener != null) {
            listener.notifyPair(text, code);
        }
    }

    @Override
    public void notifyDetail(String text, String code, String file, String line) {
        if (listener != null) {
            listener.notifyDetail(text, code, file, line);
        }
    }

    @Override
    public void notifyWarning(String text, String code, String file) {
        if (listener != null) {
            listener.notifyWarning(text, code, file);
        }
    }

    @Override
    public void notifyNote(String text, String code, String file) {
        if (listener != null) {
            listener.notifyNote(text, code, file);
        }
    }

    @Override
    public void notifyText(String text) {
        if (listener != null) {
            listener.notifyText(text);
        }
    }

    @Override
    public void notifyTrace(String id, String code, String file, String line) {
        if (listener != null) {
            listener.notifyTrace(id, code, file, line);
        }
    }

    @Override
    public void notifyRecord(int record, String code, int detailedCode, String text, String file, String line, String key, int number) {
        if (listener != null) {
            listener.notifyRecord(record, code, detailedCode, text, file, line, key, number);
        }
    }
}
