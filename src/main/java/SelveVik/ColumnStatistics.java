/*
 * Holds column statistics as nine PacketBuffer accumulators plus numeric counters. The constructor
 * calls reset, which zeroes every counter and clears every buffer, so a new object starts empty;
 * of these values only the count can be read.
 */
package SelveVik;

/**
 * 统计信息容器，clone() 为浅拷贝。
 */
public class ColumnStatistics implements Cloneable {
    private PacketBuffer     minValues       = new PacketBuffer();
    private PacketBuffer     maxValues       = new PacketBuffer();
    private PacketBuffer     nullCounts      = new PacketBuffer();
    private PacketBuffer     distinctValues  = new PacketBuffer();
    private PacketBuffer     sumValues       = new PacketBuffer();
    private long             count;
    private PacketBuffer     sumSquares      = new PacketBuffer();
    private PacketBuffer     sizes           = new PacketBuffer();
    private PacketBuffer     histograms      = new PacketBuffer();
    private int              minLength;
    private int              maxLength;
    private PacketBuffer     keys            = new PacketBuffer();
    private long             totalBytes;
    private long             sampleCount;

    public ColumnStatistics() {
        this.reset();
    }

    public void reset() {
        this.count = 0;
        this.minLength = 0;
        this.maxLength = 0;
        this.totalBytes = 0;
        this.sampleCount = 0;
        this.minValues.clear();
        this.maxValues.clear();
        this.nullCounts.clear();
        this.distinctValues.clear();
        this.sumValues.clear();
        this.sumSquares.clear();
        this.sizes.clear();
        this.histograms.clear();
        this.keys.clear();
    }

    public long getCount() {
        return this.count;
    }

    /**
     * super.clone copies the field references, so a clone shares all nine buffers with its
     * original and a reset on either clears both sets of buffers, while the counters are copied
     * apart.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
