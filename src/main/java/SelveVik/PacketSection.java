/*
 * Reads one sequence: a 32-bit int into offset, then the EncryptedContentInfo body, parsed from
 * the same parser.
 */
package SelveVik;

class PacketSection
{
	public int offset;
	EncryptedContentInfo body;
	
	public PacketSection() {
		this.offset = 0;
		this.body = new EncryptedContentInfo();
	}
	
	public void readFrom(final AsnParser packet) {
		packet.beginSequence();
		this.offset = packet.readInt32();
		this.body.parse(packet);
		packet.endSequence();
	}
}
