package SelveVik;

/**
 * Maintains a sequence of bytes.
 */
class ByteBuilder {
	/** Grows the buffer by repeated doubling. */
	private boolean doubling = false;

	public void setDoubling(boolean value) {
		doubling = value;
	}

	private String encoding;
	private int capacity;
	private int length;
	private byte[] buffer;

	/**
	 * Instantiates a new instance.
	 */
	ByteBuilder() {
		this(256);
	}

	/**
	 * Instantiates a new instance.
	 * 
	 * @param value
	 *            the value.
	 */
	ByteBuilder(byte[] value) {
		this(value, 0, value.length);
	}

	/**
	 * Instantiates a new instance.
	 * 
	 * @param value
	 *            the value.
	 * @param start
	 *            the {@code int} position.
	 * @param len
	 *            the {@code int} length.
	 */
	ByteBuilder(byte[] value, int start, int len) {
		this(256);
		assign(value, start, len);
	}

	/**
	 * Instantiates a new instance.
	 * 
	 * @param initialCapacity
	 *            the {@code int} capacity.
	 */
	ByteBuilder(int initialCapacity) {
		buffer = new byte[initialCapacity];
		capacity = initialCapacity;
	}

	/**
	 * Sets the encoding to use.
	 * 
	 * @param value
	 *            the {@code String}.
	 * @return this object.
	 */
	public ByteBuilder setEncoding(String value) {
		encoding = value;
		return this;
	}

	/**
	 * Resets to the initial state.
	 */
	public void reset() {
		length = 0;
		// A buffer grown past the configured capacity is swapped for a new one, so reset also
		// releases the extra memory.
		if (buffer.length != capacity) {
			buffer = new byte[capacity];
		}
	}

	/**
	 * Zeroes the logical size.
	 */
	public void clearLength() {
		length = 0;
	}

	// The names other buffer classes use for the same operations.
	public void clear() {
		reset();
	}

	public int getLength() {
		return length();
	}

	public byte[] getBytes() {
		return toBytes();
	}

	/**
	 * Sets the capacity.
	 * 
	 * @param newCapacity
	 *            the {@code int}.
	 */
	public void setCapacity(int newCapacity) {
		capacity = newCapacity;
		reset();
	}

	/**
	 * Assigns the specified value.
	 * 
	 * @param value
	 *            the value.
	 * @param offset
	 *            the {@code int} offset.
	 * @param len
	 *            the {@code int} length.
	 * @return this object.
	 */
	public ByteBuilder assign(byte[] value, int offset, int len) {
		// The copy stays in place only while the buffer is strictly larger than len; an exact fit
		// also allocates a fresh array.
		if (buffer.length > len) {
			System.arraycopy(value, offset, buffer, 0, len);
		} else {
			buffer = StringUtil.copyBytes(value, offset, len);
		}
		length = len;
		return this;
	}

	/**
	 * Assigns the specified value.
	 * 
	 * @param value
	 *            the value.
	 * @param len
	 *            the {@code int} length.
	 * @return this object.
	 */
	public ByteBuilder assign(byte[] value, int len) {
		return assign(value, 0, len);
	}

	/**
	 * Sets the associated value.
	 * 
	 * @param value
	 *            the value
	 * @return this object.
	 */
	public ByteBuilder assign(byte[] value) {
		return assign(value, value.length);
	}

	/**
	 * Assigns the specified value.
	 * 
	 * @param value
	 *            the {@code String}.
	 * @return this object.
	 */
	public ByteBuilder assignString(String value) {
		return assign(StringUtil.encodeString(value, encoding));
	}

	/**
	 * Assigns the value when empty, otherwise appends it.
	 * 
	 * @param value
	 *            the value.
	 * @return this object.
	 */
	public ByteBuilder put(byte[] value) {
		// While the builder is empty, put replaces the content and may adopt a new array;
		// otherwise it appends.
		return this.length == 0 ? assign(value) : append(value);
	}

	/**
	 * Assigns the value when empty, otherwise appends it.
	 * 
	 * @param value
	 *            the value.
	 * @param start
	 *            the {@code int} position.
	 * @param len
	 *            the {@code int} length.
	 * @return this object.
	 */
	public ByteBuilder put(byte[] value, int start, int len) {
		return this.length == 0 ? assign(value, start, len) : append(value, start, len);
	}

