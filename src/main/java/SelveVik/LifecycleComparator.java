package SelveVik;

import java.util.Comparator;

/**
 * A Comparator with lifecycle methods.
 */
public interface LifecycleComparator extends Comparator<RowKey> {
	/**
	 * Lifecycle method called when the comparator is started.
	 */
	public void start();
	
	/**
	 * Lifecycle method called when the comparator is stopped.
	 */
	public void stop();
}
