/*
 * Value with descriptor 23 and type code 0xC0, whose child 0 is read as an option record.
 */
package SelveVik;

class AmqpEnd extends AmqpValue {

	public OptionRecord getMessageErrorHeader() {
		return OptionRecord.fromRecord(getChild(0));
	}

	public AmqpEnd() {
		setDescriptor(ofULong(23L));
		setTypeCode(0xC0);
	}
}
