package SelveVik;

class SetOfAttributeValuesWriter extends ExtensionBase {
    public SetOfAttributeValuesWriter() {
		super();
		expectedTag = 49;
	}
	
	@Override
	public void writeTo(BerBuffer parser) throws ProtocolException {
		// Children are encoded into a separate buffer first so the whole set can be written under
		// one tag.
		Asn1Parser target = new Asn1Parser();
		for (int i = 0; i < children.size(); i++) {
			if (!(children.get(i) instanceof AsnDecoder)) {
				// Any child that is not an ASN.1 element stops the write with error 222 before
				// anything reaches the parser.
				throw new ProtocolException(222, "Type validation error in SetOfAttributeValues.");
			}
			
			AsnDecoder o = (AsnDecoder) children.get(i);
			o.writeTo(target);
		}

		target.setTagNo(this.expectedTag);
		ByteChunk result = target.buildResult();
		parser.writeResult(result);
	}
	
	@Override
	protected Asn1Object createChild() {
		return new Asn1Object();
	}
}
