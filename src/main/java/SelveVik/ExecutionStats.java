/*
 * Holds parsed lists and counters as package-visible fields and offers linear-scan lookups over
 * entries, index and lengths; the lookups return -1 or 0 when nothing matches.
 */
package SelveVik;

class ExecutionStats {
    CoderList header = new CoderList();
    PacketRangeList counters = new PacketRangeList();
    CoderLinkList flags = new CoderLinkList();
    int count = 0;
    IntList offsets = new IntList();
    LongList lengths = new LongList();
    boolean closed = false;
    int depth = 0;
    CoderInfoList entries = new CoderInfoList();
    ItemList index = new ItemList();
    IntList extents = new IntList();

    /**
     * Returns 0 for an empty entries list.
     */
    int sumCounts() {
        int total = 0;
        for (int i = 0; i < this.entries.size(); ++i) {
            total += this.entries.getItem(i).numOutStreams;
        }
        return total;
    }

    /**
     * Matches on the item's start field and returns the first hit.
     */
    int findIndexById(int targetId) {
        for (int i = 0; i < this.index.size(); ++i) {
            if (this.index.getItem(i).start == targetId)
                return i;
        }
        return -1;
    }

    /**
     * Scans lengths from the end for the last position that no index item names as its end, and
     * returns the value stored there; 0 means empty, all matched, or a stored 0.
     */
    long findLastUnmatched() {
        if (this.lengths.isEmpty()) {
            return 0L;
        }
        for (int i = this.lengths.size() - 1; i >= 0; i--) {
            int idx = findIndexByKey(i);
            if (idx < 0) {
                long marker = this.lengths.getLong(i);
                return marker;
            }
        }
        return 0L;
    }

    /**
     * Same scan as findIndexById but compares the end field.
     */
    int findIndexByKey(int targetKey) {
        for (int i = 0; i < this.index.size(); ++i) {
            if (this.index.getItem(i).end == targetKey) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when any entry's methodId equals the constant; a null or empty list gives false.
     */
    boolean hasSpecialFlag() {
        if (this.entries == null || this.entries.size() <= 0)
            return false;
        int size = this.entries.size();
        for (int idx = 0; idx < size; ++idx) {
            if (this.entries.getItem(idx).methodId == 116459265L)
                return true;
        }
        return false;
    }
}
