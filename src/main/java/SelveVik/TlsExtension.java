package SelveVik;

import java.util.Vector;

/**
 * A single TLS extension: a numeric type plus its encoded body bytes; setters overwrite both.
 */
class TlsExtension {

	public int type = 0;
	public byte[] data = CryptoConfigBase.EMPTY_BYTES;

	public TlsExtension() {
	}

	public TlsExtension(int extType, byte[] data) {
		this.type = extType;
		this.data = data;
	}

	/**
	 * varType picks the length prefix written before data: 1 for one byte, 2 for two bytes,
	 * anything else for none.
	 */
	public TlsExtension(int extType, byte[] data, int varType) {
		this.type = extType;
		writeData(data, varType);
	}

	public String typeName() {
		switch (this.type) {
		case 0:
			return "ServerName";
		case 16:
			return "ALPN";
		case 10:
			return "SupportedGroups";
		case 13:
			return "SignatureAlgorithm";
		case 23:
			return "ExtendedMasterSecret";
		case 35:
			return "SessionTicket";
		case 43:
			return "SupportedVersions";
		case 51:
			return "KeyShare";
		case 41:
			return "PreSharedKey";
		case 44:
			return "Cookie";
		case 57:
			return "QUICTransportsParameter";
		default:
			return "Unknown(" + this.type + ")";
		}
	}

	/**
	 * The body is a one-byte length followed by two-byte entries, so a length of 6 yields three
	 * versions; any other type yields an empty array.
	 */
	public int[] decodeVersions() {
		if (this.type == 43) {
			BinaryPacketBuffer buf = new BinaryPacketBuffer(this.data);
			int[] versions = new int[buf.readUInt8() / 2];
			for (int i = 0; i < versions.length; i++) {
				versions[i] = buf.readUInt16() & 65535;
			}
			return versions;
		} else {
			return new int[0];
		}
	}

	/**
	 * Client form: a one-byte length prefix, then each version as two bytes.
	 */
	public void setVersions(Vector versions) {
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		for (int i = 0; i < versions.size(); i++) {
			buf.writeUInt16(((Integer) versions.get(i)).intValue());
		}
		this.type = 43;
		writeData(buf.toByteArray(), 1);
	}

	/**
	 * Single-version form has no length prefix, which is why data is set directly rather than
	 * through writeData.
	 */
	public void setVersion(int version) {
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		buf.writeUInt16(version);
		this.type = 43;
		this.data = buf.toByteArray();
	}

	/**
	 * Reads the first two bytes big-endian, e.g. 0x03 0x04 gives 772; this throws if data holds
	 * fewer than two bytes.
	 */
	public int getSelectedVersion() {
		int i = 0;
		if (this.type == 43) {
			i = (this.data[0] & 255) << 8 | (this.data[1] & 255);
		}
		return i;
	}

	/**
	 * Names longer than 255 characters are skipped silently because each name carries a one-byte
	 * length.
	 */
	public void setAlpnProtocols(String s) {
		String[] protocols = StringUtil.split(s, ",");
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		for (int i = 0; i < protocols.length; i++) {
			if (protocols[i].length() <= 255) {
				buf.writeByte((byte) (protocols[i].length() & 255));
				buf.writeBytes(StringUtil.getBytes(protocols[i]));
			}
		}
		this.type = 16;
		writeData(buf.toByteArray(), 2);
	}

	public void setGroups(Vector groups) {
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		for (int i = 0; i < groups.size(); i++) {
			buf.writeUInt16(((Integer) groups.get(i)).intValue());
		}
		this.type = 10;
		writeData(buf.toByteArray(), 2);
	}

	/**
	 * Strips the two-byte outer length, then reads two-byte entries until the inner buffer is
	 * exhausted.
	 */
	public Vector decodeGroups() {
		Vector result = new Vector();
		BinaryPacketBuffer buf = new BinaryPacketBuffer(readData(this.data, 2));
		while (buf.remaining() > 0) {
			result.add(Integer.valueOf(buf.readUInt16()));
		}
		return result;
	}

	/**
	 * groups and keys are paired by index, so keys must hold at least as many entries as groups.
	 */
	public void setKeyShares(Vector groups, Vector keys) {
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		for (int i = 0; i < groups.size(); i++) {
			buf.writeUInt16(((Integer) groups.get(i)).intValue());
			buf.writeUInt16(((byte[]) keys.get(i)).length);
			buf.writeBytes((byte[]) keys.get(i));
		}
		this.type = 51;
		writeData(buf.toByteArray(), 2);
	}

