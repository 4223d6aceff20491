package SelveVik;

/**
 * Forwards every parser callback to the handler. While the handler is null, every event is
 * dropped.
 */
public class ParserHandlerProxy implements SqlDialectMarker {
    private TypedPair2 parser = null;
    private ParserHandlerProxyListener handler = null;

    public ParserHandlerProxy() {
        this(null);
    }

    public ParserHandlerProxy(ParserHandlerProxyListener stores) {
        this(stores, null);
    }

    public ParserHandlerProxy(ParserHandlerProxyListener stores, Object config) {
        handler = stores;
        try {
            // Errors from setting up the parser are ignored. The initializing flag is cleared
            // outside the try, so this line runs even when setup throws.
            parser = new TypedPair2(this, config == null ? this : config);
            parser.initializing = true;
            parser.onStatus(false);
            parser.setOverwriteFile(false);
            parser.setUseSchemaId(false);
        } catch (ProtocolException ex) {
        }
        parser.initializing = false;
    }

    public String decodeText(String text) {
        try {
            return parser.getConfigValueByName(text);
        } catch (ProtocolException ex) {
            // Parser errors are turned into an unchecked exception, so callers get no checked
            // exception from this method.
            throw new CryptoRuntimeException(ex);
        }
    }

    @Override
    public void logIndexedParameter(String typeText, String xmlStart, int dataLen, String fieldText) {
        if (handler != null)
            handler.recordEntry(typeText, xmlStart, dataLen, fieldText);
    }

    @Override
    public void logResult(String actionText, String actionUrl, String paramSyntax) {
        if (handler != null)
            handler.recordLink(actionText, actionUrl, paramSyntax);
    }

    @Override
    public void flush() {
        if (handler != null)
            handler.flush();
    }

    @Override
    public void logParameter(String typeText, String xmlStart, int dataLen, String textContent) {
        if (handler != null)
            handler.recordEntryEnd(typeText, xmlStart, dataLen, textContent);
    }

    @Override
    public void logError(int verticalAlign, String name) {
        if (handler != null)
            handler.recordCount(verticalAlign, name);
    }

    @Override
    public void logMessage(String nameFirst, String nameLast) {
        if (handler != null)
            handler.recordPair(nameFirst, nameLast);
    }

    @Override
    public void logRowCount(String nameFirst, String nameLast, String nameMiddle, String colQuery) {
        if (handler != null)
            handler.recordQuad(nameFirst, nameLast, nameMiddle, colQuery);
    }

    @Override
    public void logWarning(String nameFirst, String nameLast, String nameMiddle) {
        if (handler != null)
            handler.recordTriple(nameFirst, nameLast, nameMiddle);
    }

    @Override
    public void logStatement(String stackRef, String refText, String refLine) {
        if (handler != null)
            handler.recordReference(stackRef, refText, refLine);
    }

    @Override
    public void logText(String nameFamily) {
        if (handler != null)
            handler.recordName(nameFamily);
    }

    @Override
    public void logQuery(String nameFirst, String nameMiddle, String nameLast, String colName) {
        if (handler != null)
            handler.recordQuadEnd(nameFirst, nameMiddle, nameLast, colName);
    }

    @Override
    public void logDetailedEvent(int mode, String strType, int refreshInterval, String strTimer, String strTimerII, String colCreate, String identText,
                  int ignoreErrors) {
        if (handler != null)
            handler.recordFull(mode, strType, refreshInterval, strTimer, strTimerII, colCreate, identText, ignoreErrors);
    }
}
