package SelveVik;

/**
 * The PERCENT_RANK state of a row (PercentRankWindowEvaluator): (rank - 1) / (rows in partition - 1),
 * 0 for a partition of one row. Rows come in window order; a row that starts a new peer group
 * takes the rank of its position.
 */
class PercentRankState extends CountingState {
	private long rowsSeen;
	private long rank;

	public PercentRankState(double value) {
		super(Double.valueOf(value));
	}

	/**
	 * Takes the next row.
	 *
	 * @param partitionSize the number of rows in the partition
	 * @param newPartition true for the first row of a partition
	 * @param newPeerGroup true when the row's ORDER BY values differ from the previous row's
	 */
	public void configure(int partitionSize, boolean newPartition, boolean newPeerGroup) {
		if (newPartition)
			onReset();
		if (newPeerGroup || rowsSeen == 0)
			rank = rowsSeen + 1;
		rowsSeen++;
		setValue(Double.valueOf(partitionSize > 1 ? (double) (rank - 1) / (partitionSize - 1) : 0.0D));
	}

	@Override
	protected void onReset() {
		rowsSeen = 0;
		rank = 0;
		setValue(Double.valueOf(0.0D));
	}

	@Override
	protected CountingState newInstance() {
		return new PercentRankState(0.0D);
	}
}
