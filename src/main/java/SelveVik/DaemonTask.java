package SelveVik;

/**
 * Counts calls to update, whatever the column or null flag.
 */
class DaemonTask extends DenseRankState {
	@Override
	protected CountingState newInstance() {
		return new DaemonTask();
	}
	
	@Override
	public void update(int column, boolean isNull, QueryExecutionContext execContext) {
		increment();
	}
}
