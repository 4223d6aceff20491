/*
 * Collects written bytes in an in-memory array framed as segments, each led by a four-byte header.
 * beginSegment must open a segment before write is called; write copies the data in, keeps the
 * header length current and, once a segment holds maxChunk bytes, closes it and opens the next
 * with a byte taken from the sink's sequence id. getPosition gives how many bytes of the array are
 * in use.
 */
package SelveVik;

import java.io.IOException;

final class SegmentBuffer extends BinaryWriter {
    private int position = 0;
    private byte[] buffer3;

    private int segmentLength = 0;
    private int headerOffset = 0;
    /**
     * Payload bytes allowed in the current segment before write switches to the largest size;
     * starts as the constructor's size capped at maxChunk.
     */
    private int chunkLimit;
    private final SystemVariables sink;
    /**
     * 0x00ffffff is 16777215, the largest length a three-byte header can hold.
     */
    private static int maxChunk = 0x00ffffff;

    public SegmentBuffer(int i, SystemVariables sink) {
        chunkLimit = Math.min(i, maxChunk);
        position = 0;
        // Room for one header plus i payload bytes.
        buffer3 = new byte[i + 4];
        this.sink = sink;
    }

    // Each segment starts with a 4-byte header: a 3-byte little-endian length, filled in later, and a type byte.
    public void beginSegment(int i) throws IOException {
        // The array doubles when the space left cannot fit a full chunk and a header.
        if (buffer3.length - position < chunkLimit + 4) {
            byte[] grown = new byte[buffer3.length * 2];
            System.arraycopy(buffer3, 0, grown, 0, position);
            buffer3 = grown;
        }
        buffer3[position]     = (byte)(0x00);
        buffer3[position + 1] = (byte)(0x00);
        buffer3[position + 2] = (byte)(0x00);
        buffer3[position + 3] = (byte)(i & 0xff);
        // Remembered so later writes can patch this segment's length.
        headerOffset = position;
        segmentLength = 0;
        position += 4;
    }

    private void updateHeader(int newLength) {
        // Little-endian: a length of 300 (0x00012C) is stored as 0x2C, 0x01, 0x00.
        buffer3[headerOffset    ] = (byte)(0xff &  newLength       );
        buffer3[headerOffset + 1] = (byte)(0xff & (newLength >>> 8));
        buffer3[headerOffset + 2] = (byte)(0xff & (newLength >>> 16));
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        // A zero length or null array writes nothing and leaves the header untouched.
        if (length == 0 || data == null) {
            return;
        }
        int srcPos = offset;
        int remaining = length;
        while (remaining > 0) {
            int space = chunkLimit - segmentLength;
            if (remaining > space) {
                // The first overflow raises chunkLimit to maxChunk once and enlarges the array so
                // the open segment can reach full size with room for another header; the loop then
                // retries the same bytes.
                if (chunkLimit != maxChunk) {
                    chunkLimit = maxChunk;
                    byte[] enlarged = new byte[position - segmentLength + chunkLimit + 4];
                    System.arraycopy(buffer3, 0, enlarged, 0, position);
                    buffer3 = enlarged;
                    continue;
                }
                // The segment is filled to exactly maxChunk bytes and its header set to that, then
                // a new segment takes the rest; segmentLength is reset by beginSegment, not here.
                System.arraycopy(data, srcPos, buffer3, position, space);
                updateHeader(maxChunk);
                remaining -= space;
                srcPos += space;
                position += space;
                beginSegment(sink.getSequenceId());
            } else {
                System.arraycopy(data, srcPos, buffer3, position, remaining);
                // The running length grows and the header is rewritten on every write, so it is
                // correct between calls.
                segmentLength += remaining;
                updateHeader(segmentLength);
                position += remaining;
                break;
            }
        }
        return;
    }

    public int getPosition() throws IOException {
        return position;
    }

    @Override
    public byte[] toByteArray() throws IOException {
        // Returns the internal array itself, including unused bytes past getPosition, so callers
        // must cut it to that length.
        return buffer3;
    }

    public void reset() throws IOException {
        // Only the write position is rewound; the array, chunkLimit and segment fields keep their
        // values, so beginSegment is needed before writing again.
        position = 0;
    }
}
