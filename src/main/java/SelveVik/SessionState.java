/*
 * Tracks per-session counters, a list of pending requests and a list of listeners. tick and
 * consume count down remaining limits and count up totals; when credits reach zero or below, tick
 * signals every listener. register gives each request the next value of a wrapping id counter,
 * which cancel and findPending use to look it up.
 */
package SelveVik;

import java.util.Vector;

public class SessionState extends BaseObject {
	private long rowsLeft = -1L;

	private long limitLeft = -1L;

	private long creditsLeft = -1L;

	private long reserved = -1L;

	private String name = "";

	private long totalRows = -1L;

	private long totalCount = -1L;

	private long bufferSize = -1L;

	private int fetchSize = -1;

	private int maxRows = -1;

	private int mode = -1;

	private long nextId = 0L;

	private Vector pending = new Vector();

	private Vector handlers = new Vector();

	/**
	 * reset overwrites the field initializers, so a new instance starts with reset's values, such
	 * as a buffer size of 256 * 1024 = 262144.
	 */
	public SessionState() {
		reset();
	}

	public long getRowsLeft() {
		return rowsLeft;
	}

	public String getName() {
		return name;
	}

	public long getLimitLeft() {
		return limitLeft;
	}

	public int getMode() {
		return mode;
	}

	public long getTotalRows() {
		return totalRows;
	}

	public long getTotalCount() {
		return totalCount;
	}

	public long getBufferSize() {
		return bufferSize;
	}

	public long getCreditsLeft() {
		return creditsLeft;
	}

	public int getFetchSize() {
		return fetchSize;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setRowsLeft(long rowsLeft) {
		this.rowsLeft = rowsLeft;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLimitLeft(long limitLeft) {
		this.limitLeft = limitLeft;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTotalRows(long totalRows) {
		this.totalRows = totalRows;
	}

	public void setBufferSize(long bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setCreditsLeft(long creditsLeft) {
		this.creditsLeft = creditsLeft;
	}

	public void setReserved(long reserved) {
		this.reserved = reserved;
	}

	public void setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	/**
	 * Copies the counters and name only; the id counter, pending requests and listeners stay as
	 * they are.
	 */
	public void copyFrom(SessionState source) {
		rowsLeft = source.rowsLeft;
		limitLeft = source.limitLeft;
		creditsLeft = source.creditsLeft;
		reserved = source.reserved;
		name = source.name;
		totalRows = source.totalRows;
		totalCount = source.totalCount;
		bufferSize = source.bufferSize;
		fetchSize = source.fetchSize;
		maxRows = source.maxRows;
		mode = source.mode;
	}

	public void reset() {
		rowsLeft = 2014L;
		limitLeft = 2014L;
		creditsLeft = -1L;
		reserved = -1L;
		name = "";
		totalRows = 0L;
		totalCount = 0L;
		bufferSize = 256 * 1024;
		fetchSize = -1;
		maxRows = -1;
		mode = -1;
		nextId = 0L;
		pending.clear();
		handlers.clear();
	}

	/**
	 * After reset creditsLeft is -1, so every tick signals the listeners until a positive credit
	 * is set. With credits set to 2, the first tick leaves 1 and signals nothing, the second
	 * leaves 0 and signals, and each later tick signals again.
	 */
	public void tick() {
		creditsLeft--;
		limitLeft--;
		totalCount++;
		if (creditsLeft <= 0) {
			for (int i = 0; i < handlers.size(); i++) {
				SessionListener handler = getHandler(i);
				handler.signal(1);
			}
		}
	}

	public void consume() {
		rowsLeft--;
		totalRows++;
	}

	/**
	 * Returns the current id and advances it; at Long.MAX_VALUE it returns that value and wraps
	 * the counter to 0.
	 */
	public long nextId() {
		long id = nextId;
		if (nextId >= Long.MAX_VALUE) {
			nextId = 0;
		} else {
			nextId++;
		}
		return id;
	}

	/**
	 * Any id the request already had is replaced.
	 */
	public void register(PendingRequest request) {
		request.setId(nextId());
		pending.add(request);
	}

	/**
	 * An unknown id is ignored.
	 */
	public void cancel(long id) {
		PendingRequest request = findPending(id);
		if (request == null) {
			return;
		}
		pending.remove(request);
	}

	public PendingRequest findPending(long id) {
		for (int i = 0; i < pending.size(); i++) {
			PendingRequest request = (PendingRequest) pending.get(i);
			if (request.getId() == id) {
				return request;
			}
		}
		return null;
	}

	public void addHandler(SessionListener sessionListener) {
		handlers.add(sessionListener);
	}

	public void removeHandler(SessionListener sessionListener) {
		handlers.remove(sessionListener);
	}

	public int handlerCount() {
		return handlers.size();
	}

	public SessionListener getHandler(int i) {
		return (SessionListener) handlers.get(i);
	}

	/**
	 * Linear search returning the first listener with the id, or null.
	 */
	public SessionListener findHandler(long handlerId) {
		for (int i = 0; i < handlers.size(); i++) {
			SessionListener sessionListener = (SessionListener) handlers.get(i);
			if (sessionListener.getId() == handlerId) {
				return sessionListener;
			}
		}
		return null;
	}
}
