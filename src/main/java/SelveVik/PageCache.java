/*
 * Caches fixed-size blocks of a RandomAccessFile in a Hashtable keyed by each block's starting
 * file offset. readWrite splits a request at block boundaries, finds or creates each block, fills
 * blocks from the file on reads, copies bytes between block and caller buffer through a
 * PageCursor, and on writes can push the block back and extend the cached file length. A static
 * lock shared by all instances serializes that work. transfer calls readWrite as a read;
 * evictBlocks and clear drop cached blocks.
 */
package SelveVik;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

class PageCache extends Hashtable<Long, PageCache.CacheBlock> {
    /**
     * Static, so requests on different caches and files also wait for each other.
     */
    private static Object lock = new Object();
    private int blockSize;
    private RandomAccessFile file;
    /**
     * -1 means unknown; getFileLength then asks the file once and keeps the answer until it is
     * reset or set.
     */
    private long fileLength = -1;

    public PageCache(RandomAccessFile file, int blockSize) {
        this.file = file;
        this.blockSize = blockSize;
    }

    public long getFileLength() throws IOException {
        if (fileLength == -1) {
            fileLength = file.length();
        }
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public void resetFileLength() {
        this.fileLength = -1;
    }

    class CacheBlock {
        /**
         * start is the block's absolute file offset and also its key in the table; owner is the
         * module id that evictBlocks filters on.
         */
        private long start, owner;
        private boolean dirty = false;
        private byte[] data;

        public CacheBlock(long moduleId, long blockStart, int absoluteSize) {
            this.owner = moduleId;
            start = blockStart;
            data = new byte[absoluteSize];
        }

        public long getStart() {
            return start;
        }

        public long getOwner() {
            return owner;
        }

        public void beginAccess(boolean needsLocking) {
        }

        public void endAccess(boolean wasLocked) {
        }

        public int readInto(byte[] moduleData, PageCursor cursor, int availableBytes) {
            int minLength;
            int relativePos = (int) (cursor.position - start);
            // Copies from the cursor's file position up to the smaller of the bytes left in this
            // block and availableBytes, then advances both cursor positions by that count so the
            // next block continues where this one stopped.
            int bytesToRead = (minLength = data.length - relativePos) >= availableBytes ? availableBytes : minLength;

            System.arraycopy(data, relativePos, moduleData, cursor.bufPos, bytesToRead);

            cursor.bufPos += bytesToRead;
            cursor.position += bytesToRead;

            return bytesToRead;
        }

        public int writeFrom(byte[] moduleData, PageCursor cursor, int requestedBytes) {
            int minLength;
            int relativePos = (int) (cursor.position - start);
            int bytesToWrite = (minLength = data.length - relativePos) >= requestedBytes ? requestedBytes : minLength;

            System.arraycopy(moduleData, cursor.bufPos, data, relativePos, bytesToWrite);

            dirty = true;

            cursor.bufPos += bytesToWrite;
            cursor.position += bytesToWrite;

            return bytesToWrite;
        }

        public void sync(RandomAccessFile targetFile, boolean readFlag, int remainingBytes) throws IOException {
            // Transfers at most one block starting at the block's offset; a count of zero or less
            // fails the check, and a read near end of file may fill less, leaving the rest of a
            // new block at zero.
            int availableBytes = remainingBytes < data.length ? remainingBytes : data.length;
            Checks.check(availableBytes > 0, "XBase core: wrong data length to read/write");

            try {
                beginAccess(readFlag);
                targetFile.seek(start);

                if (readFlag) {
                    if (shouldRead()) {
                        targetFile.read(data, 0, availableBytes);
                    }
                } else {
                    targetFile.write(data, 0, availableBytes);
                }
            }
            finally {
                // dirty is cleared even when the transfer throws.
                dirty = false;
                endAccess(readFlag);
            }
        }

        private boolean shouldRead() {
            return true;
        }
    }

    /**
     * Tracks the file offset and the matching index in the caller's buffer while a request crosses
     * blocks.
     */
    class PageCursor {
        public long position;
        public int bufPos;

        public PageCursor(long startPosition, int bufOffset) {
            position = startPosition;
            bufPos = bufOffset;
        }
    }

    private CacheBlock createBlock(long moduleId, long blockStart) {
        return new CacheBlock(moduleId, blockStart, blockSize);
    }

    private CacheBlock createBlockAt(long moduleId, long blockStart) {
        return new CacheBlock(moduleId, blockStart, blockSize);
    }

    private int readWrite(long moduleId, byte[] data, int relativePos, long absolutePos,
                          int count, boolean readFlag, boolean syncImmediately) throws Exception {
        Checks.check(data != null, "XBase core: Wrong data buffer");
        Checks.check(count > 0, "XBase core: Wrong data length request");

        // With blockSize 512, absolutePos 1000 and count 100, the last byte is 1099, the first
        // block starts at 512 and firstBlockSize holds 1024, the start of the last block; the loop
        // copies 24 bytes from block 512, then 76 from block 1024.
        long startPosition = absolutePos;
        long endPosition = absolutePos + count - 1;
        int totalProcessed = count;
        int totalSkipped = relativePos;

        int startBlockOffset = (int) (startPosition % blockSize);
        int endBlockOffset = (int) (endPosition % blockSize);

        long firstBlockStart = startPosition - startBlockOffset;
        long firstBlockSize = endPosition - endBlockOffset;

        synchronized(lock) {
            long currentPosition = firstBlockStart;
            while (currentPosition <= firstBlockSize && totalProcessed > 0) {
                Long blockKey = new Long(currentPosition);
                boolean blockExists = containsKey(blockKey);
                CacheBlock block;

                if (blockExists) {
                    block = get(blockKey);
                } else {
                    block = readFlag ? createBlock(moduleId, currentPosition) : createBlockAt(moduleId, currentPosition);
                    // A new block forces syncImmediately to the read flag, so a read fetches the
                    // whole block from the file and, for the rest of this call, cached blocks are
                    // re-read as well; a new write block is not written through.
                    syncImmediately = readFlag;
                    put(blockKey, block);
                }

                try {
                    block.beginAccess(readFlag);
                    try {
                        if (readFlag && syncImmediately) {
                            // A cached block is re-read only when syncImmediately is set, reading
                            // min(remaining count, blockSize) bytes from the block start.
                            block.sync(file, readFlag, blockExists ? totalProcessed : blockSize);
                        }

                        PageCursor cursor = new PageCursor(absolutePos, totalSkipped);
                        int bytesHandled = readFlag ? block.readInto(data, cursor, totalProcessed) : block.writeFrom(data, cursor, totalProcessed);

                        totalProcessed -= bytesHandled;
                        totalSkipped = cursor.bufPos;
                        absolutePos = cursor.position;

                        // Writes raise the cached file length to the block's end when the block
                        // starts at or past the current end.
                        if (!readFlag) {
                            if (syncImmediately) {
                                block.sync(file, readFlag, totalProcessed);
                            }

                            if (getFileLength() <= currentPosition) {
                                setFileLength(currentPosition + blockSize);
                            }
                        }
                    }
                    finally {
                        block.endAccess(readFlag);
                    }
                }
                catch (Exception ex) {
                    remove(blockKey);
                    throw ErrorChainFactory.wrap(ex, new ErrorDetails(ErrorCode.CACHE_SYSTEM_ERROR.toString()));
                }

                currentPosition += blockSize;
            }
        }

        // Returns the requested count; short file reads are not reflected.
        return count;
    }

    /**
     * Produces a plain Hashtable sharing the same CacheBlock objects, not a PageCache.
     */
    @Override
    public Object clone() {
        Hashtable clone = new Hashtable();
        Enumeration keyIterator = keys();
        while (keyIterator.hasMoreElements()) {
            long keyVal = ((Long) keyIterator.nextElement()).longValue();
            clone.put(new Long(keyVal), get(new Long(keyVal)));
        }
        return clone;
    }

    /**
     * Iterates a copy so entries can be removed from this table during the loop; removes blocks
     * owned by moduleId except one whose start offset equals moduleId.
     */
    public void evictBlocks(long moduleId) {
        Hashtable blocks = (Hashtable) clone();
        for (CacheBlock currentBlock : (Collection<CacheBlock>) blocks.values()) {
            if (currentBlock.getOwner() == moduleId && currentBlock.getStart() != moduleId) {
                remove(new Long(currentBlock.getStart()));
            }
        }
        blocks.clear();
    }

    /**
     * Always reads into the buffer from offset 0; the last argument decides whether already cached
     * blocks are re-read from the file.
     */
    public int transfer(long moduleId, long startPos, byte[] data, int count, boolean readOnly) throws Exception {
        return readWrite(moduleId, data, 0, startPos, count, true, readOnly);
    }

    /**
     * Also forgets the cached file length so the next getFileLength asks the file again.
     */
    @Override
    public void clear() {
        super.clear();
        resetFileLength();
    }
}
