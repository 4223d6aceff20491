/*
 * Parses and builds binary frames with an 8-byte fixed header: a 4-byte size, a 1-byte header
 * length in 4-byte words, a 1-byte frame type and a 2-byte channel, followed by an optional
 * extended header, an optional decoded body and trailing content. The static parse pulls complete
 * frames off the front of a growing ByteBuilder and hands each one to the byte-array constructor.
 * readBody chooses a typed body class from the descriptor code. encode writes the fields back out
 * and patches the total length into the first four bytes at the end.
 */
package SelveVik;

public class AmqpFrame {

    /**
     * Total frame length in bytes as read from input; encode ignores it and recomputes the length
     * from what it writes.
     */
    private int size;
    /**
     * Header length in 4-byte words, counting the fixed 8 bytes, so 2 means there is no extended
     * header.
     */
    private int extendedHeaderLength;
    private int frameType=0;
    private int channel;
    private byte[] extendedHeader;
    private AmqpValue body;
    private byte[] content;

    private TransferState transfer;
    private SessionState session;
    private AmqpMessage message;

    private int padding=0;

    public AmqpFrame() {
    }

    /**
     * Layout: 4-byte size, 1-byte extended header length in 4-byte words, 1-byte frame type, 2-byte
     * channel, then extended header, optional body, and trailing content.
     */
    public AmqpFrame(byte[] input) {
        BinaryPacketBuffer reader = new BinaryPacketBuffer(input);
        size = reader.readInt();
        extendedHeaderLength = reader.readByte() & 0xFF;
        frameType = reader.readByte() & 0xFF;
        channel = reader.readShort() & 0xFFFF;
        // Example: a header length of 3 gives 3*4-8 = 4 extended header bytes, while 0 or 1 gives
        // a negative count and is rejected below.
        int extendedHeaderBytes = (extendedHeaderLength * 4) - 8;
        if (extendedHeaderBytes < 0 || extendedHeaderBytes > reader.remaining()) {
            throw new ProviderException(601, "Malformed frame; invalid extended header length.");
        }
        extendedHeader = reader.readBytes(extendedHeaderBytes);
        // A body is decoded only if bytes are left, and readBody consumes only as many bytes as
        // the encoded value takes.
        if (reader.remaining() > 0) {
            body = readBody(reader);
        }
        // Every byte after the body, or after the extended header when there is no body, becomes
        // the content.
        content = reader.readBytes(reader.limit - reader.position);
    }

    public int getChannel() {
        return channel;
    }

    public byte[] getContent() {
        return content;
    }

    public AmqpValue getBody() {
        return body;
    }

    public long getBodyDescriptor() {
        // Frames without a body report code 0.
        return (body == null) ? 0 : body.getDescriptorCode();
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }

    public void setBody(AmqpValue body) {
        this.body = body;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public void setSession(SessionState session) {
        this.session = session;
    }

    public void setTransfer(TransferState transfer) {
        this.transfer = transfer;
    }

    public void setMessage(AmqpMessage message) {
        this.message = message;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public byte[] encode() {
        BinaryPacketBuffer buffer = new BinaryPacketBuffer();
        // Placeholder for the size field, which is overwritten at the end once the full length is
        // known.
        buffer.writeInt(0);
        // Example: a 4-byte extended header gives (8+4)/4 = 3, and no extended header gives 2.
        extendedHeaderLength = (8 + (extendedHeader == null ? 0 : extendedHeader.length)) / 4;
        // The value is written as a single byte, so any header longer than 255 words cannot be
        // encoded.
        if (extendedHeaderLength > 255) {
            throw new ProviderException(601, "Malformed frame; extended header is to large.");
        }

        buffer.writeByte(extendedHeaderLength);
        buffer.writeByte(frameType);
        buffer.writeShort(channel & 0xFFFF);
        if (extendedHeader != null) {
            buffer.writeBytes(extendedHeader);
        }
        if (body != null) {
            buffer.writeBytes(body.encode());
        }
        if (content != null) {
            buffer.writeBytes(content);
        }
        // The stored size counts the whole frame, including the four size bytes themselves.
        buffer.writeIntAt(0, buffer.limit);
        return buffer.toBytes();
    }

    //parses one frame from the start of the buffer and removes it; null when no complete frame is there
    public static AmqpFrame parse(ByteBuilder buffer){
        // Eight bytes is the fixed header, so with fewer bytes nothing is parsed and the buffer is
        // left as it is.
        if (buffer.length() < 8) {
            return null;//not enough data for size of frame to be read
        } else {
            int size = StringUtil2.readInt(buffer.copyRange(0, 4), 0, 4);
            // A size below 8 could not even hold the fixed header.
            if (size < 8) {
                throw new ProviderException(601, "Malformed frame; invalid frame size.");
            }
            if(buffer.length() < size){
                return null;//not enough data for remainder of frame
            }else{
                AmqpFrame id3v2 = new AmqpFrame(buffer.copyRange(0, size));
                // The constructor runs before removal, so a malformed frame throws and leaves its
                // bytes in the buffer; on success the next call starts at the following frame.
                buffer.removeRange(0, size);
                return id3v2;
            }
        }
    }

    /**
     * Decodes one generic value and, for a known descriptor code, moves its decoded state into the
     * matching typed subclass via copyFrom.
     */
    private AmqpValue readBody(BinaryPacketBuffer reader) {
        AmqpValue raw = new AmqpValue();
        raw.decode(reader);
        long code = raw.getDescriptor().getULong();
        AmqpValue specific;
        if (code == 16L) {
            specific = new AmqpOpen();
        } else if (code == 17L) {
            specific = new AmqpBegin();
        } else if (code == 18L) {
            specific = new AmqpAttach();
        } else if (code == 19L) {
            specific = new AmqpFlow();
        } else if (code == 20L) {
            specific = new AmqpTransfer();
        } else if (code == 21L) {
            specific = new AmqpDisposition();
        } else if (code == 22L) {
            specific = new AmqpDetach();
        } else if (code == 23L) {
            specific = new AmqpEnd();
        } else if (code == 24L) {
            specific = new AmqpClose();
        } else if (code == 64L) {
            specific = new AmqpSaslMechanisms();
        } else if (code == 65L) {
            specific = new AmqpSaslInit();
        } else if (code == 68L) {
            specific = new AmqpSaslOutcome();
        } else {
            // Any other descriptor code keeps the generic value as the body.
            return raw;
        }
        specific.copyFrom(raw);
        return specific;
    }
}
