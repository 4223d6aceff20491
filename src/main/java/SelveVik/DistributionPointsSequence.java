package SelveVik;

@SuppressWarnings("serial")
class DistributionPointsSequence extends ExtensionBase {

	public DistributionPointsSequence() {
		super();
		this.expectedTag = 0x30;
	}

	/**
	 * Every child must be a Latin1StringField; the first other type aborts the write before
	 * anything is appended to parent.
	 */
	@Override
	public void writeTo(BerBuffer parent) throws ProviderException {

		BerBuffer buf = new BerBuffer();
		for (int i = 0; i < children.size(); i++) {
			if (!(children.get(i) instanceof Latin1StringField)) {
				throw new ProviderException(222,
						"Type validation error in DistributionPoints.");
			}
			((Latin1StringField) children.get(i)).writeTo(buf);
		}

		// Tag 0x30 set in the constructor marks the output as a SEQUENCE.
		buf.setTagNo(expectedTag);
		parent.append(buf.buildResult());
	}

	@Override
	protected Asn1Object createChild() {
		return new Latin1StringField();
	}

}
