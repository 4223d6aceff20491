package SelveVik;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.Vector;

/**
 * <p>TarArchiveWriter creates, reads and extracts Tar archives,
 * optionally gzip or bzip2 compressed.
 *
 */
public class TarArchiveWriter extends ArchiveWriterBase implements ByteWriter, ArchiveProgressListener, Configurable {

	private boolean tarMode = false;
	private boolean bzip2Mode = false;
	/**
	 * Evaluates to 9, and is passed to EncodingOutputStream as the bzip2 block size.
	 */
	private int blockSize = 6 * 1 + 3;
	private boolean deferred = false;
	private boolean setFilePermissions = false;
	private String invalidCharReplacement = "";
	String tempArchivePath = "";
	private String tempPath = "";
	private boolean opened = false;
	private long archiveModTime = 0;	
	SeekableInput inputReader;
	/**
	 * Written after the last entry: 1024 bytes are two zero 512-byte blocks, the usual tar
	 * end-of-archive marker. Zero or less writes nothing.
	 */
	private int extraNullBytes = 1024;
	Vector readEntries;
	private int symlinkAction;
	private boolean initialized = false;
	ProviderException pendingException2 = null;
	FileDecompressor tarCompressor = null;
	ArchiveCompressor bzip2Compressor = null;










	public TarArchiveWriter(Object uploadTracker, Object base64Eol) {
		super(base64Eol);
		// Any other kind of object leaves the listener unset.
		if (uploadTracker instanceof RemoteInfoConstants) {
			this.listener = (RemoteInfoConstants) uploadTracker;
		}
		initialized  = true;
		symlinkAction = 0;
	}

	/**
	 * Fired when new bytes are read in the stream
	 * buffer during compression, decompression,
	 * encoding, or decoding. You can use this method as a
	 * way to monitor the progress of the
	 * current operation.
	 *
	 * @param buffer the data buffer.
	 * @param x not used.
	 * @param bytes the number of bytes being reported.
	 */
	@Override
	public void writeSlice(byte[] buffer, int x, int bytes) {
		// A nonzero offset copies the slice, so writeChunk always gets data starting at index 0.
		// With offset 0 the buffer goes as is, and bytes bounds it.
		writeChunk(x == 0 ? buffer : java.util.Arrays.copyOfRange(buffer, x, x + bytes), bytes, this.archiveName, this.bytesProcessed);
	}

/**
 * Reads a null-terminated string from the input reader.
 * Behavior: Reads bytes sequentially until a null byte (0x00) is encountered,
 * constructs a byte array from the read bytes, and decodes it into a string.
 * Description: Extracts a null-terminated string from the archive input stream.
 * Implementation: Uses a ByteBuilder to collect bytes until the null terminator
 * or end of stream (-1) is reached. Throws IOException if the stream ends
 * without a null terminator.
 * Returns: The decoded string up to but excluding the null byte.
 */
	private String readNullTerminatedString() throws IOException {
		ByteBuilder buffer = new ByteBuilder();
		int c;
		// read() gives 0 to 255 or -1, so the loop stops on the terminator or at end of input. The
		// terminator is consumed but not kept.
		while ((c = this.inputReader.read()) > 0x00) {
			buffer.appendByte((byte) (c & 0xFF));
		}

		if (c == -1) {
			throw new IOException("Expected null character not found.");
		}

		return decodeName(buffer.toBytes());
	}

/**
 * Parses an octal string from the input stream at a given position.
 * Behavior: Reads up to the specified length from the input stream,
 * interpreting each character as an octal digit or skipping spaces/nulls.
 * Description: Converts octal string fields (common in TAR headers) into a long value.
 * Implementation: Throws ProviderException for invalid octal data.
 * Returns: The numeric value as a long.
 */
	private long parseOctalField(long offset, long offsetInHeader, int fieldLength)
		throws IOException
	{
		long value = 0;

		this.inputReader.seek(offset + offsetInHeader);
		for (int i = 0; i < fieldLength; i++) {
			// Exactly fieldLength bytes are consumed. Spaces and zero bytes are skipped wherever
			// they appear, so "0000644\0" gives 420. End of input reads as -1, which is neither a
			// digit nor a skipped byte, and so raises error 103.
			byte cur = (byte) this.inputReader.read();
			if (cur >= 48 && cur <= 55) { //ASCII 0-7
				value = value * 8 + (cur - 48);
			} else if (cur != ' ' && cur != 0) {
				ProviderException error = new ProviderException(103, "A numeric field in the header contains non-numeric data. " +
						"The file entry starts at pos:" + offset + ", off=" + offsetInHeader);
				throw error;
			}
		}

		return value;
	}

/**
 * Calculates the next aligned block position after the current file entry.
 * Behavior: Aligns the position to the next 512-byte block boundary based on
 * the file size, returning -1 if beyond the stream length.
 * Description: Determines the start of the next entry in the archive.
 * Implementation: Adds 512 (header size) and file size to the current position,
 * adjusts to the next 512-byte boundary, and checks against stream length.
 * Returns: The aligned position as a long, or -1 if at/beyond end.
 */
	private long alignToBlock(long position, long size) throws IOException {
		// Position 0 with size 100 ends at 612 and rounds up to 1024, while size 512 lands on 1024
		// exactly. Size 0 steps over just the header block.
		long end = position + 512 + size;
		long remainder = end % 512;
		long result;
		if (remainder == 0) {
			result = end;
		} else {
			result = end + (512 - remainder);
		}
		// A result equal to the length also gives -1, so a returned position always lies strictly
		// inside the input.
		if (result >= this.inputReader.getLength()) {
			return -1;
		}
		return result;
	}

/**
 * Creates a blank field filled with spaces for TAR header construction.
 * Behavior: Initializes a byte array with spaces (ASCII 32), adjusting specific
 * bytes based on field size.
 * Description: Generates a placeholder field for TAR header fields like uid and gid.
 * Implementation: Fills the array with spaces, sets specific bytes (48 and null)
 * depending on size, and returns the array.
 * Returns: The initialized byte array.
 */
	private byte[] createBlankField(int size) {
		byte[] buffy = new byte[size];
		for (int i = 0; i < size; i++) {
			buffy[i] = ' ';
		}
		// For size 8 this gives "     0 \0", which parseOctalField reads as 0.
		buffy[size - 3] = 48;
		buffy[size - 1] = 0;
		return buffy;
	}

/**
 * Converts a long value to an octal string field of fixed length.
 * Behavior: Formats the value as an octal string, padding with spaces.
 * Description: Creates an octal field for TAR header attributes like size or modification time.
 * Implementation: Initializes the field with spaces, converts the value to octal,
 * and copies it into the field, throwing IOException if too large.
 * Returns: The formatted byte array.
 */
	private byte[] formatOctalField(long value, int fieldSize) throws IOException {
		byte[] buffer = new byte[fieldSize];
		for (int i = 0; i < fieldSize - 1; i++) {
			buffer[i] = ' ';
		}
		buffer[fieldSize - 1] = ' ';
		String octalString = Long.toOctalString(value);
		// Up to fieldSize − 1 digits fit: for 12 bytes that is 11 digits, values below 8^11.
		// Digits are right-aligned before a trailing space, so 420 becomes eight spaces, "644",
		// then a space.
		if (octalString.length() > fieldSize - 1) {
			throw new IOException("Value too large");
		}

		byte[] octalBytes = StringUtil.encodeString(octalString);
		System.arraycopy(octalBytes, 0, buffer, fieldSize - 1 - octalString.length(), octalString.length());
		return buffer;
	}

/**
 * Formats a checksum value into a TAR header field.
 * Behavior: Converts the checksum to an octal string and copies it into an
 * 8-byte field, padding with spaces and null-terminating.
 * Description: Generates the 8-byte checksum field for TAR headers.
 * Implementation: Initializes the field with spaces, converts the checksum to
 * octal, ensures it fits in 6 bytes, and copies it in, throwing IOException if too large.
 * Returns: The formatted 8-byte checksum field.
 */
	private byte[] formatChecksumField(long checksum) throws IOException {
		byte[] buffer = new byte[8];
		for (int i = 0; i < 8; i++) {
			buffer[i] = ' ';
		}
		// The layout is six octal digits, a zero byte, then a space; 4500 gives " 10624\0 ". Six
		// digits reach 262143, above the largest possible sum of 512 × 255 + 256.
		buffer[6] = 0;
		String octalChecksum = Long.toOctalString(checksum);
		if (octalChecksum.length() > 6) {
			throw new IOException("Checksum too large");
		}
		System.arraycopy(StringUtil.encodeString(octalChecksum), 0, buffer, 6 - octalChecksum.length(), octalChecksum.length());
		return buffer;
	}

/**
 * Computes the checksum for a header buffer.
 * Behavior: Sums all bytes in the buffer and adds 256, the value of the
 * still empty checksum field counted as eight spaces.
 * Description: Calculates the checksum for TAR header validation.
 * Implementation: Iterates through the buffer, summing byte values.
 * Returns: The calculated checksum as a long.
 */
	long computeChecksum(byte[] buffer) {
		// Callers must pass the header with bytes 148..155 still zero. The added 256 stands for
		// those eight bytes counted as spaces (8 × 32). Bytes are summed unsigned, so 0xFF counts
		// as 255.
		long sum = 0;
		for (int i = 0; i < buffer.length; i++) {
			sum += buffer[i] & 0xFF;
		}
		return sum + 256;  // checksum field counted as eight spaces
	}

/**
 * Converts a long value to a base-256 encoded 12-byte field.
 * Behavior: Sets the high bit of the first byte as the base-256 marker and
 * stores the value in the last 8 bytes.
 * Description: Handles large numeric values in TAR headers using base-256 encoding.
 * Implementation: Splits the value into bytes and populates the array from
 * least to most significant byte, starting at the end.
 * Returns: The base-256 encoded 12-byte array.
 */
	private byte[] formatBase256Field(long n) {
		byte[] result = new byte[12];
		result[0] = 0;
		// 0x80 in the first byte marks base-256. Bytes 1 to 3 stay zero, and the value is stored
		// big-endian in bytes 4 to 11, so 8589934592 (2^33) becomes 00 00 00 02 00 00 00 00 there.
		result[0] |= 128;
		byte b = 0;
		result[3] = b;
		b = 0;
		result[2] = b;
		b = 0;
		result[1] = b;
		for (int i = 0; i < 8; ++i) {
			result[result.length - 1 - i] = (byte) (n & 255L);
			n = n >> 8;
		}
		return result;
	}

