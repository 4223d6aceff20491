/*
 * Encodes and decodes an X.509 TBSCertificate SEQUENCE (tag 0x30): an optional [0] version, six
 * required fields in a fixed order, then optional [1], [2] and [3] fields. Decoding returns the
 * current index as soon as a required field is incomplete. The seen flags make sure each optional
 * tag is tested only once.
 */
package SelveVik;

class X509TbsCertificate extends AsnDecoder {

	TaskHandler flagReader161 = new TaskHandler();
	TaskHandler flagReader162 = new TaskHandler();
	TaskHandler flagReader163 = new TaskHandler();

	/**
	 * 160 is 0xa0, the [0] tag tested in decodeContent.
	 */
	PrefixedField blockReader = new PrefixedField(160);
	ParamIntItem nameReader = new ParamIntItem();
	PkixAlgorithmIdentifier fieldReader = new PkixAlgorithmIdentifier();
	ChunkedBuffer stringReader = new ChunkedBuffer();
	X509Validity numberReader = new X509Validity();
	ChunkedBuffer dateReader = new ChunkedBuffer();
	PublicKeyInfo extraReader = new PublicKeyInfo();

	public X509TbsCertificate() {
		super();
		expectedTag = 0x30;

		flagReader161.setExpectedTag(0xa1);
		flagReader162.setExpectedTag(0xa2);
		flagReader163.setExpectedTag(0xa3);

		// The optional trailing fields start absent. decodeContent marks each one present only
		// when its tag appears, and writeTo emits only the present ones.
		flagReader161.setPresent(false);
		flagReader162.setPresent(false);
		flagReader163.setPresent(false);

		blockReader.delegate = new CiAdapter();
	}

	@Override
	public void writeTo(BerBuffer dest) throws ProtocolException {
		// The fields are encoded into a temporary buffer so that their whole content can be added
		// to dest as a single child.
		BerBuffer tmp = new BerBuffer();
		if (blockReader.present) {
			blockReader.writeTo(tmp);
		}
		nameReader.writeTo(tmp);
		fieldReader.writeTo(tmp);
		stringReader.writeTo(tmp);
		numberReader.writeTo(tmp);
		dateReader.writeTo(tmp);
		extraReader.writeTo(tmp);
		tmp.setTagNo(expectedTag);
		// The tag is set again right before writing, so the [1] field goes out with 0xa1 whatever
		// its expected tag held before.
		if (flagReader161.isPresent()) {
			flagReader161.setExpectedTag(0xa1);
			flagReader161.writeTo(tmp);
		}
		if (flagReader162.isPresent()) {
			flagReader162.setExpectedTag(0xa2);
			flagReader162.writeTo(tmp);
		}
		if (flagReader163.isPresent()) {
			flagReader163.setExpectedTag(0xa3);
			flagReader163.writeTo(tmp);
		}
		dest.writeChild(tmp.buildResult());
	}

	@Override
	protected int decodeContent(byte[] src, int idx) {
		if (idx >= src.length)
			return idx;
		// The version is optional. If the next byte is not 0xa0 and the version has not been
		// decoded, it is marked absent and decoding goes straight to the next field.
		if (unsignedByte(src, idx) == 0xa0) {
			idx = blockReader.decode(src, idx);
		}
		else {
			if (!blockReader.done)
				blockReader.setPresent(false);
		}
		idx = nameReader.decode(src, idx);
		if (!nameReader.done)
			return idx;
		idx = fieldReader.decode(src, idx);
		if (!fieldReader.done)
			return idx;
		idx = stringReader.decode(src, idx);
		if (!stringReader.done)
			return idx;
		idx = numberReader.decode(src, idx);
		if (!numberReader.done)
			return idx;
		idx = dateReader.decode(src, idx);
		if (!dateReader.done)
			return idx;
		idx = extraReader.decode(src, idx);
		if (!extraReader.done)
			return idx;
		// If input runs out here, the method returns before the tag check, so seen161 stays false
		// and the check is made on a later call.
		if (!seen161) {
			if (idx >= src.length)
				return idx;
			checkTag161(src, idx);
		}
		if (flagReader161.isPresent())
			idx = flagReader161.decode(src, idx);
		if (!seen162) {
			if (idx >= src.length)
				return idx;
			checkTag162(src, idx);
		}
		if (flagReader162.isPresent())
			idx = flagReader162.decode(src, idx);
		if (!seen163) {
			if (idx >= src.length)
				return idx;
			checkTag163(src, idx);
		}
		if (flagReader163.isPresent())
			idx = flagReader163.decode(src, idx);
		// Once the optional fields are done, any end-of-contents marker is consumed.
		return skipEndOfContents(src, idx);
	}

	private boolean seen161 = false;
	private boolean seen162 = false;
	private boolean seen163 = false;

	private void checkTag161(byte[] bytes, int offset) {
		if (unsignedByte(bytes, offset) == 0xa1)
			flagReader161.setPresent(true);
		seen161 = true;
	}

	private void checkTag162(byte[] bytes, int offset) {
		if (unsignedByte(bytes, offset) == 0xa2)
			flagReader162.setPresent(true);
		seen162 = true;
	}

	private void checkTag163(byte[] bytes, int offset) {
		if (unsignedByte(bytes, offset) == 0xa3)
			flagReader163.setPresent(true);
		seen163 = true;
	}

}