	/**
	 * Single-entry form has no outer list length, matching what readKeyShareEntry expects.
	 */
	public void setKeyShare(int group, byte[] key) {
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		buf.writeUInt16(group);
		buf.writeUInt16(key.length);
		if (key.length > 0) {
			buf.writeBytes(key);
		}
		this.type = 51;
		this.data = buf.toByteArray();
	}

	public void setCookie(byte[] data) {
		this.type = 44;
		writeData(data, 2);
	}

	public byte[] readCookie() {
		return readData(this.data, 2);
	}

	/**
	 * Outer length counts the one-byte name type and the two-byte name length, e.g. "ab" gives 2 +
	 * 1 + 2 = 5.
	 */
	public void setServerName(String s) {
		byte[] name = StringUtil.toBytes(s);
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		buf.writeUInt16(name.length + 1 + 2);
		buf.writeUInt8(0);
		buf.writeUInt16(name.length);
		buf.writeBytes(name);
		this.type = 0;
		this.data = buf.toByteArray();
	}

	public void setSignatureAlgorithms(String s) {
		// Each name becomes a two-byte code through SignatureSchemes.codeOf.
		String[] algorithms = StringUtil.split(s, ",", true, false);
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		for (int i = 0; i < algorithms.length; i++) {
			buf.writeUInt16(SignatureSchemes.codeOf(algorithms[i]));
		}
		this.type = 13;
		writeData(buf.toByteArray(), 2);
	}

	/**
	 * Treats the first two bytes as a byte count, so a prefix of 8 yields four entries.
	 */
	public Vector readIntList() {
		Vector result = new Vector();
		BinaryPacketBuffer buf = new BinaryPacketBuffer(this.data);
		int count = buf.readUInt16() / 2;
		for (int i = 0; i < count; i++) {
			result.add(Integer.valueOf(buf.readUInt16()));
		}
		return result;
	}

	public void setPreSharedKey(int i) {
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		buf.writeUInt16(i);
		this.type = 41;
		this.data = buf.toByteArray();
	}

	public int readFirstInt() {
		BinaryPacketBuffer buf = new BinaryPacketBuffer(this.data);
		return buf.readUInt16();
	}

	/**
	 * Skips the outer two-byte list length; each entry is a two-byte group stored in distance,
	 * then a length-prefixed key.
	 */
	public Vector<ByteSlot> readKeyShareEntries() {
		Vector<ByteSlot> result = new Vector<ByteSlot>();
		BinaryPacketBuffer buf = new BinaryPacketBuffer(this.data);
		buf.readUInt16();
		while (buf.remaining() > 0) {
			ByteSlot e = new ByteSlot();
			e.distance = buf.readUInt16();
			e.data = buf.readBytes(buf.readUInt16());
			result.add(e);
		}
		return result;
	}

	public int readSelectedIndex() {
		BinaryPacketBuffer buf = new BinaryPacketBuffer(this.data);
		return buf.readUInt16();
	}

	public ByteSlot readKeyShareEntry() {
		ByteSlot entry = new ByteSlot();
		BinaryPacketBuffer buf = new BinaryPacketBuffer(this.data);
		entry.distance = buf.readUInt16();
		entry.data = buf.readBytes(buf.readUInt16());
		return entry;
	}

	/**
	 * The size is written as four bytes with no length prefix.
	 */
	public void setEarlyData(int maxSize) {
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		buf.writeUInt32(maxSize);
		this.type = 42;
		this.data = buf.toByteArray();
	}

	private void writeData(byte[] data, int varType) {
		BinaryPacketBuffer buf = new BinaryPacketBuffer();
		if (varType == 1) {
			buf.writeUInt8(data.length);
		}
		if (varType == 2) {
			buf.writeUInt16(data.length);
		}
		buf.writeBytes(data);
		this.data = buf.toByteArray();
	}

	/**
	 * Any varType other than 1 or 2 returns an empty array without reading.
	 */
	private byte[] readData(byte[] data, int varType) {
		BinaryPacketBuffer buf = new BinaryPacketBuffer(data);
		if (varType == 1) {
			return buf.readBytes(buf.readUInt8());
		}
		else if (varType == 2) {
			return buf.readBytes(buf.readUInt16());
		}
		return CryptoConfigBase.EMPTY_BYTES;

	}

	@Override
	public String toString() {
		return typeName();
	}

}
