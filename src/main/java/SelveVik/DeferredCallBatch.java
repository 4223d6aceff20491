/*
 * Queues key, value and extra triples through record and replays them on the target in flush,
 * under the shared lock, before notifying waiters on that lock. A state of 1 means calls are
 * pending and 0 means idle.
 */
package SelveVik;

import java.util.Vector;

/**
 * Records calls and replays them on the target in {@link #flush()}.
 */
class DeferredCallBatch {
	
	private BatchTarget target = null;
	private Object lock = null;
	private int state = 0;
	private Vector keys = new Vector();
	private Vector values = new Vector();
	private Vector extras = new Vector();
	
	DeferredCallBatch(BatchTarget target, Object lock) {
		this.target = target;
		this.lock = lock;
	}
	
	void flush() {
		synchronized(lock) {
			int fromState = state;
			// State is cleared before replay, so isIdle already reports true while the queued
			// calls run.
			state = 0;
			switch(fromState) {
			case 1:
				// The three vectors are parallel: index i of each came from one record call.
				for(int i = 0; i < values.size(); i++) {
					target.apply(
							keys.get(i).toString(),
							values.get(i).toString(), extras.get(i).toString()
					);
				}
				values.clear();
				extras.clear();
				keys.clear();
				break;
			}
			HashtableUtil.notifyLock(lock);
		}
	}
	
	boolean isIdle() {
		return this.state == 0;
	}
	
	void record(String key, String value, String extra) {
		this.state = 1;
		this.keys.add(key);
		this.values.add(value);
		this.extras.add(extra);
	}
	
	
}
