/*
 * Holds options for DAV requests (lock fields, timeout, the property and resource lists) and
 * exposes parsed response data through named settings handled in getConfigValue. Resource entries
 * arrive through addResource, which respects the MaxResources cap. Property slots come from
 * setPropertyCount and are filled lazily. reset delegates to sendNtlmConnect, which clears
 * per-request state; the constructor also runs it. Response body chunks on channel 1 are passed to
 * the MultiStatusHandler only when state8 is 1 and the status code starts with "2".
 */
package SelveVik;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Client component for DAV-style requests. It forwards events to listener20 when the owner object
 * implements DavClientListener, and it keeps lock, property and resource state between requests.
 */
public class DavClient extends ComponentBase {
    private static final String[] actionPrefixes = { "", "set", "remove" };
    private String displayName;
    private String lockType;
    private String lockScope;
    private String lockAccessType;
    private String lockOwner;
    private String lockUser;
    /**
     * Holds header-style text produced by setTimeout: "", "Infinite" or "Second-n".
     */
    private String timeout;
    public boolean active;
    /**
     * Set by handleRedirect and cleared to 0 by sendNtlmConnect.
     */
    private int statusCode;
    /**
     * Controls whether fireProgress feeds body data to the authenticator; only the value 1 enables
     * it.
     */
    private int state8;
    private MultiStatusHandler authenticator;
    protected Vector locks;
    private XmlScanner xmlElement;
    private Vector properties;
    private Vector resources;
    public StringList queryPropertyNames;
    /**
     * -1 means no limit. 0 means addResource stores nothing. A positive value caps how many
     * resources are stored.
     */
    private int maxResources;
    /**
     * Holds, as a string, the size passed to the most recent addResource call, whether or not that
     * resource was stored.
     */
    private String dirListContentLength;
    private boolean pending;
    protected String content;
    protected byte[] emptyBody;
    private String lockToken;
    private String lockPrincipal;
    private DavClientListener listener20;
    
    public DavClient(final Object o, final Object o2) {
        super(o, o2);
        this.displayName = "";
        this.lockType = "";
        this.lockScope = "";
        this.lockAccessType = "";
        this.lockOwner = "write";
        this.lockUser = "";
        this.timeout = "";
        this.active = false;
        this.statusCode = 0;
        this.state8 = 0;
        this.authenticator = null;
        this.locks = new Vector();
        this.xmlElement = null;
        this.properties = new Vector();
        this.resources = new Vector();
        this.queryPropertyNames = new StringList();
        this.maxResources = -1;
        this.dirListContentLength = "";
        this.pending = false;
        this.content = "";
        this.emptyBody = CryptoConfigBase.EMPTY_BYTES;
        this.lockToken = "";
        this.lockPrincipal = "";
        this.listener20 = null;
        // The listener is only set when the first constructor argument implements DavClientListener.
        // Every fire/write method checks it for null, so events are dropped silently without one.
        if (o instanceof DavClientListener) {
            this.listener20 = (DavClientListener)o;
        }
        try {
            // reset runs before authenticator and xmlElement are created, which works because
            // sendNtlmConnect does not touch either of them. A ProviderException thrown here is
            // ignored.
            this.reset();
        }
        catch (ProviderException ex) {}
        // Starts TransferredDataLimit at 0; getConfigValue reads and writes it through getMaxBytes
        // and setMaxBytes.
        this.setMaxBytes(0L);
        this.authenticator = new MultiStatusHandler(this, o2);
        this.xmlElement = new XmlScanner(o, o2);
    }
    
    @Override
    public void onCloseChanged(final boolean b) {
        // Lets the MultiStatusHandler react before the base class processes the change.
        if (this.authenticator != null) {
            this.authenticator.toggleClosed();
        }
        super.onCloseChanged(b);
    }
    
    @Override
    public void setOtherHeaders(final String s) {
        this.displayName = StringUtil.normalizeHeaders(s);
    }
    
    @Override
    public String getOtherHeaders() {
        return this.displayName;
    }
    
    public void handleRedirect(final int statusCode) {
        this.statusCode = statusCode;
    }
    
    /**
     * getUser and setUser read and write lockToken, normalized through StringUtil.normalize.
     */
    @Override
    public String getUser() {
        return this.lockToken;
    }
    
    @Override
    public void setUser(final String s) {
        this.lockToken = StringUtil.normalize(s);
    }
    
