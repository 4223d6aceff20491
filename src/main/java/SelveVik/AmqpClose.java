package SelveVik;

/**
 * The AMQP 1.0 close performative (descriptor 24); its fields are the list children.
 */
class AmqpClose extends AmqpValue {

	public AmqpClose() {
		setDescriptor(ofULong(24L));
		setTypeCode(0xC0);
	}
}
