package SelveVik;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Simple queue.
 */
class SimpleQueue<T>
{
	/**
	 * Inner queue itself.
	 */
	private Queue<T> queue = new LinkedList<>();

	/**
	 * The queue size.
	 */
	public int size()
	{
		// Backed by a LinkedList; not synchronized.
		return queue.size();
	}

	/**
	 * Remove element at the beginning of the queue.
	 */
	public T poll()
	{
		// Returns null when the queue is empty.
		return queue.poll();
	}
}
