package SelveVik;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Zip archive.
 * 
 */
public class ZipArchive {
	SeekableInput input;
	ZipEntryInfo[] entries;
	long centralDirOffset = 0;
	protected boolean isZip64 = false;
	String charset = "";
	String comment = "";
	String path = "";
	private boolean useNativeInflater = false;
	private boolean lenient = false;
	protected byte[] password = new byte[0];
	Pbkdf2KeyDeriver strongCrypto = null;
	public int entryCount = -1;
	private DataSink errorHandler;
	byte[] localExtra = null;

	private long lastModified = 0;
	private boolean closed = false;

	/**
	 * The password. Applies to all entries in the archive. Otherwise blank.
	 * 
	 * @param password
	 *            The password bytes.
	 */
	public void setPassword(byte[] password) {
		this.password = password;
	}

	/**
	 * Create an archive with no input, reporting errors to the handler.
	 * 
	 * @param errorHandler The DataSink for errors.
	 */
	public ZipArchive(DataSink errorHandler) {
		this.errorHandler = errorHandler;
	}

	/**
	 * Open an archive from a file on disk.
	 * 
	 * @param path     The path to the archive.
	 * @param charset  The character set to use to decode entry names not encoded
	 *                 as UTF-8. Blank for the default.
	 * @param dataSink The DataSink for errors.
	 * @param lenient  If true, the disk count and version checks of the Zip64
	 *                 end record are skipped.
	 * @throws Exception If the archive is invalid.
	 */
	public ZipArchive(String path, String charset, DataSink dataSink, boolean lenient) throws Exception {
		this(dataSink);
		this.lenient = lenient;
		this.charset = charset;
		this.path = path;
		File file = new File(path);
		if (file.length() > 0xFFFFFFFFL)
			isZip64 = true;
		input = new SeekableInput(file, "r");
		try {
			readCentralDirectory();
		} catch (Exception exc) {
			input.close();
			throw exc;
		}
	}

	/**
	 * Constructor for an archive held in memory.
	 * 
	 * @param data     The archive as a byte array.
	 * @param charset  The character set to use to decode entry name not encoded as
	 *                 UTF-8.
	 * @param lenient  If true, the disk count and version checks of the Zip64 end
	 *                 record are skipped.
	 * @param dataSink The DataSink for errors.
	 * @throws IOException If the archive is invalid.
	 */
	public ZipArchive(byte[] data, String charset, DataSink dataSink, boolean lenient) throws IOException {
		this(dataSink);
		this.lenient = lenient;
		this.charset = charset;
		path = "";
		input = new SeekableInput(data);
		readCentralDirectory();
	}

	/**
	 * Constructor for an archive read from a stream.
	 * 
	 * @param stream    The stream holding the archive.
	 * @param charset   The character set to use to decode entry name not encoded
	 *                  as UTF-8.
	 * @param dataSink  The DataSink for errors.
	 * @param ignoreCRC If true, the disk count and version checks of the Zip64 end
	 *                  record are skipped.
	 * @throws IOException If the archive is invalid.
	 */
	public ZipArchive(InputStream stream, String charset, DataSink dataSink, boolean ignoreCRC) throws IOException {
		this(dataSink);
		this.lenient = ignoreCRC;
		this.charset = charset;
		path = "";
		input = new SeekableInput(stream);
		input.cacheStream();
		readCentralDirectory();
	}

	/**
	 * Set the use of the native Java inflater, or the internal pure Java one.
	 * 
	 * @param useNative True to use the native libraries.
	 */
	public void setUseNativeInflater(boolean useNative) {
		this.useNativeInflater = useNative;
	}

