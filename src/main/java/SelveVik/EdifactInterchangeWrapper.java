/*
 * Forwards each callback of an EdifactInterchange engine to an optional listener, each under a
 * differently named report method, and offers query to look up a value by name through that
 * engine. The two shorter constructors chain into the one taking a listener and a name, which
 * builds the engine with this object as its event sink and configures it while its initializing
 * flag is set. With no listener, every callback does nothing.
 */
package SelveVik;

/**
 * Implementierung von EdifactInterchangeListener, die alle Meldungen an einen
 * optionalen EdifactInterchangeWrapperListener weiterreicht.
 */
public class EdifactInterchangeWrapper implements EdifactInterchangeListener {
    private EdifactInterchange engine = null;
    /**
     * May stay null; each callback checks it before forwarding.
     */
    private EdifactInterchangeWrapperListener listener = null;

    public EdifactInterchangeWrapper() {
        this(null);
    }

    public EdifactInterchangeWrapper(EdifactInterchangeWrapperListener listener) {
        this(listener, null);
    }

    public EdifactInterchangeWrapper(EdifactInterchangeWrapperListener listener, Object name) {
        this.listener = listener;
        try {
            // A null name falls back to this wrapper object itself as the engine's name.
            engine = new EdifactInterchange(this, name == null ? this : name);
            // The setup calls below run with initializing set; the flag is cleared after them even
            // when one threw ProviderException, since the catch swallows it.
            engine.initializing = true;
            engine.setEventsEnabled(false);
            engine.setLogLevel(0);
            engine.setXmlHeader("");
            engine.validatePath("");
        } catch (ProviderException e) {
            // setup errors are ignored
        }
        // If the EdifactInterchange constructor throws, engine stays null and this line throws
        // NullPointerException.
        engine.initializing = false;
    }
    
    /**
     * Wertet den übergebenen Quelltext aus und gibt das Ergebnis zurück.
     */
    public String query(String source) {
        try {
            // The source text is passed to the engine as a value name; the result is returned
            // unchanged.
            return engine.getValueByName(source);
        } catch (ProviderException e) {
            // ProviderException is rethrown unchecked, so callers of query need no throws clause.
            throw new CryptoRuntimeException(e);
        }
    }
    
    /**
     * The warning callback is reported as an error, with all four arguments passed in the same
     * order.
     */
    @Override
    public void warnCode(String fileName, String function, int line, String string) {
        if (listener != null) {
            listener.reportError(fileName, function, line, string);
        }
    }

    /**
     * The end-of-interchange callback goes to reportWarning, dropping nothing but renaming the
     * event.
     */
    @Override
    public void onInterchangeEnd(String fileName, String function, String string) {
        if (listener != null) {
            listener.reportWarning(fileName, function, string);
        }
    }

    @Override
    public void flush() {
        if (listener != null) {
            listener.flush();
        }
    }

    @Override
    public void onTransactionEnd(String fileName, String function, int line, String string) {
        if (listener != null) {
            listener.reportInfo(fileName, function, line, string);
        }
    }

    /**
     * The level and the calling function's name are passed as they are.
     */
    @Override
    public void onError(int level, String callerFunction) {
        if (listener != null) {
            listener.reportCode(level, callerFunction);
        }
    }

    @Override
    public void onResolveSchema(String fileName, String detailText) {
        if (listener != null) {
            listener.reportDetail(fileName, detailText);
        }
    }

    @Override
    public void warnDetail(String fileName, String function, String string, String category) {
        if (listener != null) {
            listener.reportMessage(fileName, function, string, category);
        }
    }

    @Override
    public void onGroupStart(String fileName, String function, String string) {
        if (listener != null) {
            listener.reportNote(fileName, function, string);
        }
    }

    @Override
    public void onInterchangeStart(String fileName, String function, String string) {
        if (listener != null) {
            listener.reportTrace(fileName, function, string);
        }
    }

    @Override
    public void logText(String title) {
        if (listener != null) {
            listener.reportTitle(title);
        }
    }

    @Override
    public void onTransactionStart(String fileName, String function, String string, String category) {
        if (listener != null) {
            listener.reportSummary(fileName, function, string, category);
        }
    }

    /**
     * All eight arguments reach reportFull in the same order.
     */
    @Override
    public void logEvent(int level, String fileName, int line, String function, String s, String string, String category, int severity) {
        if (listener != null) {
            listener.reportFull(level, fileName, line, function, s, string, category, severity);
        }
    }
}
