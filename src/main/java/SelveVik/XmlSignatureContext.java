package SelveVik;

import java.util.Vector;

/**
 * Holds parser state for one signature; every buffer is reset between elements.
 */
class XmlSignatureContext extends XmlSignatureUriMapper {

	private PacketBuffer buffer4 = new PacketBuffer();

	public PacketBuffer canonicalized = new PacketBuffer();

	public PacketBuffer c14nAlgorithm = new PacketBuffer();

	public PacketBuffer signatureAlgorithm = new PacketBuffer();

	public PacketBuffer digestBuffer = new PacketBuffer();

	public PacketBuffer signatureBuffer = new PacketBuffer();

	public PacketBuffer references = new PacketBuffer();

	public PacketBuffer transforms = new PacketBuffer();

	public boolean finished;

	/** WSTrustXMLSig: the signature is the one of a WS-Trust message; a setting, kept across resets. */
	public boolean wsTrust;

	public Vector referenceList = new Vector();

	public KeyInfo keyInfo = new KeyInfo();

	public XmlSignatureContext() {
		resetParser();
	}

	@Override
	public void resetParser() {
		startElement(false);
	}

	/**
	 * Resets the internal buffers to their defaults; the key info is only
	 * reset when the flag is false.
	 */
	public void startElement(boolean resetKeyInfo) {
		canonicalized.clear();
		// Defaults are put back on every reset, so a signature that names no algorithm falls back
		// to these values.
		c14nAlgorithm.assign("C14N");
		signatureAlgorithm.assign("RSA-SHA1");
		digestBuffer.clear();
		signatureBuffer.clear();
		referenceList.clear();
		references.clear();
		transforms.clear();
		// Passing true keeps the key info from the previous element.
		if (!resetKeyInfo)
			keyInfo.reset();
		finished = false;
	}

}
