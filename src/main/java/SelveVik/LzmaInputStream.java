package SelveVik;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads raw LZMA2 data (the chunk format of the .xz file format: uncompressed chunks, and LZMA
 * chunks that may reset the dictionary, the state or the properties).
 */
class LzmaInputStream extends InputStream {
    // An LZMA chunk holds at most 64 KiB of compressed data.
    private static final int COMPRESSED_SIZE_MAX = 1 << 16;

    private final DataInputStream in;
    private final LzmaDecoderWindow window;
    private final BufferedRangeDecoder rangeDecoder = new BufferedRangeDecoder(COMPRESSED_SIZE_MAX);
    private Lzma2ChunkDecoder lzma;

    private int uncompressedSize;
    private boolean isLzmaChunk;
    private boolean needDictReset = true;
    private boolean needProps = true;
    private boolean endReached;

    public LzmaInputStream(InputStream in, int dictionarySize) {
        this.in = new DataInputStream(in);
        // The window is rounded up to a multiple of 16 bytes.
        this.window = new LzmaDecoderWindow((dictionarySize + 15) & ~15, null);
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return (read(one, 0, 1) == -1) ? -1 : (one[0] & 0xff);
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        if (off < 0 || len < 0 || off + len > buf.length) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        if (endReached) {
            return -1;
        }
        int size = 0;
        while (len > 0) {
            if (uncompressedSize == 0) {
                decodeChunkHeader();
                if (endReached) {
                    return (size == 0) ? -1 : size;
                }
            }
            int copySizeMax = Math.min(uncompressedSize, len);
            if (!isLzmaChunk) {
                window.readInto(in, copySizeMax);
            } else {
                window.setLimit(copySizeMax);
                lzma.decode();
            }
            int copied = window.copyOut(buf, off);
            off += copied;
            len -= copied;
            size += copied;
            uncompressedSize -= copied;
            if (uncompressedSize == 0 && (!rangeDecoder.isFinished() || window.hasPending())) {
                throw new CompressedDataException();
            }
        }
        return size;
    }

    private void decodeChunkHeader() throws IOException {
        int control = in.readUnsignedByte();
        if (control == 0x00) {
            endReached = true;
            return;
        }
        // 0x01 and 0xE0..0xFF reset the dictionary; the first chunk must do so.
        if (control >= 0xE0 || control == 0x01) {
            needProps = true;
            needDictReset = false;
            window.reset();
        } else if (needDictReset) {
            throw new CompressedDataException();
        }
        if (control >= 0x80) {
            isLzmaChunk = true;
            uncompressedSize = ((control & 0x1F) << 16) + in.readUnsignedShort() + 1;
            int compressedSize = in.readUnsignedShort() + 1;
            if (control >= 0xC0) {
                needProps = false;
                decodeProps();
            } else if (needProps) {
                throw new CompressedDataException();
            } else if (control >= 0xA0) {
                lzma.reset();
            }
            rangeDecoder.init(in, compressedSize);
        } else {
            if (control > 0x02) {
                throw new CompressedDataException();
            }
            isLzmaChunk = false;
            uncompressedSize = in.readUnsignedShort() + 1;
        }
    }

    // The properties byte: (pb * 5 + lp) * 9 + lc, with lc + lp at most 4.
    private void decodeProps() throws IOException {
        int props = in.readUnsignedByte();
        if (props > (4 * 5 + 4) * 9 + 8) {
            throw new CompressedDataException();
        }
        int pb = props / (9 * 5);
        props -= pb * 9 * 5;
        int lp = props / 9;
        int lc = props - lp * 9;
        if (lc + lp > 4) {
            throw new CompressedDataException();
        }
        lzma = new Lzma2ChunkDecoder(window, rangeDecoder, lc, lp, pb);
    }
}
