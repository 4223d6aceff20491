/*
 * Holds the AS4 server's response settings and relays component events to the owner.
 * getConfigValue reads or writes a setting by name: a bare accessor gets the current value as
 * text, and any other accessor stores a new value and gets an empty string. Names not handled here
 * go to the parent class. Attribute, text and blob events reach both the parent class and the
 * listener, while status and flag events reach only the listener. Events are relayed only when the
 * owner implements As4ServerListener.
 */
package SelveVik;

/**
 * This class implements the AS4 server capabilities. 
 */
public class As4Server extends EdiComponent {

    private boolean     usePrintWriter      = true;
    private String      responseToFile      = "";
    private boolean     responseToString    = false;
    private String      responseHeaders     = "";
    private String      responseBody        = "";
    private String      requestFile         = "";
    private boolean     updateOriginalSoapMessage = false;
    private boolean     pending             = false;
    private int         responseCode        = 0;
    
    /**
     * Stays null unless the owner given to the constructor implements As4ServerListener, and each
     * forwarding method checks it before use.
     */
    private As4ServerListener delegate = null;

    /**
     * An owner that is a As4ServerListener also receives the events handled below; any other owner
     * gets none.
     */
    public As4Server(final Object owner, final Object dataOwner) {
        super("AS4Server", owner, dataOwner);
        if (owner instanceof As4ServerListener) {
            delegate = (As4ServerListener) owner;
        }
    }

    @Override
    protected String getConfigValue(final PropertyAccessor analyzer) throws ProviderException {
        // Every branch has the same shape: a bare accessor returns the current value, and any
        // other accessor stores its value and falls through to the empty return at the end.
        if (analyzer.matchesName("UsePrintWriter")) {
            if (analyzer.isBare()) {
                return "" + usePrintWriter;
            }
            usePrintWriter = analyzer.getBoolean();
        } else if (analyzer.matchesName("responseToFile")) {
            if (analyzer.isBare()) {
                return "" + responseToFile;
            }
            responseToFile = analyzer.getValueString();
        } else if (analyzer.matchesName("responseToString")) {
            if (analyzer.isBare()) {
                return "" + responseToString;
            }
            responseToString = analyzer.getBoolean();
            // Only switching responseToString on changes the transport mode. Switching it off
            // leaves whatever mode was set before.
            if (responseToString) {
                // Turning responseToString on also sets transport mode 2.
                setTransportMode(2);
            }
        } else if (analyzer.matchesName("responseHeaders")) {
            if (analyzer.isBare()) {
                return "" + responseHeaders;
            }
            responseHeaders = analyzer.getValueString();
        } else if (analyzer.matchesName("responseBody")) {
            if (analyzer.isBare()) {
                return "" + responseBody;
            }
            responseBody = analyzer.getValueString();
        } else if (analyzer.matchesName("RequestFile")) {
            if (analyzer.isBare()) {
                return "" + requestFile;
            }
            requestFile = analyzer.getValueString();
        } else if (analyzer.matchesName("updateOriginalSoapMessage")) {
            if (analyzer.isBare()) {
                return "" + updateOriginalSoapMessage;
            }
            updateOriginalSoapMessage = analyzer.getBoolean();
        } else if (analyzer.matchesName("responseCode")) {
            if (analyzer.isBare()) {
                return "" + responseCode;
            }
            responseCode = analyzer.getInt();
        } else {
            // Any name not matched above is resolved by the parent class, and its result is
            // returned unchanged.
            return super.getConfigValue(analyzer);
        }
        // A write always returns an empty string. For example, setting responseCode to 200 returns
        // "", and a later bare read returns "200".
        return "";
    }
    
    @Override
    protected void resetReceiptState() {
        super.resetReceiptState();
        // These two fields are not declared here. They are cleared after the parent's reset, so a
        // new receipt starts without the previous values.
        pullMessageId = "";
        pullTimestamp = "";
    }
    
    @Override
    public void writeAttribute(final String text, final String message) {
        // The parent handles the attribute first, and the listener is told afterwards. The text
        // and blob methods below use the opposite order.
        super.writeAttribute(text, message);
        if (delegate != null) {
            delegate.onMessage(text, message);
        }
    }
    
    @Override
    public void writeText(final String text, final String message, final String message0, final String content) {
        if (delegate != null) {
            delegate.onNotice(text, message, message0, content);
        }
        super.writeText(text, message, message0, content);
    }
    
    @Override
    public void writeBlob(final String text, final String message, final String message0, final byte[] content) {
        if (delegate != null) {
            delegate.onData(text, message, message0, content);
        }
        super.writeBlob(text, message, message0, content);
    }

    @Override
    public void logMessage(final int text, final String message) {
        // Status is passed only to the listener and does not reach the parent class.
        if (delegate != null) {
            delegate.onStatus(text, message);
        }
    }
    
    @Override
    public void writeFlags(final String text, final String[] message, final String content, final boolean[] message0) {
        if (delegate != null) {
            delegate.onBlock(text, message, content, message0);
        }
    }

    public void isValidCharacterSet(final String text) {
        // Passes the text straight to addHeaderLine and does not check it.
        addHeaderLine(text);
    }
}
