package SelveVik;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Armor stream: manages an ASCII-armored stream
 */
class ArmorStream extends BaseObject implements DataReader, CipherEngineOutput {
	// Headers:
	private StringList headerNames;
	private StringList headerValues;

	// Current block:
	private TextBuffer dataBuffer;
	private TextBuffer hashes;
	private TextBuffer textBuffer;
	private int blockType;
	private int parseState;
	private int lineLength;
	/**
	 * Set by parseArmor and fillBuffer to false once a cleartext line is read, so parseEnd can
	 * tell that a signed message's cleartext came before the signature.
	 */
	private boolean firstLine;
	private boolean wrapHeaders;

	// Data buffer:
	private byte[] inBuffer;
	private TextBuffer pending;
	/**
	 * Read cursor into inBuffer; reading is exhausted when readPos reaches inCount.
	 */
	private int readPos;
	private int inCount;

	// Line buffer:
	private byte[] outBuffer;
	/**
	 * Scan cursor into outBuffer while splitting input into lines; outBuffer doubles as the raw
	 * read-ahead buffer when reading and as the cleartext buffer when writing.
	 */
	private int scanPos;
	private int outCount;

	// Running CRC24 checksum:
	private int crc;

	// Line end of the armored text:
	private static final byte[] CRLF = { 13, 10 };

	// Stream references:
	private InputStream inputStream;
	private OutputStream out;
	private TimeListener listener;

	/**
	 * Create a new ArmorStream object.
	 */
	public ArmorStream() {
		this.headerNames = new StringList();
		this.headerValues = new StringList();
		this.dataBuffer = new TextBuffer();
		this.hashes = new TextBuffer();
		this.textBuffer = new TextBuffer();
		// Both buffers are fixed at 1572864 bytes, and every fill and flush limit below uses that
		// same figure, so changing one size means changing all of them.
		this.inBuffer = new byte[1572864];
		this.pending = new TextBuffer();
		this.outBuffer = new byte[1572864];
		this.inputStream = null;
		this.out = null;
		this.listener = null;

		// Runs before the banner is added, because resetState clears the header lists.
		resetState();

		String banner = Preferences2.getBanner();
		if (!StringUtil2.isNullOrEmpty(banner)) {
			this.headerNames.add("Version");
			this.headerValues.add(banner);
		}

		this.readPos = 0;
		this.inCount = 0;
		this.scanPos = 0;
		this.outCount = 0;
		// The counters and crc are already zero after resetState; a stream must call startReading
		// or startWriting to seed the CRC.
		this.crc = 0;
	}

	/**
	 * Number of headers in the current block
	 *
	 * @return The number of headers
	 */
	public int headerCount() {
		return this.headerNames.size();
	}

	/**
	 * Set the number of header lines
	 *
	 * @param n New number of header lines
	 */
	public void removeHeader(int n) {
		// Truncates or extends both lists together, so names and values always stay index-aligned;
		// processLine relies on this to grow both by one slot.
		this.headerNames.setLength(n);
		this.headerValues.setLength(n);
	}

	/**
	 * Get the descriptive part of a single text header
	 *
	 * @param n Ordinal of text header
	 * @return The descriptive part of the text header
	 */
	public String getHeaderName(int n) {
		return this.headerNames.get(n);
	}

	/**
	 * Set the descriptive part of a single text header
	 *
	 * @param n Ordinal of text header
	 * @param name The descriptive part of the text header
	 */
	public void setHeaderName(int n, String name) {
		this.headerNames.set(n, name);
	}

	/**
	 * Get the value part of a single text header
	 *
	 * @param n Ordinal of text header
	 * @return The value part of the text header
	 */
	public String getHeaderValue(int n) {
		return this.headerValues.get(n);
	}

	public void setHeaderValue(int n, String value) {
		this.headerValues.set(n, value);
	}

	/**
	 * Get the block type
	 *
	 * @return The block type
	 */
	public int getBlockType() {
		return this.blockType;
	}

	/**
	 * Set the block type
	 *
	 * @param type The block type
	 */
	public void setBlockType(int type) {
		this.blockType = type;
	}

	/**
	 * Set whether long headers are wrapped
	 *
	 * @param wrap Flag to wrap headers
	 */
	public void setWrapHeaders(boolean wrap) {
		this.wrapHeaders = wrap;
	}

	/**
	 * Get the text part of the current block
	 *
	 * @return The cleartext
	 */
	public String getText() {
		return this.textBuffer.asString();
	}

	/**
	 * Set the text part of the current block
	 *
	 * @param str The cleartext
	 */
	public void setText(String str) {
		this.textBuffer.assign(str);
	}

	/**
	 * Get the concatenated hashes of the current block
	 *
	 * @return The hashes, separated by commas
	 */
	public String getHashes() {
		return this.hashes.asString();
	}

	/**
	 * Set the concatenated hashes of the current block
	 *
	 * @param h The hashes, separated by commas
	 */
	public void setHashes(String h) {
		this.hashes.assign(h);
	}

