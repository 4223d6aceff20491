/*
 * Mutable description of one zip entry: names, sizes, CRC, attributes, offsets, timestamps and
 * encryption settings, with conversion between Java milliseconds and the packed MS-DOS date and
 * time. A non-zero DOS time set through setDosTime takes precedence over the stored milliseconds
 * in both conversion methods. setOffset switches the entry to ZIP64 for large offsets, and the two
 * parse methods fill the AES fields from extra-field bytes. clone copies every field into a new
 * instance of the runtime class.
 */
package SelveVik;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** Represents an entry in a zip file */
public class ZipEntryInfo {

	private String name;

	private String path;

	private String comment;

	/**
	 * Only 1, 2 or 3 count as a known strength in isAesStrengthKnown.
	 */
	private int aesStrength;

	private int externalAttributes;

	/**
	 * 0 after construction, 2 when set through setEncrypted, and 1 when parseAesHeader sees
	 * version 2; isEncrypted and isAesStrengthKnown test for these values.
	 */
	private int encryptionMethod;

	private int compressionMethod;

	private int versionNeeded;

	private int flags;

	private long crc;

	private long compressedSize;

	private long uncompressedSize;

	private boolean encrypted;

	private boolean dataDescriptor;

	private boolean hasExtra;

	private boolean hasCrcStored;

	private long lastModifiedMillis;

	/**
	 * Zero means no override, so a DOS time of exactly 0 cannot act as one.
	 */
	private int dosTimeOverride;

	private int diskStart;

	private int versionMadeBy;

	private boolean zip64;

	private byte[] extraData;

	private byte[] localExtra;

	private String password;

	/**
	 * Public, so assigning it directly bypasses the ZIP64 switch in setOffset.
	 */
	public long localHeaderOffset;

	private int fileAttributes;

	private int aesVersion;

	private byte[] rawName;

	public ZipEntryInfo() {
		name = "";
		comment = "";
		aesStrength = 0;
		externalAttributes = 0;
		encryptionMethod = 0;
		compressionMethod = 8;
		versionNeeded = 4;
		flags = 0;
		// The CRC, sizes, disk start, offset and file attributes start at -1 until they are set.
		crc = -1L;
		compressedSize = -1L;
		uncompressedSize = -1L;
		lastModifiedMillis = 0L;
		dosTimeOverride = 0;
		diskStart = -1;
		versionMadeBy = 20;
		zip64 = false;
		extraData = new byte[0];
		localExtra = null;
		password = "";
		localHeaderOffset = -1L;
		fileAttributes = -1;
		aesVersion = 0;
		rawName = EnvironmentConstants.EMPTY_BYTES;
	}

	public ZipEntryInfo(String name) {
		this();
		// The argument goes to path; name keeps its empty default.
		path = name;
	}

