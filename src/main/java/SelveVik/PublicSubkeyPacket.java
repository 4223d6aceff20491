/*
 * Public key packet that differs only by carrying tag 14 from construction.
 */
package SelveVik;

class PublicSubkeyPacket extends PublicKeyPacket {

	public PublicSubkeyPacket() {
		// Runs after the parent constructor, so this tag replaces any it set.
		setTag(14);
	}

}
