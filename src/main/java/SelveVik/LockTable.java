/*
 * Tracks row and file locks taken on a DataCursor as a list of hold-counted entries. acquire
 * either adds a hold to a matching entry or takes a new backend lock with retries and appends it.
 * unlock drops a hold and releases the backend lock once no holds remain. clear and release free
 * every backend lock still listed.
 */
package SelveVik;

import java.util.ArrayList;

class LockTable
        extends ArrayList<LockTable.Lock2>
        implements Releasable {

    /**
     * One listed lock: a key, a type and the number of holds that acquire has added to it.
     */
    public class Lock2 {
        private LockType type = LockType.ROW;
        protected long key;
        private long holdCount = 0;

        public Lock2(final long key,
                     final LockType type) {
            this.key = key;
            this.type = type;
        }

        public LockType getType() {
            return type;
        }

        public long getKey() {
            return key;
        }

        public void addHold() {
            holdCount++;
        }

        /**
         * The count never drops below zero; true means no holds remain, including when there were
         * none to begin with.
         */
        public boolean removeHold() {
            if (holdCount > 0) {
                holdCount--;
            }
            return holdCount == 0;
        }
    }

    public static final class LockType
            implements Comparable {
        private final String label;
        public static final LockType ROW = new LockType("Row");
        public static final LockType FILE = new LockType("File");
        private static int nextOrdinal = 0;
        /**
         * Static initializers run in text order, so ROW takes ordinal 0 and FILE takes 1 before
         * nextOrdinal is reset to 0; compareOrdinal(FILE) on ROW is -1.
         */
        private final int ordinal = nextOrdinal++;

        private LockType(final String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        public int compareOrdinal(final LockType type) {
            return ordinal - type.ordinal;
        }

        public boolean isSameType(final LockType type) {
            return (compareOrdinal(type) == 0);
        }

        @Override
        public int hashCode() {
            // Identity hash, matching the identity equals inherited from Object; isSameType is
            // what compares types by ordinal.
            return super.hashCode();
        }

        @Override
        public int compareTo(Object type) {
            return compareOrdinal((LockType) type);
        }
    }

    /**
     * Reused lock for FILE type while it is not in the table; a FILE lock for another key taken
     * meanwhile gets its own entry. setKey rewrites the shared instance.
     */
    public class ProbeLock
            extends Lock2 {
        public ProbeLock() {
            super((long) 0, LockType.FILE);
        }

        public void setKey(final long key) {
            this.key = key;
        }
    }

    private int timeoutMillis;
    private DataCursor backend;
    private ClearableMap context;
    private ProbeLock probe;

    public LockTable(final DataCursor backend,
                              final ClearableMap context) {
        this.context = context;
        this.backend = backend;
        timeoutMillis = 10000;
        probe = new ProbeLock();
    }

    /**
     * ROW locks pass the key, narrowed to int, to lockRecords; FILE locks ignore the key and
     * always lock the same range arguments.
     */
    private void applyLock(final Lock2 lock)
            throws Exception {
        if (lock.getType().isSameType(LockType.ROW)) {
            backend.lockRecords((int) lock.getKey());
        } else {
            backend.lockRange(0L, 0);
        }
    }

    private void releaseLock(final Lock2 lock)
            throws Exception {
        if (lock.getType().isSameType(LockType.ROW)) {
            backend.unlockRecords((int) lock.getKey());
        } else {
            backend.unlockRange(0L, 0);
        }
    }

    private Lock2 findLock(final long key,
                               final LockType type) {
        for (Lock2 lock : this) {
            if (lock.getType().isSameType(type) &&
                    lock.getKey() == key) {
                return lock;
            }
        }
        return null;
    }

    @Override
    public void clear() {
        // Backend release failures are ignored, so every entry is tried before the list is
        // emptied.
        for (Lock2 lock : this) {
            try {
                releaseLock(lock);
            } catch (Exception e1) {
            }
        }
        super.clear();
    }

    private Lock2 probeLock(final long key) {
        probe.setKey(key);
        return probe;
    }

    public boolean acquire(final long key,
                                final LockType type)
            throws Exception {
        try {
            // An existing entry for the same key and type only gains a hold; false tells the
            // caller that no new backend lock was taken.
            Lock2 lock = findLock(key, type);
            if (lock != null) {
                lock.addHold();
                return false;
            }
            lock = ((type == LockType.FILE && !contains(probe)) ?
                    probeLock(key) :
                    new Lock2(key, type));

            boolean locked = false;
            // With the 10000 ms timeout and 10 ms sleeps, the countdown reaches exactly 0, giving
            // 1001 attempts before LOCK_TIMEOUT.
            int timeout = timeoutMillis;
            final int sleepMillis = 10;
            // retry until the lock is taken or the timeout runs out
            while (!locked &&
                    (timeout >= 0)) {
                try {
                    applyLock(lock);
                    locked = true;
                    break;
                } catch (Exception e) {
                    if (timeout == 0) {
                        throw SqlExceptions.wrapException(new ErrorDetails(
                                        ErrorCode.LOCK_TIMEOUT.formatWithText(backend.getName())), e);
                    }
                    Thread.sleep(sleepMillis);
                    timeout -= sleepMillis;
                }
            }
            add(lock);
            lock.addHold();
            return true;
        } catch (Exception e) {
            // Any failure, including the LOCK_TIMEOUT thrown above, lands here and is wrapped
            // again as STORAGE_LOCK_FAILURE after markInterrupted receives it.
            InterruptScope.markInterrupted(e);
            throw SqlExceptions.wrapException(new ErrorDetails(
                            ErrorCode.STORAGE_LOCK_FAILURE.formatWithText(backend.getName())), e);
        }
    }

    public void unlock(final long key,
                            final LockType type,
                            final boolean checkOnly)
            throws Exception {
        Lock2 lock = findLock(key, type);
        if (lock == null) {
            return;
        }
        // With checkOnly, the last hold is dropped but the backend lock and the entry stay; a
        // later acquire then finds the entry and only adds a hold.
        if (lock.removeHold()) {
            if (checkOnly) {
                return;
            }
            releaseLock(lock);
            remove(lock);
        }
    }

    @Override
    public void release() {
        // The probe is dropped before clear, which releases and removes every listed lock.
        probe = null;
        clear();
    }
}
