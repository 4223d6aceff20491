package SelveVik;

/**
 * Told each time a ResultQueueIterator changes state: 0 not started, 1 running, 2 aborting,
 * 3 finished. It is called while the iterator holds its lock.
 */
public interface StateListener {

	void stateChanged(int state);
}
