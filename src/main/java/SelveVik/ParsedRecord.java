package SelveVik;

import java.util.Vector;

/**
 * OCSP BasicOCSPResponse (RFC 6960 4.2.1): SEQUENCE { tbsResponseData ResponseData,
 * signatureAlgorithm, signature BIT STRING, certs [0] EXPLICIT SEQUENCE OF Certificate OPTIONAL }.
 */
class ParsedRecord {
	public OcspResponseData responseData = new OcspResponseData();
	/** The encoded tbsResponseData, as signed. */
	public byte[] tbsBytes = CryptoConfigBase.EMPTY_BYTES;
	public AsnAlgorithmIdentifier signatureAlgorithm = new AsnAlgorithmIdentifier();
	public byte[] signature = CryptoConfigBase.EMPTY_BYTES;
	/** Null when the responder sent no certificates. */
	public Vector<ParsedItem> certificates = null;

	public void parse(AsnParser reader) {
		reader.beginSequence();
		reader.beginRawData();
		this.responseData.decode(reader);
		this.tbsBytes = reader.endRawData();
		this.signatureAlgorithm.decode(reader);
		this.signature = reader.readBitString();
		if (reader.hasMoreChildren() && reader.getTag() == 0xA0) {
			reader.beginElement(0xA0);
			this.certificates = new Vector<ParsedItem>();
			reader.beginSequence();
			while (reader.hasMoreChildren()) {
				ParsedItem certificate = new ParsedItem();
				certificate.parse(reader);
				this.certificates.add(certificate);
			}
			reader.endSequence();
			reader.endElement();
		}
		reader.endSequence();
	}
}
