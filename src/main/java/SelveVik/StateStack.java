/*
 * Keeps a stack of StackEntry records, each with a counter and a state, and caches the top entry
 * in top. getState and setState act on the top entry, or on emptyState when the stack is empty.
 * Popping the last entry sets emptyState to 4, and reset restores it to 0.
 */
package SelveVik;

import java.util.Vector;

class StateStack {

	private Vector entries = new Vector();
	private StackEntry top = null;
	private int emptyState = 0;

	public void push(int mode)
	{
		// Any other mode is ignored without pushing.
		if (mode == 0 || mode == 1) {
			this.entries.add(new StackEntry(mode));
			this.top = (StackEntry)this.entries.get(this.entries.size() - 1);
		}
	}

	public void pop()
	{
		if (this.entries.size() > 0) {
			this.entries.removeElementAt(this.entries.size() - 1);
			this.top = this.entries.size() > 0 ? (StackEntry)this.entries.get(this.entries.size() - 1) : null;
			if (this.top == null) {
				this.emptyState = 4;
			}
		}
	}

	public void increment()
	{
		this.top.count += 1;
	}

	public int topValue()
	{
		return this.top.count;
	}

	public int size()
	{
		return this.entries.size();
	}

	public boolean hasEntries()
	{
		return this.top != null;
	}

	public void reset()
	{
		this.entries.clear();
		this.top = null;
		this.emptyState = 0;
	}

	public int getState()
	{
		if (this.top == null) {
			return this.emptyState;
		}
		return this.top.state;
	}

	public void setState(int aState)
	{
		if (this.top != null) {
			this.top.state = aState;
		} else {
			this.emptyState = aState;
		}
	}
}
