package SelveVik;

import java.io.File;
import java.io.InputStream;

/**
 * One entry of an archive being written or read: its name inside the archive, its file on disk
 * (or a stream supplying its data), its sizes and where it sits in the archive.
 */
class ArchiveEntry {
	// Position of the entry's header and of its data in the archive, -1 while not known.
	private long offset = -1L;
	private long dataOffset = -1L;
	private String path = "";
	private String compressedName = "";
	private int attributes;
	private InputStream inputStream;
	private long uncompressedSize = -1L;
	private long compressedSize = -1L;
	private int compressionMethod;
	private long modifiedTime;

	public ArchiveEntry() {
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public long getDataOffset() {
		return dataOffset;
	}

	public void setDataOffset(long dataOffset) {
		this.dataOffset = dataOffset;
	}

	/** The file on disk. */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = (path == null) ? "" : path;
	}

	public String getFilePath() {
		return getPath();
	}

	public void setFilePath(String path) {
		setPath(path);
	}

	/** The name inside the archive. */
	public String getCompressedName() {
		return compressedName;
	}

	public void setCompressedName(String name) {
		this.compressedName = (name == null) ? "" : name;
	}

	public int getAttributes() {
		return attributes;
	}

	public void setAttributes(int attributes) {
		this.attributes = attributes;
	}

	/** A stream that supplies the data instead of the file, or null. */
	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public long getUncompressedSize() {
		return uncompressedSize;
	}

	public void setUncompressedSize(long size) {
		this.uncompressedSize = size;
	}

	/** The uncompressed size; for a file not yet archived, the length of the file. */
	public long getSize() {
		if (uncompressedSize < 0) {
			return (path.length() > 0) ? new File(path).length() : 0L;
		}
		return uncompressedSize;
	}

	public void setSize(long size) {
		setUncompressedSize(size);
	}

	public long getCompressedSize() {
		return compressedSize;
	}

	public void setCompressedSize(long size) {
		this.compressedSize = size;
	}

	public int getCompressionMethod() {
		return compressionMethod;
	}

	public void setCompressionMethod(int method) {
		this.compressionMethod = method;
	}

	/** Milliseconds since 1970. */
	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long time) {
		this.modifiedTime = time;
	}
}
