/*
 * Reads a keybox file held in memory. The first blob's header is checked for type 1 and the KBXf
 * signature. Each following key blob is then read in turn until the data ends, with its key and
 * user-id tables walked and its hash checked. Blobs of OpenPGP type are then handed to the
 * key-ring parser, which appends into the shared blob list. Debug text and errors go to the
 * optional listener. All reads advance one shared position, and most check the remaining length
 * first.
 */
package SelveVik;

import java.util.Vector;

class KbxParser extends BaseObject
{
	private long createdAt;
	private long lastMaintenance;
	private int flags;

	private int position;
	private byte[] data;
	/**
	 * Collects parsed keys across all blobs. It is cleared at the start of each parse call.
	 */
	private Vector blobs = new Vector();
	private ParseListener listener;

	public KbxParser()
	{
		this.createdAt = 0;
		this.lastMaintenance = 0;
		this.flags = 0;

		this.position = 0;
		this.listener = null;
	}

	public void setListener(ParseListener value)
	{
		this.listener = value;
	}

	public Vector getBlobs()
	{
		return this.blobs;
	}

	public void parse(byte[] binary)
	{
		int size = 0;
		byte typeus;

		ByteStringBuilder bsb = new ByteStringBuilder();

		this.data = binary;
		this.position = 0;

		this.blobs.clear();

		size = this.readUnsignedInt();
		typeus = this.readByte();
		// Any mismatch in the header's structure, including the signature below, throws error 147.
		if (typeus != 0x01) throw new ProviderException(147, PgpUtils.getErrorMessage(147));

		/* Skip version byte. */
		this.readByte();
		this.flags = this.readUnsignedShort();

		/* Read signature. */
		this.readInto(4, bsb);
		if (!bsb.contentEquals("KBXf")) throw new ProviderException(147, PgpUtils.getErrorMessage(147));

		/* Skip unused field. */
		this.readUnsignedInt();

		/* Read creation and maintenance timestamps. */
		this.createdAt = this.readUnsignedInt();
		this.lastMaintenance = this.readUnsignedInt();

		/* Skip two unused fields. */
		this.readUnsignedInt();

		this.readUnsignedInt();

		if (this.isDebugEnabled())
		{
			PacketBuffer sb = new PacketBuffer();

			sb.setFormatted("Found First blob. Length: %d, Flags: %d, Created at: %d, Last maintenance run: %d", size, this.flags, this.createdAt, this.lastMaintenance);
			this.reportInfo(sb.getText());
		}

		// Each blob consumes its full declared size, so the loop moves on until the data runs out.
		while (this.position < this.data.length)
		{
			this.parseKeyBlob();
		}
	}

	public static boolean hasPubring(String ringPath)
	{
		// For a directory, the check is whether it contains pubring.kbx. For any other path, the
		// check is only on how the name ends.
		if (PgpUtils.isDirectory(ringPath))
		{
			PacketBuffer sb = new PacketBuffer();

			PgpUtils.joinPath(ringPath, "pubring.kbx", sb);
			return PgpUtils.fileExists(sb.getText());
		}

		PacketBuffer sb = new PacketBuffer();
		sb.setFormatted(ringPath);
		return sb.endsWith("pubring.kbx");
	}

	private String algorithmName(int type)
	{
		if (type == 0x02)
		{
			return "OpenPGP";
		}
		if (type == 0x03)
		{
			return "X509";
		}
		if (type == 0x01)
		{
			return "FirstBlob";
		}
		return "";
	}

	private static boolean verifyChecksum(byte[] srcData, int start, int length, byte[] expectedHash, int expectedSize)
	{
		byte[] actualHash = null;

		try
		{
			CipherEngine hsh = new CipherEngine();

			hsh.initDigest("SHA1");
			hsh.updateDigestRange(srcData, start, length, true);
			actualHash = hsh.getDigestValue();
		}
		catch (ProtocolException e)
		{
		}

		// A matching SHA-1 digest is accepted at once.
		if (StringUtil.bytesEqual(expectedHash, actualHash)) return true;

		/* A checksum starting with four zero bytes holds an MD5 hash after them. */
		if (expectedHash[0] == 0 && expectedHash[1] == 0 && expectedHash[2] == 0 && expectedHash[3] == 0)
		{
			try
			{
				CipherEngine hsh = new CipherEngine();

				hsh.initDigest("MD5");
				hsh.updateDigestRange(srcData, start, length, true);
				actualHash = hsh.getDigestValue();
			}
			catch (ProtocolException e)
			{
			}

			// This compares stored bytes 4 to 19 with MD5 bytes 0 to 15 when expectedSize is 20,
			// so the 16-byte MD5 fills the tail of the 20-byte field.
			for (int i = 4; i < expectedSize; ++i)
			{
				if (expectedHash[i] != actualHash[i - 4]) return false;
			}

			return true;
		}

		return false;
	}

