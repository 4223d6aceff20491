package SelveVik;

/**
 * The AMQP 1.0 attach performative (descriptor 18); its fields are the list children.
 */
class AmqpAttach extends AmqpValue {

	public AmqpAttach() {
		setDescriptor(ofULong(18L));
		setTypeCode(0xC0);
	}
}