	/**
	 * Extract the long from a byte array starting at index
	 * 
	 * @param values
	 *            The byte array
	 * @param index
	 *            The index into the array
	 * @param numBytes
	 *            The number of bytes to form the long
	 * @return The parsed value.
	 * @throws IOException
	 *             If the index is out of bounds.
	 */
	private static long readLittleEndian(byte[] values, int index, int numBytes) throws IOException {
		// The bound is one byte short of numBytes, so a field reaching exactly one past the end is
		// not rejected here.
		if (index > values.length - (numBytes - 1))
			throw new IOException("Internal out of bounds error in ParseLeShort.");
		long result = 0;
		// Bytes are folded from the highest index down, giving little-endian order; for bytes
		// 0x34,0x12 the result is 0x1234.
		for (int n = numBytes - 1; n >= 0; n--) {
			long v = values[index + n];
			v = (v & 0x000000FF);
			result = (result << 8) | v;
		}
		return result;
	}

	/**
	 * Extract the short from a byte array starting at index. Little.
	 * 
	 * @param values
	 *            The byte array.
	 * @param index
	 *            The index into the array
	 * @return The parsed value.
	 * @throws IOException
	 *             If the index is out of bounds.
	 */
	public static int readShort(byte[] values, int index) throws IOException {
		return (int) readLittleEndian(values, index, 2);
	}

	/**
	 * Extract the long from a byte array starting at index. Little.
	 * 
	 * @param values
	 *            The byte array.
	 * @param index
	 *            The start index.
	 * @return The long.
	 * @throws IOException
	 *             If the index is out of bounds.
	 */
	public static long readLong(byte[] values, int index) throws IOException {
		return readLittleEndian(values, index, 8);
	}

	int readUnsignedByte() throws IOException {
		return input.readByte() & 0xFF;
	}

	int readUnsignedShort() throws IOException {
		return readUnsignedByte() | readUnsignedByte() << 8;
	}

	int readInt() throws IOException {
		return readUnsignedShort() | readUnsignedShort() << 16;
	}

	/**
	 * This reads 8 bytes, low int first, despite the name; it is used for 8-byte Zip64 fields.
	 */
	long readUnsignedInt() throws IOException {
		long low = (long) readInt() & 0xFFFFFFFFL;
		long high = (long) readInt() & 0xFFFFFFFFL;
		return low | (high << 32);
	}

	String readString(int len, boolean utf8) throws IOException {
		byte[] bytes = new byte[len];
		input.readBytes(bytes, 0, bytes.length);
		if (utf8)
			return StringUtil.decodeUtf8(bytes);
		return charset.equals("") ? StringUtil.decodeDefault(bytes) : StringUtil.decode(bytes, charset);
	}

	/**
	 * Find the Zip64 End Record and read the entry count and central directory
	 * offset from it.
	 * 
	 * @param startPos The offset of the End of Central Directory record.
	 * @throws IOException If there is an IO error.
	 */
	void findZip64EndRecord(long startPos) throws IOException {
		long maxLookBack = 20;
		// The Zip64 locator is 20 bytes and sits just before the EOCD; the first pass of the loop
		// decrements once more, so the scan begins at startPos - 20.
		long pos = startPos - maxLookBack + 1;
		do {
			pos--;
			// The scan gives up once it would pass the window in which any end record can lie, or
			// the start of the input.
			if (pos < 0 || input.getLength() - pos > 0xFFFF + 22) { // Max search: 0xFFFF bytes of comment + EOCD
																	// size.
				throw new ProtocolException(101, "The central directory was not found.");
			}
			input.seek(pos);
		} while (readInt() != 0x07064B50); // ZIP64_ENDSIG

		long diskNumber = readInt();
		if (diskNumber != 0) {
			throw new ProtocolException(101,
					"Archives spanning multiple disks are not supported.");
		}

		// Get the Zip64 offset.
		long zip64Offset = readUnsignedInt();
		if (!lenient) {
			int totalDisks = readInt();
			if (totalDisks != 1) {
				throw new ProtocolException(101,
						"Archives spanning multiple disks are not supported.");
			}
		}

		// Goto the Zip64 offset.
		input.seek(zip64Offset);
		int sig = readInt(); // Read the Zip64 EOCD signature.
		if (sig != 0x06064b50) {
			throw new ProtocolException(101,
					"The Zip64 central directory was not found.");
		}
		// The size of the Zip64 end record is skipped.
		readUnsignedInt();
		readUnsignedShort(); // version made by
		int ver = readUnsignedShort(); // version needed to extract
		if (!lenient) {
			if (ver > 45) {
				throw new ProtocolException(101,
						"The archive was created using an unsupported version of Zip.");
			}
		}
		diskNumber = readUnsignedInt(); // Disk number
		if (diskNumber != 0) {
			throw new ProtocolException(101,
					"Archives spanning multiple disks are not supported.");
		}
		// The disk number holding the central directory start, and then the entry count on this
		// disk, are skipped by the next two reads.
		readUnsignedInt();
		long count = readUnsignedInt();
		// Each central header takes at least 46 bytes.
		if (count < 0 || count > Integer.MAX_VALUE || count > input.getLength() / 46) {
			throw new ProtocolException(101, "Invalid entry count in the Zip64 central directory.");
		}
		entryCount = (int) count;
		readUnsignedInt(); // Central directory size
		centralDirOffset = readUnsignedInt();
	}

