package SelveVik;

/** thrown when replication is busy */
public class ReplicationBusyException extends Exception {
	public ReplicationBusyException(String msg) {
		super(msg);
	}

	/**
	 * Prefixes the message so logs show the cause.
	 */
	@Override
	public String toString() {
		return "Replication busy: " + this.getMessage();
	}
}
