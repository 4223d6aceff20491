package SelveVik;

/**
 * Start and stop hooks.
 */
public interface Lifecycle {
	/**
	 * Start cannot report a checked failure; only stop may throw.
	 */
	public void start();
	public void stop() throws CodedException2;
}