	/**
	 * Get the Zip64 local extra data.
	 * 
	 * @return the byte[] containing the Zip64 local extra data.
	 * @throws IOException
	 */
	private byte[] getLocalZip64Extra() throws IOException {
		return findExtraField(localExtra, 0x1, true);
	}

	/**
	 * Find the extra field data for a header. An exception is thrown if the extra
	 * data is malformed.
	 * 
	 * @param extra        The extra data.
	 * @param value        The header of the field.
	 * @param returnOffset If true the remaining data is updated to have the
	 *                     selected field removed.
	 * @return An array that is blank if there is no data for the value.
	 * @throws IOException
	 */
	private byte[] findExtraField(byte[] extra, int value, boolean returnOffset) throws IOException {
		// Empty extra data is treated as having no field, with no error.
		if (extra.length == 0) {
			return new byte[0];
		}

		if (extra.length < 4) {
			throw new ProtocolException(101, "Invalid format for extra data.");
		}

		int loc = 0;
		int size = 0;
		while (true) {
			if (loc == extra.length) {
				return new byte[0];
			}
			if (extra.length < loc + 4) {
				throw new ProtocolException(101, "Invalid format for extra data.");
			}
			int header = readShort(extra, loc);
			size = readShort(extra, loc + 2);
			if (header == value) {
				break;
			}
			// An unmatched field is skipped by its declared size; a size that jumps past the end
			// is caught by the length check on the next pass.
			loc += 4 + size;
		}
		byte[] data = new byte[size];

		if (loc + 4 + size > extra.length) {
			throw new ProtocolException(101, "Unexpected end to extra data.");
		}

		System.arraycopy(extra, loc + 4, data, 0, data.length);
		if (!returnOffset) {
			return data;
		}
		// When requested, the matched field and its 4-byte header are cut out and the rest is left
		// in localExtra, so a later search does not see the field again.
		this.localExtra = new byte[extra.length - (data.length + 4)];
		System.arraycopy(extra, 0, this.localExtra, 0, loc);
		System.arraycopy(extra, loc + 4 + data.length, this.localExtra, loc, this.localExtra.length - loc);
		return data;
	}

	/**
	 * Apply the sizes and offset of the Zip64 extra field to the entry.
	 * 
	 * @param item The entry to update.
	 */
	private void updateSizesFromZip64(ZipEntryInfo item) throws IOException {
		// findExtraField removes the Zip64 field from localExtra, and the entry keeps the
		// remainder as its extra data.
		this.localExtra = item.getExtraData();
		byte[] extra = getLocalZip64Extra();
		item.setExtraData(this.localExtra);
		if (extra.length > 0) {
			item.setZip64(true);
		}
		int index = 0;
		// Only fields holding the 0xFFFFFFFF marker are present in the Zip64 extra, in this fixed
		// order, so the index advances only for those that were read.
		if (item.getCompressedSize() == 0xFFFFFFFFL) {
			item.setCompressedSize(readLong(extra, index));
			index += 8;
		}
		if (item.getUncompressedSize() == 0xFFFFFFFFL) {
			item.setUncompressedSize(readLong(extra, index));
			index += 8;
		}
		if (item.getOffset() == 0xFFFFFFFFL) {
			item.setOffset(readLong(extra, index));
			index += 8;
		}

	}

