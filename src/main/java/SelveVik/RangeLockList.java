package SelveVik;

import java.util.ArrayList;

/**
 * List of byte ranges locked on one CachedFile; every entry added through addLock is also locked
 * on the file.
 */
class RangeLockList extends ArrayList<RangeLockList.LockRange> {

	public static final class LockRange {
		private long offset;
		private int length;

		public LockRange(long offset, int length) {
			this.offset = offset;
			this.length = length;
		}

		public long getOffset() {
			return offset;
		}

		public int getLength() {
			return length;
		}
	}

	public CachedFile file;
	public boolean readOnly;

	public RangeLockList(CachedFile file) {
		this.file = file;
		// Captured once at construction; later option changes do not affect whether clear()
		// unlocks.
		this.readOnly = file.getOptions().isPending();
	}

	///
	/// Return a lock range, specified by the index.
	///
	/// @param index The index of lock range
	///
	/// @return The lock range.
	public LockRange getRange(int index) {
		return super.get(index);
	}

	///
	/// Add a range lock. This will add the range to this object and lock it on the file.
	///
	/// @param offset The lock range offset
	/// @param length The lock range length
	public void addLock(long offset, int length) throws Exception {
		long start1 = offset;
		// Inclusive end, e.g. offset 100 with length 10 gives 100..109. Zero or negative lengths
		// give an end before the start.
		long end1 = offset + (length - 1);
		for (int i = 0; i < this.size(); i++) {
			LockRange range = getRange(i);
			if (range != null) {
				long start2 = range.getOffset();
				long end2 = range.getOffset() + (range.getLength() - 1);

				// the new range overlaps an existing one
				if ((start1 >= start2 || end1 >= start2) && (start1 <= end2 || end1 <= end2))
					throw SqlExceptions.newChain(new ErrorDetails(ErrorCode.FILE_LOCK_ERROR
						.formatWithNumber(offset)));
			}
		}

		LockRange range = new LockRange(offset, length);
		// The file lock is taken before the list entry; if adding to the list fails, the file lock
		// is released again so both stay consistent.
		file.lock(offset, length);
		try {
			add(range);
		} catch (Exception ex) {
			file.unlock(range.getOffset(), range.getLength());
			throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.FILE_LOCK_ERROR
				.formatWithNumber(offset)), ex);
		}
	}

	///
	/// Remove a range lock. This will remove the range from this object and call the unlock of {@link CachedFile}.
	///
	/// @param offset The lock range offset.
	/// @param length The lock range length.
	///
	public void removeLock(long offset, int length) throws Exception {
		// Only an entry matching both offset and length exactly is released, and only the first
		// such entry.
		for (int i = 0; i < this.size(); i++) {
			LockRange range = getRange(i);
			if (range == null || range.getOffset() != offset
				|| range.getLength() != length)
				continue;

			try {
				file.unlock(range.getOffset(), range.getLength());
			} catch (Exception ex) {
				throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.FILE_LOCK_ERROR
					.formatWithNumber(offset)), ex);
			} finally {
				// Runs in finally, so the entry leaves the list even when unlock throws.
				remove(i);
			}
			break;
		}
	}

	///
	/// Clear the lock list. Unless read-only, this unlocks every range on the file first.
	///
	@Override
	public void clear() {
		// Unlock failures are ignored so that the list is always emptied.
		if (!readOnly) {
			for (LockRange range : this) {
				try {
					file.unlock(range.getOffset(), range.getLength());
				} catch (Exception ex) {
				}
			}
		}

		super.clear();
	}
}
