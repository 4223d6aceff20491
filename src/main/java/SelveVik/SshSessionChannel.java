/*
 * Holds the settings and results of one SSH session channel: pty options, the command with its
 * line separator, stdin, and the exit status or signal the peer reports. Incoming data and
 * extended data go to the owner under this channel's label. Channel requests update the exit
 * fields and set the reply flag. beforeStart clears the per-run fields while the pty settings
 * carry over, and onChildAdded copies command and terminal settings from another channel of this
 * type.
 */
package SelveVik;

import java.io.InputStream;

class SshSessionChannel extends SessionItem {
    private boolean allocatePty = true;
    private String terminalType = "vt100";
    private int columns = 80;
    private int rows = 24;
    private boolean x11Forwarding = false;
    // Encoded terminal modes of a pty request (RFC 4254 section 8): none set, only TTY_OP_END.
    private static final byte[] DEFAULT_TERMINAL_MODES = { 0 };
    private byte[] terminalModes = DEFAULT_TERMINAL_MODES;

    private boolean closing3 = false;
    private int exitStatus2 = 0;

    protected long timeout = 0L;
    private String command2 = "";
    private String lineSeparator = "\n";
    private String exitSignal2 = "";
    protected String stdin = "";
    protected InputStream inputStream = null;

    public SshSessionChannel(String label) {
        super(label);
    }

    /**
     * Leaves allocatePty, terminal type, size, X11 forwarding and terminal modes untouched, and
     * does not reset exitSignal2.
     */
    public void beforeStart() {
        this.closing3 = false;
        this.exitStatus2 = 0;
        this.timeout = 0L;
        this.sessionIndex = 0;
        this.command2 = "";
        this.lineSeparator = "\n";
        this.stdin = "";
        this.inputStream = null;
    }

    public void onChildAdded(SessionItem item) {
        // The item must be an SshSessionChannel or the cast throws ClassCastException; the
        // terminal modes array is shared with that channel, not copied.
        SshSessionChannel c = (SshSessionChannel) item;

        this.command2 = c.command2;
        this.lineSeparator = c.lineSeparator;
        this.stdin = c.stdin;
        this.inputStream = c.inputStream;
        this.allocatePty = c.allocatePty;
        this.terminalType = c.terminalType;
        this.columns = c.columns;
        this.rows = c.rows;
        this.x11Forwarding = c.x11Forwarding;
        this.terminalModes = c.terminalModes;
    }

    public void setClosing(boolean closing) {
        this.closing3 = closing;
    }

    public void setLineSeparator(String lineSeparator) {
        this.lineSeparator = lineSeparator;
    }

    public void setStdin(String stdin) {
        this.stdin = stdin;
    }

    public void setAllocatePty(boolean allocatePty) {
        this.allocatePty = allocatePty;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public void setX11Forwarding(boolean x11Forwarding) {
        this.x11Forwarding = x11Forwarding;
    }

    /**
     * Stores the caller's array as it is, so later changes to that array show up here.
     */
    public void setTerminalModes(byte[] terminalModes) {
        this.terminalModes = terminalModes;
    }

    public boolean isClosing() {
        return this.closing3;
    }

    public int getSessionExitStatus() {
        return this.exitStatus2;
    }

    public String getSessionCommand() {
        return this.command2;
    }

    public String getLineSeparator() {
        return this.lineSeparator;
    }

    public String getStdin() {
        return this.stdin;
    }

    public boolean isAllocatePty() {
        return this.allocatePty;
    }

    public String getTerminalType() {
        return this.terminalType;
    }

    public int getColumns() {
        return this.columns;
    }

    public int getRows() {
        return this.rows;
    }

    public boolean isX11Forwarding() {
        return this.x11Forwarding;
    }

    public byte[] getTerminalModes() {
        return this.terminalModes;
    }

    /**
     * Appends the current line separator unless the command is null, empty or already ends with
     * it; with separator "\n", "ls" becomes "ls\n". Set the separator first, since changing it
     * later does not touch the stored command.
     */
    public void setCommand(String command) {
        if ((!StringUtil.isNullOrEmpty(command))
                && (!command.endsWith(this.lineSeparator))) {
            command = command + this.lineSeparator;
        }
        this.command2 = command;
    }

    public void deliverData(byte[] data) {
        if (this.owner != null)
            this.owner.onExtendedData(this.label, this, data);
    }

    public void deliverStderr(byte[] data) {
        if (this.owner != null)
            this.owner.onData(this.label, this, data);
    }

    public void onUpdate() {
        this.closing3 = true;
        // Closing is marked before waiters on bindingValue are woken, so they see it; the channel
        // then detaches.
        HashtableUtil.notifyWaiters(this.bindingValue);
        detach();
    }

    public void onEvent(BinaryPacketBuffer packet) {
        deliverStderr(packet.readBytes());
    }

    public void onMessage(BinaryPacketBuffer packet) {
        // Only type 1 is delivered; any other type is reported to the owner as error 304, with the
        // type's value in the message.
        int type = packet.readInt();
        if (type == 1)
            deliverData(packet.readBytes());
        else {
            this.owner.onError(this.label, 304, "Unexpected channel extended data type: "
                    + type + ".");
        }
    }

    /**
     * wantReply is a one-element array through which the reply decision goes back to the caller.
     */
    public void handleRequest(String requestType, BinaryPacketBuffer packet,
            boolean[] wantReply) {
        if (requestType.equals("exit-status"))
            this.exitStatus2 = packet.readInt();
        else if (requestType.equals("exit-signal")) {
            // The first blob and the boolean are read only to move past them; the string is kept
            // as exitSignal2 and the trailing blob is skipped.
            packet.readBlob();
            packet.readBoolean();
            this.exitSignal2 = packet.readString("UTF8");
            packet.readBlob();
        } else if (requestType.equals("keepalive@openssh.com")) {
            // The transport answers keepalive requests itself, so the channel sends no reply.
            wantReply[0] = false;
            return;
        }
        // Every request type except keepalive, unknown ones included, asks for a reply.
        wantReply[0] = true;
    }
}
