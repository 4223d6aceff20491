/*
 * Hands out PooledBuffer objects in three fixed size classes plus an open-ended oversized class.
 * get picks the class by testing the request against the small, medium and large limits in that
 * order. A helper then, under the shared lock, takes a queued buffer for that class or creates one
 * and adds its capacity to totalAllocated. Oversized requests reuse the first listed buffer that
 * is big enough, or else allocate a power-of-two capacity.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public class BufferPool {
    private final Object lock = new Object();
    private final int smallSize;
    private final int mediumSize;
    private final int largeSize;
    private SimpleQueue<PooledBuffer> smallPool = new SimpleQueue<>();
    private SimpleQueue<PooledBuffer> mediumPool = new SimpleQueue<>();
    private SimpleQueue<PooledBuffer> largePool = new SimpleQueue<>();
    private List<PooledBuffer> oversizedBuffers = new ArrayList<>();
    /**
     * Sum of the capacities of every buffer this pool has created; a buffer taken from a queue is
     * not counted again.
     */
    private long totalAllocated = 0;

    public BufferPool(int smallSize, int mediumSize, int largeSize) {
        this.smallSize = smallSize;
        this.mediumSize = mediumSize;
        this.largeSize = largeSize;
    }

    /**
     * The first limit the size fits under wins, so with limits 4096, 16384 and 65536 a request for
     * 5000 gets a 16384 buffer, and 70000 takes the oversized path.
     */
    public PooledBuffer get(int requestedSize) {
        if (requestedSize <= this.smallSize) {
            return getSmall();
        } else if (requestedSize <= this.mediumSize) {
            return getMedium();
        } else if (requestedSize <= this.largeSize) {
            return getLarge();
        } else {
            return allocateOversized(requestedSize);
        }
    }

    private PooledBuffer getSmall() {
        synchronized (this.lock) {
            if (this.smallPool.size() > 0) {
                return this.smallPool.poll();
            } else {
                this.totalAllocated += this.smallSize;
                return new PooledBuffer(this.smallSize, this);
            }
        }
    }

    private PooledBuffer getMedium() {
        synchronized (this.lock) {
            if (this.mediumPool.size() > 0) {
                return this.mediumPool.poll();
            } else {
                this.totalAllocated += this.mediumSize;
                return new PooledBuffer(this.mediumSize, this);
            }
        }
    }

    private PooledBuffer getLarge() {
        synchronized (this.lock) {
            if (this.largePool.size() > 0) {
                return this.largePool.poll();
            } else {
                this.totalAllocated += this.largeSize;
                return new PooledBuffer(this.largeSize, this);
            }
        }
    }

    private PooledBuffer allocateOversized(int requestedSize) {
        synchronized (this.lock) {
            // First fit, not best fit: the earliest listed buffer with enough capacity is removed
            // and returned, even if it is much larger than needed.
            for (int i = 0; i < this.oversizedBuffers.size(); i++) {
                PooledBuffer buf = this.oversizedBuffers.get(i);
                if (requestedSize <= buf.getCapacity()) {
                    this.oversizedBuffers.remove(i);
                    return buf;
                }
            }
            int actualSize = roundUpToPowerOfTwo(requestedSize);
            this.totalAllocated += actualSize;
            return new PooledBuffer(actualSize, this);
        }
    }

    private int roundUpToPowerOfTwo(int n) {
        // Subtracting one first keeps exact powers of two unchanged, and the shifts copy the
        // highest set bit into every lower bit; for 1000, 999 becomes 1023 and plus one gives
        // 1024, and 1024 also gives 1024.
        int n2 = n - 1;
        int n3 = n2 | (n2 >> 1);
        int n4 = n3 | (n3 >> 2);
        int n5 = n4 | (n4 >> 4);
        int n6 = n5 | (n5 >> 8);
        return (n6 | (n6 >> 16)) + 1;
    }
}
