package SelveVik;

public class DelegatingQuery extends TelemetryStatement implements Pollable {

	public DelegatingQuery(ConnectionContext prop, ResultRowCursor result, RemoteCheckReporter owner) {
		super(prop, result, owner);
	}

	@Override
	public boolean poll() throws Exception {
		// A delegate that is not Pollable reports no data and never done.
		if(delegate instanceof Pollable) {
			// Poll the data chunk
			return ((Pollable)delegate).poll();
		}
		return false;
	}

	@Override
	public boolean isDone() {
		if(delegate instanceof Pollable) {
			return ((Pollable)delegate).isDone();
		}
		return false;
	}

}
