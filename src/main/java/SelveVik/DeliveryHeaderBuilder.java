/*
 * Keeps the fields of a delivery header, each in its own PacketBuffer, and hands them to the
 * RnifMessageHeader base under fixed paths. The constructor gives the base the name "Delivery" and
 * fills defaults. reset writes, in this order, the secure-transport flag, the date-time stamp, the
 * receiver and sender identification and the tracking id, and rejects any party domain other than
 * DUNS with ProtocolException 3008. Each public setter routes one string to one buffer through
 * writeValue.
 */
package SelveVik;

public class DeliveryHeaderBuilder extends RnifMessageHeader{

    private PacketBuffer headerId = new PacketBuffer();
    private PacketBuffer secureTransportRequired = new PacketBuffer();
    private PacketBuffer messageDateTime = new PacketBuffer();
    private PacketBuffer receiverDomain= new PacketBuffer();
    private PacketBuffer receiverId = new PacketBuffer();
    private PacketBuffer receiverLocation = new PacketBuffer();
    private PacketBuffer senderDomain = new PacketBuffer();
    private PacketBuffer senderId = new PacketBuffer();
    private PacketBuffer senderLocation = new PacketBuffer();
    private PacketBuffer trackingId = new PacketBuffer();

    private boolean valid = true;

    public DeliveryHeaderBuilder(Object owner) {
        super(owner, "Delivery");
        init();
    }

    /**
     * Fills the header fields with default values.
     */
    protected void init() {
        // Several setters fill buffers their names do not mention: splitQName fills
        // messageDateTime, lookupPrefix the receiver location, stripPrefix the sender domain,
        // lookupAttrPrefix the sender id and parseAttrName the sender location. A
        // ProtocolException from any setter skips the remaining defaults and is ignored, while
        // resetState in the base runs in every case.
        try {
            endElement(true);
            splitQName("");
            setReceiverDomain("DUNS");
            setReceiverId("");
            lookupPrefix("");
            stripPrefix("DUNS");
            lookupAttrPrefix("");
            parseAttrName("");
            setTrackingId("");
        } catch (ProtocolException ex) {
        } finally {
            super.resetState();
        }
    }

    @Override
    protected void reset() throws ProtocolException{
        writeField(secureTransportRequired, "/DeliveryHeader/isSecureTransportRequired/AffirmationIndicator", true);
        writeFieldChecked(messageDateTime, "/DeliveryHeader/messageDateTime/DateTimeStamp", "../..", true);
        addParty("messageReceiverIdentification", receiverDomain, receiverId, receiverLocation);
        // The check comes after addParty, which sets DUNS when no domain element is read, so an
        // absent domain passes.
        if (!receiverDomain.textEquals("DUNS"))
            throw new ProtocolException(3008, "Unknown value for message receiver domain.");
        addParty("messageSenderIdentification", senderDomain, senderId, senderLocation);
        if (!senderDomain.textEquals("DUNS"))
            throw new ProtocolException(3008, "Unknown value for message sender domain.");
        writeField(trackingId, "/DeliveryHeader/messageTrackingID/InstanceIdentifier", true);
    }

    /**
     * The readField calls for domain and locationID/Value pass false and their result picks the
     * branch; the other calls pass true and their result is unused. When a location is found,
     * location takes getNodeString() and one extra '../..' is passed before the closing '../..'
     * shared by both cases.
     */
    private void addParty(String name, PacketBuffer domain, PacketBuffer id, PacketBuffer location)
    throws ProtocolException {
        readField(name + "/PartnerIdentification", true);

        if (readField("domain", false))
            writeFieldChecked(domain, "FreeFormText", "../..", true);
        else
            domain.setText("DUNS");

        writeFieldChecked(id, "GlobalBusinessIdentifier", "..", true);
        if (readField("locationID/Value", false)) {
            location.setText(getNodeString());
            readField("../..", true);
        }
        readField("../..", true);
    }

    public void recordText(String ac) {
        writeValue(headerId, ac);
    }

    public void startElement(boolean valid) {
        this.valid = valid;
    }

    public void splitQName(String ac) throws ProtocolException {
        writeValue(messageDateTime, ac);
    }

    public void setReceiverId(String ac) throws ProtocolException {
      writeValue(receiverId, ac);
    }

    public void setReceiverDomain(String ac) throws ProtocolException {
        writeValue(receiverDomain, ac);
    }

    public void lookupPrefix(String ac) throws ProtocolException {
        writeValue(receiverLocation, ac);
    }

    public void lookupAttrPrefix(String ac) throws ProtocolException {
        writeValue(senderId, ac);
    }

    public void stripPrefix(String ac) throws ProtocolException {
        writeValue(senderDomain, ac);
    }

    public void parseAttrName(String ac) throws ProtocolException {
        writeValue(senderLocation, ac);
    }

    public void setTrackingId(String ac) throws ProtocolException {
        writeValue(trackingId, ac);
    }

    public void endElement(boolean valueOfIsValid) throws ProtocolException {
        writeYesNo(secureTransportRequired, valueOfIsValid);
    }
}
