package SelveVik;

import java.util.Vector;

/**
 * The extensions of a TLS handshake message (RFC 8446 section 4.2): a 2-byte length, then each
 * extension as a 2-byte type, a 2-byte length and its data.
 */
class TlsExtensionList {

	private final Vector<TlsExtension> extensions = new Vector<TlsExtension>();

	public TlsExtension find(int type) {
		for (int i = 0; i < extensions.size(); i++) {
			if (extensions.get(i).type == type)
				return extensions.get(i);
		}
		return null;
	}

	/** The extension of this type; when there is none and create is set, a new empty one is added. */
	public TlsExtension findTag(int type, boolean create) {
		TlsExtension ext = find(type);
		if (ext == null && create) {
			ext = new TlsExtension(type, CryptoConfigBase.EMPTY_BYTES);
			extensions.add(ext);
		}
		return ext;
	}

	public boolean contains(int type) {
		return find(type) != null;
	}

	/** Replaces the list with the extensions read from the buffer's position. */
	public void readFrom(BinaryPacketBuffer in) {
		extensions.clear();
		BinaryPacketBuffer list = new BinaryPacketBuffer(in.readBytes(in.readUInt16()));
		while (list.remaining() > 0) {
			int type = list.readUInt16();
			extensions.add(new TlsExtension(type, list.readBytes(list.readUInt16())));
		}
	}

	public void read(BinaryPacketBuffer in) {
		readFrom(in);
	}

	public byte[] toBytes() {
		BinaryPacketBuffer list = new BinaryPacketBuffer();
		for (int i = 0; i < extensions.size(); i++) {
			TlsExtension ext = extensions.get(i);
			list.writeUInt16(ext.type);
			list.writeUInt16(ext.data.length);
			list.writeBytes(ext.data);
		}
		BinaryPacketBuffer out = new BinaryPacketBuffer();
		out.writeUInt16(list.length());
		out.writeBytes(list.toByteArray());
		return out.toByteArray();
	}

	public byte[] encode() {
		return toBytes();
	}
}
