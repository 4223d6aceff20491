package SelveVik;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Holds one value per push, delayed either through a bounded queue or through a full history list.
 */
class DelayLine extends CountingState {
	private Queue<Object> queue = new LinkedList<Object>();
	private List<Object> values = new ArrayList<Object>();

	public DelayLine(Object obj) {
		super(obj);
	}

	// Emits the value pushed "delay" calls earlier, or defaultValue while fewer are queued.
	public void delayedPush(Object present, int delay, Object defaultValue) {
		if (0 == delay) {
			setValue(present);
			return;
		}
		// The queue never holds more than delay entries, so once full each push releases the
		// oldest one.
		if (queue.size() == delay)
			setValue(queue.poll());
		else
			setValue(defaultValue);
		queue.add(present);
	}

	// Same as delayedPush, but keeps the whole history of pushed values.
	public void lookupDelayed(Object present, int delay, Object defaultValue) {
		// With 3 values stored and delay 2, index 1 is the value pushed two calls ago; a negative
		// delay falls outside the range and yields defaultValue.
		int index = values.size() - delay;
		if (index >= 0 && index < values.size())
			setValue(values.get(index));
		else
			setValue(defaultValue);
		values.add(present);
	}

	@Override
	protected CountingState newInstance() {
		DelayLine ret = new DelayLine(getInitialValue());
		// The new instance shares these collections with this one, so a reset of either clears
		// both.
		ret.queue = queue;
		ret.values = values;
		return ret;
	}

	@Override
	protected void onReset() {
		queue.clear();
		values.clear();
	}
}
