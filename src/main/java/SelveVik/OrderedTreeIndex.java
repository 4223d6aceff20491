/*
 * Keeps values in a LinkedQueue ordered by a sequence number held in each node's extra field;
 * getNodeValue takes the node out of the queue.
 */
package SelveVik;

import java.util.Vector;

class OrderedTreeIndex {
	private LinkedQueue tree = new LinkedQueue();

	public LinkedQueue.Node getFirstNode() {
		return tree.getHead();
	}

	public boolean isEmpty() {
		return tree.isEmpty();
	}

	public LinkedQueue.Node insert(long sequenceNumber, Object data) {
		// Walks back from the tail to the last node with a smaller number, so in-order arrivals
		// stop at once. With 1, 3, 5, inserting 4 goes after 3, and a repeated number goes before
		// its existing peers.
		LinkedQueue.Node nodeEntry = tree.getTail();

		while (nodeEntry != null) {
			if (((Long) nodeEntry.extra).longValue() < sequenceNumber) {
				break;
			}

			nodeEntry = nodeEntry.prev;
		}

		LinkedQueue.Node newEntry = null;

		if (nodeEntry == null) {
			if (tree.isEmpty()) {
				newEntry = tree.add(data);
			} else {
				newEntry = tree.insertBefore(tree.getHead(), data);
			}
		} else {
			newEntry = tree.insertAfter(nodeEntry, data);
		}

		newEntry.extra = Long.valueOf(sequenceNumber);

		return newEntry;
	}

	public Object getNodeValue(LinkedQueue.Node node) {
		return tree.removeNode(node);
	}

	public void remove(LinkedQueue.Node node) {
		tree.removeUntil(node);
	}

	public void insertAfter(LinkedQueue.Node node, LinkedQueue.Node sourceBlock) {
		tree.splice(node, sourceBlock);
	}

	public void clear() {
		tree.clear();
	}

	public Vector toList() {
		return tree.toVector();
	}
}