	/**
	 * Adds new content to the end.
	 * 
	 * @param value
	 *            the {@code String}.
	 * @return this object.
	 * @throws ProviderException
	 *             on error.
	 */
	public ByteBuilder append(String value) throws ProviderException {
		return append(StringUtil.encodeString(value, encoding));
	}

	/**
	 * Adds new content to the end.
	 * 
	 * @param value
	 *            the value.
	 * @return the {@code ByteBuilder}.
	 */
	public ByteBuilder append(byte[] value) {
		return append(value, 0, value.length);
	}

	/**
	 * Adds new content to the end.
	 * 
	 * @param value
	 *            the value.
	 * @param start
	 *            the {@code int} position.
	 * @param end
	 *            the {@code int} ending position.
	 * @return this object.
	 */
	public ByteBuilder append(byte[] value, int start, int end) {
		// The third argument is an end index, not a length: append(v, 2, 5) copies 3 bytes. A null
		// array is ignored without error.
		if (null != value) {
			int vlen = end - start;
			ensureCapacity(vlen);
			System.arraycopy(value, start, buffer, this.length, vlen);
			this.length += vlen;
		}
		return this;
	}

	/**
	 * Appends the specified int.
	 * 
	 * @param value
	 *            the {@code int}.
	 * @return this object.
	 */
	public ByteBuilder appendInt(int value) {
		return append(StringUtil.intToBytes(value));
	}

	/**
	 * Appends the specified short.
	 * 
	 * @param value
	 *            the {@code int}.
	 * @param numBytes
	 *            the {@code int} quantity.
	 * @return this object.
	 */
	public ByteBuilder appendShort(int value, int numBytes) {
		return append(StringUtil.intToBytes(value, numBytes));
	}

	/**
	 * Appends the specified long.
	 * 
	 * @param value
	 *            the {@code long}.
	 * @return this object.
	 */
	public ByteBuilder appendLong(long value) {
		return append(StringUtil.longToBytes(value, 8));
	}

	/**
	 * Appends the specified byte.
	 * 
	 * @param value
	 *            the {@code byte}.
	 * @return this object.
	 */
	public ByteBuilder appendByte(byte value) {
		ensureCapacity(1);
		buffer[length++] = value;
		return this;
	}

	/**
	 * Removes an entry.
	 * 
	 * @param start
	 *            the {@code int}.
	 * @param end
	 *            the {@code int}.
	 * @return this object.
	 */
	public ByteBuilder removeRange(int start, int end) {
		if (0 <= start && start < end && end <= this.length) {
			System.arraycopy(buffer, end, buffer, start, this.length - end);
			this.length -= (end - start);
		}
		return this;
	}

	/**
	 * Inserts content at the specified position.
	 * 
	 * @param value
	 *            the {@code byte[]} block.
	 * @param start
	 *            the {@code int}.
	 * @return this object.
	 */
	public ByteBuilder insert(byte[] value, int start) {
		// Appending first makes room for the new bytes, then the tail is shifted right and the
		// value is copied into the gap.
		int old = this.length;
		append(value);
		// If start is out of range, the value simply stays appended at the end.
		if (0 <= start && start < this.length) {
			System.arraycopy(buffer, start, buffer, start + value.length, old - start);
			System.arraycopy(value, 0, buffer, start, value.length);
		}
		return this;
	}

	/**
	 * Removes everything from the specified position on.
	 * 
	 * @param value
	 *            the {@code int}.
	 * @return this object.
	 */
	public ByteBuilder removeFrom(int value) {
		return removeRange(value, this.length);
	}

	/**
	 * Replaces all occurrences of a value.
	 * 
	 * @param existing
	 *            the {@code byte[]} array to replace.
	 * @param newValue
	 *            the {@code byte[]} array to replace with.
	 * @param start
	 *            the {@code int} starting position.
	 * @return this object.
	 */
	public ByteBuilder replace(byte[] existing, byte[] newValue, int start) {
		if (0 <= start && start < this.length) {
			// The search resumes after each inserted replacement, so a replacement that contains
			// the search bytes is not matched again.
			for (int pos; (pos = indexOf(existing, start)) != -1;) {
				int old = pos + existing.length;
				int v = pos + newValue.length;
				int lendiff = v - old;
				// When the replacement is shorter, lendiff is negative and no growth happens; the
				// tail moves left instead.
				ensureCapacity(lendiff);
				System.arraycopy(buffer, old, buffer, v, this.length - old);
				System.arraycopy(newValue, 0, buffer, pos, newValue.length);
				start = pos + newValue.length;
				this.length += lendiff;
			}
		}
		return this;
	}