	/**
	 * Encode a name based on the encoding property in use.
	 * @param name the name to be encoded.
	 * @return the encoded bytes.
	 */
	private byte[] encodeName(String name) {
		return StringUtil.isEmpty(encoding)
			? StringUtil.encodeString(name)
			: StringUtil.encodeWith(name, encoding);
	}

/**
 * Builds a 512-byte TAR header from the provided metadata.
 * Behavior: Populates the header with file name, mode, size, modification time, and type (file, directory, symlink, hardlink).
 * Description: Constructs a complete TAR header for an archive entry.
 * Implementation: Fills the header fields with input data, using octal or base-256 encoding as needed, and throws IOException
 * if fields exceed size limits. Uses StringUtil for string operations and computes a checksum.
 * Returns: The 512-byte header as a byte array.
 */
	private byte[] buildHeader(TarHeader header) throws IOException {
		byte[] result = new byte[512];
		for (int i = 0; i < 512; i++) {
			result[i] = 0;
		}

		byte[] temp = encodeName(header.name);
		// The limit of 99 keeps byte 99 of the 100-byte name field zero, so readers find a
		// terminator.
		if (temp.length > 99) {
			raiseError(103, "Compressed name of file is too long for tar header.");
		}

		System.arraycopy(temp, 0, result, 0, temp.length);  // name
		System.arraycopy(header.mode, 0, result, 100, 8);  // file mode 8
		System.arraycopy(createBlankField(8), 0, result, 108, 8);  // uid & gid should be 0
		System.arraycopy(createBlankField(8), 0, result, 116, 8);
		// 8589934592 is 8^11, the first value whose octal form needs 12 digits. formatOctalField
		// allows only 11 digits in a 12-byte field, so sizes from here on switch to base-256.
		if (header.size >= 8589934592L) {
			System.arraycopy(formatBase256Field(header.size), 0, result, 124, 12);  // File size filed.
		} else {
			System.arraycopy(formatOctalField(header.size, 12), 0, result, 124, 12);  // File size filed.
		}

		// The header stores seconds, while modTime is in milliseconds.
		long newModTime = header.modTime / 1000;  // mod date
		// Same threshold, applied to the time in seconds.
		if (newModTime >= 8589934592L) {
			System.arraycopy(formatBase256Field(newModTime), 0, result, 136, 12);
		} else {
			System.arraycopy(formatOctalField(newModTime, 12), 0, result, 136, 12);
		}

		if (!header.symlinkTarget.equals("")) {
			// Type byte 156 is 50 for a symlink, 49 for a hard link and 53 for a directory;
			// regular files leave it zero. A symlink target wins when both link targets are set.
			result[156] = 50;  // Symlink
			temp = encodeName(header.symlinkTarget);
			if (temp.length > 99) {
				raiseError(103, "SymLink name of file is too long for tar header.");
			}

			System.arraycopy(temp, 0, result, 157, temp.length);
		} else if (!header.hardLinkTarget.equals("")) {
			result[156] = 49;  // Hardlink
			temp = encodeName(header.hardLinkTarget);
			if (temp.length > 99) {
				raiseError(103, "HardLink name of file is too long for tar header.");
			}

			System.arraycopy(temp, 0, result, 157, temp.length);
		} else if (header.isDirectory) {
			result[156] = 53; // directory
		}

		// The checksum is computed last because it covers every other header byte. Any field
		// written after this would make it wrong.
		System.arraycopy(formatChecksumField(this.computeChecksum(result)), 0, result, 148, 8);  // checksum
		return result;
	}

