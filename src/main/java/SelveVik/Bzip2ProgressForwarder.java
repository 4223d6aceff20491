/*
 * LoadFolderSpec sink that ignores rows, cells, flags and counts, and passes only the total and
 * processed values from writeData on to a Configurable listener.
 */
package SelveVik;

class Bzip2ProgressForwarder implements LoadFolderSpec
{
	Configurable m_listener;

	@Override
	public void writeData(byte[] data, String tableName, long total, int processed) {
		// With a null listener writeData does nothing; the data bytes and table name are never
		// passed on.
		if (m_listener != null)
			m_listener.update(total, processed);
	}

	@Override
	public void writeRow(String[] row, boolean[] isNull) {
	}

	@Override
	public void writeCell(String colName, int colIndex, int nullCount, String tableName, boolean[] isNull) {
	}

	@Override
	public void writeFlags(int flags, boolean[] isNull) {
	}

	@Override
	public void writeCount(int count) {
	}

	public Bzip2ProgressForwarder(Configurable listener) {
		m_listener = listener;
	}
}
