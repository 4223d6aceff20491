package SelveVik;

/**
 * Adds no behavior; it only forwards both constructors to Format.
 */
class ExtendedFormat extends Format {

	public ExtendedFormat(int minSize, int maxSize, long lastModified, boolean alignedToQuery, ByteBuffer2 data,
			int[] columns) throws Exception {
		super(minSize, maxSize, lastModified, alignedToQuery, data, columns);
	}

	public ExtendedFormat(Format f) throws Exception {
		super(f);
	}
}
