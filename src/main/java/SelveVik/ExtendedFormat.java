package SelveVik;

/**
 * Adds no behavior; it only forwards both constructors to RowBase.
 */
class ExtendedFormat extends RowBase {

	public ExtendedFormat(int position, int length, long stamp, boolean ascending, ByteBuffer2 cipher,
			int[] columnFlags) throws Exception {
		super(position, length, stamp, ascending, cipher, columnFlags);
	}

	public ExtendedFormat(RowBase f) throws Exception {
		super(f);
	}
}
