package SelveVik;

/**
 * Base class of session items, which can be attached to an owning session.
 */

public class SessionItem extends SshChannel {

    protected boolean enabled = false;

    protected boolean attached = false;

    protected int rank = 0;

    protected int sessionIndex = 0;

    protected String label = "";

    protected SftpSessionBase owner = null;

    protected Object bindingValue = null;

    protected ProviderException errorDetail = null;

    /**
     * constructor for an item of type "session"
     * 
     * @param _cmd
     */
    public SessionItem(String _cmd) {
        super(null, "session", _cmd);
    }

    /**
     * Constructor
     * 
     * @param _session
     * @param _name
     * @param _cmd
     */
    public SessionItem(SshTransport _session, String _name, String _cmd) {
        super(_session, _name, _cmd);
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAttached() {
        return attached;
    }

    public int getSessionIndex() {
        return sessionIndex;
    }

    public void setError(int _code, String _text) {
        errorDetail = new ProviderException(_code, _text);
    }

    /**
     * attach this item to an owning session and register it there.
     * 
     * @param _owner
     */
    public void attach(SftpSessionBase _owner) {
        attached = true;
        owner = _owner;
        bindingValue = owner.getSyncObject();
        setSession(owner);

        setEofFlag(false);
        setClosedFlag(false);

        // The registry key is the command turned into a string, so a null command registers under
        // "null".
        HashtableUtil.put(owner.getChannels(), "" + getCommand(), this);

        // unless this instance is a channel itself, announce it to the owner
        if (!(this instanceof SftpChannel)) {
            owner.sendChannelOpen(this, null);
        }
    }

    /**
     * detach this item from its owner and reset its state.
     */

    public void detach() {
        attached = false;
        enabled = false;
        rank = 0;
        sessionIndex = 0;
        owner = null;
        bindingValue = null;
        errorDetail = null;
        setSession((SshTransport) null);
    }

    /**
     * hook for subclasses, does nothing here.
     */
    public void beforeStart() {
    }

    /**
     * hook for subclasses, does nothing here.
     * 
     * @param item
     */
    public void handleItem(SessionItem item) {
    }

    /**
     * hook for subclasses, does nothing here.
     * 
     * @param _msg
     */
    public void onEvent(BinaryPacketBuffer _msg) {
    }

    /**
     * hook for subclasses to handle a request, does nothing here.
     * 
     * @param _op
     * @param _r
     * @param _requestedReply
     */
    public void handleRequest(String _op, BinaryPacketBuffer _r, boolean[] _requestedReply) {
    }

    /**
     * hook for subclasses, does nothing here.
     * 
     * @param _msg
     */
    public void onMessage(BinaryPacketBuffer _msg) {
    }

    /**
     * hook for subclasses, does nothing here.
     */
    public void pushData() {
    }

    /**
     * hook for subclasses, does nothing here.
     */
    public void release() {
    }
}
