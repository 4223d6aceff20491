package SelveVik;

/**
 * Where a paged fetch resumes; for TYPE_ROWS the position is the 1-based row to start from.
 * With client paging it also gives the pages the driver asks for itself (CLIENTPAGE=start:size):
 * their size, the first row, the most rows in all (-1: no limit), and whether they are queued at
 * once instead of when the columns arrive.
 */
public class PagingInfo {
	public static final int TYPE_ROWS = 1;

	private final int type;
	private final int position;
	private final int pageSize;
	private final int pageStart;
	private final int pageLimit;
	private final boolean immediate;

	public PagingInfo(int type, int position) {
		this(type, position, -1, 0, -1, false);
	}

	public PagingInfo(int type, int position, int pageSize, int pageStart, int pageLimit, boolean immediate) {
		this.type = type;
		this.position = position;
		this.pageSize = pageSize;
		this.pageStart = pageStart;
		this.pageLimit = pageLimit;
		this.immediate = immediate;
	}

	public int getType() {
		return this.type;
	}

	public int getPosition() {
		return this.position;
	}

	public int getPageSize() {
		return this.pageSize;
	}

	public int getPageStart() {
		return this.pageStart;
	}

	public int getPageLimit() {
		return this.pageLimit;
	}

	public boolean sendsImmediately() {
		return this.immediate;
	}

	/**
	 * Every page is queued up front and row paging fills the first slot, so no first page is read
	 * from the base request: the reader waits for the queued pages.
	 */
	public boolean isFinished() {
		return this.immediate && this.type == TYPE_ROWS;
	}
}
