/*
 * Reads and writes the DER sequence of PBKDF2 parameters: a salt, an iteration count, an optional
 * key length and an optional pseudo-random function identifier.
 */
package SelveVik;

/**
 * Parameters controlling repeated PBKDF2 function applications to synthesize a key value.
 */
class Pbkdf2Params {

	public byte[] salt = null;

	public AsnAlgorithmIdentifier saltAlgorithm = new AsnAlgorithmIdentifier();

	public int iterationCount = 0;

	public int keyLength = -1;

	public AsnAlgorithmIdentifier prfAlgorithm = new AsnAlgorithmIdentifier();

	public void readFrom(AsnParser reader) {
		reader.beginSequence();
		int tag = reader.peekTag();
		// The salt is either an octet string (tag 0x04) or an algorithm identifier sequence (tag
		// 0x30); anything else fails.
		if (tag == 0x04) {
			salt = reader.readOctetString();
		} else if (tag == 0x30) {
			saltAlgorithm.decode(reader);
		} else {
			throw new CryptoException(446, "CAsnPBKDF2Params: parse failed");
		}
		iterationCount = reader.readInteger();
		if (reader.peekTag() == 0x02)
			keyLength = reader.readInteger();
		// When no identifier follows, the fixed default is stored, and writeTo leaves that same
		// value out, so a read then write keeps the encoding.
		if (reader.peekTag() == 0x30) {
			prfAlgorithm.decode(reader);
		} else {
			prfAlgorithm.algorithm = "1.2.840.113549.2.7";
			prfAlgorithm.parameters = null;
		}
		reader.endSequence();
	}

	public void writeTo(DerWriter writer) {
		writer.beginSequence();
		if (salt != null) {
			writer.writeOctetString(salt);
		} else if (saltAlgorithm.algorithm.length() > 0) {
			saltAlgorithm.encode(writer);
		} else {
			throw new CryptoException(446, "CAsnPBKDF2Params: build failed");
		}
		writer.writeInteger(iterationCount);
		// A key length of -1 means absent and is not written.
		if (keyLength >= 0)
			writer.writeInteger(keyLength);
		if (prfAlgorithm.algorithm.length() != 0 && !prfAlgorithm.algorithm.equals("1.2.840.113549.2.7")) {
			prfAlgorithm.encode(writer);
		}
		writer.endSequence();
	}
}
