/*
 * Holds at most one pending call to an Mqtt5Client, picked by a code from 1 to 5, with its
 * arguments kept in fields. A queue method records the call; flush later runs it under the
 * client's syncObject, clears it and wakes waiters on that object.
 */
package SelveVik;

class DeferredCall {
	private Mqtt5Client target;
	private Object lock;
	/**
	 * 0 means nothing is pending; a new queue call overwrites an unflushed one, and fields it does
	 * not set keep their old values.
	 */
	private int pendingCall;
	private int key;
	private int start;
	private int end;
	String name;
	int size;
	byte[] data;
	boolean encrypted;
	boolean readOnly;
	String text;
	int count;
	int flags;
	String label;

	DeferredCall(Mqtt5Client target) {
		this.target = target;
		lock = target.syncObject;
	}

	/**
	 * The queue methods take no lock; only flush synchronizes.
	 */
	void queueRange(int key, int start, int end, int flags) {
		pendingCall = 1;
		this.key = key;
		this.start = start;
		this.end = end;
		this.flags = flags;
	}

	void queueBlob(int key, String name, int size, byte[] data, boolean encrypted, boolean readOnly) {
		pendingCall = 2;
		this.key = key;
		this.name = name;
		this.size = size;
		this.data = data;
		this.encrypted = encrypted;
		this.readOnly = readOnly;
	}

	void queueText(String text, int count, int flags) {
		pendingCall = 3;
		this.text = text;
		this.count = count;
		this.flags = flags;
	}

	void queueLabel(String label, int flags) {
		pendingCall = 4;
		this.label = label;
		this.flags = flags;
	}

	void queueAlternate(int key, String name, int size, byte[] data, boolean encrypted, boolean readOnly) {
		pendingCall = 5;
		this.key = key;
		this.name = name;
		this.size = size;
		this.data = data;
		this.encrypted = encrypted;
		this.readOnly = readOnly;
	}

	void flush() {
		synchronized(lock) {
			int call = pendingCall;
			// Cleared before dispatch, so the call is not rerun if the target throws.
			pendingCall = 0;
			switch(call) {
				case 1:
					target.notifyMessageStatus(key, start, end, flags);
					break;
				case 2:
					target.deliverMessage(key, name, size, data, encrypted, readOnly);
					break;
				case 3:
					target.deliverSubscribeResult(text, count, flags);
					break;
				case 4:
					target.deliverUnsubscribeResult(label, flags);
					break;
				case 5:
					target.notifyDelivered(key, name, size, data, encrypted, readOnly);
			}
			// Runs even when nothing was pending.
			HashtableUtil.notifyWaiters(lock);
		}
	}

	boolean isEmpty() {
		return pendingCall == 0;
	}
}
