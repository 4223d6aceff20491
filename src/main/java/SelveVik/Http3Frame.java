/*
 * Base HTTP/3-style frame holding a leading varint (sequence) and a byte payload, with the reader
 * that parses such frames off the front of a VarIntBuffer. readFrom reads a type varint and a
 * length varint, picks a subclass by type, copies the payload in through setData and removes the
 * consumed bytes from the buffer. Subclasses hook in through beforeWrite, before serialization,
 * and afterRead, after a non-empty payload arrives.
 */
package SelveVik;

class Http3Frame {

    protected long sequence;
    protected byte[] data;

    public Http3Frame(){
        sequence = 0;
        data = CryptoConfigBase.EMPTY_BYTES;
    }

    public long getSequence() {
        return sequence;
    }

    /**
     * Writes beforeWrite's changes first, then sequence in the varint slot that readFrom reads as
     * the frame type, then the length-prefixed payload.
     */
    public void writeTo(VarIntBuffer varIntBuffer) {
        beforeWrite();
        varIntBuffer.writeVarInt(sequence);
        varIntBuffer.writeLengthPrefixedBytes(data);
    }

    /**
     * Stores a copy of the bytes. An empty payload skips afterRead, so subclasses parse only when
     * there is content.
     */
    public void setData(byte[] data){
        this.data = StringUtil.copyOf(data);
        if(this.data.length > 0) {
            afterRead();
        }
    }

    protected void beforeWrite() {}

    protected void afterRead() {}


    /**
     * Returns null and leaves the buffer position at its start when fewer than two bytes exist, a
     * varint cannot be read, or the declared payload is incomplete, so the caller can retry after
     * more data arrives. On success the frame's bytes are removed from the front and the position
     * is rewound to 0.
     */
    public static Http3Frame readFrom(VarIntBuffer varIntBuffer){
        int type,length,start;
        Http3Frame frame = null;
        if(varIntBuffer.size() < 2) {return null;}

        type = -1;
        length = -1;
        start = varIntBuffer.position();
        try {
            type = (int)varIntBuffer.readVarInt();
            length = (int)varIntBuffer.readVarInt();
        } catch(Exception exception) {
            // Rewinding to the saved start undoes the partial varint reads, so a later call starts
            // from the same frame header.
            varIntBuffer.seek(start);
            return null;
        }
        if(varIntBuffer.remaining() < length) {
            varIntBuffer.seek(start);
            return null;
        }
        switch(type) {
            case 3:
                frame = new CancelPushFrame();
                break;
            case 7:
                frame = new GoawayFrame();
                break;
            case 1:
                frame = new Http3Headers();
                break;
            case 4:
                frame = new Http3Settings();
                break;
            case 0:
                frame = new Http3DataFrame();
                break;
            case 13:
                frame = new MaxPushIdFrame();
                break;
            case 5:
                frame = new PushPromiseFrame();
                break;
            case 2:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            default:
                // unknown type: skip its payload and try the next entry
                if(length > 0) {
                    varIntBuffer.readBytes(length);
                }
                // Drops everything consumed so far, the skipped header and payload, so the
                // recursive call starts at the next frame. Each skipped frame adds one level of
                // recursion.
                varIntBuffer.removeBytes(0, varIntBuffer.position());
                varIntBuffer.rewind();
                return readFrom(varIntBuffer);
        }
        byte[] bytes = varIntBuffer.readBytes(length);
        frame.setData(bytes);
        // Only now is the parsed frame removed from the buffer, after setData has copied the
        // payload.
        varIntBuffer.removeBytes(0, varIntBuffer.position());
        varIntBuffer.rewind();
        return frame;
    }

    protected void storeData(byte[] buffer)
    {
        if(buffer == null) {
            data = CryptoConfigBase.EMPTY_BYTES;
        }

        data = StringUtil.copyOf(buffer);
    }

}
