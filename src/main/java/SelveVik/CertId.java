package SelveVik;

/**
 * OCSP CertID (RFC 6960 4.1.1): SEQUENCE { hashAlgorithm AlgorithmIdentifier, issuerNameHash
 * OCTET STRING, issuerKeyHash OCTET STRING, serialNumber INTEGER }.
 */
class CertId {
	public AsnAlgorithmIdentifier hashAlgorithm = new AsnAlgorithmIdentifier();
	public byte[] issuerNameHash = CryptoConfigBase.EMPTY_BYTES;
	public byte[] issuerKeyHash = CryptoConfigBase.EMPTY_BYTES;
	/** Content bytes of the serial number INTEGER. */
	public byte[] serialNumber = CryptoConfigBase.EMPTY_BYTES;

	public void parse(AsnParser reader) {
		reader.beginSequence();
		this.hashAlgorithm.decode(reader);
		this.issuerNameHash = reader.readOctets();
		this.issuerKeyHash = reader.readOctets();
		this.serialNumber = reader.readContentBytes();
		reader.endSequence();
	}

	public void write(DerWriter writer) {
		writer.beginSequence();
		this.hashAlgorithm.encode(writer);
		writer.writeOctetString(this.issuerNameHash);
		writer.writeOctetString(this.issuerKeyHash);
		writer.writeInteger(this.serialNumber);
		writer.endSequence();
	}
}
