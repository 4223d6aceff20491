/*
 * Fixed-capacity byte writer. append copies bytes at the current position and advances it. It
 * throws instead of growing once the bytes would pass the capacity set at construction.
 */
package SelveVik;

public class ByteBufferWriter {
	private byte[] data;
	private int position;
	private BufferPool owner;

	public ByteBufferWriter(int capacity, BufferPool owner) {
		data = new byte[capacity];
		position = 0;
		this.owner = owner;
	}

	public byte[] getData() {
		return data;
	}

	public int getPosition() {
		return position;
	}

	public int getCapacity() {
		return data.length;
	}

	public void append(byte[] bytes, int srcPos, int length) throws Exception {
		if ((getPosition() + length) > getCapacity()) {
			throw new Exception("Buffer size is not enough.");
		} else {
			System.arraycopy(bytes, srcPos, data, position, length);
			position += length;
		}
	}
}
