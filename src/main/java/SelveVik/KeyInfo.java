/*
 * Holds the parts of a parsed KeyInfo element as separate buffers, along with signer certificates,
 * references and a parsed flag.
 */
package SelveVik;

class KeyInfo extends XmlSignatureUriMapper {
    public PacketBuffer keyName = new PacketBuffer();
    public PacketBuffer keyValue = new PacketBuffer();
    public PacketBuffer x509Data = new PacketBuffer();
    public PacketBuffer pgpData = new PacketBuffer();
    public PacketBuffer spkiData = new PacketBuffer();
    public PacketBuffer mgmtData = new PacketBuffer();
    public PacketBuffer encryptedKey = new PacketBuffer();
    public PacketBuffer agreementMethod = new PacketBuffer();
    public PacketBuffer otherElements = new PacketBuffer();
    /** The KeyInfo element as XML text. */
    public PacketBuffer keyInfoXml = new PacketBuffer();
    /** The signer's certificates as found in the key info, each encoded. */
    public StringList signerCerts = new StringList();
    public StringList references = new StringList();
    /**
     * Set to false by reset.
     */
    public boolean parsed;

    public KeyInfo() {
        // The constructor runs reset, so a new instance starts in the same state that reset
        // produces.
        this.reset();
    }

    @Override
    public void reset() {
        this.keyName.clear();
        this.keyValue.clear();
        this.x509Data.clear();
        this.pgpData.clear();
        this.spkiData.clear();
        this.mgmtData.clear();
        this.encryptedKey.clear();
        this.agreementMethod.clear();
        this.references.clear();
        this.keyInfoXml.clear();
        this.signerCerts.clear();
        this.parsed = false;
    }
}
