/*
 * Holds one AMQP message as its standard sections and moves it between frame content and an
 * encoded byte stream. On receipt, frames added with addTag are joined, and decodeSections splits
 * the result into header, annotations, properties, application properties, body and footer fields.
 * For sending, getEncoded builds the bytes from header, properties, application properties and
 * body once and caches them, and read hands them out in chunks while advancing readOffset. reset
 * returns every field to its starting value, and direction decides whether setSubject may edit the
 * message.
 */
package SelveVik;

import java.util.Vector;

public class AmqpMessage extends BaseObject {

    private String label;
    /**
     * Cached result of encodeContent; null until getEncoded first runs, and cleared only by reset.
     */
    private byte[] encoded = null;
    /**
     * Position in encoded of the next byte that read hands out; it grows by each read and never
     * passes the encoded length.
     */
    private int readOffset = 0;
    private FrameInfo frameHeader = null;
    private SessionState session = null;
    private TransferState transfer = null;
    private int flags = 0;
    /**
     * Frames whose content decodeSections joins in the order they were added.
     */
    private Vector tags = new Vector();
    private AmqpHeader header = null;
    private AmqpValue deliveryAnnotations = null;
    private AmqpValue messageAnnotations = null;
    private PropertyRecord properties = null;
    private ReplyPacket applicationProperties = null;
    private AmqpValue body = null;
    private AmqpValue footer = null;
    private boolean durable = false;
    private long timestamp = 0;
    /**
     * Encoding category of the body, set by decodeSections through typeCodeOf; starts at 0.
     */
    private int typeCode = 0;
    private boolean settled = true;
    /**
     * 0 allows edits through setSubject; 1 and 2 make checkEditable throw.
     */
    private int direction = 0;

    public String getSubject() {
        // Gives an empty string, not null, when there is no properties section.
        return (properties == null) ? "" : properties.encodeScalar();
    }

    public String getEncodedHeader() {
        return (properties == null) ? "" : properties.encodeHeader();
    }

    public String getTypeLabel() {
        // The frame header's readiness is passed on, and counts as true when no frame header is
        // attached.
        return (properties == null) ? "" : properties.getTypeName(isHeaderValid());
    }

    public boolean isSettled() {
        return settled;
    }

    public void setSubject(String subject) {
        checkEditable();
        // Creates the properties section on first edit, so a subject can be set on a message that
        // had none.
        if (properties == null) {
            properties = new PropertyRecord();
        }
        properties.unescapeJson(subject);
    }

    public void setSettled(boolean value) {
        settled = value;
    }

    public void setDirection(int value) {
        direction = value;
    }

    public int getTypeCode() {
        return typeCode;
    }

    public AmqpMessage() {
        reset();
    }

    public SessionState getSession() {
        return session;
    }

    public TransferState getTransfer() {
        return transfer;
    }

    public void setFrameHeader(FrameInfo value) {
        frameHeader = value;
    }

    public void setSession(SessionState value) {
        session = value;
    }

    public void setTransfer(TransferState value) {
        transfer = value;
    }

    public void setFlags(int value) {
        flags = value;
    }

    public AmqpFrame getTag(int i) {
        return (AmqpFrame)tags.get(i);
    }

    public void addTag(AmqpFrame tag) {
        tags.add(tag);
    }

    public int getTagCount() {
        return tags.size();
    }

    public void setDurable(boolean value) {
        durable = value;
    }

    public boolean isDurable() {
        return durable;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long value) {
        timestamp = value;
    }

    public boolean isHeaderValid() {
        return ((frameHeader == null)) ? true : frameHeader.isReady();
    }

