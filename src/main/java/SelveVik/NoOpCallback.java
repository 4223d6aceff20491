package SelveVik;

/**
 * Row header of a record that stores no header bytes of its own, such as a file header or a memo
 * block: it only keeps number, length and stamp in memory. The length it is read with is the
 * number of bytes the record took.
 */
class NoOpCallback implements RowBase.RowHeader {

	private int number = 0;
	private int length = 0;
	private long stamp = CachedFile.UNLIMITED_SIZE;

	@Override
	public int computeEncodedSize(int location, RowBase.RowHeader row) {
		return 0;
	}

	@Override
	public int readRow(int position, byte[] data, int offset, RowBase.RowHeader row) throws Exception {
		length = position;
		return offset;
	}

	@Override
	public int getNumber() {
		return number;
	}

	@Override
	public void setNumber(int value) throws Exception {
		number = value;
	}

	@Override
	public int getLength() {
		return length;
	}

	@Override
	public void setLength(int value) throws Exception {
		length = value;
	}

	@Override
	public long getStamp() {
		return stamp;
	}

	@Override
	public void setStamp(long value) {
		stamp = value;
	}

	@Override
	public boolean isDeleted() {
		return false;
	}

	@Override
	public void release() {
		stamp = CachedFile.UNLIMITED_SIZE;
	}
}