	/**
	 * Parse the local extra. Zip64 sizes are extracted from the extra data.
	 * 
	 * @param extra The extra bytes.
	 * @return An entry holding the sizes.
	 * @throws IOException
	 */
	private ZipEntryInfo parseZip64Extra(byte[] extra) throws IOException {
		ZipEntryInfo item = new ZipEntryInfo("dummy");
		this.localExtra = extra;
		byte[] data = getLocalZip64Extra();
		int pos = 0;
		// Both sizes are required here; any data left after the two 8-byte values makes the header
		// invalid.
		item.setCompressedSize(readLong(data, pos));
		pos += 8;
		item.setUncompressedSize(readLong(data, pos));
		pos += 8;
		if (pos != data.length) {
			throw new ProtocolException(101, "Invalid Zip64 Local Extra Data Header. [" + pos
					+ "]");
		}

		return item;
	}

	/**
	 * Scan backwards for a central header, for an archive whose central directory
	 * offset is damaged.
	 * 
	 * @param endCd The position to start the scan from.
	 * @return The position of the central header found, else -1.
	 * @throws IOException
	 */
	long findCentralHeader(long endCd) throws IOException {
		// The position returned is not used.
		this.input.getPosition();
		long startCd = endCd;
		// Every byte offset down to 0 is tried, so on a large damaged input this can seek many
		// times.
		while (startCd >= 0) {
			this.input.seek(startCd);
			int sig = readInt();
			if (sig == 0x02014b50) {
				return startCd;
			}
			startCd--;
		}
		return -1;
	}

	/**
	 * Scan from the start of the input, up to the current position, for the local
	 * header of an entry.
	 * 
	 * @param entry The index of the entry looked for.
	 * @return The position of the local header, else -1.
	 * @throws IOException
	 */
	long findLocalHeader(int entry) throws IOException {
		long end = this.input.getPosition();
		long pos = 0;
		int num = -1;

		// Only local headers that lie before the current position are counted; the nth one found
		// is taken as entry n.
		while (pos < end - 4) {
			this.input.seek(pos);
			int sig = readInt();
			if (sig == 0x04034b50) { // Local header
				num++;
				if (num == entry) {
					return pos;
				}
				// Together with the pos++ below, the scan resumes just after the 4-byte signature.
				pos += 4; // Skip the signature.
			}
			pos++;
		}
		return -1;
	}

