package SelveVik;

import java.io.ByteArrayOutputStream;

/**
 * Splits the channel output into packets.
 */
final class FrameReader {
    /**
     * The channel.
     */
    private final TlsServerConnection channel;

    /**
     * The packet buffer.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    /**
     * The packet sequence number.
     */
    private long sequence = 0L;

    /**
     * Constructs the stream.
     */
    public FrameReader(TlsServerConnection channel) {
        this.channel = channel;
        // Channel output collects in pending, and readFrame cuts it into packets.
        channel.subscribe(new BufferSink(pending));
    }

    /**
     * Appends additional input.
     *
     * @param input  The input.
     * @param count  The input offset.
     * @param length The bytes to append.
     */
    public void appendBytes(
        byte[] input, int count,
        int length) throws CodedException {
        channel.receive(input, count, length);
    }

    /**
     * Sets the current packet sequence number.
     *
     * @param number The sequence number.
     */
    public void setSequence(long number) {
        sequence = number;
    }

    /**
     * Reads the next packet.
     *
     * @return The next packet or null if enough bytes have not been read.
     */
    public PacketHeader readFrame() throws Exception {
        // not enough data for a header?
        if (pending.size() < 4)
            return null;

        // read the header
        byte[] data = pending.toByteArray();
        PacketHeader header = PacketHeader.parse(data,
            sequence);

        // not enough data for the package?
        int length = header.length;
        // The header length covers the whole packet. A negative remainder means the packet is
        // incomplete, and the buffer is left untouched.
        int remainder = (data.length - length);
        if (remainder < 0) {
            return null;
        }

        // read the full packet
        byte[] packetData = new byte[length];
        System.arraycopy(data, 0, packetData, 0, length);
        PacketHeader slice = new PacketHeader(
            header.type, packetData);

        // reset the buffer
        pending.reset();
        // Bytes after this packet are kept for the next call. For example, 30 buffered bytes with
        // a 20-byte packet leave 10.
        pending.write(data, length, remainder);

        // return the packet
        return slice;
    }

    /**
     * Defines an output stream sink for the buffer reader.
     */
    class BufferSink implements DecodedDataHandler {
        /**
         * The target stream.
         */
        private ByteArrayOutputStream target;

        /**
         * Constructs the sink.
         */
        public BufferSink(ByteArrayOutputStream target) {
            this.target = target;
        }

        /**
         * Writes to the underlying stream.
         */
        @Override
        public void write(byte[] b, int off, int len) {
            target.write(b, off, len);
        }
    }
}