	/**
	 * Get the content of the current block
	 *
	 * @return The content bytes
	 */
	public byte[] getData() {
		return this.dataBuffer.bytes();
	}

	/**
	 * Get the length of content of the current block
	 *
	 * @return The content length
	 */
	public int getDataLength() {
		return this.dataBuffer.length();
	}

	/**
	 * Set the content of the current block
	 *
	 * @param data The content bytes
	 * @param length Number of bytes to use
	 */
	public void setData(byte[] data, int length) {
		this.dataBuffer.assign(data, length);
	}

	/**
	 * Load armor content and all available block headers into the object
	 *
	 * @param value An ASCII-armored string
	 * @param lookAhead If set to True, use read-ahead logic
	 * @throws ProtocolException if the armored text is malformed
	 */
	public void parseArmor(TextBuffer value, boolean lookAhead) throws ProtocolException {
		// Line-splitting loop: i ends on each newline, offset is the start of the current line;
		// with no newline left the last line runs to the end of the buffer.
		int i = 0;
		int offset;

		if (value.length() <= 0) {
			throw (new ProtocolException(101, Preferences2.getErrorMessage(101)));
		}

		resetState();

		TextBuffer line = new TextBuffer();
		TextBuffer content = new TextBuffer();

		String data = value.asString();

		// Read the next input line
		do {
			// Each pass hands one line to processLine, whose state change decides whether the
			// content goes to text, body or checksum.
			i = data.indexOf("\n", offset = i);
			if (i < 0) {
				i = value.length();
			}
			line.assign(data.substring(offset, i));
			Preferences2.trimLineBreaks(line);

			// Process the line buffer according to the current state
			content.clear();
			// processLine may change parseState, so the switch below acts on the state after this
			// line was consumed.
			processLine(line, content);

			switch (this.parseState) {
				case 2: // Cleartext
					this.textBuffer.append(content.bytes(), content.length());
					break;

				case 3: // Body
					// Add content to end of data buffer
					this.dataBuffer.append(content.bytes(), content.length());
					break;

				case 4: // Checksum
					TextBuffer crc = new TextBuffer();

					// Compare CRC and return an error if it is incorrect
					this.dataBuffer.decode();
					encodeChecksum(this.dataBuffer, crc);

					if (!crc.contentEquals(content.asString())) {
						throw (new ProtocolException(103, Preferences2.getErrorMessage(103)));
					}
					break;
			}
		} while ((++i <= value.length()) && (this.parseState != 5));

		// Reject the block if the parsing did not complete with an END and the block read was not read-ahead
		if ((this.parseState != 5) && (lookAhead == false || this.parseState != 0)) {
			throw (new ProtocolException(101, Preferences2.getErrorMessage(101)));
		}

		// When reading ahead, pass any data following this block in the same buffer
		if (lookAhead) {
			// Drops the consumed block so that the next call parses whatever follows it.
			value.removeFirst(i);
		}
	}

	/**
	 * Render the current object as an ASCII-armored text string
	 *
	 * @param value Buffer to receive the ASCII-armored text
	 */
	public void writeArmor(TextBuffer value) {
		TextBuffer crc = new TextBuffer();

		int type = this.blockType;
		// A signed message is written as a cleartext section followed by a separate signature
		// block, so the type switches to 5 once the text is out.
		if (type == 6) {
			// A PGP SIGNED MESSAGE starts with its hashes and cleartext
			writeHeader(type, value, true);

			// Format cleartext data and write it to the stream
			int i = 0;
			int offset;
			do {
				// Same splitting as parseArmor; each cleartext line is dash-escaped and ended with
				// CRLF.
				i = this.textBuffer.indexOfFrom("\n", offset = i);
				if (i < 0) {
					i = this.textBuffer.length();
				}

				TextBuffer line = new TextBuffer();
				line.assign(this.textBuffer.substring(offset), i - offset);

				// Format the line buffer
				formatLine(line);

				value.append(line.asString());
			} while (++i <= this.textBuffer.length());

			// Change block type to PGP SIGNATURE for the header
			type = 5;
		}

		writeHeader(type, value, false);

		// Write the encoded content
		value.appendEncoded(this.dataBuffer.bytes(), this.dataBuffer.length());

		// Ensure content has a trailing newline
		if (value.charAt(value.length() - 1) != '\n') {
			value.append("\r\n");
		}

		// Write the CRC checksum
		value.append("=");
		// Whole-block CRC, seeded inside encodeChecksum with the same start value that streaming
		// uses.
		encodeChecksum(this.dataBuffer, crc);
		value.append(crc.asString());
		value.append("\r\n");

		// Write the END tag
		value.append("-----END ");

		// Label of the block type
		value.append(armorLabel(type));

		// Write terminator
		value.append("-----");

		// Write line break
		value.append("\r\n");
	}