	/**
	 * Returns the list of archive entries.
	 * @return the archive entries.
	 */
	@Override
	public Vector checkBusy() {
		// The live vector is returned, so changes through it affect later writes.
		return this.entries;
	}

	/**
	 * For gzip or bzip2, the reader over the temporary tar stays open and deferred makes the next
	 * startOperation reuse it. For a plain file, the reader is closed now and the file time
	 * recorded, so entries are re-read only if the file changes. opened records that the reader is
	 * already closed. A reader over a supplied stream stays open.
	 */
	@Override
	protected void finishOperation() throws IOException {
		if (this.tarMode || this.bzip2Mode) {
			this.deferred = true;
		} else {
			if (this.inputStream == null) {
				this.inputReader.close();
				this.opened = true;
				this.archiveModTime = new File(this.archiveName).lastModified();
			}
		}
	}

	/**
	 * Closes the archive reader unless it was already closed, and resets the
	 * remembered modification time of the archive.
	 * @throws IOException on IO Error.
	 */
	protected void getCanonicalPaths() throws IOException {
		// opened without deferred means finishOperation already closed the reader, so it is not
		// closed twice.
		if (this.opened && !this.deferred) {
			this.opened = false;
		} else {
			this.inputReader.close();
			this.deferred = false;
		}
		// With the time reset, the next startOperation re-reads the archive unless lastModified
		// also reports 0.
		this.archiveModTime = 0;
	}

/**
 * Prepares the input reader for reading TAR archive entries.
 * Behavior: Reuses the open reader when possible; otherwise opens the archive (or its
 * decompressed temporary copy) and re-reads the entries if the file has changed.
 * Description: Sets up a SeekableInput to read the archive.
 * Returns: Nothing; throws IOException on failure.
 */
	@Override
	protected void startOperation() throws IOException, ProviderException {
		this.opened = false;
		// The reader left open by finishOperation is reused without seeking.
		if (this.deferred) {
			return;
		}

		if (this.tarMode || this.bzip2Mode || this.inputStream == null) {
			File test = new File(this.tarMode || this.bzip2Mode ? this.tempArchivePath : this.archiveName);
			this.inputReader = new SeekableInput(test, "r");
			// State 1 is set by initialize, which reads entries itself. Otherwise a changed file
			// time triggers a fresh read, which replaces inputReader.
			if (this.state != 1 && this.archiveModTime != test.lastModified()) {
				try {
					this.inputReader.close();
					this.readArchive();
				} catch (IOException x) {
					this.inputReader.close();
					throw x;
				}
			}
		} else {
			// For a supplied stream, the reader made by readArchive is rewound.
			this.inputReader.seek(0);
		}
	}

	/**
	 * Sets if the archive uses gzip compression.
	 * @param processAllEntries true for a gzip compressed archive.
	 * @throws ProviderException if the component is busy.
	 */
	public void processAllEntries(boolean processAllEntries) throws ProviderException {
		if (isBusy()) {
			this.raiseError(125, "Component is busy.");
		}

		this.tarMode = processAllEntries;
	}

	/**
	 * Gets if the archive uses bzip2 compression.
	 *
	 * @return true if the archive uses bzip2 compression, false otherwise (default).
	 */
	public boolean isBzip2Mode() {
		return this.bzip2Mode;
	}

	/**
	 * Sets if the compressed Tar <code>FileName</code> uses bzip2 compression. If true it uses bzip2 compression.  This
	 * property should be set before compressing the file. The default value is <code>false</code>.
	 *
	 * @param compress bzip or not.
	 * @throws ProviderException if operation cannot be performed at the time
	 *
	 * @exception ProviderException The component is busy.
	 *
	 */
	public void setBzip2Mode(boolean compress) throws ProviderException {
		if (isBusy()) {
			this.raiseError(125, "Component is busy.");
		}

		this.bzip2Mode = compress;
	}

	/**
	 * Gets the block size used for bzip2 compression.
	 * @return the block size.
	 */
	public int getBlockSize() {
		return this.blockSize;
	}

	/**
	 * Sets the block size used for bzip2 compression.
	 * @param flags the block size.
	 * @throws ProviderException if the component is busy.
	 */
	public void setBlockSize(int flags) throws ProviderException {
		if (isBusy()) {
			this.raiseError(125, "Component is busy.");
		}

		this.blockSize = flags;
	}

	/**
	 * Indicates if Unix file and directory permissions are set during file extraction.
	 * This setting is supported on Unix-based systems only.
	 * @return true if permissions are set; otherwise, false.
	 */
	public boolean isSetFilePermissions() {
		return this.setFilePermissions;
	}

	/**
	 * Enables or disables setting Unix permissions of extracted files on Unix-based systems.
	 * Note that Windows does not support Unix file permissions.
	 * @param setFilePerms true to enable permission setting; false to disable.
	 * @throws ProviderException declared for callers; not thrown by this setter.
	 */
	public void setFilePermissions(boolean setFilePerms) throws ProviderException {
		this.setFilePermissions = setFilePerms;
	}

	/**
	 * Returns the string used to replace invalid characters in the Tar entry names
	 * read from the archive.
	 * @return A string used to replace invalid characters. The characters replaced
	 * are \/:*?"&lt;&gt;|
	 */
	public String getInvalidCharReplacement() {
		return this.invalidCharReplacement;
	}