	/**
	 * Replaces all occurrences of a value.
	 * 
	 * @param existing
	 *            the {@code byte[]} array to replace.
	 * @param newValue
	 *            the {@code byte[]} array to replace with.
	 * @return this object.
	 */
	public ByteBuilder replace(byte[] existing, byte[] newValue) {
		return replace(existing, newValue, 0);
	}

	/**
	 * Ensures room for additional bytes.
	 * 
	 * @param capacity
	 *            the {@code int} number of bytes to add.
	 */
	private void ensureCapacity(int capacity) {
		int required = this.length + capacity;
		if (this.buffer.length < required) {
			// Growth normally adds a quarter: if 100 bytes are needed, 125 are allocated. With
			// doubling on, a 64-byte buffer grows to 128, 256 and so on.
			int newCapacity = required + (required / 4);
			if (doubling) {
				newCapacity = this.buffer.length;
				while (newCapacity < required) {
					newCapacity *= 2;
				}
			}
			try {
				byte[] newBuf = new byte[newCapacity];
				System.arraycopy(this.buffer, 0, newBuf, 0, this.length);
				this.buffer = newBuf;
			} catch (OutOfMemoryError e) {
				// Running out of heap is turned into a ProviderException so callers only deal with
				// that exception type.
				throw new ProviderException("Java heap space out of memory.");
			}
		}
	}