	/**
	 * Find the first text header with the specified name
	 *
	 * @param name The descriptive part of the text header
	 * @return Ordinal of the text header, or -1 if not found
	 */
	public int findHeader(String name) {
		if (Preferences2.isNullOrEmpty(name)) {
			return -1;
		}

		// Linear search; only the first matching name is returned, and an empty name always yields
		// -1.
		for (int i = 0; i < this.headerCount(); i++) {
			if (name.equals(this.getHeaderName(i))) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Set a reference to a handler for the TimeListener event.
	 *
	 * @param evHandler TimeListener event handler
	 */
	public void setListener(TimeListener evHandler) {
		this.listener = evHandler;
	}

	//*** Reading Support ***

	/**
	 * Begin reading the ArmorStream
	 *
	 * @param srcStream Source stream
	 * @param lenientInput Allow an empty stream
	 * @throws ProtocolException if the stream cannot be read or is malformed
	 */
	public void startReading(InputStream srcStream, boolean lenientInput) throws ProtocolException {
		resetState();

		this.inputStream = srcStream;
		// Seed for the streaming CRC24; it must equal the seed in encodeChecksum so streamed and
		// whole-block checksums agree.
		this.crc = 11994318;

		byte[] b = new byte[1];
		int bytesRead;

		try {
			// Attempt to read first byte:
			bytesRead = this.inputStream.read(b, 0, 1);

			// Empty stream not permitted (unless lenient):
			if (!lenientInput && (bytesRead < 1)) {
				throw (new ProtocolException(141, Preferences2.getErrorMessage(141)));
			}

			this.notifyProgress(bytesRead);
			// A first byte that fails the one-octet-length test is taken as unarmored input: the
			// byte is kept in inBuffer and type 99 switches all later reads to pass-through.
			if (bytesRead < 1 || !Preferences2.isOneOctetLength((byte) (b[0] & 0xff))) {
				// Not armored: keep the byte and pass the data through unchanged:
				if (bytesRead > 0) {
					this.inBuffer[this.inCount++] = (byte) (b[0] & 0xff);
				}
				this.blockType = 99;
				return;
			}
		} catch (IOException ex) {
			throw (new ProtocolException(115, "An I/O exception has occurred: " + ProtocolException.describe(ex)));
		}

		// Start the line with the byte already read:
		TextBuffer line = new TextBuffer();
		// The byte already consumed from the stream begins the first line, so it is not lost.
		line.assign(b, 1);

		// Parse stream for armored block, headers, and content:
		TextBuffer data = new TextBuffer();

		int bytesRead2;
		// Consumes the BEGIN line and the headers, stopping at the first cleartext, body or
		// checksum state so read() starts at content.
		do {
			bytesRead2 = this.readLine(line);
			if (bytesRead2 >= 0) {
				this.processLine(line, data);
			} else {
				throw (new ProtocolException(101, Preferences2.getErrorMessage(101)));
			}
			line.clear();
			data.clear();
		} while ((this.parseState != 2) && (this.parseState != 3) && (this.parseState != 4));
	}

	/**
	 * Read bytes from the current block
	 *
	 * @param buf Buffer to receive data
	 * @param count Maximum number of bytes to read
	 * @return Number of bytes read, -1 at EOB
	 * @throws ProtocolException if the data cannot be read
	 */
	@Override
	public int read(byte[] buf, int count) throws ProtocolException {
		return this.readBytes(buf, count, false);
	}

	/**
	 * Read bytes from the current block
	 *
	 * @param buf Buffer to receive data
	 * @param count Maximum number of bytes to read
	 * @param atEOB If true, stop reading at end-of-block
	 * @return Number of bytes read, -1 at EOB
	 * @throws ProtocolException if the data cannot be read
	 */
	public int readBytes(byte[] buf, int count, boolean atEOB) throws ProtocolException {
		// Read first byte:
		int currByte = this.readByte(atEOB);

		// Return -1 immediately if cannot read anything:
		if (currByte == -1) {
			return currByte;
		}

		int totalRead = 1;
		// One byte has already been placed in buf[0]; the loop fills up to count-1 more. A count
		// of 0 still returns one byte.
		int totalNeeded = count - 1;
		buf[0] = (byte) currByte;

		// Read subsequent bytes if more are requested:
		while (totalNeeded > 0) {
			// Read next block:
			if (this.readPos >= this.inCount) {
				// fillBuffer resets readPos and inCount; an empty refill means the end of the
				// block or the stream.
				this.fillBuffer(atEOB);

				// Stop if an empty block is returned:
				if (this.inCount == 0) {
					break;
				}
			}

			// Copy remaining bytes from input buffer:
			int bytesToCopy = totalNeeded < (this.inCount - this.readPos) ? totalNeeded : (this.inCount - this.readPos);
			Preferences2.copyBytes(this.inBuffer, this.readPos, buf, totalRead, bytesToCopy);

			totalNeeded -= bytesToCopy;
			this.readPos += bytesToCopy;
			totalRead += bytesToCopy;
		}

		return totalRead;
	}

	/**
	 * Read a single byte from the current block
	 *
	 * @return The byte read, -1 at EOB
	 * @throws ProtocolException if the data cannot be read
	 */
	@Override
	public int read() throws ProtocolException {
		return this.readByte(false);
	}

	/**
	 * Read a single byte from the current block
	 *
	 * @param atEOB If true, stop reading at end-of-block
	 * @return The byte read, -1 at EOB
	 * @throws ProtocolException if the data cannot be read
	 */
	public int readByte(boolean atEOB) throws ProtocolException {
		// Read the next block of bytes:
		if (this.readPos >= this.inCount) {
			this.fillBuffer(atEOB);

			// Stop if an empty block is returned:
			if (this.inCount == 0) {
				return -1;
			}
		}

		return (this.inBuffer[this.readPos++] & 0xff);
	}

	//*** Writing Support ***

	/**
	 * Begin writing the ArmorStream
	 *
	 * @param destStream Destination stream
	 * @throws ProtocolException if the header cannot be written
	 */
	public void startWriting(OutputStream destStream) throws ProtocolException {
		this.out = destStream;
		this.pending.clear();
		this.readPos = 0;
		this.inCount = 0;
		this.scanPos = 0;
		this.outCount = 0;
		this.crc = 11994318;

		if (this.blockType == 99) {
			return;
		}

		// Signed output begins in cleartext state; flushPending moves it to body (3) after writing
		// the signature header.
		this.parseState = ((this.blockType == 6) ? 2 : 3);

		// Render the header text and write it to the end of the buffer:
		TextBuffer block = new TextBuffer();
		// For a signed message only the Hash header goes out here; the other headers follow with
		// the signature header.
		this.writeHeader(this.blockType, block, (this.blockType == 6) ? true : false);

		this.writeRaw(block.bytes(), 0, block.length());
	}

	/**
	 * Complete the current block
	 *
	 * @param atEOF Not used
	 * @throws ProtocolException if the footer cannot be written
	 */
	@Override
	public void setFinal(boolean atEOF) throws ProtocolException {
		TextBuffer block;

		if (this.blockType == 99) {
			return;
		}

		// Flush all buffered data:
		this.flushPending(false);

		// End the current line:
		if (this.pending.length() > 0) {
			this.pending.append("\r\n");
			this.writeRaw(this.pending.bytes(), 0, this.pending.length());
			this.pending.clear();
		}

		// Render the footer text and write it to the end of the buffer:
		block = new TextBuffer();

		TextBuffer ec = new TextBuffer();
		block.append("=");
		// Footer uses the running CRC built up in flushPending over every raw byte written.
		encodeCrc24(this.crc, ec);
		block.append(ec.asString());
		block.append("\r\n");

		block.append("-----END ");
		// The footer of a signed message closes the signature block, not the signed message.
		block.append(armorLabel((this.blockType == 6) ? 5 : this.blockType));
		block.append("-----");
		block.append("\r\n");

		this.writeRaw(block.bytes(), 0, block.length());

		this.parseState = 5;
	}

	/**
	 * Write bytes to the current block
	 *
	 * @param data Buffer containing data
	 * @param length Number of bytes to write
	 * @throws ProtocolException if the data cannot be written
	 */
	@Override
	public void write(byte[] data, int length) throws ProtocolException {
		this.writeBytes(data, length, false);
	}

	/**
	 * Write bytes to the current block
	 *
	 * @param data Buffer containing data
	 * @param length Number of bytes to write
	 * @param inCleartext Indicates if writing in cleartext
	 * @throws ProtocolException if the data cannot be written
	 */
	public void writeBytes(byte[] data, int length, boolean inCleartext) throws ProtocolException {
		if (this.blockType == 99) {
			// No armoring; write bytes directly to output stream:
			this.writeRaw(data, 0, length);
			return;
		}

		// Copy input data into input buffer:
		for (int offset = 0; length > 0; offset += 0) {
			// Flush the buffer when it is full:
			if ((inCleartext ? this.outCount : this.inCount) >= 1572864) {
				this.flushPending(inCleartext);
			}

			int bytesToCopy = Preferences2.minInt(length, 1572864 - (inCleartext ? this.outCount : this.inCount));

			// Append bytes to buffer:
			Preferences2.copyBytes(data, offset, (inCleartext ? this.outBuffer : this.inBuffer), (inCleartext ? this.outCount : this.inCount), bytesToCopy);

			// Account for data now present in buffer:
			if (inCleartext) {
				this.outCount += bytesToCopy;
			} else {
				this.inCount += bytesToCopy;
			}

			length -= bytesToCopy;
			offset += bytesToCopy;
		}
	}

	/**
	 * Flush bytes from the current block to the output stream
	 *
	 * @throws ProtocolException if the data cannot be written
	 */
	@Override
	public void flush() throws ProtocolException {
		// Flush a full buffer first:
		if (this.inCount >= 1572864) {
			this.flushPending(false);
		}

		// Force output stream to be written:
		try {
			this.out.flush();
		} catch (IOException ex) {
			TextBuffer msg = new TextBuffer();
			msg.assign("An I/O exception has occurred: ");
			msg.append(ProtocolException.describe(ex));
			throw (new ProtocolException(ex, 116, msg.asString()));
		}
	}

	//*** Internal Methods ***

	/**
	 * Resets a newly-initialized or reused ArmorStream
	 */
	private void resetState() {
		this.headerNames.clear();
		this.headerValues.clear();
		this.dataBuffer.clear();
		this.hashes.clear();
		this.textBuffer.clear();
		this.blockType = 0;
		this.parseState = 0;
		// Base64 body lines are 64 characters; header wrapping uses the same width.
		this.lineLength = 64;
		this.firstLine = true;
		this.wrapHeaders = true;
		this.pending.clear();
		this.readPos = 0;
		this.inCount = 0;
		this.scanPos = 0;
		this.outCount = 0;
		this.crc = 0;
	}

	/**
	 * Fills the buffer with binary or decoded armored data
	 *
	 * @param atEOB If true, stop reading at the end of the block
	 * @throws ProtocolException if the data cannot be read or is malformed
	 */
	private void fillBuffer(boolean atEOB) throws ProtocolException {
		this.readPos = 0;
		this.inCount = 0;

		if (this.blockType == 99) {
			// No armoring; directly read bytes from input stream into output buffer:
			try {
				// Pass-through reads are capped at 101 bytes per refill.
				this.inCount = this.inputStream.read(this.inBuffer, 0, 101);
				if (this.inCount < 0) {
					this.inCount = 0;
				}
				this.notifyProgress(this.inCount);
			} catch (IOException ex) {
				throw (new ProtocolException(115, "An I/O exception has occurred: " + ProtocolException.describe(ex)));
			}

			return;
		}

		if (this.inputStream == null) {
			throw (new ProtocolException(101, Preferences2.getErrorMessage(101)));
		}

		// Flush any pending data into the input buffer:
		if (this.pending.length() >= 1572864) {
			Preferences2.copyBytes(this.pending.bytes(), 0, this.inBuffer, this.inCount, 1572864);
			this.inCount += 1572864;
			this.pending.removeFirst(this.inCount);
		} else if (this.pending.length() > 0) {
			Preferences2.copyBytes(this.pending.bytes(), 0, this.inBuffer, this.inCount, this.pending.length());
			this.inCount += this.pending.length();
			this.pending.clear();
		}

		// Parse stream for content until enough has been read to fill the buffer:
		TextBuffer line = new TextBuffer();
		TextBuffer data = new TextBuffer();
		TextBuffer crc = new TextBuffer();

		int bytesRead;
		// Keeps going while the block is unfinished and space is left; in the content states it
		// continues only in the state that atEOB selects (2 when true, 3 when false), so the other
		// section ends the fill.
		while ((this.parseState != 5) && (this.inCount < 1572864) && ((this.parseState != 3 && this.parseState != 2) || this.parseState == (atEOB ? 2 : 3))) {
			line.clear();
			data.clear();

			bytesRead = this.readLine(line);
			if (bytesRead >= 0) {
				this.processLine(line, data);
			} else {
				if (this.parseState == 5) {
					break;
				}

				throw (new ProtocolException(101, Preferences2.getErrorMessage(101)));
			}

			// Extract either body content or checksum:
			if (this.parseState == 3 || this.parseState == 2) {
				// Only what fits is copied; the rest goes to pending for the next fill.
				int insertCount = ((1572864 - this.inCount) < data.length()) ? (1572864 - this.inCount) : data.length();

				// Save any bytes that don't fit:
				if (data.length() > insertCount) {
					this.pending.assign(data.tail(insertCount), data.length() - insertCount);
				} else {
					insertCount = data.length();
				}

				// Copy new decoded bytes to output buffer:
				Preferences2.copyBytes(data.bytes(), 0, this.inBuffer, this.inCount, insertCount);
				this.inCount += insertCount;
			} else if (this.parseState == 4) {
				crc.append(data);
			}
		}

		// Update the CRC checksum with the new data:
		if (!atEOB && this.inCount > 0) {
			TextBuffer bin = new TextBuffer();
			bin.assign(this.inBuffer, this.inCount);
			bin.decode();

			this.crc = crc24Of(bin, this.crc);

			// Write the binary array to the buffer:
			Preferences2.copyBytes(bin.bytes(), 0, this.inBuffer, 0, bin.length());
			this.inCount = bin.length();
		}

		// Reject the block if the CRC was present but incorrect:
		if (crc.length() > 0) {
			TextBuffer crcString = new TextBuffer();
			encodeCrc24(this.crc, crcString);

			if (!crc.contentEquals(crcString.asString())) {
				throw (new ProtocolException(103, Preferences2.getErrorMessage(103)));
			}
		}
	}

	/**
	 * Reads the next newline-terminated string
	 *
	 * @param value Return buffer
	 * @return Number of characters read, -1 at EOF
	 */
	private int readLine(TextBuffer value) {
		int bytesRead = -1;
		boolean endOfStream = false;

		while (!endOfStream) {
			// Keep reading into the value buffer until a newline is reached:
			while (this.scanPos < this.outCount) {
				// The newline byte is appended before the break, and trimLineBreaks removes it
				// later.
				value.append(this.outBuffer[this.scanPos]);
				if (this.outBuffer[this.scanPos] == 10) {
					break;
				}
				this.scanPos++;
			}

			// Stop reading if a newline wasn't reached:
			if (this.scanPos >= this.outCount) {
				// Read the next bytes into the output buffer:
				this.scanPos = 0;
				// Refills the whole buffer; any partial line already collected in value is kept
				// and extended.
				this.outCount = 1572864;

				try {
					this.outCount = this.inputStream.read(this.outBuffer, 0, this.outCount);
					this.notifyProgress(this.outCount);
				} catch (IOException ex) {
					throw (new ProtocolException(115, "An I/O exception has occurred: " + ProtocolException.describe(ex)));
				}

				if (this.outCount <= 0) {
					// End of stream:
					endOfStream = true;
					break;
				}

				continue;
			}

			// Line is terminated:
			this.scanPos++;

			// Trim line-break from end of value:
			Preferences2.trimLineBreaks(value);
			bytesRead = value.length();

			break;
		}

		// A last line with no newline still counts as a line; -1 only when nothing at all was
		// read.
		if (endOfStream) {
			if (value.length() > 0) {
				// If we reached the EOF but value has data, consider it a valid line:
				bytesRead = value.length();
			}
		}

		return bytesRead;
	}

	/**
	 * Parses the current line and determines the action to take
	 *
	 * @param line Current line buffer
	 * @param content Item to store content with
	 */
	private void processLine(TextBuffer line, TextBuffer content) {
		if (this.parseState != 2) {
			// Cleartext lines are left untrimmed so that significant whitespace survives.
			line.trim();
		}

		switch (this.parseState) {
			case 0: // Block not started
				if (line.length() > 0) {
					if (!line.startsWith("-----BEGIN ")) {
						throw (new ProtocolException(101, Preferences2.getErrorMessage(101)));
					}

					// Identify the block type from the tag:
					line.dropChars(Preferences2.lengthOfString("-----BEGIN "));

					for (this.blockType = 0; this.blockType < 7; this.blockType++) {
						if (line.startsWith(armorLabel(this.blockType)) && !(this.blockType == 0 && line.startsWith(armorLabel(3)))) {
							if (this.blockType == 3 || this.blockType == 4) {
								// Types 3 and 4 share one label; a '/' in the tag picks 3,
								// otherwise 4.
								this.blockType = (line.indexOf("/") > 0) ? 3 : 4;
							}
							break;
						}
					}

					// No label matched, so blockType ran past the last known type.
					if (this.blockType >= 7) {
						throw (new ProtocolException(102, Preferences2.getErrorMessage(102)));
					}

					// Start reading header:
					this.parseState = 1;
				}
				break;

			case 1: // Header
				// If the line has contents, attempt to read the header
				if (line.length() > 0) {
					// Headers need the exact ": " separator; a line without one is a protocol
					// error.
					int i = line.indexOf(": ");

					if (i < 0) {
						throw (new ProtocolException(101, Preferences2.getErrorMessage(101)));
					}

					TextBuffer name = new TextBuffer();
					TextBuffer text = new TextBuffer();
					name.assign(line.asString(), i);
					text.assign(line.substring(i + 2));

					// If cleartext, handle hashes specially:
					if (this.blockType == 6) {
						if (!name.contentEquals("Hash")) {
							throw (new ProtocolException(104, Preferences2.getErrorMessage(104)));
						}

						// Concatenate hash with any previous ones:
						if (this.hashes.length() > 0) {
							this.hashes.append(",");
						}
						this.hashes.append(text.asString());
						break;
					}

					// Append to an existing header or add a new one:
					i = this.findHeader(name.asString());
					if (i >= 0) {
						TextBuffer combined = new TextBuffer();
						combined.assign(this.getHeaderValue(i));
						combined.append(text.asString());
						text.assign(combined.asString());
					} else {
						i = this.headerCount();
						// Grows both lists by one slot, which the set calls below fill.
						this.removeHeader(i+1);
					}

					this.setHeaderName(i, name.asString());
					this.setHeaderValue(i, text.asString());
				} else {
					// If no data, see if we are in a signed message block:
					this.parseState = (this.blockType == 6) ? 2 : 3;
				}

				break;

			case 2: // Cleartext
				if (this.blockType != 6) {
					throw (new ProtocolException(101, Preferences2.getErrorMessage(101)));
				}

				// Check for a message block:
				if (line.startsWith("-----BEGIN ")) {
					// The signature block must follow the cleartext:
					line.dropChars(Preferences2.lengthOfString("-----BEGIN "));
					if (!line.startsWith(armorLabel(5))) {
						throw (new ProtocolException(104, Preferences2.getErrorMessage(104)));
					}
					this.blockType = 5;

					// Start reading header:
					this.parseState = 1;

					break;
				}

				// Remove dash escaping and add line breaks between lines:
				if (line.startsWith("- ")) {
					line.dropChars(Preferences2.lengthOfString("- "));
				}
				// CRLF goes between lines, never after the last one, so the cleartext has no
				// trailing line break.
				if (this.firstLine) {
					this.firstLine = false;
				} else {
					content.append("\r\n");
				}

				// Append to the cleartext string:
				content.append(line.bytes(), line.length());

				break;

			case 3: // Body
				// Handle the CRC:
				if (line.startsWith("=") && line.length() == 5) {
					// Add the checksum to the content buffer:
					content.append(line.tail(1), 4);
					this.parseState = 4;
				} else {
					// Check for an END tag, otherwise add the line to the body
					if (line.startsWith("-----END ")) {
						this.parseEnd(line);

						// Decode the collected body
						if (this.parseState == 5) {
							this.dataBuffer.decode();
						}
					} else {
						content.append(line.bytes(), line.length());
					}
				}
				break;

			case 4: // Checksum
				this.parseEnd(line);
				break;
		}
	}

	/**
	 * Examines the current line, which should contain the block END tag,
	 * and updates the parse state accordingly.
	 *
	 * @param line The line that is the tail end of the textblock
	 */
	private void parseEnd(TextBuffer line) {
		if (line.length() > 0) {
			// Check for the END tag:
			if (!line.startsWith("-----END ")) {
				throw (new ProtocolException(101, Preferences2.getErrorMessage(101)));
			}

			line.dropChars(Preferences2.lengthOfString("-----END "));
			if (!line.startsWith(armorLabel(this.blockType))) {
				throw (new ProtocolException(101, Preferences2.getErrorMessage(101)));
			}

			// Block is complete:
			this.parseState = 5;

			// A cleartext part was read, so this is a signed message:
			if (!this.firstLine) {
				this.blockType = 6;
			}
		}
	}

	/**
	 * Writes the armored text header to the current block
	 *
	 * @param type Block type
	 * @param block Buffer to receive header
	 * @param sign Indicates if signing
	 * @throws ProtocolException if the header cannot be rendered
	 */
	private void writeHeader(int type, TextBuffer block, boolean sign) throws ProtocolException {
		// Header:
		block.append("-----BEGIN ");
		block.append(armorLabel(type));
		block.append("-----");
		block.append("\r\n");

		// Hashes:
		if (sign) {
			if (this.hashes.length() > 0) {
				block.append("Hash");
				block.append(": ");
				block.append(this.hashes.asString());
				if (block.charAt(block.length() - 1) != '\n') {
					block.append("\r\n");
				}
			}
		} else {
			// Headers:
			for (int i = 0; i < this.headerCount(); i++) {
				TextBuffer name = new TextBuffer();
				TextBuffer text = new TextBuffer();

				name.assign(this.getHeaderName(i));
				text.assign(this.getHeaderValue(i));

				// Splits a long value over several lines of the same name; parsing joins them back
				// by appending. For example, name "Comment" (7) with lineLength 64 leaves 55 value
				// characters per line.
				while (this.wrapHeaders && (this.lineLength - name.length() - Preferences2.lengthOfString(": ") > 0) && (text.length() + name.length() + Preferences2.lengthOfString(": ") > this.lineLength)) {
					block.append(name.asString());
					block.append(": ");
					block.appendChars(text.asString(), (this.lineLength - name.length() - Preferences2.lengthOfString(": ")));
					if (block.charAt(block.length() - 1) != '\n') {
						block.append("\r\n");
					}

					text.dropChars(this.lineLength - name.length() - Preferences2.lengthOfString(": "));
				}

				block.append(name.asString());
				block.append(": ");
				block.append(text.asString());
				if (block.charAt(block.length() - 1) != '\n') {
					block.append("\r\n");
				}
			}
		}

		// End of headers:
		block.append("\r\n");
	}

	/**
	 * Write a set of bytes to the output stream
	 *
	 * @param buf Byte array
	 * @param offset Position in the array to begin writing from
	 * @param length Number of bytes to write
	 * @throws ProtocolException if the data cannot be written
	 */
	private void writeRaw(byte[] buf, int offset, int length) {
		try {
			this.out.write(buf, offset, length);
		} catch (IOException ex) {
			TextBuffer msg = new TextBuffer();
			msg.assign("An I/O exception has occurred: ");
			msg.append(ProtocolException.describe(ex));
			throw (new ProtocolException(ex, 116, msg.asString()));
		}
	}

	/**
	 * Writes buffered cleartext and encoded data to the output stream
	 * @param skip If true, keep an unterminated cleartext line for the next pass
	 * @throws ProtocolException if the data cannot be written
	 */
	private void flushPending(boolean skip) throws ProtocolException {
		// Copy any buffered text content, pad it, and write it:
		if (this.outCount > 0) {
			// Copy any pending data into the output line, and flush whatever is complete:
			TextBuffer line = new TextBuffer();
			line.append(this.pending);
			this.pending.clear();

			// Writes each completed cleartext line as soon as its newline is seen; the part after
			// the last newline stays in line.
			for (int i = 0; i < this.outCount; i++) {
				line.append(this.outBuffer[i]);

				// Line is terminated:
				if (this.outBuffer[i] == 10) {

					// Pad the line:
					this.formatLine(line);

					// Write line to the output stream:
					this.writeRaw(line.bytes(), 0, line.length());
					line.clear();
				}
			}

			this.outCount = 0;

			if (line.length() > 0) {
				if (skip) {
					// Save pending text:
					this.pending.append(line);
				} else {
					// Pad and flush the line:
					this.formatLine(line);

					// Write line to the output stream:
					this.writeRaw(line.bytes(), 0, line.length());
				}
			} else {
				// No unterminated text is left; end the line unless keeping text for the next pass:
				if (!skip) {
					this.writeRaw(CRLF, 0, 2);
				}
			}
		}

		// Once cleartext is finished, the signature header is emitted once and the state moves to
		// body so it is not repeated.
		if (!skip && this.parseState == 2) {
			// Render the header text and write it to the end of the buffer:
			TextBuffer block = new TextBuffer();
			this.writeHeader(5, block, false);

			this.writeRaw(block.bytes(), 0, block.length());

			this.parseState = 3;
		}

		if (this.inCount > 0) {
			// Update the checksum:
			this.crc = updateCrc24(this.inBuffer, this.inCount, this.crc);

			// Encode the data and copy it to the output buffer:
			this.pending.append(StringUtil.encodeBase64Bytes(this.inBuffer, 0, this.inCount, false));
			this.inCount = 0;

			// Write all complete lines:
			int offset = 0;
			int i = this.pending.length();
			byte[] buf = this.pending.bytes();

			// Writes only full 64-character lines; the remainder waits in pending for more data or
			// for setBlocking.
			for (; i >= this.lineLength; i -= this.lineLength) {
				this.writeRaw(buf, offset, this.lineLength);
				this.writeRaw(CRLF, 0, 2);

				offset += this.lineLength;
			}

			// Strip written data from the output buffer:
			this.pending.removeFirst(offset);
		}
	}

	/**
	 * Dash-escapes a cleartext signature line and terminates it
	 *
	 * @param line Buffer containing cleartext
	 */
	private void formatLine(TextBuffer line) {
		Preferences2.trimLineBreaks(line);

		// Dash-escaping keeps a cleartext line from being read as a BEGIN or END tag.
		if (line.startsWith("-")) {
			TextBuffer tmp = new TextBuffer();
			tmp.assign("- ");
			tmp.append(line.asString());

			line.assign(tmp.asString());
		}

		line.append("\r\n");
	}

	/**
	 * Notifies subscribers of processing progress
	 *
	 * @param pos Position
	 */
	private void notifyProgress(long pos) {
		if (this.listener != null) {
			this.listener.onTime(pos);
		}
	}

	/**
	 * Returns the armor type label for the specified type
	 *
	 * @param type Type
	 * @return The armor label, or an empty string for an unknown type
	 */
	private static String armorLabel(int type) {
		String result = "";

		switch (type) {
			case 6:
				result = "PGP SIGNED MESSAGE";
				break;

			case 0:
				result = "PGP MESSAGE";
				break;

			case 1:
				result = "PGP PUBLIC KEY BLOCK";
				break;

			case 2:
				result = "PGP PRIVATE KEY BLOCK";
				break;

			case 5:
				result = "PGP SIGNATURE";
				break;

			case 3:
			case 4:
				result = "PGP MESSAGE, PART ";
				break;
		}

		return result;
	}

	/**
	 * Returns the current CRC24 checksum of the specified array
	 *
	 * @param value A TextBuffer object
	 * @param crc The previous checksum value
	 * @return The updated CRC checksum
	 */
	private static int crc24Of(TextBuffer value, int crc) {
		return updateCrc24(value.bytes(), value.length(), crc);
	}

	/**
	 * Updates a CRC24 checksum from the specified array
	 *
	 * @param array The byte array to compute the hash of
	 * @param length Number of bytes to use
	 * @param crc The previous checksum value
	 * @return The updated CRC checksum
	 */
	private static int updateCrc24(byte[] array, int length, int crc) {
		int result = crc;

		if (length <= 0) {
			return result;
		}

		for (int i = 0; i < length; ) {
			// Table-driven CRC24; the upper bits of result are not masked here, and encodeCrc24
			// keeps only the low 24 bits.
			result = (result << 8) ^ Preferences2.crc24Table[((result >> 16) ^ array[i++]) & 0xFF];
		}

		return result;
	}

	/**
	 * Encodes a CRC24 checksum as text
	 *
	 * @param crc The checksum value
	 * @param value Return buffer
	 */
	private static void encodeCrc24(int crc, TextBuffer value) {
		// The 24-bit CRC becomes 3 bytes, which encode to the 4 characters checked on parse.
		int num1 = crc & 0xFFFFFF;
		TextBuffer buffer1 = new TextBuffer();

		Preferences2.appendLongBytes(buffer1, num1, 3);

		value.clear();
		value.appendEncoded(buffer1.bytes(), 3);
	}

	/**
	 * Generates a checksum for the specified value
	 *
	 * @param value A TextBuffer object
	 * @param checksum Return buffer
	 */
	private static void encodeChecksum(TextBuffer value, TextBuffer checksum) {
		int num1 = crc24Of(value, 11994318);

		encodeCrc24(num1, checksum);
	}

}
