/*
 * Writes are routed to the segment at segmentIndex, which opens lazily on the first byte; once
 * segmentLength bytes have landed, finishSegment reports the checksum and advances.
 * skipEmptySegments opens and finishes zero-size segments at once, so each still gets a stream and
 * a checksum. getPosition and setPosition only store a number that writing never reads; getLength
 * reports totalWritten.
 */
package SelveVik;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Spreads a byte stream across consecutive segments listed in layout.offsets, each sized by its
 * StreamStats, mirroring bytes to the open stream, a per-segment CRC-32 and the sink.
 */
class SegmentedOutputStream extends OutputStream implements SeekableOutput {
    private StreamSink sink = null;
    private ExecutionStats layout = null;
    private StreamStatsList segmentProvider = null;
    /**
     * CRC-32 of the current segment's bytes only; reset whenever a segment opens.
     */
    private Crc32Checksum buffer = new Crc32Checksum();
    private long offset = 0;
    private int segmentIndex = 0;
    private long segmentWritten = 0;
    /**
     * Counts across all segments and is not cleared by close.
     */
    private long totalWritten = 0;
    private boolean segmentOpen = false;
    private long segmentLength = 0;
    private OutputStream currentStream = null;


    public SegmentedOutputStream(ExecutionStats layout, StreamStatsList segmentProvider, StreamSink sink) {
        this.sink = sink;
        this.layout = layout;
        this.segmentProvider = segmentProvider;
    }

    @Override
    public void write(int x) throws IOException {
        if (!segmentOpen) {
            // Empty segments are passed first so the byte lands in the next segment that has room.
            skipEmptySegments();
            openSegment();
        }
        if (currentStream != null)
            currentStream.write(x);
        buffer.updateByte(x);
        // Past the last segment nothing is open: the byte still updates the checksum and counters
        // but reaches neither stream nor sink.
        if (segmentOpen)
            sink.write(layout.offsets.get(segmentIndex), new byte[] {(byte) x}, 0, 1);
        segmentWritten++;
        totalWritten++;

        if (segmentWritten == segmentLength) {
            finishSegment();
            skipEmptySegments();
        }
    }

    @Override
    public void write(byte[] buffer, int start, int length) {
        int offset = start;
        int left = length;
        while (left != 0) {
            int streamId;
            long written;
            long available;
            if (segmentIndex >= layout.offsets.size())
                return;
            if (segmentOpen) {
                available = segmentLength - segmentWritten;
                // Takes at most what fits. Example: sizes 3 and 5, writing 6 bytes fills segment
                // 0, finishes it, opens segment 1 and leaves it open holding 3 of 5.
                written = (left < available) ? left : available;
                if (currentStream != null)
                    try {
                        currentStream.write(buffer, offset, (int) written);
                    } catch (IOException ex) {
                        // Wrapped because this override declares no checked exception.
                        throw new ProviderException(ex);
                    }
                this.buffer.update(buffer, offset, (int) written);
                streamId = layout.offsets.get(segmentIndex);
                sink.write(streamId, buffer, offset, (int) written);
                offset += written;
                segmentWritten += written;
                totalWritten += written;
                long remaining = available - written;
                left -= (int) written;
                if (remaining == 0) {
                    finishSegment();
                    skipEmptySegments();
                }
                continue;
            }
            // Reached when no segment is open; once all are used up, the check above ends the loop
            // and the rest of the buffer is dropped.
            skipEmptySegments();
            openSegment();
        }
    }

    /**
     * Resets the checksum even when no segment remains, so a later finish reports that of no bytes.
     */
    private void openSegment() {
        segmentWritten = 0;
        this.buffer.reset();
        if (segmentIndex >= layout.offsets.size())
            return;
        int streamId = layout.offsets.get(segmentIndex);
        StreamStats page = segmentProvider.getItem(streamId);
        segmentLength = page.size;
        // currentStream may be null, as it is after finishSegment; writes then feed only the
        // checksum and sink.
        currentStream = sink.openStream(streamId, page.aborted);
        segmentOpen = true;
    }

    private void finishSegment() {
        int streamId = layout.offsets.get(segmentIndex);
        // Reports the CRC-32 of this segment to the sink before moving on.
        sink.setOption(streamId, this.buffer.getValue());
        currentStream = null;
        segmentIndex++;
        segmentWritten = 0;
        segmentLength = 0;
        segmentOpen = false;
    }

    private void skipEmptySegments() {
        while (segmentIndex < layout.offsets.size()) {
            int streamId = layout.offsets.get(segmentIndex);
            StreamStats page = segmentProvider.getItem(streamId);
            // Stops at the first segment with data, leaving it for the caller to open.
            if (page.size != 0)
                break;
            openSegment();
            finishSegment();
        }
    }

    @Override
    public void close() throws ProviderException {
        try {
            // OutputStream.close does nothing; the open stream is only dropped, not closed, and a
            // partly written segment gets no checksum reported.
            super.close();
        } catch (IOException ex) {
            throw new ProviderException(ex);
        }
        currentStream = null;
        // Rewinds to the first segment, so later writes start the layout over.
        segmentIndex = 0;
        segmentWritten = 0;
        segmentLength = 0;
        segmentOpen = false;
    }


    @Override
    public void flush() {
    }


    @Override
    public long getPosition() {
        return offset;
    }


    @Override
    public void setPosition(long position) {
        offset = position;
    }


    @Override
    public OutputStream getStream() {
        return this;
    }


    @Override
    public long getLength() {
        return totalWritten;
    }
}