	private void parseKeyBlob()
	{
		int startPosition = this.position;

		// Offsets read below are relative to startPosition, the first byte of this blob.
		int size = this.readUnsignedInt();
		byte type = this.readByte();
		byte version = this.readByte();
		int blobFlags = this.readUnsignedShort();
		int keyBlobOffset = this.readUnsignedInt();
		int keyBlobLength = this.readUnsignedInt();
		int keyCount = this.readUnsignedShort();
		int keyInfoLength = this.readUnsignedShort();
		boolean debug = this.isDebugEnabled();
		ByteStringBuilder fingerprint = new ByteStringBuilder();
		ByteStringBuilder keyid = new ByteStringBuilder();
		PacketBuffer logData = new PacketBuffer();
		Vector pipeStages = new Vector();

		if (debug)
		{
			logData.appendFormatted("Found key blob. Length: %d, Type: %s, Version: %d, Blob-Flags: %d, ", size, this.algorithmName(type), version, blobFlags);
			logData.appendFormatted("Data-Offset: %d, Data-Length: %d, Key-Count: %d, Key-Info-Length: %d.\r\n", keyBlobOffset, keyBlobLength, keyCount, keyInfoLength);
		}

		for (int i = 0; i < keyCount; ++i)
		{
			fingerprint.clear();
			keyid.clear();

			// Each key entry is keyInfoLength bytes long. The check makes sure the whole entry is
			// present before any of it is read.
			this.ensureAvailable(keyInfoLength);
			this.readInto(20, fingerprint);

			int keyKidOffset = this.readUnsignedInt();
			int keyFlags = this.readUnsignedShort();

			/* Discard unused field. */
			this.readUnsignedShort();

			// The fields read here total 28 bytes: a 20-byte fingerprint, a 4-byte offset, 2 flag
			// bytes and 2 unused bytes. Any remainder of the entry is skipped.
			this.skip(keyInfoLength - 28);

			keyid.clear();
			// The 8-byte key id is copied from elsewhere in the blob without moving the read
			// position.
			keyid.setBytesRange(this.data, startPosition + keyKidOffset, 8);

			PipeStage entry = new PipeStage();

			entry.setup(fingerprint.getBytes(), 20, keyid, keyFlags);
			pipeStages.add(entry);

			if (debug)
			{
				logData.appendFormatted("\t[%d] Key-Fingerprint: ", new Object[]{
					i
				});
				logData.appendHex(fingerprint.getBytes(), 0, 20);
				logData.appendFormatted(" Key-Flags: %d, Key-Kid-Offset: %d, Key-Kid: ", keyFlags, keyKidOffset);
				logData.appendHex(keyid.getBytes(), 0, keyid.getLength());
				logData.appendFormatted("\r\n");
			}
		}

		ByteStringBuilder serialNumber = new ByteStringBuilder();
		this.readInto(this.readUnsignedShort(), serialNumber);

		if (debug)
		{
			logData.appendFormatted("Serial-Number: ");
			logData.appendHex(serialNumber.getBytes(), 0, serialNumber.getLength());
			logData.appendFormatted(", ");
		}

		int userIdCount = this.readUnsignedShort();
		int userIdInfoLength = this.readUnsignedShort();

		if (debug)
		{
			logData.appendFormatted("Uid-Count: %d, Uid-Info-Length: %d\r\n", userIdCount, userIdInfoLength);
		}

		for (int i = 0; i < userIdCount; ++i)
		{
			this.ensureAvailable(userIdInfoLength);

			int userIdOffset = this.readUnsignedInt();
			int userIdLength = this.readUnsignedInt();
			int userIdFlags = this.readUnsignedShort();
			int userIdValidity = this.readUnsignedShort();

			// Each user-id entry has 12 fixed bytes: two 4-byte ints and two shorts. Anything
			// beyond that is skipped.
			this.skip(userIdInfoLength - 12);

			// The keyid builder is reused to hold the user-id text for logging.
			keyid.setBytesRange(this.data, startPosition + userIdOffset, userIdLength);

			if (debug)
			{
				logData.appendFormatted("\t[%d] Uid-Offset: %d, Uid-Length: %d, Uid-Flags: %d, Uid-Validity: %d, Uid: %s\r\n", i, userIdOffset, userIdLength, userIdFlags, userIdValidity, keyid.getText());
			}
		}

		/* Skip fields that are not used here. */
		int keyBlobAttrCount = this.readUnsignedShort();
		this.readUnsignedShort();
		for (int i = 0; i < keyBlobAttrCount; ++i)
		{
			this.readUnsignedInt();
		}

		this.readUnsignedByte();
		this.readUnsignedByte();
		this.readUnsignedShort();

		this.readUnsignedInt();
		this.readUnsignedInt();
		this.readUnsignedInt();

		// The blob's header data is read and discarded. After it, the position must sit exactly at
		// the declared key-data offset.
		int headerLength = this.readUnsignedInt();
		keyid.clear();

		this.readInto(headerLength, keyid);

		if (startPosition + keyBlobOffset != this.position) throw new ProviderException(147, PgpUtils.getErrorMessage(147));

		ByteStringBuilder fullBlob = new ByteStringBuilder();
		this.readInto(keyBlobLength, fullBlob);

		// Any bytes between the key data and the final 20-byte checksum are skipped, so the
		// position ends at startPosition plus size.
		int checksumPadding = startPosition + size - 20 - this.position;
		this.skip(checksumPadding);

		keyid.clear();
		this.readInto(20, keyid);

		if (debug)
		{
			logData.appendFormatted("Checksum: ");
			logData.appendHex(keyid.getBytes(), 0, keyid.getLength());
			this.reportInfo(logData.getText());
		}

		// The hash covers the blob from its start up to, but not including, the checksum.
		if (!KbxParser.verifyChecksum(this.data, startPosition, size - 20, keyid.getBytes(), keyid.getLength()))
		{
			logData.setFormatted("Key blob with base offset of %d has invalid checksum.", new Object[]{
				startPosition
			});
			this.reportError(147, logData.getText());
			// A bad checksum is reported and the blob is dropped. Parsing continues with the next
			// blob because the position has already passed this one.
			return;
		}

		// Only OpenPGP blobs are turned into keys. Every warning from the key-ring parser is
		// reported as error 117.
		if (type == 0x02)
		{
			StringList warnings = new StringList();
			KeyRing.parseKeyRings(fullBlob.getBytes(), fullBlob.getLength(), this.blobs, true, warnings);
			if (warnings.size() > 0)
			{
				for (int i = 0; i < warnings.size(); ++i)
				{
					String currentMessage = warnings.get(i);
					this.reportError(117, currentMessage);
				}
			}
		}
	}

