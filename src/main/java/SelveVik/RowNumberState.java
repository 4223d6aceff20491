/*
 * Counts rows: every update increments the counter whatever the value or its nullness, and
 * newInstance creates a fresh RowNumberState.
 */
package SelveVik;

class RowNumberState extends DenseRankState {
	@Override
	protected CountingState newInstance() {
		return new RowNumberState();
	}
	
	@Override
	public void update(int column, boolean isNull, QueryExecutionContext execContext) {
		increment();
	}
}