	/**
	 * Sets the string that will be used to replace invalid characters. The characters
	 * replaced are \/:*?"&lt;&gt;|
	 * @param replacementString A string used to replace invalid characters in Tar entry names.
	 */
	public void parseFlags(String replacementString) {
		this.invalidCharReplacement = replacementString;
	}

	/**
	 * Writes out the contents of the current entry(index) to the specified output file.
	 *
	 * @param index	the file entry index in the entries list to be written out.
	 * @param tarStream	the OutputStream for the tar file.
	 *
	 * @exception ProviderException
	 *
	 * @exception IOException
	 */
	private void writeEntry(int index, OutputStream tarStream) throws IOException, ProviderException {
		TarArchiveEntry curEntry = (TarArchiveEntry) this.entries.elementAt(index);
		String entryName = curEntry.getFilePath();
		TarHeader tHeader = new TarHeader();
		tHeader.name = this.toArchiveSeparators(curEntry.getCompressedName());
		if (curEntry.getSymlinkTarget().equals("") && curEntry.getHardLinkTarget().equals("")) {
			// A one-element array lets sendFlags change the skip decision in place.
			boolean[] skip = {this.canReadEntry(entryName, index)};
			// An invalid name is forced to skip before sendFlags sees the flag.
			if (!this.isNameValid(index)) {
				skip[0] = true;
				this.reportEntryError("File has relative path outside the root folder.", 136, index, ((ArchiveEntry) this.entries.elementAt(index)).getCompressedName(), true);
			}

			this.sendFlags(index, skip);
			if (skip[0]) {
				return;
			}

			File entry = new File(entryName);
			InputStream gzIn = curEntry.getInputStream();
			byte[] fPerms = curEntry.getModeBytes();
			if (fPerms != null) {
				tHeader.mode = fPerms;
			}

			if (entry.isDirectory()) {
				tHeader.size = 0;
				tHeader.normalizeFields();
				tHeader.isDirectory = true;
				tHeader.modTime = entry.lastModified();
			} else if (gzIn != null) {
				// For a supplied stream the size comes from available(), so the stream must report
				// its whole remaining length before reading starts.
				tHeader.size = (long) gzIn.available();
				tHeader.modTime = curEntry.getModifiedTime();
			} else {
				tHeader.size = entry.length();
				tHeader.modTime = entry.lastModified();
			}

			// A negative time makes Long.toOctalString return 22 digits, which would make
			// formatOctalField throw, so it is clamped to zero.
			if (tHeader.modTime < 0) {
				tHeader.modTime = 0;
			}

			curEntry.setUncompressedSize(tHeader.size);
			curEntry.setCompressedSize(tHeader.size);
			// This check runs before anything is written, so a missing source leaves no partial
			// header in the output.
			if (gzIn == null && !entry.exists()) {
				throw new ProviderException(111, "File not found: " + entryName);
			}

			byte[] buffy = this.buildHeader(tHeader);
			if (tarStream != null) {
				tarStream.write(buffy);
			}

			// In gzip or bzip2 mode, raw tar bytes are not sent as chunks; the wrapper streams get
			// this instance as their listener instead.
			if (!this.tarMode && !this.bzip2Mode && this.streaming) {
				this.writeChunk(buffy, buffy.length, this.archiveName, this.bytesProcessed);
			}

			if (entry.isDirectory()) {
				return;
			}

			byte[] buf = new byte[this.bufferSize];
			int bytesRead = 0;
			int bytesWritten = 0;
			if (gzIn == null) {
				gzIn = new FileInputStream(entryName);
			}

			// An abort stops reading, but padding for the bytes already copied is still written
			// below.
			while ((bytesRead = gzIn.read(buf, 0, this.bufferSize)) != -1 && !this.aborted) {
				this.bytesProcessed += (long) bytesRead;
				// Without streaming, a null chunk of length 0 serves only as a progress notice.
				if (!this.streaming) {
					this.writeChunk(null, 0, this.archiveName, this.bytesProcessed);
				} else if (!this.tarMode && !this.bzip2Mode) {
					this.writeChunk(buf, bytesRead, this.archiveName, this.bytesProcessed);
				}

				if (tarStream != null) {
					tarStream.write(buf, 0, bytesRead);
				}

				// padding needed to fill the last 512-byte block
				bytesWritten = (bytesRead + 512 - bytesWritten) % 512;
				// Together with the line above, this keeps bytesWritten equal to 512 minus (total
				// bytes read so far mod 512), a value from 1 to 512. For a 700-byte file read in
				// one chunk: (700 + 512 - 0) % 512 = 188, so 324 padding bytes bring the data to
				// 1024.
				bytesWritten = 512 - bytesWritten;
				this.updateProgress(0);
			}

			gzIn.close();
			// A total that is already a multiple of 512 leaves 512 here, which means no padding.
			// An empty file never enters the loop, so it pads nothing.
			if (bytesWritten == 512) {
				bytesWritten = 0;
			}

			byte[] nulls = new byte[bytesWritten];
			for (int k = 0; k < bytesWritten; k++) {
				nulls[k] = 0;
			}

			if (tarStream != null) {
				tarStream.write(nulls);
			}

			if (!this.tarMode && !this.bzip2Mode && this.streaming) {
				this.writeChunk(nulls, nulls.length, this.archiveName, this.bytesProcessed);
			}

			this.setListenerEvent(index);
		} else {
			// Link entries carry no data and take the current time.
			tHeader.size = 0;
			tHeader.modTime = System.currentTimeMillis();
			tHeader.symlinkTarget = curEntry.getSymlinkTarget();
			tHeader.hardLinkTarget = curEntry.getHardLinkTarget();
			byte[] buffy = this.buildHeader(tHeader);
			if (tarStream != null) {
				tarStream.write(buffy);
			}

			// Unlike regular entries, link headers are sent as chunks even in gzip or bzip2 mode.
			if (this.streaming) {
				this.writeChunk(buffy, buffy.length, this.archiveName, this.bytesProcessed);
			}
		}
	}

