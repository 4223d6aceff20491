/*
 * Wraps an X12EdiTranslator and acts as its StatementLogger, forwarding each logging callback to
 * the optional listener with its arguments unchanged and dropping it when no listener is set. The
 * constructor sets up the engine with initializing set to true, applies status, overwrite and
 * schema-id defaults, and clears the flag afterwards; a ProtocolException during setup is
 * swallowed. translate reads a configuration value from the engine by name.
 */
package SelveVik;

public class X12EdiTranslatorWrapper implements StatementLogger {
    private X12EdiTranslator engine = null;
    private X12EdiTranslatorWrapperListener listener = null;

    public X12EdiTranslatorWrapper() {
        this(null);
    }

    public X12EdiTranslatorWrapper(X12EdiTranslatorWrapperListener statusListener) {
        this(statusListener, null);
    }

    public X12EdiTranslatorWrapper(X12EdiTranslatorWrapperListener statusListener, Object customResources) {
        listener = statusListener;

        try {
            // Without customResources the wrapper itself is passed as the engine's resource
            // object.
            engine = new X12EdiTranslator(this, customResources != null ? customResources : this);
            engine.initializing = true;
            engine.onStatus(false);
            engine.setOverwriteFile(false);
            engine.setUseSchemaId(false);
        }
        catch (ProtocolException ex) {
        }

        engine.initializing = false;
    }

    public String translate(String id) {
        try {
            return engine.getConfigValueByName(id);
        }
        catch (ProtocolException ex) {
            // Lookup failures reach the caller as a CryptoRuntimeException wrapping the
            // ProtocolException.
            throw new CryptoRuntimeException(ex);
        }
    }

    @Override
    public void logIndexedParameter(String text, String code, int severity, String file) {
        if (listener != null) {
            listener.notifyMessage(text, code, severity, file);
        }
    }

    @Override
    public void logResult(String text, String file, String line) {
        if (listener != null) {
            listener.notifyInfo(text, file, line);
        }
    }

    @Override
    public void flush() {
        if (listener != null) {
            listener.notifyDone();
        }
    }

    /**
     * Callback and listener names differ: logParameter reaches notifyError, while logError reaches
     * notifyCode and logIndexedParameter reaches notifyMessage.
     */
    @Override
    public void logParameter(String text, String code, int detailedCode, String details) {
        if (listener != null) {
            listener.notifyError(text, code, detailedCode, details);
        }
    }

    @Override
    public void logError(int code, String details) {
        if (listener != null) {
            listener.notifyCode(code, details);
        }
    }

    @Override
    public void logMessage(String text, String code) {
        if (listener != null) {
            listener.notifyPair(text, code);
        }
    }

    @Override
    public void logRowCount(String text, String code, String file, String line) {
        if (listener != null) {
            listener.notifyDetail(text, code, file, line);
        }
    }

    @Override
    public void logWarning(String text, String code, String file) {
        if (listener != null) {
            listener.notifyWarning(text, code, file);
        }
    }

    @Override
    public void logStatement(String text, String code, String file) {
        if (listener != null) {
            listener.notifyNote(text, code, file);
        }
    }

    @Override
    public void logText(String text) {
        if (listener != null) {
            listener.notifyText(text);
        }
    }

    @Override
    public void logQuery(String id, String code, String file, String line) {
        if (listener != null) {
            listener.notifyTrace(id, code, file, line);
        }
    }

    /**
     * Passes all eight values through in the same order.
     */
    @Override
    public void logDetailedEvent(int record, String code, int detailedCode, String text, String file, String line, String key, int number) {
        if (listener != null) {
            listener.notifyRecord(record, code, detailedCode, text, file, line, key, number);
        }
    }
}
