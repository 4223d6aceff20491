/*
 * Holds the state of one link that sends transfers: credit, delivery count and tag, names,
 * addresses, modes and buffer sizes, plus a bitmask of reasons a send would block. onTransferSent
 * spends one credit and re-checks the credit flag through updateState. updateState sets or clears
 * one reason and reports when the link becomes ready. isReady is true when no reason is set, and
 * describeBlock turns the reasons into a message. reset sets the working defaults, and copyFrom
 * copies settings but not the session, transport or flags.
 */
package SelveVik;

public class TransferState extends BaseObject {

    public TransferState() {
        linkId = -1L;
        credit = -1L;
        deliveryCount = -1L;
        deliveryTag = -1L;
        deliveryLimit = -1L;
        handleIndex = -1;
        linkState = -1;
        drainMode = -1;
        sendSettleMode = -1;
        linkName = "";
        maxLinkCredit = -1L;
        targetAddress = "";
        sourceAddress = "";
        errorCode = -1;
        available = -1L;
        senderSettled = false;
        flowCount = 0;
        session = null;
        transport = null;
        flagBits = 0;
        sendFlags = 0;
        bufferSize = 1024L;
        bufferLimit = 0L;
        // reset runs last, so its values (credit 1024, delivery count 0, buffer limit 256 and so
        // on) replace the -1 and 0 values set above.
        reset();
    }

    public long getCredit() {
        return credit;
    }

    public long getDeliveryCount() {
        return deliveryCount;
    }

    public long getDeliveryTag() {
        return deliveryTag;
    }

    public long getDeliveryLimit() {
        return deliveryLimit;
    }

    public int getLinkState() {
        return linkState;
    }

    public int getSendSettleMode() {
        return sendSettleMode;
    }

    public int getDrainMode() {
        return drainMode;
    }

    public String getLinkName() {
        return linkName;
    }

    public long getMaxLinkCredit() {
        return maxLinkCredit;
    }

    public String getTargetAddress() {
        return targetAddress;
    }

