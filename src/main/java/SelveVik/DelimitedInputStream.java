/*
 * Reads an InputStream through a byte window and stops at each match of a byte delimiter, so a
 * caller can consume one part at a time and then read again for the next. position, bufferEnd,
 * searchLimit and nextDelimiterPos describe the window, and findNextDelimiter must recompute them
 * after every refill, resize or change of delimiter. An IOException from the source is stored and
 * thrown on the next read call.
 */
package SelveVik;

import java.io.IOException;
import java.io.InputStream;

class DelimitedInputStream2 extends InputStream
{
	private InputStream source;
	private boolean moreData = true;
	private byte[] delimiter;
	private int maxBufferSize = 20000;
	private int totalRead = 0;
	private int position = 0;
	/**
	 * One past the 20000-byte window, so position cannot equal it before the first search.
	 */
	private int nextDelimiterPos = 20001;
	/**
	 * Bytes from searchLimit on could start a delimiter that is not yet fully buffered.
	 */
	private int searchLimit = 0;
	private int bufferEnd = 0;
	private byte[] buffer;
	/**
	 * Set by refillBuffer or resizeBuffer instead of throwing, because they run inside read paths.
	 */
	IOException ioError = null;
	private boolean delimiterFound = false;
	private boolean strictBoundary = false;
	private MimeCharsetCodec charset = new MimeCharsetCodec(false);

	// In strict mode a match only counts when followed by '-', CR, LF, space or tab.
	private void findNextDelimiter() {
		// Last index where a whole delimiter still fits, e.g. bufferEnd 20000 with a 12-byte
		// delimiter gives 19989.
		this.searchLimit = this.bufferEnd - this.delimiter.length + 1;
		int next = this.position;
		do {
			int i = ByteBuilder.indexOf(this.buffer, this.delimiter, next, this.bufferEnd);
			if (!this.strictBoundary || i == -1 || this.buffer.length <= i + this.delimiter.length) {
				// With no match, bufferEnd + 1 is stored, a value position never reaches.
				this.nextDelimiterPos = (i != -1) ? i : this.bufferEnd + 1;
				break;
			}
			byte[] buffer = this.buffer;
			int index = i + this.delimiter.length;
			if (buffer[index] == '-' || this.buffer[index] == '\r' || this.buffer[index] == '\n' || this.buffer[index] == ' ' || this.buffer[index] == '\t') {
				this.nextDelimiterPos = i;
				break;
			}
			// In strict mode a rejected match is skipped, and the search resumes just after it.
			next = i + this.delimiter.length;
		}
		while (true);
	}

	public void setStrictBoundary(boolean value) {
		this.strictBoundary = value;
	}

	/** The names EbmsProcessor reads MIME parts by. */
	public void setStopAtBoundary(boolean value) {
		setStrictBoundary(value);
	}

	public byte[] readToDelimiter() throws ProviderException {
		return readAllBytes();
	}

	/** The charset the text of a part is read in (readAsString()). */
	public void setEncoding(MimeCharsetCodec charset) {
		this.charset = charset;
	}

	public String readAsString() throws ProviderException {
		return readAsString(charset);
	}

	public void setDelimiter(byte[] newDelimiter) {
		this.delimiterFound = false;
		this.delimiter = newDelimiter;
		// If fewer bytes than the delimiter's length remain, a match could be split, so more data
		// is fetched before searching.
		if (this.position + this.delimiter.length > this.bufferEnd)
			refillBuffer();
		findNextDelimiter();
	}

	private void refillBuffer() {
		int remaining = this.bufferEnd - this.position;
		// Unread bytes move to the front so the free tail can be filled from the source.
		System.arraycopy(this.buffer, this.position, this.buffer, 0, remaining);
		this.searchLimit -= this.position;
		this.position = 0;
		try {
			int bytesRead = this.source.read(this.buffer, remaining, this.maxBufferSize - remaining);
			this.moreData = (bytesRead != -1);
			// At end of stream moreData turns false and the read adds no bytes.
			if (!this.moreData)
				bytesRead = 0;
			this.bufferEnd = remaining + bytesRead;
			this.totalRead += bytesRead;
		}
		catch (IOException ex) {
			this.ioError = ex;
		}
	}

	private void resizeBuffer(int newSize) {
		int remaining = this.bufferEnd - this.position;
		byte[] oldBuffer = this.buffer;
		this.maxBufferSize = newSize;
		this.buffer = new byte[this.maxBufferSize];
		// Callers from read pass newSize = byteCount + delimiter length, which that check
		// guarantees is larger than the unread bytes, so they fit.
		System.arraycopy(oldBuffer, this.position, this.buffer, 0, remaining);
		this.position = 0;
		try {
			int bytesRead = this.source.read(this.buffer, remaining, this.maxBufferSize - remaining);
			this.moreData = (bytesRead != -1);
			if (!this.moreData)
				bytesRead = 0;
			this.bufferEnd = remaining + bytesRead;
			this.totalRead += bytesRead;
		}
		catch (IOException ex) {
			this.ioError = ex;
		}
	}