    /**
     * Header, properties and application properties are copied into fresh objects and the body
     * through copy, but frame header, session, transfer and the tags vector are assigned by
     * reference, so both messages share one tag list. Sections that are null in other leave this
     * message's current values in place, and annotations, footer, encoded and readOffset are not
     * taken from other.
     */
    public void copyFrom (AmqpMessage other) {
        label = other.label;
        if (other.header != null) {
            header = new AmqpHeader();
            header.copyFrom(other.header);
        }

        if (other.properties != null) {
            properties = new PropertyRecord();
            properties.copyFrom(other.properties);
        }

        if (other.applicationProperties != null) {
            applicationProperties = new ReplyPacket();
            applicationProperties.copyFrom(other.applicationProperties);
        }

        if (other.body != null) {
            body = other.body.copy();
        }

        settled = other.settled;
        frameHeader = other.frameHeader;
        session = other.session;
        transfer = other.transfer;
        flags = other.flags;
        tags = other.tags;
        durable = other.durable;
        timestamp = other.timestamp;
        typeCode = other.typeCode;
        settled = other.settled;
        direction = other.direction;
    }

    /**
     * Called by the constructor; it also drops the cached encoding and rewinds readOffset, so the
     * next getEncoded rebuilds the bytes.
     */
    public void reset() {
        header = null;
        deliveryAnnotations = null;
        messageAnnotations = null;
        properties = null;
        applicationProperties = null;
        body = null;
        footer = null;
        label = "";
        encoded = null;
        readOffset = 0;
        session = null;
        transfer = null;
        flags = 0;
        tags = new Vector();
        durable = false;
        timestamp = 0;
        typeCode = 0;
        settled = true;
        direction = 0;
        frameHeader = null;
    }

    /**
     * Writes header, properties, application properties and body in that order; annotations and
     * footer are not written.
     */
    private byte[] encodeContent() {
        BinaryPacketBuffer result = new BinaryPacketBuffer();
        if (header != null) {
            result.writeBytes(header.encode());
        }

        if (properties != null) {
            // Unless the body category is 16 (constructor 160 or 176 in typeCodeOf), title and
            // comment are cleared on the stored properties object itself, so the change remains
            // after encoding.
            if (typeCode != 16) {
                properties.setTitle((String)null);
                properties.setComment((String)null);
            }
            result.writeBytes(properties.encode());
        }

        if (applicationProperties != null) {
            result.writeBytes(applicationProperties.encode());
        }

        if (body != null) {
            result.writeBytes(body.encode());
        }
        return result.toBytes();
    }

    public int getReadOffset() {
        return readOffset;
    }

    public byte[] getEncoded() {
        if (encoded == null) {
            encoded = encodeContent();
        }
        return encoded;
    }

    public long getEncodedLength() {
        return (long)getEncoded().length;
    }

    public long getRemaining() {
        return getEncodedLength() - (long)readOffset;
    }

    public int read(byte[] target, int toRead) {
        // getRemaining calls getEncoded, so encoded is filled before the copy below; once every
        // byte has been read, -1 signals the end.
        if (getRemaining() <= 0) {
            return -1;
        }
        // Copies the smaller of toRead and what is left, always starting at target[0]: with 10
        // encoded bytes, readOffset 6 and toRead 8, 4 bytes are copied and readOffset becomes 10.
        int targetLen = (int)((getRemaining() > toRead) ? toRead : getRemaining());
        System.arraycopy(encoded, readOffset, target, 0, targetLen);
        readOffset += targetLen;
        return targetLen;
    }

    public void decodeSections() {
        // Section boundaries need not match frame boundaries, so the content of every frame is
        // joined into one buffer before decoding.
        BinaryPacketBuffer sections = new BinaryPacketBuffer();
        for (int i = 0; i < getTagCount(); ++i) {
            sections.writeBytes(getTag(i).getContent());
        }

        sections.rewind();
        // Each pass decodes one described value and files it by its descriptor code; a later
        // section with the same code replaces an earlier one.
        while (sections.remaining() > 0) {
            AmqpValue section = new AmqpValue();
            section.decode(sections);
            long type = section.getDescriptor().getULong();
            if (type == 112) {
                header = new AmqpHeader();
                header.copyFrom(section);
            } else if (type == 113) {
                deliveryAnnotations = section;
            } else if (type == 114) {
                messageAnnotations = section;
            } else if (type == 115) {
                properties = new PropertyRecord();
                properties.copyFrom(section);
            } else if (type == 116) {
                applicationProperties = new ReplyPacket();
                applicationProperties.copyFrom(section);
            } else if (type == 119 || type == 117 || type == 118) {
                body = section;
                typeCode = typeCodeOf(section);
            } else if (type == 120) {
                footer = section;
            } else {
                // An unknown descriptor stops decoding with code 601, and sections already filed
                // stay set.
                throw new ProviderException(601, "Malformed data.");
            }
        }
    }

