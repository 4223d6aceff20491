/*
 * Holds UtpPacket entries in a doubly linked list sorted by ascending timestamp, behind a sentinel
 * head; tail is null while the list is empty. Insertion, removal and polling lock the same sync
 * object, and pollFirst detaches the earliest entry.
 */
package SelveVik;


class EntryChain
{
	// sentinel node; the first real entry is head.next
	private UtpPacket head;
	private UtpPacket tail;
	private int size;
	private Object sync;

	public EntryChain()
	{
		head = new UtpPacket();
		tail = null;
		size = 0;
		sync = new Object();
	}

	public int getSize()
	{
		return size;
	}

	public UtpPacket peekFirst()
	{
		return head.next;
	}

	public UtpPacket pollFirst()
	{
		synchronized (sync)
		{
			UtpPacket _node = peekFirst();
			if (_node != null)
			{
				this.remove(_node);
				// remove leaves the node's next link intact, so it is cleared here before the node
				// is handed out.
				_node.next = null;
			}
			return _node;
		}
	}

	public void insert(UtpPacket node)
	{
		synchronized (sync)
		{
			if (tail == null)
			{
				head.next = node;
				node.previous = head;
				node.next = null;
				tail = node;

				size++;
			}
			else
			{
				// walk back from the tail to the insertion point; an entry with the same
				// timestamp and connection id already queued causes the node to be dropped
				UtpPacket position = tail;
				while (position != null)
				{
					if (position.getTimestamp() == node.getTimestamp())
					{
						boolean find = false;
						for (UtpPacket p = position; p != null && p.getTimestamp() == node.getTimestamp(); p = p.previous)
						{
							if (p.getConnectionId()>0 && p.getConnectionId() == node.getConnectionId() && !node.isNul())
							{
								find = true;
								break;
							}
						}
						
						if (find)
							position = null;
						break;
					}

					// Example: with timestamps 5, 7 and 9 queued, inserting 8 passes 9 and stops
					// at 7, so the node is linked between 7 and 9.
					if (position.getTimestamp() < node.getTimestamp())
						break;

					position = position.previous;
				}
				// A node whose timestamp matches an existing one without a conflict lands after
				// the last entry of that timestamp, which keeps arrival order among equals. A
				// dropped node leaves size unchanged.
				if (position!=null)
				{
					size++;

					if (position == tail)
					{
						position.next = node;
						node.previous = position;
						node.next = null;

						tail = node;
					}
					else
					{
						node.next = position.next;
						node.next.previous = node;
						position.next = node;
						node.previous = position;
					}
				}
			}
		}
	}

	public void remove(UtpPacket node)
	{
		synchronized (sync)
		{
			if (node == tail)
			{
				tail = node.previous;
				if (tail == head)
					tail = null;
			}
			node.previous.next = node.next;
			if (node.next != null)
				node.next.previous = node.previous;

			size--;
		}
	}

	public UtpPacket removeById(UtpPacket node, long timestamp)
	{
		synchronized (sync)
		{
			while (node != null)
			{
				if (node.getTimestamp() == timestamp)
				{
					this.remove(node);
					break;
				}
				node = node.next;
			}
			// Returns the removed node, or null when no node from the starting one onward has the
			// timestamp.
			return node;
		}
	}

	public void clear()
	{
		head = new UtpPacket();
		tail = null;

		size = 0;
	}

}
