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

	/**
	 * The statements' name for one round: start (an API call limiter counts the call), then stop
	 * (it checks the limit and writes the count).
	 */
	default void update() throws CodedException2 {
		start();
		stop();
	}
}
