package SelveVik;

/**
 * The AMQP 1.0 transfer performative (descriptor 20); its fields are the list children.
 */
class AmqpTransfer extends AmqpValue {

	public AmqpTransfer() {
		setDescriptor(ofULong(20L));
		setTypeCode(0xC0);
	}
}
