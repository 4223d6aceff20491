package SelveVik;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One deflate stream and one inflate stream, each created on first use and then reused, so state
 * carries across chunks.
 */
class Compressor {
	private ByteArrayOutputStream output;
	private ByteBufferStream input;
	private ZlibOutput deflaterStream;
	private ZlibInputStream inflaterStream;
	private int level;

	//Constructors

	public Compressor() {
		output = null;
		input = null;
		deflaterStream = null;
		inflaterStream = null;
		// The level is applied only when the deflate stream is created. setLevel after the first
		// compress has no effect.
		level = 4;
	}

	/**
	 * @param data
	 * @return compressed data
	 * @throws ProviderException
	 */
	public byte[] compress(byte[] data) throws ProviderException {
		return compressChunk(data, 0, data.length);
	}

	/**
	 * Compress a chunk of binary data.  If streaming compression is enable, then input needs to
	 * be supplied through this method in chunks and the compressed result is made available after
	 * each chunk operation.
	 *
	 * @return compressed data of this chunk
	 * @throws ProviderException
	 */
	public byte[] compressChunk(byte[] data, int offset, int length) throws ProviderException {
		try {
			if (output == null) {
				output = new ByteArrayOutputStream();
				deflaterStream = new ZlibOutput(output);
				deflaterStream.setUseHeader(true);
				deflaterStream.setBlockSize(level);
			}
			deflaterStream.write(data, offset, length);
			// The flush makes all bytes so far available. The reset makes each call return only
			// this chunk's output.
			deflaterStream.flush();
			byte[] result = output.toByteArray();
			output.reset();
			return result;
		} catch (IOException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * @param data
	 * @return decompressed data
	 * @throws ProviderException
	 */
	public byte[] decompress(byte[] data, int offset, int length) throws ProviderException {
		setInput(data, offset, length);
		byte[] chunk = new byte[2000];
		ArrayUtil result = new ArrayUtil();
		// Reads 2000-byte pieces until read returns 0 or less. With incomplete input, that yields
		// only what decodes so far.
		for (int count = 0; (count = readOutput(chunk, 0, chunk.length)) > 0;) {
			result.append(chunk, 0, count);
		}
		return result.toBytes();
	}

	/**
	 * Feed data into the decompressor by appending the given bytes.
	 *
	 * @param data
	 * @param offset Offset into buffer to start appending
	 * @param length Number of bytes to append to the input stream
	 */
	public void setInput(byte[] data, int offset, int length) {
		try {
			if (input == null) {
				// The first call copies the range. Later calls append to the same stream, so input
				// continues the earlier data.
				input = new ByteBufferStream(StringUtil.copyRange(data, offset, length));
				inflaterStream = new ZlibInputStream(input);
				inflaterStream.setRawMode(true);
				inflaterStream.setAllowTrailing(true);
			} else {
				input.append(data, offset, length);
			}
		} catch (IOException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * Attempt to read decompressed data up to a maximum of "length" bytes.  In the general case, some of
	 * the compressed input might not have been received yet in which case, use must call setInput()
	 * and then retry the call.
	 *
	 * @param output Output buffer to receive decompressed data
	 * @param offset
	 * @param length
	 * @return Number of bytes of output decoded
	 */
	public int readOutput(byte[] output, int offset, int length) {
		try {
			// setInput must be called first; inflaterStream is null until then.
			return inflaterStream.read(output, offset, length);
		} catch (IOException e) {
			throw new ProviderException(e);
		}
	}

	/**
	 * Release resources related to the compressor.
	 */
	public void close() {
		try {
			if (deflaterStream != null) {
				deflaterStream.close();
			}
			if (inflaterStream != null) {
				inflaterStream.close();
			}
		} catch (IOException e) {
			throw new ProviderException(e);
		}
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