	/**
	 * Determines the Tar file name that will go in a GzipHeader if compressing to a file.
	 * @param st the source file.
	 * @return the file name that goes in the Tar header.
	 */
	private String deriveArchiveName(String st) {
		if (st.equals("")) {
			return "temp.tar";
		}

		String x = this.getFileName(st);
		// "a.tar.gz" gives "a.tar", "a.tgz" gives "a.tar", "a.gz" gives "a.gz.temp.tar", and an
		// empty name gives "temp.tar".
		if (x.endsWith(".tar.gz")) {
			return x.substring(0, x.length() - 3);
		}
		return x.endsWith(".tgz") ? x.substring(0, x.length() - 4) + ".tar" : x + ".temp.tar";
	}

	/**
	 * Writes the selected entries to the archive.
	 * @throws ProviderException if operation cannot be performed at the current time.
	 */
	public void writeArchive() throws ProviderException {
		if (isBusy()) {
			raiseError(125, "Component is busy.");
		}

		OutputStream out = null;
		try {
			if (!prepareOutput()) {
				return;
			}

			this.state = 2;
			// With no output stream and an empty archive name there is no target, and bytes reach
			// only progress chunks when streaming.
			OutputStream tempOut = (this.outputStream != null) ? this.outputStream : (this.archiveName.equals("") ? null : new FileOutputStream(this.archiveName));
			if (this.tarMode) {
				out = new GzipHeaderOutputStream(tempOut, this.encoding, this.streaming ? this : null);
				((GzipHeaderOutputStream) out).setFileName(this.deriveArchiveName(this.archiveName));
				((GzipHeaderOutputStream) out).setModificationTime(this.getCompressionLevel());
				((GzipHeaderOutputStream) out).setAutoFlush(this.outputStream == null || this.closeStreamAfterCompress);
			} else if (this.bzip2Mode) {
				out = new EncodingOutputStream(tempOut, this.blockSize, this.streaming ? this : null);
				((EncodingOutputStream) out).setAutoFlush(this.outputStream == null || this.closeStreamAfterCompress);
			} else {
				out = tempOut;
			}

			for (int i = 0; i < this.entries.size(); i++) {
				if (this.selected[i] && !this.aborted) {
					this.writeEntry(i, out);
				}
			}

			// -- Extra null bytes
			if (this.extraNullBytes > 0) {
				byte[] nulls = new byte[this.extraNullBytes];
				for (int k = 0; k < this.extraNullBytes; k++) {
					nulls[k] = 0;
				}

				if (out != null) {
					out.write(nulls, 0, this.extraNullBytes);
				}

				if (!this.tarMode && !this.bzip2Mode && this.streaming) {
					this.writeChunk(nulls, nulls.length, this.getArchiveName(), this.bytesProcessed);
				}
			}

			// A supplied output stream is closed only when closeStreamAfterCompress is set; in
			// gzip or bzip2 mode, out is closed regardless.
			if ((this.tarMode || this.bzip2Mode || this.outputStream == null || this.closeStreamAfterCompress) && out != null) {
				out.close();
			}
		} catch (Exception x) {
			try {
				if ((this.tarMode || this.bzip2Mode || this.outputStream == null || this.closeStreamAfterCompress) && out != null) {
					out.close();
				}
			} catch (Exception ignored) {
			}
			this.handleException(x);

		} finally {
			this.state = 0;
		}

		if (this.aborted) {
			try {
				File outFile = new File(this.archiveName);
				outFile.delete();
			} catch (Exception ignored) {
			}

			this.reset();
		}
	}

	/**
	 * Forwards a progress notification to the listener.
	 *
	 * @param bytes
	 * @param simulation
	 */
	@Override
	public void onProgress(long bytes, int simulation) {
		if (this.listener != null) {
			this.listener.writeData(null, "", bytes, simulation);
		}

		try {
			this.updateProgress(0);
		} catch (ProviderException x) {
			// The callback cannot throw this, so it is kept; compressToTempFile rethrows it once
			// decompression returns.
			this.pendingException2 = x;
		}
	}

	/**
	 * Forwards a progress notification to the listener.
	 * @param bytes
	 * @param simulation
	 */
	@Override
	public void update(long bytes, int simulation) {
		if (this.listener != null) {
			this.listener.writeData(null, "", bytes, simulation);
		}

		try {
			this.updateProgress(0);
		} catch (ProviderException x) {
			this.pendingException2 = x;
		}
	}

	private File createTempFile(String prefix, String suffix) throws IOException {
		File tempFile = null;
		if (StringUtil.isEmpty(this.getTempPath())) {
			tempFile = File.createTempFile(prefix, suffix);
		} else {
			tempFile = File.createTempFile(prefix, suffix, new File(this.getTempPath()));
		}

		// Temporary copies are removed at JVM exit. An empty temp path uses the system default
		// directory.
		tempFile.deleteOnExit();
		return tempFile;
	}

	/**
	 * Adds a standard entry model to the list.
	 */
	@Override
	protected void addEntry() {
		this.entries.add(new TarArchiveEntry());
	}

	/**
	 * Decompresses the gzip or bzip2 archive into a temporary tar file.
	 */
	private void compressToTempFile() throws IOException, ProviderException {
		// The path is recorded first so startOperation can reopen the same temporary tar later.
		this.tempArchivePath = this.createTempFile("tmp", ".tmp").getCanonicalPath();
		// Cleared first, so only a failure from this run is rethrown below.
		this.pendingException2 = null;
		InputStream temp = (this.inputStream == null) ? new FileInputStream(this.archiveName) : this.inputStream;
		if (this.tarMode) {
			ArchiveProgressForwarder l = new ArchiveProgressForwarder(this);
			this.tarCompressor = new FileDecompressor(l, this);
			this.tarCompressor.setInputStream(temp);
			this.tarCompressor.prepare();
			this.tarCompressor.setOutputName(this.tempArchivePath);
			this.tarCompressor.decompress();
			this.tarCompressor.setArchiveName("");
			this.tarCompressor = null;
		} else if (this.bzip2Mode) {
			Bzip2ProgressForwarder d = new Bzip2ProgressForwarder(this);
			this.bzip2Compressor = new ArchiveCompressor(d, this);
			this.bzip2Compressor.setInputStream(temp);
			this.bzip2Compressor.prepare();
			this.bzip2Compressor.makeDirectories(this.tempArchivePath);
			this.bzip2Compressor.checkBusy();
			this.bzip2Compressor.setArchiveName("");
			this.bzip2Compressor = null;
		}

		if (this.pendingException2 != null) {
			throw this.pendingException2;
		}
	}

