package SelveVik;

/**
 * Counts calls to update, whatever the column or null flag.
 */
class DaemonTask extends ResultProcessor {
	@Override
	protected Record newInstance() {
		return new DaemonTask();
	}
	
	@Override
	public void update(int column, boolean isNull, ExecContext execContext) {
		increment();
	}
}