	/**
	 * Initiatize the Zip Central Directory.
	 * 
	 * @throws IOException If there is an IO error in reading the Central
	 *                     Directory.
	 */
	void readCentralDirectory() throws IOException {
		long startCd = input.getLength() - 22; // +22 for min EOCD size.
		boolean found = false;
		while (startCd >= 0) {
			// A comment is at most 0xFFFF bytes and the EOCD record at least 22, so no valid end
			// record starts further back than that from the end of the input.
			if (input.getLength() - startCd > 0xFFFF + 22) { // Max: 0xFFFF bytes of comment + EOCD size.
				throw new ProtocolException(101, "The central directory was not found.");
			}
			// The post-decrement leaves startCd one below the match, which is the point the
			// recovery scan in findCentralHeader starts from.
			input.seek(startCd--);
			if (readInt() == 0x06054b50) { // END_SIG
				found = true;
				break;
			}
		}
		if (!found) {
			throw new ProtocolException(101, "The central directory was not found.");
		}

		// Found the End of Central Directory.
		int numberDisks;
		long endCd = input.getPosition() - 4;
		numberDisks = readUnsignedShort();
		// The EOCD was read at startCd+1, since startCd was decremented after the seek; minus 4
		// undoes the signature read, so endCd is the record start.
		if (numberDisks != 0) {
			throw new ProtocolException(101,
					"Archives spanning multiple disks are not supported.");
		}
		// Offset 10 of the EOCD holds the total entry count; offset 16 holds the central directory
		// offset and offset 20 the comment length.
		input.seek(endCd + 10);
		entryCount = readUnsignedShort();
		input.seek(endCd + 16);
		centralDirOffset = readInt() & 0xFFFFFFFFL;
		// Either field at its maximum means the real value is held in the Zip64 end record, which
		// then overwrites entryCount and centralDirOffset.
		if (centralDirOffset == 0xFFFFFFFFL || entryCount == 0xFFFF) {
			isZip64 = true;
			findZip64EndRecord(endCd);
		}
		input.seek(endCd + 20);
		int commentLen = readUnsignedShort();

		if (commentLen > 0) {
			comment = readString(commentLen, false);
		}
		input.seek(centralDirOffset);
		entries = new ZipEntryInfo[entryCount];
		long pos = -1;
		boolean retryOnce = false;
		for (int n = 0; n < entryCount; n++) {
			pos = input.getPosition();
			// On the first bad signature the central directory offset is taken as damaged, and a
			// backward scan from the end record is tried once; n-- repeats this entry at the new
			// position.
			if (readInt() != 0x02014b50) {
				if (!retryOnce) {
					retryOnce = true;
					// Search back from the end record for a central header.
					long newPos = findCentralHeader(startCd);
					if (newPos >= 0) {
						centralDirOffset = newPos;
						input.seek(centralDirOffset);
						n--;
						continue;
					}
				}
				throw new ProtocolException(101, "Wrong central directory signature.");
			}
			input.seek(pos + 6);
			int version = readUnsignedShort(); // Version Needed
			input.seek(pos + 8);
			int gpbFlag = readUnsignedShort();

			boolean isEncrypted = (gpbFlag & 1) == 1;
			boolean utf8 = (gpbFlag & 0x800) == 0x800;
			int compression = readUnsignedShort();
			int dateTime = readInt();
			int crc = readInt();
			long compressedSize = readInt() & 0xFFFFFFFFL;
			long decompressedSize = readInt() & 0xFFFFFFFFL;
			int fileNameLength = readUnsignedShort();
			int extraLength = readUnsignedShort();
			int fileCommentLength = readUnsignedShort();
			readUnsignedShort(); // Disk Start
			readUnsignedShort(); // Internal Attributes
			int vol = readInt(); // External attributes
			input.seek(pos + 42); // Zip entry offset

			long zipEntryOffset = readInt() & 0xFFFFFFFFL;
			if (zipEntryOffset == 0xFFFFFFFFL || compressedSize == 0xFFFFFFFFL || decompressedSize == 0xFFFFFFFFL) {
				isZip64 = true;
			}
			// A zero offset is accepted for the first entry of an undamaged archive, and otherwise
			// treated as damaged and recovered by scanning for local headers.
			if (zipEntryOffset == 0 && (retryOnce || n > 0)) {
				// The file name is read from the current position next, so the position is saved
				// and restored around the scan.
				pos = input.getPosition();
				long newPos = findLocalHeader(n);
				if (newPos >= 0) {
					zipEntryOffset = newPos;
				}
				input.seek(pos);
			}

			String zipEntryRelativePath = readString(fileNameLength, utf8);
			ZipEntryInfo itemHeader = new ZipEntryInfo(zipEntryRelativePath);
			// Method 99 leaves the method unset and marks the entry for the AES path.
			if (compression != 99) {
				itemHeader.setCompressionMethod(compression);
			} else {
				// WinZip-AES set the compression method to 99.
				itemHeader.setEncrypted(true);
			}
			itemHeader.setCrc(crc & 0xFFFFFFFFL);
			// The two sizes are stored crossed; verifyLocalHeader and getInputStream read them
			// crossed as well, and a change must swap every use together.
			itemHeader.setCompressedSize(decompressedSize);
			itemHeader.setUncompressedSize(compressedSize);
			itemHeader.setDosTime(dateTime);
			// Bit 0 of the flags marks encryption and is kept in the data descriptor slot, which
			// getInputStream reads back as the encryption test.
			itemHeader.setDataDescriptor(isEncrypted);
			itemHeader.setDiskStart(gpbFlag);
			itemHeader.setVersionMadeBy(version);
			itemHeader.setInternalAttributes(vol);
			itemHeader.setExternalAttributes(n);
			itemHeader.setOffset(zipEntryOffset);
			if (extraLength > 0) {
				byte[] extra = new byte[extraLength];
				input.readBytes(extra, 0, extraLength);
				itemHeader.setExtraData(extra);

				// Resolve Zip64 extension
				if (isZip64) {
					// Zip64 sizes are applied only when the archive or this entry already uses a
					// 0xFFFFFFFF marker.
					updateSizesFromZip64(itemHeader);
				}

				boolean encrypted = (gpbFlag & 0x40) != 0;
				if (encrypted) {
					byte[] aesHeader = findExtraField(extra, 0x17, false);
					if (aesHeader != null && aesHeader.length > 0) {
						itemHeader.parseAesHeader(aesHeader);
					}
				}
				if (itemHeader.isEncrypted()) {
					itemHeader.parseAesExtra(findExtraField(extra, 0x9901, false));
					if (strongCrypto == null) {
						strongCrypto = new Pbkdf2KeyDeriver();
					}
				}
				// Parse Unicode Path Extra Field.
				parseUnicodePathExtra(itemHeader);
			}
			if (fileCommentLength > 0) {
				itemHeader.setPassword(readString(fileCommentLength, utf8));
			}

			entries[n] = itemHeader;
		}
	}

