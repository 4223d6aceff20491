package SelveVik;

class SequenceCodec {
	
	public AsnAlgorithmIdentifier keyDerivationFunction = new AsnAlgorithmIdentifier();
	public Pbkdf2Params pbkdf2Params = new Pbkdf2Params();
	public AsnAlgorithmIdentifier encryptionScheme = new AsnAlgorithmIdentifier();

	/**
	 * Reads the outer sequence: key derivation identifier, then its embedded parameters, then the
	 * encryption scheme.
	 */
	public void decode(AsnParser b) {
		b.beginSequence();
		keyDerivationFunction.decode(b);

		// Empty or absent parameters leave pbkdf2Params at its defaults.
		if (this.keyDerivationFunction.parameters != null && this.keyDerivationFunction.parameters.length > 0) {
			AsnParser b1 = new AsnParser(keyDerivationFunction.parameters);
			pbkdf2Params.readFrom(b1);
		}
		encryptionScheme.decode(b);
		b.endSequence();
	}

	public void encode(DerWriter b) {
		DerWriter p = new DerWriter();
		// The parameters are serialized first because they become the key derivation identifier's
		// parameter bytes.
		pbkdf2Params.writeTo(p);
		b.beginSequence();
		keyDerivationFunction.parameters = p.getBytes();
		keyDerivationFunction.encode(b);
		encryptionScheme.encode(b);
		b.endSequence();
	}

}
