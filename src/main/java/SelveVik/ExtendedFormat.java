package SelveVik;

/**
 * Adds no behavior; it only forwards both constructors to RowBase.
 */
class ExtendedFormat extends RowBase {

	public ExtendedFormat(int minSize, int maxSize, long lastModified, boolean alignedToQuery, ByteBuffer2 data,
			int[] columns) throws Exception {
		super(minSize, maxSize, lastModified, alignedToQuery, data, columns);
	}

	public ExtendedFormat(RowBase f) throws Exception {
		super(f);
	}
}
