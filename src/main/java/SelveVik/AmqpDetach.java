package SelveVik;

/**
 * AMQP described list with descriptor 0x16 and list type code 0xc0.
 */
class AmqpDetach extends AmqpValue {

	AmqpDetach() {
		super();
		setDescriptor(ofULong(0x16));
		setTypeCode(0xc0);
	}

	public long encodeHeader() {
		// Field 0 is read as a long, and 0 is used when it is absent.
		return orLong(super.getChild(0), 0L);
	}

	public OptionRecord encodeScalar() {
		return OptionRecord.fromRecord(super.getChild(2));
	}

	public void setLong(long encodeScalar) {
		super.setChild(ofUInt(encodeScalar), 0);
	}

	/**
	 * Despite its name, this sets field 1 to a boolean.
	 */
	public void getTypeName(boolean getTypeName) {
		super.setChild(ofBoolean(getTypeName), 1);
	}
}