	private int readUnsignedByte()
	{
		return this.readInteger(1);
	}

	private int readUnsignedShort()
	{
		return this.readInteger(2);
	}

	private int readUnsignedInt()
	{
		return this.readInteger(4);
	}

	private void reportError(int errorCode, String errorMessage)
	{
		if (this.listener != null)
		{
			this.listener.logMessage(errorCode, errorMessage);
		}
	}

	private void reportInfo(String infoMessage)
	{
		if (this.listener != null)
		{
			this.listener.logInfo(infoMessage);
		}
	}

	private int readInteger(int length)
	{
		this.ensureAvailable(length);
		int result = PgpUtils.readInt32(this.data, this.position, length);
		this.position += length;
		return result;
	}

	private byte readByte()
	{
		byte result = this.data[this.position];
		++this.position;
		return result;
	}

	private void skip(int skipBytes)
	{
		this.ensureAvailable(skipBytes);
		this.position += skipBytes;
	}

	private void readInto(int length, ByteStringBuilder destination)
	{
		this.ensureAvailable(length);
		destination.appendRange(this.data, this.position, length);

		this.position += length;
	}

	private void ensureAvailable(int length) throws ProviderException
	{
		if (this.position + length > this.data.length) throw new ProviderException(147, PgpUtils.getErrorMessage(147));
	}

	private boolean isDebugEnabled()
	{
		if (this.listener == null)
		{
			return false;
		}
		return this.listener.isLogLevelEnabled(2);
	}
}