	public void setZip64(boolean nf) {
		zip64 = nf;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getCompressionMethod() {
		return compressionMethod;
	}

	public void setCompressionMethod(int compressionMethod) {
		this.compressionMethod = compressionMethod;
	}

	public int getVersionNeeded() {
		if (!isEncrypted()) {
			return compressionMethod;
		}
		return 99;
	}

	public long getCrc() {
		return crc;
	}

	public void setCrc(long crc) {
		this.crc = crc;
	}

	public long getCompressedSize() {
		return compressedSize;
	}

	public void setCompressedSize(long compressedSize) {
		this.compressedSize = compressedSize;
	}

	public long getUncompressedSize() {
		return uncompressedSize;
	}

	public void setUncompressedSize(long uncompressedSize) {
		this.uncompressedSize = uncompressedSize;
	}

	public boolean isDataDescriptor() {
		return dataDescriptor;
	}

	public void setDataDescriptor(boolean dataDescriptor) {
		this.dataDescriptor = dataDescriptor;
	}

	public boolean isEncrypted() {
		return encryptionMethod == 2;
	}

	public boolean isAesV2() {
		return encryptionMethod == 2 && aesVersion == 2;
	}

	public void setEncrypted(boolean encrypted) {
		encryptionMethod = encrypted ? 2 : 0;
	}

	public boolean isEncryptedAny() {
		// True for encryptionMethod 2, or for encryptionMethod 1 with a strength of 1 to 3.
		return isEncrypted() || isAesStrengthKnown();
	}

	public boolean isAesStrengthKnown() {
		return encryptionMethod == 1
				&& (aesStrength == 1 || aesStrength == 2 || aesStrength == 3);
	}

	public int getAesStrength() {
		return aesStrength;
	}

	public void setDiskStart(int diskStart) {
		this.diskStart = diskStart;
	}

	public byte[] getExtraData() {
		// The stored array itself is returned, so changes to it change the entry.
		return extraData;
	}

	public void setExtraData(byte[] extra) {
		extraData = extra;
	}

	public void setExternalAttributes(int fileAttributes) {
		// Stores into fileAttributes; the externalAttributes field is the one behind the
		// internal-attribute accessors.
		this.fileAttributes = fileAttributes;
	}

	public long getOffset() {
		return localHeaderOffset;
	}

	/**
	 * Sets the local header offset; offsets beyond the 32-bit range switch
	 * the entry to ZIP64.
	 * 
	 * @param offset
	 */
	public void setOffset(long offset) {
		localHeaderOffset = offset;
		// The test is strictly above 0xFFFFFFFE, so an offset of 0xFFFFFFFF (4294967295) already
		// switches to ZIP64; nothing here switches it back.
		if (localHeaderOffset > 0xfffffffeL) {
			setZip64(true);
		}
	}

	public int getInternalAttributes() {
		return externalAttributes;
	}

	public void setInternalAttributes(int fileAttributes) {
		externalAttributes = fileAttributes;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setVersionMadeBy(int versionMadeBy) {
		this.versionMadeBy = versionMadeBy;
	}

	/* Returns the time in MS-DOS format */
	public int getDosTime() {
		int dt = 0;
		if (dosTimeOverride != 0)
			dt = dosTimeOverride;
		else {
			Date date = new Date(lastModifiedMillis);
			// The calendar uses the default time zone, so the packed fields are local time.
			Calendar dcal = new GregorianCalendar();
			dcal.setTime(date);

			// Years before 1980 cannot be packed and give 0.
			if (dcal.get(Calendar.YEAR) < 1980) {
				dt = 0;
			} else {
				// Layout: year minus 1980 in seven bits from bit 25, month 1 to 12 from bit 21,
				// day from bit 16, hour from bit 11, minute from bit 5, and halved seconds in the
				// low five bits. Example: 12:30:45 contributes 12 << 11 | 30 << 5 | 22 = 24576 +
				// 960 + 22 = 25558, so the odd second is lost.
				dt = ((dcal.get(Calendar.YEAR) - 1980 & 0x7F) << 25
						| (dcal.get(Calendar.MONTH) + 1) << 21
						| (dcal.get(Calendar.DAY_OF_MONTH)) << 16
						| (dcal.get(Calendar.HOUR_OF_DAY)) << 11
						| (dcal.get(Calendar.MINUTE)) << 5 | (dcal
						.get(Calendar.SECOND)) >> 1);
			}
		}
		return dt;
	}

	public void setDosTime(int time) {
		dosTimeOverride = time;
	}

	public long getLastModified() {
		if (dosTimeOverride != 0) {
			return dosTimeToMillis(dosTimeOverride);
		}
		return lastModifiedMillis;
	}

	public long dosTimeToMillis(int dostime) {
		// Inverse of getDosTime: the month is reduced by 1 for Calendar's zero-based months, the
		// seconds are doubled, and the calendar is built in the default time zone. Example: packed
		// seconds of 22 decode to 44.
		int year = (dostime >>> 25 & 0x7F) + 1980;
		int month = (dostime >>> 21 & 0x0F) - 1;
		int day = dostime >>> 16 & 0x1F;
		int hour = dostime >>> 11 & 0x1F;
		int minute = dostime >>> 5 & 0x3F;
		int second = 2 * (dostime & 0x1F);
		GregorianCalendar gcal = new GregorianCalendar(year, month, day, hour,
				minute, second);
		return gcal.getTime().getTime();
	}

	/** Returns a clone of this entry. */
	@Override
	public Object clone() {
		try {
			// newInstance needs an accessible no-argument constructor, so a subclass without one
			// fails here, and the failure is rethrown as ProviderException.
			ZipEntryInfo copy = (ZipEntryInfo) getClass().newInstance();
			copy.name = name;
			copy.path = path;
			copy.comment = comment;
			copy.aesStrength = aesStrength;
			copy.externalAttributes = externalAttributes;
			copy.encryptionMethod = encryptionMethod;
			copy.compressionMethod = compressionMethod;
			copy.versionNeeded = versionNeeded;
			copy.flags = flags;
			copy.crc = crc;
			copy.compressedSize = compressedSize;
			copy.uncompressedSize = uncompressedSize;
			copy.encrypted = encrypted;
			copy.dataDescriptor = dataDescriptor;
			copy.hasExtra = hasExtra;
			copy.hasCrcStored = hasCrcStored;
			copy.lastModifiedMillis = lastModifiedMillis;
			copy.dosTimeOverride = dosTimeOverride;
			copy.diskStart = diskStart;
			copy.versionMadeBy = versionMadeBy;
			copy.zip64 = zip64;
			// Array fields are assigned by reference, so the copy shares extraData, localExtra and
			// rawName with this entry.
			copy.extraData = extraData;
			copy.localExtra = localExtra;
			copy.password = password;
			copy.localHeaderOffset = localHeaderOffset;
			copy.fileAttributes = fileAttributes;
			copy.aesVersion = aesVersion;
			copy.rawName = rawName;
			return copy;
		} catch (Exception e) {
			throw new ProviderException(e);
		}
	}

	/** Parses AES extra data. */
	public void parseAesExtra(byte[] extra) throws IOException {
		// The AES extra data must be exactly seven bytes: version at 0, a short at 2, a strength
		// byte at 4, and the compression method at 5, which replaces the current method;
		// encryptionMethod is left unchanged.
		if (extra.length != 7) {
			throw new IOException("AES: Unrecognized format for extra data.");
		}
		aesVersion = ZipArchive.readShort(extra, 0);
		if (aesVersion != 1 && aesVersion != 2) {
			throw new IOException("AES: Unknown specification. [" + aesVersion
					+ "]");
		}
		int vendor = ZipArchive.readShort(extra, 2);
		// extra[4] is a signed byte, so values above 127 become negative.
		aesStrength = extra[4];
		setCompressionMethod(ZipArchive.readShort(extra, 5));
	}

	public void parseAesHeader(byte[] extra) throws IOException {
		// Reads shorts at offsets 0, 2, 4 and 6.
		int version = ZipArchive.readShort(extra, 0);
		int vendor = ZipArchive.readShort(extra, 2);
		int strength = ZipArchive.readShort(extra, 4);
		int method = ZipArchive.readShort(extra, 6);
		// Only version 2 changes anything: encryptionMethod becomes 1, and the second short picks
		// strength 1, 2 or 3 for 26126, 26127 or 26128; any other value leaves aesStrength
		// unchanged.
		if (version == 2) {
			encryptionMethod = 1;
			if (vendor == 26126) {
				aesStrength = 1;
			} else if (vendor == 26127) {
				aesStrength = 2;
			} else if (vendor == 26128) {
				aesStrength = 3;
			}
		}
		return;
	}
}
