package SelveVik;

/**
 * A request waiting in a SessionState; register gives it the next id, cancel finds it by that id.
 */
class PendingRequest {
	private long id = -1L;

	public PendingRequest() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
