/*
 * Keeps opened tables keyed by their id. openDataSource goes through openWithMode, which opens a
 * DbfDataSource in exclusive read-only mode and records it before returning it. releaseSettings
 * releases every recorded table, empties the map, then runs the base release.
 */
package SelveVik;

import java.util.Collection;
import java.util.HashMap;

public class PathRegistry extends ManagedEnvironment {
	/**
	 * Static, so one PageRegistry is shared by every instance and returned by getLookupTable.
	 */
	private static final PageRegistry lookupTable = new PageRegistry();

	public static PathRegistry create(String s, boolean exclusiveLockWanted) throws Exception {
		return new PathRegistry(s, exclusiveLockWanted);
	}

	public static String getExtension(String path) {
		if (path == null)
			return null;
		// The extension keeps its dot: "a/b.dbf" gives ".dbf", while "dir.v1/file" gives null
		// because a '/' follows the last dot.
		int pos = path.lastIndexOf(".");
		if (pos < 0) {
			return null;
		}
		String ext = path.substring(pos);
		if (ext == null || ext.length() < 1)
			return null;
		if ((path.lastIndexOf("\\") > pos) || (path.lastIndexOf("/") > pos))
			return null;
		return ext;
	}

	protected PathRegistry(String name, boolean exclusiveLockWanted) throws Exception {
		super(name, exclusiveLockWanted);
	}

	// Returns a plain HashMap copy of the entries, not a PathRegistry
	@Override
	public Object clone() {
		HashMap cloned = new HashMap();
		for (long tableId : keySet()) {
			cloned.put(tableId, get(tableId));
		}
		return cloned;
	}

	private void closeAll() {
		if (size() == 0)
			return;
		// iterate over a copy so entries can be released safely
		HashMap items = (HashMap) clone();
		for (ColumnValue table : (Collection<ColumnValue>) items.values()) {
			if (table != null) {
				table.release();
			}
		}
	}

	private String normalize(final String tableName) {
		return tableName;
	}

	public PageRegistry getLookupTable() {
		return lookupTable;
	}

	public ColumnValue openWithMode(String tableName, LockMode newLockMode) throws Exception {
		tableName = normalize(tableName);
		try {
			// Any other mode fails here, inside the try, so the caller receives it wrapped as a
			// DB_OPEN_ERROR for that table.
			if (newLockMode != LockMode.EXCLUSIVE_READ_ONLY) {
				throw SqlExceptions.newChain(new ErrorDetails(ErrorCode.UNSUPPORTED_ACCESS_MODE.format(tableName)));
			}
			DbfDataSource rbsTable = DbfDataSource.create(tableName, this);
			// After the guard the mode is always EXCLUSIVE_READ_ONLY, so both flags are true and
			// the shared flag passed below is false.
			boolean isWritable = newLockMode == LockMode.EXCLUSIVE_READ_WRITE
					|| newLockMode == LockMode.EXCLUSIVE_READ_ONLY;
			boolean isFreeToBorrow = newLockMode == LockMode.EXCLUSIVE_READ_ONLY
					|| newLockMode == LockMode.NONEXCLUSIVE_READ_ONLY || newLockMode == LockMode.SHARED_READ_ONLY;
			rbsTable.releaseTables(isWritable, isFreeToBorrow, newLockMode == LockMode.SHARED_READ_ONLY);
			put(rbsTable.getId(), rbsTable);
			return rbsTable;
		} catch (Exception e) {
			throw SqlExceptions.wrapException(new ErrorDetails(ErrorCode.DB_OPEN_ERROR.format(tableName)), e);
		}
	}

	@Override
	public ColumnValue openDataSource(String path) throws Exception {
		return openWithMode(path, LockMode.EXCLUSIVE_READ_ONLY);
	}

	@Override
	protected void releaseSettings() {
		try {
			// The finally empties the map even when a release throws; in that case the exception
			// propagates and the base release does not run.
			closeAll();
		} finally {
			clear();
		}
		super.releaseSettings();
	}
}
