package SelveVik;

/**
 * A run of zero bytes used as padding.
 */
class PaddingFrame extends QuicFrame
{
	/** Number of zero bytes. */
	public int length;

	/**
	 * Constructs a %PaddingFrame instance of length 1.
	 */
	public PaddingFrame()
	{
		// Type code 0 marks padding in both constructors.
		length = 1;
		typeCode = 0;
	}

	/**
	 * Constructs a %PaddingFrame object of the specified length.
	 *
	 * @param length number of zero bytes.
	 */
	public PaddingFrame(int length)
	{
		this.length = length;
		typeCode = 0;
	}

	/**
	 * Returns {@code false}.
	 */
	@Override
	public boolean isValid()
	{
		return false;
	}

	/**
	 * Skips the zero bytes at the buffer's position and records how many there were.
	 *
	 * @param buf the buffer to read from.
	 */
	@Override
	public void readFrom(VarIntBuffer buf)
	{
		int start = buf.getPosition();
		int pos = start;
		// Stops at the limit or at the first non-zero byte, so a buffer with no zeros gives length
		// 0.
		while (pos < buf.getLimit() && buf.byteAt(pos) == 0) {
			pos++;
		}
		buf.setPosition(pos);
		length = pos - start;
	}

	/**
	 * Writes the zero bytes to the specified buffer.
	 *
	 * @param buf the buffer to write to.
	 */
	@Override
	public void writeTo(VarIntBuffer buf)
	{
		// A new Java array is already all zeros; the loop only restates that.
		byte[] data = new byte[length];
		for (int i = 0; i < data.length; i++) {
			// A negative length makes the array allocation throw.
			data[i] = 0;
		}
		buf.writeBytes(data);
	}

	/**
	 * Returns a string describing this object.
	 */
	@Override
	public String toString()
	{
		return "PADDING: (" + length + ")";
	}
}
