/*
 * Keeps Resettable items under a private lock so that add, remove and closeAll may be called from
 * several threads.
 */
package SelveVik;

import java.util.ArrayList;
import java.util.List;

public class CallbackList
{
	private final Object lock = new Object();
	private final List<Resettable> items = new ArrayList<Resettable>();
	
	public void add(final Resettable item) {
		synchronized (this.lock) {
			this.items.add(item);
		}
	}
	
	public void remove(final Resettable item) {
		synchronized (this.lock) {
			this.items.remove(item);
		}
	}
	
	public void closeAll() {
		synchronized (this.lock) {
			if (this.items.isEmpty()) {
				return;
			}
			while (!this.items.isEmpty()) {
				final int last = this.items.size() - 1;
				final Resettable item = this.items.get(last);
				// Items are taken from the end, so reset runs in reverse order of adding, each one
				// after its removal.
				this.items.remove(last);
				item.reset();
			}
		}
	}
}