    public String getSourceAddress() {
        return sourceAddress;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public long getAvailable() {
        return available;
    }

    public boolean isSenderSettled() {
        return senderSettled;
    }

    /**
     * Any set bit in flagBits, whichever reason it stands for, makes the link not ready.
     */
    public boolean isReady() {
        return flagBits == 0;
    }

    public long getBufferSize() {
        return bufferSize;
    }

    public long getBufferLimit() {
        return bufferLimit;
    }

    public int getFlowCount() {
        return flowCount;
    }

    public AmqpMessage getSession() {
        return session;
    }

    public SessionState getTransport() {
        return transport;
    }

    public int getSendFlags() {
        return sendFlags;
    }

    public void setLinkId(long l) {
        linkId = l;
    }

    public void setCredit(long l) {
        credit = l;
    }

    public void setDeliveryCount(long l) {
        deliveryCount = l;
    }

    public void setDeliveryTag(long l) {
        deliveryTag = l;
    }

    public void setDeliveryLimit(long l) {
        deliveryLimit = l;
    }

    public void setHandleIndex(int i) {
        handleIndex = i;
    }

    public void setLinkState(int i) {
        linkState = i;
    }

    public void setSendSettleMode(int i) {
        sendSettleMode = i;
    }

    public void setDrainMode(int i) {
        drainMode = i;
    }

    public void setLinkName(String s) {
        linkName = s;
    }

    public void setMaxLinkCredit(long l) {
        maxLinkCredit = l;
    }

    public void setTargetAddress(String s) {
        targetAddress = s;
    }

    public void setSourceAddress(String s) {
        sourceAddress = s;
    }

    public void setErrorCode(int i) {
        errorCode = i;
    }

    public void setSenderSettled(boolean settled) {
        senderSettled = settled;
    }

    public void setBufferLimit(long l) {
        bufferLimit = l;
    }

    public void setFlowCount(int i) {
        flowCount = i;
    }

    public void setSession(AmqpMessage amqp) {
        session = amqp;
    }

    public void setTransport(SessionState sessionState) {
        transport = sessionState;
    }

    public void setSendFlags(int i) {
        sendFlags = i;
    }

    public boolean isSending() {
        // Bit 8 is set by updateState(4) and cleared by updateState(5).
        return (flagBits & 8) == 8;
    }

    public void onTransferSent() {
        // For example, credit 1 becomes 0 here, updateState(0) sets bit 1, and isReady turns
        // false.
        deliveryCount++;
        credit--;
        updateState(0);
    }

    public void onTransferSentRaw() {
        // This changes the same counters as onTransferSent but leaves the credit flag as it was
        // until updateState(0) is called.
        deliveryCount++;
        credit--;
    }

    // Sets or clears a blocking flag; returns true when this change made the link ready again.
    public boolean updateState(int i) {
        // While linkState is 1, no flag changes and the result is false.
        if (linkState == 1)
            return false;
        boolean wasReady = isReady();
        // Codes 0 and 1 recompute bit 1 from credit and bit 2 from the transport's credits left,
        // so transport must be set before code 1. Codes 2 and 4 set bits 4 and 8, codes 3 and 5
        // clear them, and other codes change nothing. -2, -3, -5 and -9 are the complements of 1,
        // 2, 4 and 8.
        if (i == 0)
            if (credit <= 0L)
                flagBits |= 1;
            else
                flagBits &= -2;
        else
        if (i == 1)
            if (transport.getCreditsLeft() <= 0L)
                flagBits |= 2;
            else
                flagBits &= -3;
        else
        if (i == 2)
            flagBits |= 4;
        else
        if (i == 3)
            flagBits &= -5;
        else
        if (i == 4)
            flagBits |= 8;
        else
        if (i == 5)
            flagBits &= -9;
        // This is true only on a change from blocked to ready: with bit 1 set, setCredit(5) then
        // updateState(0) clears the bit and returns true, while a second call returns false.
        return isReady() && !wasReady;
    }

    /**
     * session, transport, flagBits and sendFlags are not copied, so this object keeps its own
     * blocking state.
     */
    public void copyFrom(TransferState other) {
        linkId = other.linkId;
        credit = other.credit;
        deliveryCount = other.deliveryCount;
        deliveryTag = other.deliveryTag;
        deliveryLimit = other.deliveryLimit;
        handleIndex = other.handleIndex;
        linkState = other.linkState;
        drainMode = other.drainMode;
        sendSettleMode = other.sendSettleMode;
        linkName = other.linkName;
        maxLinkCredit = other.maxLinkCredit;
        targetAddress = other.targetAddress;
        sourceAddress = other.sourceAddress;
        errorCode = other.errorCode;
        available = other.available;
        senderSettled = other.senderSettled;
        bufferSize = other.bufferSize;
        bufferLimit = other.bufferLimit;
        flowCount = other.flowCount;
    }

    public void reset() {
        linkId = -1L;
        credit = 1024L;
        deliveryCount = 0L;
        deliveryTag = -1L;
        deliveryLimit = -1L;
        handleIndex = -1;
        linkState = 0;
        drainMode = 0;
        sendSettleMode = 2;
        linkName = "";
        maxLinkCredit = 0x40000000L;
        targetAddress = "";
        sourceAddress = "";
        errorCode = -1;
        available = 0L;
        senderSettled = false;
        // reset also drops the session and transport references and clears every blocking reason.
        session = null;
        transport = null;
        flagBits = 0;
        sendFlags = 0;
        bufferSize = 1024L;
        bufferLimit = 256L;
        flowCount = 0;
    }

    public String describeBlock() {
        String s = "Operation would block.";
        // A sentence is added for each of bits 2, 1 and 8 that is set. Bit 2 reads the transport's
        // name, so transport must not be null in that case.
        if ((flagBits & 2) == 2)
            s += " The outgoing window for session '" + transport.getName() + "' has been consumed.";
        if ((flagBits & 1) == 1)
            s += " All credit for link '" + linkName + "' has been consumed.";
        if ((flagBits & 8) == 8)
            s += " A message is already being sent (or has not yet been settled) on link '" + linkName + "'.";
        return s;
    }

    private long linkId;

    private long credit;

    private long deliveryCount;

    private long deliveryTag;

    private long deliveryLimit;

    private int handleIndex;

    /**
     * updateState does nothing while this is 1.
     */
    private int linkState;

    private int drainMode;

    private int sendSettleMode;

    private String linkName;

    private long maxLinkCredit;

    private String targetAddress;

    private String sourceAddress;

    private int errorCode;

    private long available;

    private boolean senderSettled;

    private int flowCount;

    private AmqpMessage session;

    private SessionState transport;

    /**
     * Blocking reasons: 1 means no link credit, 2 means the session window is used up, 4 is set
     * and cleared by codes 2 and 3, and 8 means a send is in progress.
     */
    private int flagBits;

    private int sendFlags;

    /**
     * This is set only by reset, the constructor and copyFrom; there is no setter.
     */
    private long bufferSize;

    private long bufferLimit;

}
