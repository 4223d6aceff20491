package SelveVik;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Rate limiter for login attempts: five or more estimated attempts per key within the current
 * filter window block that key for ten minutes.
 */
public class LoginAttemptLimiter {
    private CountMinSketch filter;
    private Hashtable<String, BlockEntry> blocked = new Hashtable<>();
    private final Object lock = new Object();
    private long filterResetTime;
    private long sweepDue;

    public LoginAttemptLimiter() {
        this.resetFilter();
        this.sweepDue = System.currentTimeMillis() + 60000L;
    }

    public boolean recordAttempt(String key) {
        // All state, including the sketch replacement, changes under one lock, so concurrent
        // callers see a consistent filter.
        synchronized(this.lock) {
            if (this.isFilterStale()) {
                // The sketch is discarded every three minutes (180000 ms), so counts reset instead
                // of accumulating forever.
                this.resetFilter();
            }

            if (this.isSweepDue()) {
                this.removeExpiredBlocks();
            }

            this.filter.add(key);
            // Count-min estimates never undercount, so a key may be blocked slightly early but
            // never late. Each further attempt past the threshold renews the block.
            if (this.filter.estimate(key) >= 5) {
                this.blocked.put(key, new LoginAttemptLimiter.BlockEntry(key, 600000L));
                return true;
            } else {
                LoginAttemptLimiter.BlockEntry entry = this.blocked.get(key);
                return entry != null && !entry.isExpired();
            }
        }
    }

    private boolean isSweepDue() {
        return this.sweepDue < System.currentTimeMillis();
    }

    private boolean isFilterStale() {
        return this.filterResetTime + 180000L < System.currentTimeMillis();
    }

    /**
     * Expired keys are collected first and removed after the enumeration finishes.
     */
    private void removeExpiredBlocks() {
        Vector<String> remove = new Vector<>();
        Enumeration<String> keys = this.blocked.keys();

        while(keys.hasMoreElements()) {
            String key = keys.nextElement();
            LoginAttemptLimiter.BlockEntry block = this.blocked.get(key);
            if (block.isExpired()) {
                remove.add(key);
            }
        }

        for (String key : remove) {
            this.blocked.remove(key);
        }

    }

    private void resetFilter() {
        this.filter = new CountMinSketch(Math.pow(10.0D, -7.0D), 5.0E-4D);
        this.filterResetTime = System.currentTimeMillis();
    }

    static class BlockEntry {
        public String key;
        public long expiresAt;

        public BlockEntry(String key, long period) {
            this.key = key;
            this.expiresAt = System.currentTimeMillis() + period;
        }

        public boolean isExpired() {
            return this.expiresAt < System.currentTimeMillis();
        }
    }
}