	/**
	 * Parse UTF-8 fields.
	 * 
	 * @param item The entry meta data.
	 */
	private void parseUnicodePathExtra(ZipEntryInfo item) {
		byte[] data = item.getExtraData();
		int off = 0;
		while (off + 4 <= data.length) {
			int sig = (data[off] & 0xff) | ((data[off + 1] << 8) & 0xff00);
			off += 2;
			int len = (data[off] & 0xff) | ((data[off + 1] << 8) & 0xff00);
			off += 2;
			// A field whose length runs past the end stops parsing with no error.
			if (off + len > data.length) {
				break;
			}
			// Signature 0x7075 is the Unicode path field: one version byte, a 4-byte CRC of the
			// header name, then the UTF-8 name that replaces the path.
			switch (sig) {
			case 0x7075:
				// Skip the version byte and the CRC.
				int crc = 4;
				if (len > crc) {
					String path2 = StringUtil.decodeUtf8(StringUtil.copyRange(data, off + 1 + crc, len - 1 - crc));
					item.setPath(path2);
				}
			}
			off += len;
		}
	}

	/**
	 * The ZipEntry from the field directory entry.
	 * 
	 * @param entryIndex
	 *            The entry index.
	 * @return the fields of the item.
	 */
	public ZipEntryInfo getEntry(int entryIndex) {
		return entries[entryIndex];
	}

	/**
	 * Report an error to the caller.
	 * 
	 * @param tolerate
	 *            True if the error can be ignored.
	 * @param exc
	 *            The exception with the message.
	 * @param item_idx
	 *            The entry index.
	 * 
	 * @throws IOException
	 *             If only fatal errors wanted.
	 */
	protected void reportError(boolean tolerate, ProtocolException exc, int item_idx) throws IOException {
		// The handler may change the disposition; the error is thrown only if it is left false.
		boolean[] disposition = new boolean[1];
		disposition[0] = tolerate;
		errorHandler.writeCell(exc.getMessage(), 0, item_idx, path, disposition);
		if (!disposition[0]) {
			throw exc;
		}
	}