	/**
	 * Determines whether the value starts with the contents of another.
	 * 
	 * @param value
	 *            the value.
	 * @return {@code true} if the starting bytes match, {@code false} otherwise.
	 */
	public boolean startsWith(byte[] value) {
		if (this.length < value.length) {
			return false;
		}
		for (int i = 0; i < value.length; i++) {
			if (this.buffer[i] != value[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Determines whether a value starts with the contents of another.
	 * 
	 * @param lvalue
	 *            the value.
	 * @param rvalue
	 *            the value.
	 * @return {@code true} if the starting bytes match, {@code false} otherwise.
	 */
	public static boolean startsWith(byte[] lvalue, byte[] rvalue) {
		if (lvalue.length < rvalue.length) {
			return false;
		}
		for (int i = 0; i < rvalue.length; i++) {
			if (lvalue[i] != rvalue[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Determines whether a value ends with the contents of another.
	 * 
	 * @param lvalue
	 *            the value to test.
	 * @param rvalue
	 *            the value to use.
	 * @return {@code true} if the ending bytes match, {@code false} otherwise.
	 */
	public static boolean endsWith(byte[] lvalue, byte[] rvalue) {
		if (lvalue.length < rvalue.length) {
			return false;
		}
		for (int i = 1; i <= rvalue.length; i++) {
			if (lvalue[lvalue.length - i] != rvalue[rvalue.length - i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the starting index of the first occurrence of a value.
	 * 
	 * @param lvalue
	 *            the value to test.
	 * @param rvalue
	 *            the value to use.
	 * @param start
	 *            the {@code int} position.
	 * @return the {@code int} position.
	 */
	public static int indexOf(byte[] lvalue, byte[] rvalue, int start) {
		return indexOf(lvalue, rvalue, start, lvalue.length);
	}

	/**
	 * Returns the starting index of the first occurrence of a value.
	 * 
	 * @param lvalue
	 *            the value to test.
	 * @param rvalue
	 *            the value to use.
	 * @param start
	 *            the {@code int} position.
	 * @param end
	 *            the {@code int} position.
	 * @return the {@code int} position.
	 */
	public static int indexOf(byte[] lvalue, byte[] rvalue, int start, int end) {
		// max is one past the last possible start position; with end 10 and a 3-byte pattern,
		// candidates are 0 through 7.
		int max = (end - rvalue.length) + 1;
		// An empty pattern is never found, and the method returns -1 for it.
		if (rvalue.length == 0 || max < 0) {
			return -1;
		}
		byte rfirst = rvalue[0];
		for (int i = start; i < max; i++) {
			if (lvalue[i] != rfirst) {
				continue;
			}
			int j = 1;
			for (; j < rvalue.length; j++) {
				if (lvalue[i + j] != rvalue[j]) {
					break;
				}
			}
			if (j == rvalue.length) {
				return i;
			}
		}
		return -1;

	}

	/**
	 * Returns the starting index of the first occurrence of a value.
	 * 
	 * @param lvalue
	 *            the value to test.
	 * @param rvalue
	 *            the value to use.
	 * @return the {@code int} position.
	 */
	public static int indexOf(byte[] lvalue, byte[] rvalue) {
		return indexOf(lvalue, rvalue, 0, lvalue.length);
	}

	/**
	 * Returns the starting index of the first occurrence of a value.
	 * 
	 * @param value
	 *            the value.
	 * @param start
	 *            the {@code int} position.
	 * @return the {@code int} position.
	 */
	public int indexOf(byte[] value, int start) {
		return indexOf(this.buffer, value, start, this.length);
	}

	/**
	 * Returns the starting index of the first occurrence of a value.
	 * 
	 * @param value
	 *            the value.
	 * @param start
	 *            the {@code int} position.
	 * @param end
	 *            the {@code int} position.
	 * @return the {@code int} position.
	 */
	public int indexOf(byte[] value, int start, int end) {
		return indexOf(this.buffer, value, start, end);
	}

	/**
	 * Returns the starting index of the first occurrence of a value.
	 * 
	 * @param value
	 *            the value.
	 * @return the {@code int} position.
	 */
	public int indexOf(byte[] value) {
		return indexOf(this.buffer, value, 0, this.length);
	}

	/**
	 * Returns the last occurrence position of a match.
	 * 
	 * @param lvalue
	 *            the value to test.
	 * @param rvalue
	 *            the value to use.
	 * @param start
	 *            the {@code int} starting position.
	 * @param end
	 *            the {@code int} ending position.
	 * @return the {@code int} position.
	 */
	public static int lastIndexOf(byte[] lvalue, byte[] rvalue, int start, int end) {
		// start is the highest index searched and end is an exclusive lower bound; -1 lets the
		// search reach index 0.
		int max = start - (rvalue.length - 1);
		if (max < 0) {
			return -1;
		}
		byte rfirst = rvalue[0];
		for (int i = max; i > end; i--) {
			if (lvalue[i] != rfirst) {
				continue;
			}
			int j = 1;
			for (; j < rvalue.length; j++) {
				if (lvalue[i + j] != rvalue[j]) {
					break;
				}
			}
			if (j == rvalue.length) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the last occurrence position of a match.
	 * 
	 * @param lvalue
	 *            the value to test.
	 * @param rvalue
	 *            the value to use.
	 * @return the {@code int} position.
	 */
	public static int lastIndexOf(byte[] lvalue, byte[] rvalue) {
		return lastIndexOf(lvalue, rvalue, lvalue.length - 1, -1);
	}

	/**
	 * Returns the last occurrence position of a match.
	 * 
	 * @param value
	 *            the value.
	 * @return the {@code int} position.
	 */
	public int lastIndexOf(byte[] value) {
		return lastIndexOf(this.buffer, value, this.length - 1, -1);
	}

	/**
	 * Returns the byte at the specified position.
	 * 
	 * @param index
	 *            the {@code int}.
	 * @return the {@code byte}.
	 */
	public byte byteAt(int index) {
		return buffer[index];
	}

	/**
	 * Returns the buffer contents.
	 * 
	 * @return the {@code byte[]} contents.
	 */
	public byte[] toBytes() {
		// The result is a copy of the logical content only; bytes past length are never included.
		byte[] value = new byte[this.length];
		System.arraycopy(buffer, 0, value, 0, this.length);
		return value;
	}

	/**
	 * Returns the buffer contents.
	 * 
	 * @param start
	 *            the {@code int} starting position.
	 * @param end
	 *            the {@code int} ending position.
	 * @return the {@code byte[]} contents.
	 */
	public byte[] copyRange(int start, int end) {
		byte[] value = new byte[end - start];
		System.arraycopy(buffer, start, value, 0, end - start);
		return value;
	}

	/**
	 * Copies from the beginning position.
	 * 
	 * @param start
	 *            the {@code int}.
	 * @return the {@code byte[]} block.
	 */
	public byte[] copyFrom(int start) {
		return copyRange(start, this.length);
	}

	/**
	 * Returns the logical length.
	 * 
	 * @return the {@code int} length.
	 */
	public int length() {
		return this.length;
	}

	/**
	 * Returns the underlying buffer.
	 * 
	 * @return the {@code byte[]}.
	 */
	public byte[] getBuffer() {
		// This is the live backing array; it may be longer than length() and is replaced whenever
		// the builder grows.
		return this.buffer;
	}

	/**
	 * Compares the two buffers for equality.
	 * 
	 * @param lvalue
	 *            the value to test.
	 * @param rvalue
	 *            the value to use.
	 * @return {@code true} if the content matches.
	 */
	public static boolean contentEquals(byte[] lvalue, byte[] rvalue) {
		if (lvalue == null || rvalue == null) {
			return false;
		}
		if (lvalue.length != rvalue.length) {
			return false;
		}
		for (int i = 0; i < lvalue.length; i++) {
			if (lvalue[i] != rvalue[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether a length of content at the specified position matches.
	 * 
	 * @param source
	 *            the source value to reference.
	 * @param sourceOffset
	 *            the {@code int} position.
	 * @param target
	 *            the target value to test.
	 * @param targetOffset
	 *            the {@code int} position.
	 * @param length
	 *            the {@code int} length.
	 * @return {@code true} if the content matches, {@code false} otherwise.
	 */
	public static boolean regionMatches(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length) {
		if (source == null || target == null) {
			return false;
		}
		// Negative offsets are clamped to zero rather than rejected.
		sourceOffset = sourceOffset < 0 ? 0 : sourceOffset;
		targetOffset = targetOffset < 0 ? 0 : targetOffset;

		// Regions that would run past either array give false instead of throwing.
		if ((source.length - sourceOffset) < length || (target.length - targetOffset) < length) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (source[sourceOffset + i] != target[targetOffset + i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the content as a {@code String}.
	 */
	@Override
	public String toString() {
		return StringUtil.bytesToString(buffer, 0, length);
	}

	/**
	 * Returns a sub-set of the value.
	 * 
	 * @param start
	 *            the {@code int} starting position.
	 * @param end
	 *            the {@code int} ending position.
	 * @return the {@code String}.
	 */
	public String substring(int start, int end) {
		return StringUtil.decode(buffer, start, end - start, encoding);
	}

	/**
	 * Returns the byte contents as a {@code String}.
	 * 
	 * @return the content text.
	 * @throws ProviderException
	 *             on error.
	 */
	public String toText() throws ProviderException {
		return StringUtil.decode(buffer, 0, length, encoding);
	}

	public String asString() {
		return toString();
	}

	// The third argument is an end index, as in append(byte[], int, int).
	public ByteBuilder appendSlice(byte[] value, int start, int end) {
		return append(value, start, end);
	}

	public ByteBuilder appendRange(byte[] value, int start, int end) {
		return append(value, start, end);
	}

	public ByteBuilder appendText(String value) throws ProviderException {
		return append(value);
	}

	public ByteBuilder remove(int start, int end) {
		return removeRange(start, end);
	}

	public byte[] toByteArray() {
		return toBytes();
	}

	// More names callers use for the members above.
	public int size() {
		return length();
	}

	public String getText() throws ProviderException {
		return toText();
	}

	public ByteBuilder setText(String value) {
		return assignString(value);
	}

	public ByteBuilder setBytes(byte[] value) {
		return assign(value);
	}

	// offset and length, as in assign(byte[], int, int).
	public ByteBuilder setRange(byte[] value, int offset, int len) {
		return assign(value, offset, len);
	}

	public ByteBuilder write(byte[] value) {
		return append(value);
	}

	// As OutputStream.write: length bytes from offset.
	public ByteBuilder write(byte[] value, int offset, int length) {
		return append(value, offset, offset + length);
	}

	public ByteBuilder appendBytes(byte[] value) {
		return append(value);
	}

	// The third argument is an end index, as in append(byte[], int, int).
	public ByteBuilder writeRange(byte[] value, int start, int end) {
		return append(value, start, end);
	}

	public byte[] subBytes(int start, int end) {
		return copyRange(start, end);
	}

	public byte[] internalBuffer() {
		return getBuffer();
	}

	public static boolean startsWithBytes(byte[] lvalue, byte[] rvalue) {
		return startsWith(lvalue, rvalue);
	}

	public static boolean equalBytes(byte[] lvalue, byte[] rvalue) {
		return contentEquals(lvalue, rvalue);
	}

	public static int find(byte[] lvalue, byte[] rvalue) {
		return indexOf(lvalue, rvalue);
	}
}