	/**
	 * Loads the archive from a data buffer.
	 * @param b the archive data.
	 * @throws ProviderException if operation cannot be performed at the current time or on IOException.
	 */
	public void writeData(byte[] b) throws ProviderException {
		if (isBusy()) {
			raiseError(125, "Component is busy.");
		}

		try {
			this.resetEntries();
			this.resetState();
			this.isCrLfClean(b);
			this.archiveName = "";
		} catch (IOException x) {
			this.handleException(x);
		}
	}

	/**
	 * Reads the archive entry info from the tar file, and takes
	 * care of decompressing the file if the tar is a compressed archive.
	 * @throws IOException on I/O error.
	 * @throws ProviderException if operation cannot be performed at the current time.
	 */
	private void readArchive() throws IOException, ProviderException {
		String prepended = null;
		long offset = 0;
		if (this.tarMode || this.bzip2Mode) {
			this.compressToTempFile();
			if (this.aborted) {
				return;
			}

			this.inputReader = new SeekableInput(this.tempArchivePath, "r");
		} else {
			if (this.inputStream != null) {
				this.inputReader = new SeekableInput(this.inputStream);
			} else {
				this.inputReader = new SeekableInput(this.archiveName, "r");
			}
		}

		this.readEntries = new Vector();
		if (this.inputReader.getLength() == 0) {
			offset = -1;
		}

		TarHeader header;
		for (; offset != -1; offset = this.alignToBlock(offset, header.size)) {
			header = null;
			try {
				header = this.readHeader(offset);
			} catch (ProviderException t) {
				this.reportEntryError(t.getMessage(), t.getErrorCode(), this.readEntries.size(), "");
			}

			// An empty name (a zero block) or an unreadable header gets one more try at the next
			// block. Two failures in a row end the scan, matching the two zero blocks written as
			// the 1024 extra null bytes.
			if (header == null) {
				offset = this.alignToBlock(offset, 0);
				if (offset != -1) {
					try {
						header = this.readHeader(offset);
					} catch (ProviderException t) {
						this.reportEntryError(t.getMessage(), t.getErrorCode(), this.readEntries.size(), "");
					}
				}
			}

			if (header == null) {
				break;
			}

			// A long-name header (type 76) is not an entry: its data is the name of the next
			// ordinary entry. If several appear in a row, only the last is kept.
			if (header.isLongName) {
				prepended = header.name;
			} else {
				if (!StringUtil.isEmpty(prepended)) {
					header.name = prepended;
					prepended = null;
				}

				this.readEntries.add(header);
			}
		}

		// entries and readEntries are rebuilt in the same order, and isSimulable relies on index i
		// naming the same entry in both.
		this.entries.clear();
		for (int i = 0; i < this.readEntries.size(); i++) {
			TarHeader t = (TarHeader) this.readEntries.elementAt(i);
			// Header times are seconds, while entries hold milliseconds.
			this.entries.add(new TarArchiveEntry());
			((TarArchiveEntry) this.entries.elementAt(i)).setModifiedTime(t.modTime * 1000);
			((TarArchiveEntry) this.entries.elementAt(i)).setCompressedName(this.toArchiveSeparators(t.name));
			((TarArchiveEntry) this.entries.elementAt(i)).setFilePath(this.toPlatformSeparators(t.name));
			((TarArchiveEntry) this.entries.elementAt(i)).setUncompressedSize(t.size);
			((TarArchiveEntry) this.entries.elementAt(i)).setCompressedSize(((TarArchiveEntry) this.entries.elementAt(i)).getUncompressedSize());
			((TarArchiveEntry) this.entries.elementAt(i)).setCompressionMethod(0);
			((TarArchiveEntry) this.entries.elementAt(i)).setModeBytes(t.mode);
			((TarArchiveEntry) this.entries.elementAt(i)).setSymlinkTarget(t.symlinkTarget);
			((TarArchiveEntry) this.entries.elementAt(i)).setHardLinkTarget(t.hardLinkTarget);
		}
	}

	/**
	 * Checks whether the numeric field at the given position is base-256 encoded.
	 * @param off position to be verified.
	 * @return true if the field starts with the base-256 marker.
	 * @throws IOException on I/O error.
	 */
	private boolean isEndOfArchive(long off) throws IOException {
		// Consumes up to four bytes from off and returns true only for 0x80 00 00 00.
		this.inputReader.seek(off);
		if ((byte) this.inputReader.read() == -128 && (byte) this.inputReader.read() == 0 && (byte) this.inputReader.read() == 0 && (byte) this.inputReader.read() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Reads a value stored in base-256 as a 64-bit number.
	 * @param off the position to read.
	 * @return the value of stored as base 256.
	 * @throws IOException on I/O error.
	 */
	private long readBase256Field(long off) throws IOException {
		this.inputReader.seek(off);
		long result = 0;
		for (int i = 0; i < 8; i++) {
			result = result << 8 | (long) this.inputReader.read();
		}

		return result;
	}

	/**
	 * Decode a name based on the encoding property.
	 * @param bytes the bytes array containing the name.
	 * @return the decoded name.
	 */
	private String decodeName(byte[] bytes) {
		return StringUtil.isEmpty(this.encoding)
			? StringUtil.decodeString(bytes)
			: StringUtil.decodeWith(bytes, this.encoding);
	}

	/**
	 * Replaces characters that are invalid in file names with the configured replacement.
	 */
	private String sanitizeName(String temp) {
		// An empty replacement leaves names untouched.
		if (StringUtil.isEmpty(this.getInvalidCharReplacement())) {
			return temp;
		}

		// '*' goes through a literal replace. Backslash, '?' and '|' are escaped because
		// replaceAll takes a regex, and the rest match themselves. Because '/' is in the set, a
		// non-empty replacement also merges directory levels into one name.
		temp = temp.replace("*", this.getInvalidCharReplacement());
		String s = "\\/:?\"<>|";
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == 92) {
				temp = temp.replaceAll("\\\\", this.getInvalidCharReplacement());
			} else if (s.charAt(i) == 63) {
				temp = temp.replaceAll("\\?", this.getInvalidCharReplacement());
			} else if (s.charAt(i) == 124) {
				temp = temp.replaceAll("\\|", this.getInvalidCharReplacement());
			} else {
				temp = temp.replaceAll(s.charAt(i) + "", this.getInvalidCharReplacement());
			}
		}

		return temp;
	}