	/**
	 * Verify the local header of the compressed entry.
	 * 
	 * @param item     The entry to verify.
	 * @param item_idx The entry number/name.
	 * @throws IOException If the header disagrees with the central header.
	 * @return The start of the data.
	 */
	private long verifyLocalHeader(ZipEntryInfo item, int item_idx) throws IOException {
		// Verify entry details to the header.
		long zipEntryOffset = item.getOffset();
		input.seek(zipEntryOffset);

		if (readInt() != 0x04034b50) {
			reportError(false, new ProtocolException(101, "Wrong local header signature"),
					item_idx);
		}
		input.seek(zipEntryOffset + 6);
		int gbpFlag = readUnsignedShort();
		boolean encrypted = (gbpFlag & 1) == 1;
		if (item.isDataDescriptor() != encrypted) {
			reportError(false, new ProtocolException(101, "Encryption bit mismatch"),
					item_idx);
		}

		int compression = readUnsignedShort();

		// The local compression method is checked against the value held as version needed.
		if (item.getVersionNeeded() != compression) {
			reportError(false, new ProtocolException(101, "Compression method mismatch"),
					item_idx);
		}
		long dateTime = readInt();
		// A zero local time is accepted, and a mismatch is only tolerated.
		if (dateTime != 0 && item.getDosTime() != dateTime) {
			reportError(true, new ProtocolException(101, "Dos time mismatch"), item_idx);
		}
		input.seek(zipEntryOffset + 26);
		int pathLen = readUnsignedShort();
		int extraLen = readUnsignedShort();
		// The local header is 30 bytes, then the name and the extra field.
		long dataStart = zipEntryOffset + 30 + pathLen + extraLen;

		long localCompressedSize = 0;
		long localDecompressedSize = 0;
		int descMask = 8;
		// With bit 3 set the local sizes and CRC are zero and follow the data, so only the data
		// start is known here.
		if ((gbpFlag & descMask) == descMask) {
			// No sizes or CRC to verify in the local header.
			return dataStart;
		}

		input.seek(zipEntryOffset + 14);
		long crc = readInt() & 0xFFFFFFFFL;
		if (item.getCrc() != crc) {
			reportError(false, new ProtocolException(101, "CRC mismatch"), item_idx);
		}

		long compressedField = readInt() & 0xFFFFFFFFL;
		long decompressedField = readInt() & 0xFFFFFFFFL;
		if (compressedField != 0xFFFFFFFFL) {
			localCompressedSize = compressedField;
		}
		if (decompressedField != 0xFFFFFFFFL) {
			localDecompressedSize = decompressedField;
		}

		if (compressedField == 0xFFFFFFFFL || decompressedField == 0xFFFFFFFFL) {
			input.seek(zipEntryOffset + 30 + pathLen);
			byte[] zip64 = new byte[extraLen];
			for (int i = 0; i < zip64.length; i++) {
				zip64[i] = input.readByte();
			}
			ZipEntryInfo localEntry = parseZip64Extra(zip64);
			localCompressedSize = localEntry.getUncompressedSize();
			localDecompressedSize = localEntry.getCompressedSize();
		}
		if (localDecompressedSize != item.getCompressedSize()) {
			reportError(false, new ProtocolException(101,
					"Decompressed size mismatch in local header"), item_idx);
		}
		if (localCompressedSize != item.getUncompressedSize()) {
			reportError(false, new ProtocolException(101,
					"Compressed size mismatch in local header"), item_idx);
		}
		return dataStart;
	}

