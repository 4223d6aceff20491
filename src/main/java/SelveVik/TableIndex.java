/*
 * Loads a binary table from the file named by inputBuffer and picks one entry for a service
 * number. parse reads the version and entry size, then PackedHeader records until the bytes run
 * out. match narrows the candidates and copies the winner into domainBuffer, pathBuffer and
 * resultBuffer. parse only appends, so call reset before reloading.
 */
package SelveVik;

import java.util.Vector;

class TableIndex {
	public int version;
	public int entrySize;

	public Vector entries = new Vector();

	public PacketBuffer inputBuffer = new PacketBuffer();
	public PacketBuffer domainBuffer = new PacketBuffer();
	public PacketBuffer pathBuffer = new PacketBuffer();
	public PacketBuffer resultBuffer = new PacketBuffer();

	public void parse() {
		byte[] bytes = CryptoUtil.readFileBytesOrEmpty(this.inputBuffer.getText());

		BinaryPacketBuffer buffer = new BinaryPacketBuffer(bytes);

		version = buffer.readInt();
		entrySize = buffer.readInt();

		while (buffer.remaining() > 0) {
			PackedHeader entry = new PackedHeader();

			entry.read(entrySize, buffer);

			entries.add(entry);
		}
	}

	public boolean match(int service, String subject, int providerType) {
		if (inputBuffer.length() > 0) {

			Vector possibleMatches = new Vector();

			for (int i = 0; i < entries.size(); ++i) {
				if (service == ((PackedHeader) entries.get(i)).m_totalLen) {
					possibleMatches.add(i);
				}
			}

			// Each narrowing pass walks from the end and stops at one survivor, so it never
			// empties the list: with candidates 2, 5, 7 and no subject match, 7 and 5 go and 2
			// stays.
			if (possibleMatches.size() > 1 && !StringUtil.isEmpty(subject)) {
				// Filter based on subject.
				for (int i = possibleMatches.size() - 1; i >= 0; --i) {
					if (possibleMatches.size() <= 1) {
						break;
					}

					if (!((PackedHeader) entries.get((Integer) possibleMatches.get(i))).m_textBuffer.matches(subject)) {
						possibleMatches.removeElementAt(i);
					}
				}
			}

			if (possibleMatches.size() > 1 && providerType > 0) {
				// Filter based on provider type.
				for (int i = possibleMatches.size() - 1; i >= 0; --i) {
					if (possibleMatches.size() <= 1) {
						break;
					}

					PackedHeader entry = (PackedHeader) entries.get((Integer) possibleMatches.get(i));

					// m_checksum is used when positive, otherwise m_ps1; a non-positive result
					// drops the entry.
					int facility = entry.m_checksum > 0 ? entry.m_checksum : entry.m_ps1;

					if (facility <= 0 || facility != providerType) {
						possibleMatches.removeElementAt(i);
					}
				}
			}

			if (possibleMatches.size() > 0) {
				// Get the first match.

				PackedHeader entry = (PackedHeader) entries.get((Integer) possibleMatches.get(0));

				domainBuffer.setData(entry.m_ps2.getData(), entry.m_ps2.getLength());
				pathBuffer.assign(entry.m_textBuffer);

				resultBuffer.clear();

				// Joins the first m_linesCount control strings with slashes, so a and b become
				// a/b.
				for (int i = 0; i < entry.m_linesCount; ++i) {
					if (i != 0) {
						resultBuffer.append("/");
					}

					resultBuffer.append(entry.m_control.get(i));
				}

				return true;
			}
		}

		return false;
	}

	public void reset() {
		version = 0;
		entrySize = 0;

		entries.clear();

		inputBuffer.clear();
		domainBuffer.clear();
		pathBuffer.clear();
		resultBuffer.clear();
	}
}
