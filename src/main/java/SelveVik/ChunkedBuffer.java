/*
 * Collects a decoded element's raw bytes so they can be written back out unchanged. Each decode
 * call passes input to an inner stream and appends the span it consumed to a growing byte copy.
 * When writing, the captured bytes are used if any exist; otherwise the inner stream encodes
 * itself.
 */
package SelveVik;

class ChunkedBuffer extends AsnDecoder
{
	byte[] data = null;
	NameBuilder stream = new NameBuilder();

	@Override
	public void writeTo(BerBuffer dest) throws ProviderException
	{
		// Bytes captured by decode take priority. Only a buffer that never decoded anything falls
		// back to the inner stream's own encoding.
		if (this.data != null)
		{
			dest.writeBytes(this.data);
		}
		else
		{
			this.stream.writeTo(dest);
		}
	}

	/* Decodes through the inner stream and keeps a copy of every byte it consumed. */
	@Override
	public int decode(byte[] sourceData, int position) throws ProviderException
	{
		// Once the inner stream has finished, further calls consume nothing and return the
		// position unchanged.
		if (this.done)
		{
			return position;
		}
		int sourcePosition = position;
		// The consumed span is position up to newPosition. For example, 10 to 15 is five bytes.
		int newPosition = this.stream.decode(sourceData, position);
		if (this.data == null)
		{
			this.data = StringUtil.subBytes(sourceData, sourcePosition, newPosition - sourcePosition);
		}
		else
		{
			// Later chunks grow the copy by reallocation. A five-byte copy followed by a
			// three-byte chunk becomes an eight-byte array with the new bytes after the old ones.
			byte[] newData = new byte[this.data.length + (newPosition - sourcePosition)];
			System.arraycopy(this.data, 0, newData, 0, this.data.length);
			System.arraycopy(sourceData, sourcePosition, newData, this.data.length, newPosition - sourcePosition);
			this.data = newData;
		}
		// Completion is taken from the inner stream, so decode can be fed in several calls until
		// the stream reports done.
		this.done = this.stream.done;
		return newPosition;
	}
}