	/**
	 * Open a stream of the decrypted and decompressed data of an entry.
	 * 
	 * @param n The entry index.
	 * @return A stream that contains the data for the entry.
	 */
	public InputStream getInputStream(int n) throws IOException {
		if (entries == null) {
			throw new ProtocolException(199, "Zip file has closed");
		}
		ZipEntryInfo entry = getEntry(n);
		long start = verifyLocalHeader(entry, n);
		long streamLen = entry.getUncompressedSize();
		int compressionMethod = entry.getCompressionMethod();
		// The stream length is the size kept as uncompressed size, which holds the compressed size
		// read from the central header.
		InputStream in = new RangeInputStream(input, start, streamLen);

		// Encryption
		boolean enc = entry.isDataDescriptor();
		if (enc) {
			// The entry is encrypted.
			if (password.length == 0) {
				throw new ProtocolException(105,
						"A password is required, but was not supplied.");
			}
			if (entry.isEncrypted()) {
				// Use WinZip-AES algorithm.
				in = new AesDecryptingInputStream(in, password, entry.getAesStrength(), entry.getUncompressedSize(),
						strongCrypto);
			} else if (entry.isAesStrengthKnown()) {
				in = new StrongEncryptionInputStream(in, password, entry.getUncompressedSize(), entry.getCrc(),
						entry.getCompressedSize());
			} else {
				in = new DecryptingInputStream(in, password, entry.getCrc(), entry.getDosTime());
			}
		}
		// AE-2 entries carry no CRC, so the checksum test is turned off for them.
		boolean checkCompressType = !entry.isAesV2();
		InputStream unzip = null;
		long targetCrc = entry.getCrc();
		switch (compressionMethod) {
		case 0: // Stored
			// The CRC is already in int range, and the mask with an int literal of all ones keeps
			// every bit.
			unzip = new ChecksumInputStream(in, (int) (targetCrc & 0xFFFFFFFF), checkCompressType);
			break;
		case 8: // Deflated
			if (useNativeInflater) {
				// The nowrap Inflater expects raw deflate data without a zlib header, as stored in
				// Zip entries.
				unzip = new InflaterInputStream(in, new Inflater(true));
			} else {
				unzip = new DecompressInputStream(in, new InflaterEngine(), 4 * 1024, (int) (targetCrc & 0xFFFFFFFF), checkCompressType);
			}
			break;
		case 12: // BZip2
			unzip = new AsyncStreamReader(in, new InflatingReader(), 4 * 1024, (int) (targetCrc & 0xFFFFFFFF), checkCompressType);
			break;
		case 9: // Deflated64
			unzip = new DecompressInputStream(in, new CompressionTables(), 4 * 1024, (int) (targetCrc & 0xFFFFFFFF), checkCompressType);
			break;
		case 98: // PPMd.
			unzip = new DecompressInputStream(in, new PpmdDecoder(entry.getUncompressedSize()), 4 * 1024, (int) (targetCrc & 0xFFFFFFFF), checkCompressType);
			break;
		default:
			throw new ProtocolException(199, "Unsupported compression method");
		}
		return unzip;
	}

	/**
	 * Close the archive file, and remember its modification time if it is on
	 * disk.
	 * 
	 * @throws IOException If there is trouble in closing the file.
	 */
	public void suspend() throws IOException {
		input.close();
		closed = true;
		if (!input.hasFile())
			return;
		// The time is kept so reopenIfModified can tell if the file changed while closed.
		this.lastModified = new File(path).lastModified();
	}

	/**
	 * Clear the suspended state, closing the input if it was not suspended.
	 * 
	 * @throws IOException
	 */
	public void resume() throws IOException {
		if (closed) {
			closed = false;
		} else {
			input.close();
		}
		this.lastModified = 0;
	}

	/**
	 * Open the archive file again, and reread the central directory if the file
	 * was modified since it was suspended.
	 * 
	 * @throws IOException
	 */
	public void reopenIfModified() throws IOException {
		if (!input.hasFile())
			return;
		closed = false;
		File file = new File(path);
		input = new SeekableInput(file, "r");
		// A changed file is read again from scratch; the entries are cleared first, so a failed
		// reread leaves getInputStream refusing to work.
		if (lastModified != new File(path).lastModified()) {
			entries = null;
			try {
				readCentralDirectory();
			} catch (IOException e) {
				input.close();
				throw e;
			}
		}
	}
}
