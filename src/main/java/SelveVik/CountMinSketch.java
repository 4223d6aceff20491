/*
 * Counts string frequencies approximately in a depth-by-width grid. add bumps one cell per row,
 * and estimate takes the smallest of those cells, so an estimate can exceed the true count but
 * never fall below it. Each row maps one shared 32-bit hash through its own random linear
 * function.
 */
package SelveVik;

import java.util.Random;

public class CountMinSketch {
	
    private int width;
    private int depth;
    private int[][] counts;
    private long[] multipliers;
    private long[] offsets;
    private Hash128Builder hasher;

    private int seed;
    
    public CountMinSketch(final double delta, final double epsilon) {
        // With epsilon 0.01 this gives ceil(271.8) = 272 columns, and delta 0.01 gives ceil(ln
        // 100) = 5 rows.
        width = (int) Math.ceil(Math.exp(1) / epsilon);
        depth = (int) Math.ceil(Math.log(1 / delta));
        
        // Must follow the depth assignment, since initHashes sizes its arrays by depth.
        this.initHashes();
        hasher = new Hash128Builder();
        counts = new int[depth][width];
	}
	
	public void add(final String item) {
		final int hash = Math.abs(this.hash(item));
        for(int i = 0; i < depth; ++i) {
        	final int bucket = bucket(i, hash);
            ++counts[i][bucket];
        }
	}
	
	public int estimate(final String item) {
		int estimate = Integer.MAX_VALUE;
        final int hash = Math.abs(this.hash(item));
        for(int i = 0; i < depth; ++i) {
        	final int bucket = bucket(i, hash);
            estimate = Math.min(counts[i][bucket], estimate);
        }
        return estimate;
	}
	
	private int hash(final String item) {
		return hasher.hash32(item, seed);
	}

	private int bucket(final int i, final int hash) {
		return (int)((multipliers[i] * hash + offsets[i]) % 2147483647L % width);
	}

	private void initHashes() {
		// initialize the hash functions
		multipliers = new long[depth];
		offsets = new long[depth];
		final Random random = new Random();
		this.seed = random.nextInt(Integer.MAX_VALUE);
		for(int i = 0; i < depth; ++i) {
			multipliers[i] = (long)(random.nextDouble() * 2147483646);
			offsets[i] = (long)(random.nextDouble() * 2147483646);
        }
	}
}
