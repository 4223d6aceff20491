package SelveVik;

/**
 * Where a paged fetch resumes; for TYPE_ROWS the position is the 1-based row to start from.
 */
public class PagingInfo {
	public static final int TYPE_ROWS = 1;

	private final int type;
	private final int position;

	public PagingInfo(int type, int position) {
		this.type = type;
		this.position = position;
	}

	public int getType() {
		return this.type;
	}

	public int getPosition() {
		return this.position;
	}
}