    /**
     * getPassword and setPassword read and write lockPrincipal, normalized the same way.
     */
    @Override
    public String getPassword() {
        return this.lockPrincipal;
    }
    
    @Override
    public void setPassword(final String s) {
        this.lockPrincipal = StringUtil.normalize(s);
    }
    
    @Override
    public String getLocalFile() {
        return this.content;
    }
    
    @Override
    public void setLocalFile(final String s) {
        // The field and the base class are updated under syncObject, so both see the same
        // normalized name.
        synchronized (this.syncObject) {
            this.content = StringUtil.normalize(s);
            super.setLocalFile(this.content);
        }
    }
    
    @Override
    public void setDownloadStream(final OutputStream downloadStream) {
        super.setDownloadStream(downloadStream);
        // A non-null download stream clears the stored local file name. A null stream leaves the
        // name unchanged.
        if (downloadStream != null) {
            this.content = "";
        }
    }
    
    @Override
    public void setUploadStream(final InputStream uploadStream) {
        super.setUploadStream(uploadStream);
        // Checks the uploadStream field as the base class left it, not the argument, before
        // clearing the file name.
        if (this.uploadStream != null) {
            this.content = "";
        }
    }
    
    /**
     * This and the next three methods each store their argument in one lock field, turning null
     * into "": lockScope, lockAccessType, lockOwner and lockUser in turn.
     */
    public void onCancel(final String lockScope) {
        this.lockScope = ((lockScope != null) ? lockScope : "");
    }
    
    public void findProxyHost(final String lockAccessType) {
        this.lockAccessType = ((lockAccessType != null) ? lockAccessType : "");
    }
    
    /**
     * lockOwner starts as "write" at field setup, but the constructor's reset sets it to "", so a
     * new client holds "" until this is called.
     */
    public void onWarning(final String lockOwner) {
        this.lockOwner = ((lockOwner != null) ? lockOwner : "");
    }
    
    public void prepareRequest(final String lockUser) {
        this.lockUser = ((lockUser != null) ? lockUser : "");
    }
    
    /**
     * 0 gives "", -1 gives "Infinite", and any other value gives "Second-" plus the number; for
     * example 300 gives "Second-300" and -5 gives "Second--5".
     */
    public void setTimeout(final int i) {
        this.timeout = ((i == 0) ? "" : ((i == -1) ? "Infinite" : ("Second-" + i)));
    }
    
    /**
     * Returns the locks vector itself, so changes made by the caller change this client's state.
     */
    public Vector isMethodOverride() {
        return this.locks;
    }
    
    /**
     * Validates the index and fills a null slot before returning the element.
     */
    public DavProperty getProperty(final int index) throws ProviderException {
        this.ensureProperty(index);
        return (DavProperty)this.properties.elementAt(index);
    }
    
    /**
     * Valid indexes run from 0 to getPropertyCount()-1; any other index throws ProviderException
     * 202. A slot that holds null is filled with a new object.
     */
    void ensureProperty(final int n) throws ProviderException {
        if (n < 0 || n >= this.properties.size()) {
            throw new ProviderException(202, "Invalid DAVPropertyIndex.");
        }
        if (this.properties.elementAt(n) == null) {
            this.properties.setElementAt(new DavResource(), n);
        }
    }
    
    /**
     * Empties the property list, so getPropertyCount returns 0 afterwards.
     */
    void requiresBody() {
        this.properties.clear();
    }
    
    public int getPropertyCount() {
        return this.properties.size();
    }
    
    /**
     * Shrinking truncates the vector. Growing appends new DavProperty objects; for example, going
     * from 2 to 5 adds three.
     */
    void setPropertyCount(final int n) {
        if (n <= this.properties.size()) {
            this.properties.setSize(n);
            return;
        }
        for (int i = this.properties.size(); i < n; ++i) {
            this.properties.addElement(new DavProperty());
        }
    }
    
    /**
     * Same rule as ensureProperty but for resources: index 0 to getResourceCount()-1, otherwise error 202,
     * and null slots are filled lazily.
     */
    private void ensureResource(final int n) throws ProviderException {
        if (n < 0 || n >= this.getResourceCount()) {
            throw new ProviderException(202, "Invalid DAVResourceIndex.");
        }
        if (this.resources.elementAt(n) == null) {
            this.resources.setElementAt(new DavResource(), n);
        }
    }
    
    public int getResourceCount() {
        return this.resources.size();
    }
    