	/**
	 * Reads the header block from the current offset and report the info in a {@link TarHeader}.
	 * @param off the offset within the Tar file that the information is going to be
	 * read from.
	 * @return TarHeader the header of a Tar Entry.
	 * @throws IOException on I/O error.
	 */
	private TarHeader readHeader(long off) throws IOException {
		this.inputReader.seek(off);
		TarHeader header = new TarHeader();
		// Entry data always starts one 512-byte block after its header.
		header.dataOffset = off + 512;
		header.name = sanitizeName(this.readNullTerminatedString());
		if (header.name.equals("")) {
			return null;
		}

		// Only the layout written by formatBase256Field is recognized: 0x80 followed by three zero
		// bytes, with the value in the next eight bytes. Any other leading 0x80 byte reaches
		// parseOctalField and is rejected there.
		if (this.isEndOfArchive(off + 124)) {
			header.size = this.readBase256Field(off + 124 + 4);
		} else {
			header.size = this.parseOctalField(off, 124, 12);  // File size field.
		}

		if (this.isEndOfArchive(off + 136)) {
			header.modTime = this.readBase256Field(off + 136 + 4);
		} else {
			header.modTime = this.parseOctalField(off, 136, 12);
		}

		header.checksum = this.parseOctalField(off, 148, 8);
		this.inputReader.seek(off + 156);
		byte c = this.inputReader.readByte();  // symlink
		if (c == 50) {
			ByteBuilder b = new ByteBuilder();
			while ((c = this.inputReader.readByte()) > 0) {
				b.appendByte(c);
			}

			header.symlinkTarget = decodeName(b.toBytes());   //symlink info
		} else if (c == 49) {
			ByteBuilder b = new ByteBuilder();
			while ((c = this.inputReader.readByte()) > 0) {
				b.appendByte(c);
			}

			header.hardLinkTarget = decodeName(b.toBytes());   //hardlink info
		} else {
			// Mode bytes are read only for non-link entries; link headers keep the TarHeader
			// default mode.
			header.isDirectory = c == 53;
			header.isLongName = c == 76;
			this.inputReader.seek(off + 100);
			if (this.inputReader.readBytes(header.mode, 0, 8) < 8) {
				throw new ProviderException(103, "Unable to read Tar headers.");
			}

			if (header.isLongName) {
				long available = this.inputReader.getLength() - header.dataOffset;
				// The stored size includes the name's terminating zero, so size − 1 bytes are
				// read; a size of 120 gives a 119-byte name. Sizes below 1, beyond int range or
				// past the end of input are rejected before allocating.
				if (header.size < 1 || header.size - 1 > Integer.MAX_VALUE || header.size - 1 > available) {
					throw new ProviderException(103, "Unable to read Tar headers.");
				}

				this.inputReader.seek(header.dataOffset);
				byte[] ent = new byte[(int) header.size - 1];
				int r = this.inputReader.readBytes(ent, 0, ent.length);
				if (r > 0) {
					header.name = decodeName(ent);
				}
			}
		}

		return header;
	}

	/**
	 * Builds the internal file list from the archive entries.
	 * @throws ProviderException if operation cannot be performed at the current time.
	 */
	@Override
	public void initialize() throws ProviderException {
		this.aborted = false;
		if (this.isBusy()) {
			this.raiseError(125, "Component is busy.");
		}

		if (this.inputStream == null && this.archiveName.equals("")) {
			this.raiseError(119, "A valid archive filename must be specified.");
		}
		if (this.inputStream == null && !new File(this.archiveName).exists()) {
			this.raiseError(119, "Archive does not exist. Please specify a valid archive filename.");
		}

		try {
			// A reader left from an earlier read is closed before the new read.
			if (this.inputReader != null) {
				this.getCanonicalPaths();
			}

			this.state = 1;
			this.aborted = false;
			this.readArchive();
			// This closes the reader once entries are loaded.
			this.getCanonicalPaths();
		} catch (IOException x) {
			// On failure no partial entry list is kept.
			this.entries.clear();
			this.resetState();
			this.handleException(x);
		}
	}

	/**
	 * Gets the value of a property.
	 *
	 * @param attr Specifies the config setting.
	 * @return The value of the requested property
	 * @throws ProviderException if an error occurs while attempting to get an attribute
	 */
	@Override
	protected String getConfigValue(ConfigSetting attr) throws ProviderException {
		if (attr.matches("setfilepermissions")) {
			if (attr.isQuery()) {
				return "" + this.isSetFilePermissions();
			} else {
				this.setFilePermissions(attr.getBoolean());
				return "";
			}
		} else if (attr.matches("writetoprogressevent")) {
			if (attr.isQuery()) {
				return this.isStreaming() + "";
			}
			setStreaming(attr.getBoolean());
		return "";

		} else if (attr.matches("extranullbytes")) {
			if (attr.isQuery()) {
				return this.extraNullBytes + "";
			}
		// Any int is accepted; zero or negative turns off the trailing zero bytes.
		this.extraNullBytes = attr.getInt();
		return "";



		} else if (attr.matches("UseBzip2Compression")) {
			if (attr.isQuery()) {
				return this.isBzip2Mode() + "";
			}
			this.setBzip2Mode(attr.getBoolean());
		return "";

		} else if (attr.matches("BlockSize")) {
			if (attr.isQuery()) {
				return this.getBlockSize() + "";
			}
			this.setBlockSize(attr.getInt());
		return "";

		} else if (attr.matches("TempPath")) {
			if (attr.isQuery()) {
				return this.getTempPath() + "";
			}
			this.withSeparator(attr.getString());
		return "";

		} else if (attr.matches("SymlinkAction")) {
			if (attr.isQuery()) {
				return this.getSymlinkAction() + "";
			}
			this.isInsideRoot(attr.getInt());
		return "";

		} else if (attr.matches("CompressionLevel")) {
			if (attr.isQuery()) {
				return this.getCompressionLevel() + "";
			}
			this.setCompressionLevel(attr.getInt());
			return "";
		} else if (attr.matches("InvalidCharReplacement")) {
			if (attr.isQuery()) {
				return "" + this.getInvalidCharReplacement();
			}
			this.parseFlags(attr.getString());
			return "";
		}

		return super.getConfigValue(attr);           
     }