	// Returns -2 when the delimiter is reached, -1 at the end of the stream.
	@Override
	public int read() throws IOException {
		if (this.ioError != null)
			throw this.ioError;
		// Once the source is exhausted, the buffered tail is handed out with no further delimiter
		// checks.
		if (!this.moreData) {
			if (this.position < this.bufferEnd)
				return this.buffer[this.position++] & 0xFF;
			else
				return -1;
		}
		// Steps over the delimiter and finds the next one, so the following call starts the next
		// part.
		if (this.position == this.nextDelimiterPos) {
			this.position += this.delimiter.length;
			findNextDelimiter();
			this.delimiterFound = true;
			return -2;
		}
		// Close to the window end a delimiter could straddle the refill, so the window is refilled
		// and the read retried.
		if (this.position >= this.searchLimit) {
			refillBuffer();
			findNextDelimiter();
			return this.read();
		}
		return this.buffer[this.position++] & 0xFF;
	}

	@Override
	public int read(byte[] dst, int offset, int byteCount) throws IOException {
		if (this.ioError != null)
			throw this.ioError;
		if (!this.moreData) {
			int bytesRead = (byteCount < this.bufferEnd - this.position) ? byteCount : (this.bufferEnd - this.position);
			if (bytesRead == 0)
				return -1;
			System.arraycopy(this.buffer, this.position, dst, offset, bytesRead);
			this.position += bytesRead;
			return bytesRead;
		}
		if (this.position == this.nextDelimiterPos) {
			this.position += this.delimiter.length;
			findNextDelimiter();
			this.delimiterFound = true;
			return -2;
		}
		// The request reaches the delimiter, so only the bytes before it are returned and position
		// is left on it: position 100, delimiter at 130 and a request of 50 give 30 bytes.
		if (this.position + byteCount >= this.nextDelimiterPos && this.nextDelimiterPos < this.bufferEnd) {
			int bytesAvailable = this.nextDelimiterPos - this.position;
			System.arraycopy(this.buffer, this.position, dst, offset, bytesAvailable);
			this.position = this.nextDelimiterPos;
			return bytesAvailable;
		}
		// Requests larger than the buffered data grow the window to byteCount plus the delimiter
		// length, read more, and retry.
		if (this.position + byteCount + this.delimiter.length > this.bufferEnd) {
			resizeBuffer(byteCount + this.delimiter.length);
			findNextDelimiter();
			return this.read(dst, offset, byteCount);
		}
		// The request would cross searchLimit, so the window is refilled first and the read
		// retried.
		if (this.position + byteCount > this.searchLimit) {
			refillBuffer();
			findNextDelimiter();
			return this.read(dst, offset, byteCount);
		}
		System.arraycopy(this.buffer, this.position, dst, offset, byteCount);
		this.position += byteCount;
		return byteCount;
	}

	public String readAsString(MimeCharsetCodec charset) throws ProviderException {
		byte[] buffer = new byte[20000];
		ByteBuilder string = new ByteBuilder();
		try {
			int bytesRead;
			// Any negative result ends the loop, so only the current part, up to the delimiter or
			// end of stream, is decoded.
			while ((bytesRead = this.read(buffer)) >= 0)
				string.append(buffer, 0, bytesRead);
			return charset.decodeBytesDefault(string.toBytes());
		}
		catch (IOException ex) {
			throw new ProviderException(ex);
		}
	}

	public byte[] readAllBytes() throws ProviderException {
		byte[] buffer = new byte[20000];
		ByteBuilder binary = new ByteBuilder();
		try {
			int bytesRead;
			while ((bytesRead = this.read(buffer)) >= 0)
				binary.append(buffer, 0, bytesRead);
			return binary.toBytes();
		}
		catch (IOException ex) {
			throw new ProviderException(ex);
		}
	}

	long getStreamPosition() {
		// Source bytes consumed so far, delimiters included; e.g. totalRead 20000, bufferEnd 20000
		// and position 150 give 150.
		return this.totalRead - (this.bufferEnd - this.position);
	}

	long getBytesRead() {
		return this.totalRead;
	}

	boolean readUntilDelimiter() throws ProviderException {
		byte[] buffer = new byte[20000];
		try {
			int bytesRead;
			while ((bytesRead = this.read(buffer)) >= 0) {
			}
			// true when reading stopped at a delimiter, false when the source ran out.
			return (bytesRead == -2);
		}
		catch (IOException ex) {
			throw new ProviderException(305, "Could not read file.");
		}
	}

	DelimitedInputStream2(InputStream sourceStream, byte[] entryDelimiter) {
		// The window starts empty; the first read refills it, because position 0 already reaches
		// searchLimit 0.
		this.buffer = new byte[this.maxBufferSize];
		this.source = sourceStream;
		this.delimiter = entryDelimiter;
	}

	@Override
	public void close() throws IOException {
		this.source.close();
	}
}