    /**
     * In each named setting, a bare attribute is a read and a non-bare one is a write, and writes
     * return "". Settings not handled here go to the base class. For the X* read settings, an
     * index outside 0..getNodeOffset()-1 falls through to "".
     */
    @Override
    protected String getConfigValue(final ConfigSetting attribute4) throws ProviderException {
        if (attribute4.matchesName("MaxResources")) {
            if (!attribute4.isBare()) {
                // A write to MaxResources only changes the cap; resources already stored are kept.
                this.maxResources = attribute4.getInt();
                return "";
            }
            return "" + this.maxResources;
        }
        else if (attribute4.matchesName("IsDir") && attribute4.isBare()) {
            final int index = attribute4.getIndex();
            // Uses the same index range as the resource list and throws ProviderException 202 when
            // it is out of range.
            this.ensureResource(index);
            return "" + ((DavResource)this.resources.get(index)).isCollection();
        }
        else if (attribute4.matchesName("QueryPropertyNames")) {
            if (!attribute4.isBare()) {
                this.queryPropertyNames.clear();
                // A write replaces the whole name list with the comma-separated values. A read
                // joins the names back with commas and no spaces, for example "a,b,c".
                final String[] names = StringUtil.split(attribute4.getValueString(), ",", true);
                for (int i = 0; i < names.length; ++i) {
                    this.queryPropertyNames.add(names[i]);
                }
                return "";
            }
            final StringBuilder sb = new StringBuilder();
            if (this.queryPropertyNames.size() > 0) {
                sb.append(this.queryPropertyNames.get(0));
                for (int j = 1; j < this.queryPropertyNames.size(); ++j) {
                    sb.append(",");
                    sb.append(this.queryPropertyNames.get(j));
                }
            }
            return sb.toString();
        }
        else if (attribute4.matchesName("XChildCount")) {
            if (attribute4.isBare()) {
                return "" + this.xmlElement.getNodeOffset();
            }
        }
        else if (attribute4.matchesName("XChildName")) {
            if (attribute4.isBare()) {
                final int index2 = attribute4.getIndex();
                if (index2 >= 0 && index2 < this.xmlElement.getNodeOffset()) {
                    return ((PathNode3)this.xmlElement.getChildren().get(index2)).getName();
                }
            }
        }
        else if (attribute4.matchesName("XChildXText")) {
            if (attribute4.isBare()) {
                final int index3 = attribute4.getIndex();
                if (index3 >= 0 && index3 < this.xmlElement.getNodeOffset()) {
                    return ((PathNode3)this.xmlElement.getChildren().get(index3)).getValue();
                }
            }
        }
        else if (attribute4.matchesName("XElement")) {
            if (attribute4.isBare()) {
                return this.xmlElement.getNodeStartText();
            }
        }
        else if (attribute4.matchesName("XParent")) {
            if (attribute4.isBare()) {
                return this.xmlElement.getParentText();
            }
        }
        else if (attribute4.matchesName("XPath")) {
            if (attribute4.isBare()) {
                return this.xmlElement.getCurrentPath();
            }
            // A non-bare XPath moves the scanner through requireNode. The other X* settings ignore
            // writes and return "".
            this.xmlElement.requireNode(attribute4.getValue());
        }
        else if (attribute4.matchesName("XSubTree")) {
            if (attribute4.isBare()) {
                return this.xmlElement.getNodeValueText();
            }
        }
        else if (attribute4.matchesName("XText")) {
            if (attribute4.isBare()) {
                return this.xmlElement.getNodeString();
            }
        }
        else {
            // DirListContentLength is read-only: a non-bare access goes on to the base class.
            if (!attribute4.matchesName("TransferredDataLimit")) {
                if (attribute4.matchesName("DirListContentLength") && attribute4.isBare()) {
                    return this.dirListContentLength;
                }
                return super.getConfigValue(attribute4);
            }
            if (attribute4.isBare()) {
                return this.getMaxBytes() + "";
            }
            // A non-bare TransferredDataLimit sets the byte limit from the value given as a long.
            this.setMaxBytes(attribute4.getLong());
        }
        return "";
    }
    
    @Override
    public void reset() throws ProviderException {
        this.sendNtlmConnect();
    }
    
