/*
 * Wraps an XmlScanner in two directions. The query and command methods forward to a scanner that
 * the delegate creates and holds. The scanner's listener callbacks reach the delegate because it
 * passes itself as the listener, and they are relayed to an optional ScriptHandler. Outside the
 * constructor, each scanner call that throws the checked ProviderException is rethrown as an
 * unchecked CryptoRuntimeException. A null handler turns every callback into a no-op.
 */
package SelveVik;

public class ListenerDelegate implements XmlScannerListener {
    private XmlScanner scanner = null;

    // Receives the forwarded callback events
    private ScriptHandler handler = null;

    public ListenerDelegate() {
        this(null);
    }

    public ListenerDelegate(ScriptHandler handler) {
        this(handler, null);
    }

    /**
     * With a null source, the delegate itself is passed to the scanner as the source object as
     * well as the listener. The configuration calls run while initializing is true. The reset to
     * false sits outside the try, so the flag is cleared even when one of those calls throws.
     */
    public ListenerDelegate(ScriptHandler handler, Object source) {
        this.handler = handler;

        try {
            scanner = new XmlScanner(this, source == null ? this : source);

            scanner.initializing = true;
            scanner.onStatus(false);

            scanner.setBuildDom(true);
            scanner.setNormalizeNewlines(true);
            scanner.setCheckNesting(true);

            // Requires the node at the empty path as the initial one. A ProviderException from any
            // setup step is caught here and not rethrown.
            scanner.requireNode("");
        } catch (ProviderException cause) {
        }

        scanner.initializing = false;
    }

    public void setEnabled(boolean enabled) {
        try {
            scanner.setBuildDom(enabled);
        } catch (ProviderException cause) {
            throw new CryptoRuntimeException(cause);
        }
    }

    /**
     * The item accessors cast each attribute to XmlAttribute2 and the key accessors cast each
     * child to XmlNode, so every indexed read assumes those element types.
     */
    public int getItemCount() {
        return scanner.getAttributes().size();
    }

    public String getItemName(int index) {
        return ((XmlAttribute2) scanner.getAttributes().get(index)).getName();
    }

    public String getItemType(int index) {
        // The item type is the attribute's prefix.
        return ((XmlAttribute2) scanner.getAttributes().get(index)).getPrefix();
    }

    public String getItemValue(int index) {
        return ((XmlAttribute2) scanner.getAttributes().get(index)).getValue();
    }

    public int getKeyCount() {
        return scanner.getChildren().size();
    }

    public String getKeyName(int index) {
        return ((XmlNode) scanner.getChildren().get(index)).getLocalName();
    }

    /**
     * Returns the child's prefix, not a value text.
     */
    public String getKeyValue(int index) {
        return ((XmlNode) scanner.getChildren().get(index)).getPrefix();
    }

    public String getDocumentName() {
        return scanner.getNodeStartText();
    }

    public String getSourceName() {
        return scanner.getParentText();
    }

    public String getBaseUri() {
        return scanner.getCurrentPath();
    }

    /**
     * Passes the path to requireNode, as the constructor does with the empty path.
     */
    public void setTitle(String path) {
        try {
            scanner.requireNode(path);
        } catch (ProviderException cause) {
            throw new CryptoRuntimeException(cause);
        }
    }

    public String getLabel() {
        return scanner.getNodeLabel();
    }

    public String getFormat() {
        return scanner.getNodeValueText();
    }

    public String getLocale() {
        return scanner.getNodeString();
    }

    public String resolve(String name) {
        try {
            return scanner.getAttributeValue(name);
        } catch (ProviderException cause) {
            throw new CryptoRuntimeException(cause);
        }
    }

    public String expand(String key) {
        try {
            return scanner.getConfigValueByName(key);
        } catch (ProviderException cause) {
            throw new CryptoRuntimeException(cause);
        }
    }

    public boolean isValid(String text) {
        try {
            return scanner.matchesXPath(text);
        } catch (ProviderException cause) {
            throw new CryptoRuntimeException(cause);
        }
    }

    public void load(String value) {
        try {
            scanner.writeText(value);
        } catch (ProviderException cause) {
            throw new CryptoRuntimeException(cause);
        }
    }

    /**
     * Text and comment events map to info and warning logging, and logMessage passes its level to
     * logError unchanged.
     */
    @Override
    public void onText(String msg) {
        if (handler != null) handler.logInfo(msg);
    }

    @Override
    public void onComment(String msg) {
        if (handler != null) handler.logWarning(msg);
    }

    /**
     * End-tag events add a script and namespace-end events remove one; both pass the scanner's
     * first argument as the object name.
     */
    @Override
    public void onEndTag(String serverObjectName, String scriptName, String command, boolean background) {
        if (handler != null) handler.addScript(serverObjectName, scriptName, command, background);
    }

    @Override
    public void onNamespaceEnd(String serverObjectName) {
        if (handler != null) handler.removeScript(serverObjectName);
    }

    @Override
    public void logMessage(int debug, String message) {
        if (handler != null) handler.logError(debug, message);
    }

    @Override
    public void onResolveEntity(String serverObjectName, String[] params) {
        if (handler != null) handler.setOptions(serverObjectName, params);
    }

    @Override
    public void onIgnorableWhitespace(String serverObjectName) {
        // Ignorable-whitespace events start the script and doctype events end it; the handler's
        // names do not follow the scanner's events.
        if (handler != null) handler.startScript(serverObjectName);
    }

    @Override
    public void onDoctype(String serverObjectName) {
        if (handler != null) handler.endScript(serverObjectName);
    }

    /**
     * Processing instructions skip a script by command id, and CDATA sections bind their type and
     * value.
     */
    @Override
    public void onProcessingInstruction(String cmdID) {
        if (handler != null) handler.skipScript(cmdID);
    }

    @Override
    public void onCDataSection(String type, String value) {
        if (handler != null) handler.bindValue(type, value);
    }

    /**
     * Start-tag events pass all four arguments, in order, to addScriptFromStream.
     */
    @Override
    public void onStartTag(String content, String objectName, String name, boolean isStatic) {
        if (handler != null)
            handler.addScriptFromStream(content, objectName, name, isStatic);
    }

    @Override
    public void onNamespaceStart(String serverObjectName, String command) {
        if (handler != null) {
            handler.bindName(serverObjectName, command);
        }
    }
}
