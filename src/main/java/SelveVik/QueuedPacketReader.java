/*
 * Wraps a converter and can replay elements. process first returns a queued or held-back element
 * and asks the base filter for a new one only when none is waiting. setBlocking passes the last
 * processed element to updateState, which queues it when isMatched is true. Otherwise it holds the
 * element as current when the flag is false, or clears the queue and stops replay when it is true.
 * dispatch recounts the queue and turns replay on when the queue is not empty.
 */
package SelveVik;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class QueuedPacketReader extends ConversionFilter {

	private Queue<ElementList> pending = new LinkedList<ElementList>();
	private ElementList current = null;
	private boolean queued;
	private boolean first = true;
	private int queuedCount;
	private ElementList last; 

	public QueuedPacketReader(Converter converter) {
		super(converter);
	}

	private ElementList takeNext() {
		ElementList result;
		if (queuedCount > 0 && queued) {
			result = pending.poll();
			--queuedCount;
		} else {
			result = current;
			current = null;
		}
		return result;
	}

	private boolean updateState(ElementList packet, boolean queueIt, boolean done) {
		if (queueIt) {
			this.pending.add(packet);
			return false;
		}
		if (done) {
			this.pending.clear();
			this.queued = false;
			if(	this.current == null) {
				this.current = packet;
			}
		} else {
			this.current = packet;
			this.queued = true;
		}
		queuedCount = pending.size();
		return !done;
	}

	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public boolean isClosed() {
		boolean result = this.first;
		// Returns true only on the first call and false on every later call.
		this.first = false;
		return result;
	}

	@Override
	public ElementList process(final ElementList packet) throws Exception {
		ElementList result = takeNext();
		if (result == null) {
			result = super.process(packet);
		}
		this.last = result;
		return result;
	}

	@Override
	public boolean setBlocking(final boolean b) {
		return updateState(this.last, isMatched(), b);
	}

	@Override
	public void dispatch(final ElementList packet, final List<ElementList> list) throws Exception {
		this.queuedCount = pending.size();
		this.queued = queuedCount > 0;
	}
}
