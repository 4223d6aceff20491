package SelveVik;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
* A component that implements an AS4 client.
*/
public class As4Client extends EdiComponent {
    private RowWriter delegate = null;
    private String postToFile = null;
    private boolean includeHeaders = true;
    private String messageHeaders = null;
    private String responseFile = null;
    private String responseHeaders = null;

    /**
    * Creates a new instance of the As4Client component. If the handlers
    * object is a RowWriter, the row events are forwarded to it as well.
    */
    public As4Client(Object handlers, Object options) {
        // Row events reach the base class as well as the delegate, so a RowWriter handler sees
        // each row in addition to the normal processing.
        super("AS4Client", handlers, options);
        if (handlers instanceof RowWriter)
            delegate = (RowWriter) handlers;
    }

    @Override
    protected As4Receipt parseReceipt(XmlScanner html, XmlNode doc,
            int sid, int segmentIndex) {
        // The parsed receipt is also kept in receiptMessage, so later code can read it without
        // parsing it again.
        receiptMessage = super.parseReceipt(html, doc, sid, segmentIndex);
        return receiptMessage;
    }

    /**
     * Reads, parses and checks the message loaded from messageInputStream; the ResponseFile
     * setting calls this after it has assigned the stream.
     */
    private void applyBasicProfile() {
        readMessage();
        parseMessage();
        checkReceiveErrors(getPullMessageId());
    }

    @Override
    protected String getConfigValue(ConfigSetting comp) throws ProviderException {
        // Each setting works two ways: a bare attribute returns the current value, and one that
        // carries a value sets it and returns an empty string.
        if (comp.matchesName("AuthScheme")) {
        	if (comp.isBare())
        		return getAuthScheme() + "";
            setAuthScheme(comp.getInt());
        }
        else if (comp.matchesName("User")) {
        	if (comp.isBare())
        		return getUser() + "";
            setUser(comp.getValueString());
        }
        else if (comp.matchesName("Password")) {
        	if (comp.isBare())
        		return getPassword() + "";
            setPassword(comp.getValueString());
        }
        else if (comp.matchesName("PostToFile")) {
        	if (comp.isBare())
        		return postToFile;
            postToFile = comp.getValueString();
        }
        else if (comp.matchesName("IncludeHeaders")) {
        	if (comp.isBare())
        		return includeHeaders ? "True" : "False";
            includeHeaders = comp.getBoolean();
        }
        else if (comp.matchesName("MessageHeaders") && comp.isBare()) {
        		return messageHeaders;
        }
        else if (comp.matchesName("ResponseHeaders")) {
        	if (comp.isBare())
        		return responseHeaders;
            responseHeaders = comp.getValueString();
        }
        else if (comp.matchesName("ResponseFile")) {
        	if (comp.isBare())
        		return responseFile;
            // Loading ResponseFile parses the file right away as a received message, so any
            // ResponseHeaders it needs must be set before it.
            InputStream fs = null;
            responseFile = comp.getValueString();
            try {
                fs = new FileInputStream(responseFile);
                // Header lines are read only when ResponseHeaders is empty, and reading stops at
                // the first blank line or at the end of the stream.
                if (StringUtil.isNullOrEmpty(responseHeaders)) {
                    responseHeaders = "";
                    do {
                        String line = readLine(fs);
                        // A blank line ends the header block, as in HTTP, and the body follows it.
                        if (line.length() > 0) {
                            responseHeaders += line;
                            responseHeaders += "\r\n";
                        }
                        else
                            break;
                    } while (fs.available() > 0);
                }
                addHeaderLine(responseHeaders);
                // The stream is closed in the finally block, so applyBasicProfile has to use up
                // all of the body before this method returns.
                messageInputStream = fs;
                applyBasicProfile();
            }
            catch (Exception ex) {
                // Any failure, including a missing file, is wrapped in a ProviderException;
                // responseFile keeps the new path even when loading fails.
                throw new ProviderException(ex);
            }
            finally {
                if (fs != null) {
                    try { fs.close(); } catch (IOException fe) {}
                }
            }
        }
        else
            return super.getConfigValue(comp);
        return "";
    }

    @Override
    protected void resetReceiptState() {
        super.resetReceiptState();
    }

    @Override
    protected void resetRequest() {
        super.resetRequest();
    }

    @Override
    public void writeAttribute(String columnName,String val) {
    	super.writeAttribute(columnName, val);
        if (delegate != null)
            delegate.writeAttribute(columnName, val);
    }


    @Override
    public void writeText(String functionName,String xi,String textContent,
            	 String type) {
        // Text and binary elements go to the delegate first and then to the base class;
        // writeAttribute does it the other way round.
        if (delegate != null)
            delegate.writeTextElement(functionName, xi, textContent, type);
        super.writeText(functionName, xi, textContent, type);
    }


    @Override
    public void writeBlob(String functionName,String xi,String milestoneName,
            	 byte[] transactionID) {
        if (delegate != null)
            delegate.writeBinaryElement(functionName, xi, milestoneName, transactionID);
        super.writeBlob(functionName, xi, milestoneName, transactionID);
    }


    @Override
    public void fireConnectionEvent(int plans, String ver) {
        // Group, level and value events go only to the delegate and are never passed to the base
        // class.
        if (delegate != null)
            delegate.startGroup(plans, ver);
    }

    @Override
    public void fireProtocolEvent(int plans, String ver) {
        if (delegate != null)
            delegate.endGroup(plans, ver);
    }

    @Override
    public void onTransferEnd(int plans) {
        if (delegate != null)
            delegate.openLevel(plans);
    }

    @Override
    public void logMessage(int rows, String ver) {
        if (delegate != null)
            delegate.writeIndexed(rows, ver);
    }

    @Override
    public void fireHeaderPair(String deftemp, String textContent) {
        if (delegate != null)
            delegate.writeNamedValue(deftemp, textContent);
    }
    @Override
    public void fireCookie(String deftemp, String sign, String subject,
    		String text_content, String keyName, boolean tableNames) {
        if (delegate != null)
            delegate.writeFlaggedElement(deftemp, sign, subject, text_content, keyName, tableNames);
    }


    @Override
    public void onTransferStart(int numberOfColumns) {
        if (delegate != null)
            delegate.closeLevel(numberOfColumns);
    }

    @Override
    public void fireProgress(int position,long segmentType,
                     byte[] loginLambda) {
        if (delegate != null)
            delegate.writeBlob(position,segmentType,transferCounters[position].computePercent(segmentType),loginLambda);
    }

    @Override
    public void writeFlags(String deltaTemp, String[] sign, String classname,
            	 boolean[] subject) {
        if (delegate != null)
           delegate.writeArrayElement(deltaTemp, sign, classname, subject);
    }
}
