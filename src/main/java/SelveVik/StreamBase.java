package SelveVik;

/**
 * Base for the packets whose data can stream (compressed, encrypted and literal data). A packet
 * read from a stream keeps only its header in the body: the data that follows is pulled from the
 * source through readData, which leaves what it produced in workBuffer[workOffset, workLength).
 * A packet written to a sink collects the data in workBuffer; writeData and finishWrite process it
 * and pass it on through writeOutput, which frames it as new-format partial body chunks.
 */
class StreamBase extends PgpPacket implements PgpByteSource, CipherEngineOutput {

    // Size of one partial body chunk on output: 2^17, the length byte 0xF1 of writeLength.
    private static final int CHUNK_SIZE = 131072;

    protected byte[] workBuffer = new byte[2 * CHUNK_SIZE];
    protected int workOffset;
    protected int workLength;

    // The same builder as text, under the name the literal data packet uses.
    protected final PacketBuffer builder = this.text;

    private PgpByteSource source;
    private boolean partial;
    // Data bytes left in the current body chunk; negative when the length is indeterminate.
    private long dataLength;
    private boolean inputDone;
    private PacketBuffer history = new PacketBuffer();
    private PacketBuffer replay = new PacketBuffer();

    private CipherEngineOutput sink;
    private boolean started;
    private PacketBuffer pending = new PacketBuffer();

    public StreamBase() {
        super();
    }

    // The packets whose data streams are read from a stream chunk by chunk, never whole.
    @Override
    public boolean isPartial() {
        return true;
    }

    /** Length of the fixed header that precedes the data in the body. */
    public int getHeaderLength() {
        return 0;
    }

    /** Processes input: fills workBuffer from the source. */
    protected void readData() throws ProviderException {
        workOffset = 0;
        workLength = readInput(workBuffer, CHUNK_SIZE);
    }

    /** Processes output: passes workBuffer on to the sink. */
    protected void writeData() throws ProviderException {
        writeOutput(workBuffer, workLength);
        workLength = 0;
    }

    /** Processes the last output. */
    protected void finishWrite() throws ProviderException {
        writeData();
    }

    protected void setPacketType(int tag) {
        setTag(tag);
    }

    protected void setPacketTag(int tag) {
        setTag(tag);
    }

    protected void setStreamType(int tag) {
        setTag(tag);
    }

    protected int getHeaderTag() {
        return getTag();
    }

    protected int getPacketTag() {
        return getTag();
    }

    protected int readValue(int bytes) throws ProtocolException {
        return readUnsigned(bytes);
    }

    protected static void writeValue(PacketBuffer buffer, int value, int bytes) throws ProtocolException {
        writeUnsigned(buffer, value, bytes);
    }

    protected static void writeNumber(PacketBuffer buffer, int value, int bytes) throws ProtocolException {
        writeUnsigned(buffer, value, bytes);
    }

    protected void resetState() {
        decodeIfNeeded();
    }

    //*** Input ***

    public void setSource(PgpByteSource source) {
        this.source = source;
        this.inputDone = false;
    }

    public void setPartial(boolean partial) {
        this.partial = partial;
    }

    public void setDataLength(long length) {
        this.dataLength = length;
    }

    public boolean isStreamInput() {
        return source != null;
    }

    public boolean isDynamicInput() {
        return isStreamInput();
    }

    public boolean isStreamed() {
        return isStreamInput();
    }

    /** Data bytes still to come from the source in the current chunk. */
    public long getRemainingLength() {
        return dataLength;
    }

    public long getInputLength() {
        return getRemainingLength();
    }

    public long getDynamicLength() {
        return getRemainingLength();
    }

    public long getStreamLength() {
        return getRemainingLength();
    }

    protected boolean hasMoreInput() {
        return source != null && dataLength != 0;
    }

    /**
     * Reads up to size data bytes of this packet from the source, across partial body chunks.
     * Returns the number read, 0 at the end of the data.
     */
    protected int readInput(byte[] buf, int size) throws ProtocolException {
        int total = 0;
        while (total < size && hasMoreInput()) {
            int want = size - total;
            if (dataLength > 0 && dataLength < want) {
                want = (int) dataLength;
            }
            byte[] chunk = (total == 0) ? buf : new byte[want];
            int n = source.read(chunk, want);
            if (n <= 0) {
                if (dataLength > 0) {
                    // The stream ended inside the packet.
                    throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
                }
                dataLength = 0;
                break;
            }
            if (chunk != buf) {
                System.arraycopy(chunk, 0, buf, total, n);
            }
            total += n;
            if (dataLength > 0) {
                dataLength -= n;
                if (dataLength == 0 && partial) {
                    readChunkLength();
                }
            }
        }
        return total;
    }

    protected int readPartial(byte[] buf, int size) throws ProtocolException {
        return readInput(buf, size);
    }

    protected int readInto(byte[] buf, int size) throws ProtocolException {
        return readInput(buf, size);
    }