	private void applyPermissions(int selectedIndex) throws ProviderException {
		if (System.getProperty("os.name").startsWith("Win")) {
			throw new ProviderException(131, "Tar permissions are not supported in Microsoft Windows.");
		}

		String filePath = this.toArchiveSeparators(this.rootPath + ((TarArchiveEntry) this.entries.elementAt(selectedIndex)).getFilePath());
		String perms = ((TarArchiveEntry) this.entries.elementAt(selectedIndex)).getPermissions();
		// NIO POSIX permissions are tried first, then the File setters, and an error is reported
		// only when both fail.
		if (!setPosixPermissions(filePath, perms) && !setLegacyPermissions(filePath, perms)) {
			this.reportEntryError("Unable to set file permissions. ", 131, selectedIndex, ((TarArchiveEntry) this.entries.elementAt(selectedIndex)).getFilePath());
		}
	}

	private static String permissionChars(char c) {
		String perms = "";
		int cc = Integer.parseInt("" + c);
		// A digit of 6 gives "rw-".
		if ((cc & 4) == 4) {
			perms += "r";
		} else {
			perms += "-";
		}

		if ((cc & 2) == 2) {
			perms += "w";
		} else {
			perms += "-";
		}

		if ((cc & 1) == 1) {
			perms += "x";
		} else {
			perms += "-";
		}

		return perms;
	}

	private static boolean setPosixPermissions(String filePath, String perms) {
		try {
			// perms is read as three octal digits for owner, group and other, so "755" becomes
			// "rwxr-xr-x". Shorter or non-digit input throws and is caught, giving false.
			String all = permissionChars(perms.charAt(0)) + permissionChars(perms.charAt(1)) + permissionChars(perms.charAt(2));
			// Classes are looked up by reflection, so this code does not link against
			// java.nio.file; any failure returns false.
			Class cPath = Class.forName("java.nio.file.Path");
			Class cPaths = Class.forName("java.nio.file.Paths");
			Method[] methods = cPaths.getMethods();
			Method mGet = cPaths.getMethod("get", String.class, String[].class);
			Object pObj = mGet.invoke(null, filePath, new String[0]);
			Class cUtils = Class.forName("java.nio.file.attribute.PosixFilePermissions");
			Method fromString = cUtils.getMethod("fromString", String.class);
			Object result = fromString.invoke(null, all);
			Class cFiles = Class.forName("java.nio.file.Files");
			Method setPerm = cFiles.getMethod("setPosixFilePermissions", cPath, Set.class);
			setPerm.invoke(null, pObj, result);
			return true;
		} catch (Exception ignored) {
		}

		return false;
	}

	private static boolean setLegacyPermissions(String filePath, String perms) {
		File targetFile;
		try {
			targetFile = new File(filePath);
			Method sReadable = File.class.getMethod("setReadable", Boolean.TYPE, Boolean.TYPE);
			Method sWritable = File.class.getMethod("setWritable", Boolean.TYPE, Boolean.TYPE);
			Method sExecutable = File.class.getMethod("setExecutable", Boolean.TYPE, Boolean.TYPE);
			// Only the owner digit is used, and ownerOnly false applies it to every user: "640"
			// makes the file readable and writable, not executable, for all.
			int x = Integer.parseInt("" + perms.charAt(0));
			sExecutable.invoke(targetFile, (x & 1) == 1, false);
			sWritable.invoke(targetFile, (x & 2) == 2, false);
			sReadable.invoke(targetFile, (x & 4) == 4, false);
			return true;
		} catch (Exception ignored) {
		}

		return false;
	}

	/**
	 * Extracts the entry at the given index: creates directories, reports
	 * unsupported links and writes out regular files.
	 *
	 * @param selectedIndex the entry being extracted.
	 * @throws ProviderException if an error occurs.
	 */
	@Override
	protected void isSimulable(int selectedIndex) throws ProviderException {
		String archiveEntryName;
		TarHeader tempEntry = (TarHeader) this.readEntries.get(selectedIndex);
		if (tempEntry.isDirectory) {
			archiveEntryName = this.rootPath + ((TarArchiveEntry) this.entries.elementAt(selectedIndex)).getFilePath();
			File file = new File(archiveEntryName);
			// mkdirs returns false when the directory already exists, so success is judged by
			// isDirectory instead.
			file.mkdirs();
			if (!file.isDirectory()) {
				this.raiseError(113, "Failed to create necessary directories.");
			}
		} else {
			if (tempEntry.symlinkTarget.length() > 0) {
				this.reportEntryError("The current file is a symlink, and extracting symlinked files is not supported on the current platform.", 134, selectedIndex, tempEntry.name, this.symlinkAction == 0);
			} else if (tempEntry.hardLinkTarget.length() > 0) {
				this.reportEntryError("The current file is a hardlink, and extracting hardlinked files is not supported on the current platform.", 135, selectedIndex, tempEntry.name);
			} else {
				// Data is read straight from the open archive, starting at dataOffset for size
				// bytes; header times are seconds.
				RangeInputStream test = new RangeInputStream(this.inputReader, tempEntry.dataOffset, tempEntry.size);
				this.writeEntry(((TarArchiveEntry) this.entries.elementAt(selectedIndex)).getFilePath(), ((TarArchiveEntry) this.entries.elementAt(selectedIndex)).getCompressedName(), test, tempEntry.modTime * 1000, selectedIndex, null);
			}
		}

		// Permissions are applied for every entry type, including directories and reported links.
		if (this.setFilePermissions) {
			this.applyPermissions(selectedIndex);
		}
	}

	/**
	 * Closes the archive reader and drops the entries read from the archive.
	 * @throws IOException if errors occur while closing streams.
	 */
	@Override
	protected void flushAndClose() throws IOException {
		if (this.inputReader != null) {
			this.getCanonicalPaths();
		}

		// With readEntries dropped, isSimulable needs a fresh readArchive before extracting again.
		this.readEntries = null;
	}

	/**
	 * The path in which decompression will take place
	 * when the Tar file is compressed. If not set it defaults
	 * to <code>java.io.tmpdir</code>.
	 * @return the temporary path.
	 */
	public String getTempPath() {
		return this.tempPath;
	}

	/**
	 * Sets the path in which the decompression will take place
	 * when the Tar file is compressed. If not set it defaults to
	 * "<code>java.io.tmpdir</code>.
	 * @param path the path in which the decompression
	 * of Tar file will take place.
	 */
	public void withSeparator(String path) {
		this.tempPath = path;
	}

	/**
	 * Sets the action taken for symlink entries during extraction.
	 * @param value the symlink action.
	 */
	public void isInsideRoot(int value) {
		this.symlinkAction = value;
	}

	/**
	 * Gets the action taken for symlink entries during extraction.
	 * @return the symlink action.
	 */
	public int getSymlinkAction() {
		return this.symlinkAction;
	}
}