    /**
     * Restores the base request state, sets the idle timeout to 60 and empties the lock fields,
     * headers, content, properties, locks and query names. resources, maxResources, state8,
     * authenticator and xmlElement are kept.
     */
    protected void sendNtlmConnect() {
        super.resetRequest();
        this.setIdleTimeout(60);
        this.timeout = "";
        this.lockUser = "";
        this.lockOwner = "";
        this.lockAccessType = "";
        this.lockScope = "";
        this.lockType = "";
        this.displayName = "";
        this.content = "";
        this.statusCode = 0;
        this.pending = false;
        this.properties.clear();
        this.locks.clear();
        this.queryPropertyNames.clear();
        this.dirListContentLength = "";
    }
    
    @Override
    public void fireProgress(final int n, final long n2, final byte[] array) {
        if (this.listener20 != null) {
            // The percentage comes from the transfer counter at index n, so n must be a valid
            // index into transferCounters.
            this.listener20.writeBlock(n, n2, this.transferCounters[n].computePercent(n2), array);
        }
        try {
            // Only channel 1 with a 2xx status line is treated as a body the handler should parse.
            // A ProviderException from getStatusCode is ignored, while append failures are
            // reported through fireError.
            if (n == 1 && this.state8 == 1 && this.getStatusCode(this.getStatusLine()).startsWith("2")) {
                try {
                    this.authenticator.appendInput(StringUtil.toUtf8String(array));
                }
                catch (ProviderException ex) {
                    this.fireError(ex.getCode(), ex.getMessage());
                }
            }
        }
        catch (ProviderException ex2) {}
    }
    
    @Override
    public void fireStatusEvent(final String s, final int n, final String s2, final String s3) {
        if (this.listener20 != null) {
            this.listener20.writeFieldEntry(s, n, s2);
        }
    }
    
    @Override
    public void fireConnectionEvent(final int n, final String s) {
        if (this.listener20 != null) {
            this.listener20.writeIdentifier(n, s);
        }
    }
    
    @Override
    public void fireProtocolEvent(final int n, final String s) {
        // The base class handles the event first, then the listener receives it.
        super.fireProtocolEvent(n, s);
        if (this.listener20 != null) {
            this.listener20.writeTypedValue(n, s);
        }
    }
    
    @Override
    public void fireHeaderPair(final String s, final String s2) {
        // Header pairs, like cookies in fireCookie, are not forwarded once an exception has been
        // recorded.
        if (this.listener20 != null && this.exception == null) {
            this.listener20.writeKeyValue(s, s2);
        }
    }
    
    @Override
    public void fireAuthPrompt(final String s, final boolean[] array) {
        if (this.listener20 != null) {
            this.listener20.writeFlags(s, array);
        }
    }
    
    @Override
    public void fireStatusLine(final String s, final int n, final String s2) {
        if (this.listener20 != null) {
            this.listener20.writeIndexEntry(s, n, s2);
        }
    }
    
    @Override
    public void fireTraceEvent(final int n, final String s, final String s2) {
        if (this.listener20 != null) {
            this.listener20.writeLabeledValue(n, s, s2);
        }
    }
    
    @Override
    public void onTransferStart(final int n) {
        if (this.listener20 != null) {
            this.listener20.writeMarker(n);
        }
    }
    
    @Override
    public void onTransferEnd(final int n) {
        if (this.listener20 != null) {
            this.listener20.writeCount(n);
        }
    }
    
    @Override
    public void logMessage(final int n, final String s) {
        if (this.listener20 != null) {
            this.listener20.writeStatus(n, s);
        }
    }
    
    @Override
    public void fireCookie(final String s, final String s2, final String s3, final String s4, final String s5, final boolean b) {
        if (this.listener20 != null && this.exception == null) {
            this.listener20.writeColumnDefinition(s, s2, s3, s4, s5, b);
        }
    }
    
    public void notifyEvent(final String s, final String s2) {
        if (this.listener20 != null) {
            this.listener20.writeNameRef(s, s2);
        }
    }
    
    public void addResource(final String s, final String s2, final String s3, final long n, final String s4, final String s5, final boolean b) {
        // A resource is stored when there is no limit, or when the cap is positive and not yet
        // reached. With maxResources 2, a third call is not stored but still updates
        // DirListContentLength and still reaches the listener.
        if (this.maxResources == -1 || (this.maxResources > 0 && this.resources.size() < this.maxResources)) {
            final DavResource columnDescriptor3 = new DavResource(s, s2, s3, n, s4, s5, b);
            this.resources.addElement(columnDescriptor3);
        }
        this.dirListContentLength = n + "";
        if (this.listener20 != null) {
            this.listener20.writeRecordHeader(s, s2, s3, n, s4, s5);
        }
    }
}