    // Reads the length of the next partial body chunk (RFC 4880 4.2.2.4).
    private void readChunkLength() throws ProtocolException {
        byte[] lengthBuf = new byte[5];
        int b = source.readByte();
        if (b < 0) {
            throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
        }
        lengthBuf[0] = (byte) b;
        int extra = (int) readLength(lengthBuf, true, true);
        for (int i = 0; i < extra; i++) {
            b = source.readByte();
            if (b < 0) {
                throw new ProtocolException(105, PgpUtils.getErrorMessage(105));
            }
            lengthBuf[i + 1] = (byte) b;
        }
        partial = isPartialLengthByte(lengthBuf[0]);
        dataLength = readLength(lengthBuf, true, false);
    }

    // Makes processed data available in workBuffer; false at the end of the data.
    private boolean fill() throws ProtocolException {
        decodeIfNeeded();
        while (workOffset >= workLength) {
            if (inputDone || source == null) {
                return false;
            }
            boolean more = hasMoreInput();
            readData();
            if (workOffset < workLength) {
                return true;
            }
            if (!more) {
                inputDone = true;
            }
        }
        return true;
    }

    /** Reads up to size bytes of the processed data; -1 at the end. */
    public int readChunk(byte[] buf, int size) throws ProtocolException {
        int total = 0;
        if (replay.size() > 0) {
            total = Math.min(size, replay.size());
            System.arraycopy(replay.getBytes(), 0, buf, 0, total);
            replay.removeFirst(total);
        }
        while (total < size && fill()) {
            int n = Math.min(size - total, workLength - workOffset);
            System.arraycopy(workBuffer, workOffset, buf, total, n);
            workOffset += n;
            total += n;
        }
        return (total == 0 && size > 0) ? -1 : total;
    }

    /** Puts the bytes read through the PgpByteSource calls back in front of the data. */
    public void rollback() {
        history.append(replay.getBytes(), replay.size());
        replay.setBytes(history.getBytes(), history.size());
        history.clear();
    }

    // PgpByteSource: a single byte, negative at the end.
    @Override
    public int readByte() throws ProviderException {
        byte[] one = new byte[1];
        return (read(one, 1) == 1) ? (one[0] & 0xff) : -1;
    }

    @Override
    public int read(byte[] dst, int size) throws ProviderException {
        int n = readChunk(dst, size);
        if (n > 0) {
            history.append(dst, n);
        }
        return n;
    }

    //*** Output ***

    public void setSink(CipherEngineOutput sink) {
        this.sink = sink;
    }

    public boolean isStreamOutput() {
        return sink != null;
    }

    public boolean isDynamicOutput() {
        return isStreamOutput();
    }

    public boolean isPartialBody() {
        return isStreamOutput();
    }

    // The packet tag and its header fields go out before the first data.
    private void start() throws ProtocolException {
        if (started) {
            return;
        }
        started = true;
        PacketBuffer tag = new PacketBuffer();
        tag.appendByte((byte) (0xc0 | (getTag() & 0x3f)));
        sink.write(tag.getBytes(), tag.size());
        markModified();
        pending.append(getBodyBytes(), getBodyLength());
    }

    /** Adds data to be processed and written to the sink. */
    @Override
    public void write(byte[] data, int length) throws ProtocolException {
        if (sink == null) {
            throw new ProtocolException(106, PgpUtils.getErrorMessage(106));
        }
        start();
        int pos = 0;
        while (length > 0) {
            int n = Math.min(length, CHUNK_SIZE - workLength);
            System.arraycopy(data, pos, workBuffer, workLength, n);
            workLength += n;
            pos += n;
            length -= n;
            if (workLength >= CHUNK_SIZE) {
                writeData();
            }
        }
    }

    /** Passes processed bytes on to the sink as whole partial body chunks. */
    protected void writeOutput(byte[] data, int length) throws ProtocolException {
        pending.append(data, length);
        while (pending.size() >= CHUNK_SIZE) {
            PacketBuffer chunk = new PacketBuffer();
            writeLength(chunk, CHUNK_SIZE, true);
            chunk.append(pending.getBytes(), CHUNK_SIZE);
            pending.removeFirst(CHUNK_SIZE);
            sink.write(chunk.getBytes(), chunk.size());
        }
    }

    /** Processes the data written so far and flushes the sink. */
    @Override
    public void flush() throws ProtocolException {
        if (sink == null) {
            throw new ProtocolException(106, PgpUtils.getErrorMessage(106));
        }
        start();
        writeData();
        sink.flush();
    }

    protected void writePartial(byte[] data, int length) throws ProtocolException {
        writeOutput(data, length);
    }

    /**
     * Ends the packet: the rest of the data is processed and the last chunk written. With
     * closeSink the sink is ended too, and so every stream under it.
     */
    @Override
    public void setFinal(boolean closeSink) throws ProtocolException {
        if (sink == null) {
            throw new ProtocolException(106, PgpUtils.getErrorMessage(106));
        }
        start();
        writeData();
        finishWrite();
        PacketBuffer chunk = new PacketBuffer();
        writeLength(chunk, pending.size(), true);
        chunk.append(pending.getBytes(), pending.size());
        pending.clear();
        sink.write(chunk.getBytes(), chunk.size());
        if (closeSink) {
            sink.setFinal(true);
        }
    }

    protected byte[] getStaticData() {
        return getBodyBytes();
    }

    protected int getStaticLength() {
        return getBodyLength();
    }
}