    /**
     * Returns application properties as a flat array of alternating names and value strings, such
     * as {name, value, name, value}; the array is empty when there are none.
     */
    public String[] getPropertyStrings() {
        if (applicationProperties == null) {
            return new String[0];
        }

        String[] properties = new String[applicationProperties.getChildCount()];
        // Children come in name/value pairs, so the loop steps by two and the array length equals
        // the child count.
        for (int i = 0; i < applicationProperties.getChildCount(); i += 2) {
            properties[i] = applicationProperties.getChild(i).getString();

            AmqpValue value = applicationProperties.getChild(i + 1);
            // Null is shown as "(null)", and boolean, numeric and timestamp values become strings
            // by concatenation.
            if (value.isNull()) {
                properties[i + 1] = "(null)";
            } else if (value.isBoolean()) {
                properties[i + 1] = "" + value.getBoolean();
            } else if (value.isUByte()) {
                properties[i + 1] = "" + value.getUByte();
            } else if (value.isUShort()) {
                properties[i + 1] = "" + value.getUShort();
            } else if (value.isUInt()) {
                properties[i + 1] = "" + value.getUInt();
            } else if (value.isULong()) {
                properties[i + 1] = "" + value.getULong();
            } else if (value.isByte()) {
                properties[i + 1] = "" + value.getByte();
            } else if (value.isShort()) {
                properties[i + 1] = "" + value.getShort();
            } else if (value.isInt()) {
                properties[i + 1] = "" + value.getInt();
            } else if (value.isLong()) {
                properties[i + 1] = "" + value.getLong();
            } else if (value.isTimestamp()) {
                properties[i + 1] = "" + value.getTimestamp();
            } else {
                // Other types are read as strings; if that fails, the exception message takes the
                // value's place and the exception does not propagate.
                try {
                    properties[i + 1] = applicationProperties.getChild(i + 1).getString();
                }
                catch (ProviderException ex) {
                    properties[i + 1] = ex.getMessage();
                }
            }
        }
        return properties;
    }

    private void checkEditable() {
        if (direction == 1) {
            throw new ProviderException(605, "Outgoing messages cannot be edited.");
        } else if (direction == 2) {
            throw new ProviderException(605, "Incoming messages cannot be edited.");
        }
    }

    /**
     * Groups encoding constructor codes into category numbers, with several codes sharing one
     * category: 160 and 176 both give 16, and any code not listed gives 19.
     */
    private int typeCodeOf(AmqpValue value) {
        switch (value.getTypeCode()) {
            case 64: {
                return 0;
            }
            case 65:
            case 66:
            case 86: {
                return 1;
            }
            case 67:
            case 82:
            case 112: {
                return 4;
            }
            case 68:
            case 83:
            case 128: {
                return 5;
            }
            case 80: {
                return 2;
            }
            case 81: {
                return 6;
            }
            case 84:
            case 113: {
                return 8;
            }
            case 85:
            case 129: {
                return 9;
            }
            case 96: {
                return 3;
            }
            case 97: {
                return 7;
            }
            case 114: {
                return 10;
            }
            case 115: {
                return 13;
            }
            case 116:
            case 132:
            case 148: {
                return 12;
            }
            case 130: {
                return 11;
            }
            case 131: {
                return 14;
            }
            case 152: {
                return 15;
            }
            case 160:
            case 176: {
                return 16;
            }
            case 161:
            case 177: {
                return 17;
            }
            case 163:
            case 179: {
                return 18;
            }
            default: {
                return 19;
            }
        }
    }

}
