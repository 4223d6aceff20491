/*
 * Serializes an authentication request in writeTo as a sequence holding a flag integer, the user
 * name as an OID in its own nested sequence, and the salt inside a constructed element.
 */
package SelveVik;

class AuthRequestMessage extends Asn1Object {
	String userName;
	byte[] salt;
	byte[] secret;

	public AuthRequestMessage() {
		expectedTag = 48;
	}

	/**
	 * Writes the object content into the output parser
	 */
	@Override
	public void writeTo(BerBuffer p) throws ProtocolException {
		// The flag is 1 exactly when a non-empty secret is appended at the end.
		int opt = 0;
		boolean isContained = (secret != null) && (secret.length > 0);

		if (isContained) {
			opt = 1;
		}

		Asn1Parser seq = new Asn1Parser();
		seq.beginSequence();
		seq.writeInteger(opt);
		seq.beginSequence();
		seq.writeOid(userName);
		seq.endSequence();
		seq.beginConstructed(4);
		seq.writeTagged(salt, 4);
		seq.endConstructed();
		if (isContained) {
			seq.writeTagged(secret, 129);
		}
		seq.endSequence();
		p.writeResult(seq.buildResult());
	}
}
