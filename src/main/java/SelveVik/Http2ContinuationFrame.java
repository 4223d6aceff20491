/*
 * An HTTP/2 CONTINUATION frame carrying a header block fragment. Decoding keeps the raw payload
 * and decodes its headers using the given status-text context. Encoding writes the stored raw
 * payload back as the frame body.
 */
package SelveVik;

import java.util.Vector;

class Http2ContinuationFrame extends Http2Frame {

    private byte[] rawData = null;
    private Vector items = new Vector();
    private HttpStatusText context = null;

    public Vector getItems() {
        return items;
    }

    public boolean isCompressed() {
        // Tests flag bit 0x4, which HTTP/2 defines as END_HEADERS for this frame type.
        return ((getFlags() & 4) == 4);
    }

    public Http2ContinuationFrame(HttpStatusText context) {
        super();
        this.context = context;
    }

    @Override
    public byte[] encode() {
        BinaryPacketBuffer in = new BinaryPacketBuffer();

        in.writeBytes(rawData);

        // Type 9 is the HTTP/2 CONTINUATION frame type.
        setType(9);
        setBody(in.toByteArray());

        return super.encode();
    }

    @Override
    public void decode(byte[] data) {
        super.decode(data);

        // Extract headers
        BinaryPacketBuffer in = new BinaryPacketBuffer(getBody());
        rawData = in.readRemaining();

        // Decoding starts at offset 0 of the raw payload and uses the frame header's length.
        items = HeadersFrame.decodeHeaders(rawData, 0, getLength(), this.context);
    }
}
